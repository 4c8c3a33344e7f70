package app.webview;

import android.view.View;
import android.webkit.WebView;

import com.evvivex.app.MainActivity;
import com.evvivex.app.R;

import kotlin.jvm.internal.Intrinsics;

/**
 * Task posted for the activity. Kind 0 releases the splash, kind 1 destroys the popup WebView, and
 * other kinds handle the load timeout.
 */
public final class MainActivityTask implements Runnable {

    public final int kind;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // From now on FileChooserCallback.shouldKeepOnScreen returns false, so the
                // pre-draw listener lets drawing go on.
                this.activity.firstPageLoaded = true;
                break;
            }
            case 1: {
                MainActivity activity = this.activity;
                activity.destroyPopupWebView();
                break;
            }
            default: {
                MainActivity activity = this.activity;
                // Gives up on the pending load: hides the progress bar, stops the WebView and shows an error.
                if (activity.loadTimeoutArmed && !activity.isFinishing() && !activity.isDestroyed()) {
                    // Clearing the flag first makes the timeout act only once, even if it is
                    // posted again.
                    activity.loadTimeoutArmed = false;
                    activity.mainFrameFailed = true;
                    // Releases the splash too, so the error is not hidden behind it.
                    activity.firstPageLoaded = true;
                    View v = activity.progressBar;
                    if (v != null) {
                        v.setVisibility(View.GONE);
                        WebView wv = activity.webView;
                        if (wv != null) {
                            wv.stopLoading();
                        }
                        String errorMsg = activity.getString(R.string.error_timeout);
                        activity.showError(errorMsg);
                        break;
                    }
                    // Throws if progressBar was never set. The throw null only runs if that helper
                    // returns.
                    Intrinsics.throwUninitializedPropertyAccessException("progressBar");
                    throw null;
                }
                break;
            }
        }
    }
}
