package launcher;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for AndroidX's ActivityResultLauncher: starts an activity for a result that comes back
 * to the activity under this launcher's request code.
 */
public final class ActivityLauncher {
    private final Activity activity;
    private final int requestCode;

    public ActivityLauncher(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public void launch(Intent intent) {
        activity.startActivityForResult(intent, requestCode);
    }
}
