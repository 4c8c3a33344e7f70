/*
 * Shows a short toast with the given string resource on the UI thread; SaveTaskRunnable posts it
 * for decode failures, and every kind behaves the same.
 */
package app.webview;

import android.app.Activity;
import android.widget.Toast;

import com.evvivex.app.MainActivity;

public final class ToastRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final int messageRes;

    public ToastRunnable(MainActivity activity, int messageRes, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.messageRes = messageRes;
    }

    @Override
    public final void run() {
        int messageResId = this.messageRes;
        Activity activityContext = this.activity;
        switch (kind) {
            case 0: {
                // The toast is skipped once the activity is finishing or destroyed, since the
                // background save may end after the user has left.
                if (!activityContext.isFinishing() && !activityContext.isDestroyed()) {
                    Toast.makeText(activityContext, messageResId, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default: {
                if (!activityContext.isFinishing() && !activityContext.isDestroyed()) {
                    Toast.makeText(activityContext, messageResId, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
