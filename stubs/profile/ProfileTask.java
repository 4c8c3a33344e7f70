package profile;

import android.content.Context;

/**
 * Stand-in for AndroidX's profile-install task. Writing the ART profile is the device runtime's
 * work, which these machines lack, so running it does nothing.
 */
public final class ProfileTask implements Runnable {
    public final Context context;
    public final int kind;

    public ProfileTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}
