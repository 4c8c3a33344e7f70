/*
 * Decides what a back press does in the main activity by looking at the error overlay, the
 * WebView's history and the time of the last exit hint, which is stored on the activity. The
 * constructor chosen fixes mode and host; only mode 0 reacts, and it casts host to MainActivity.
 * Exiting takes two presses: the first press with nothing to go back to records the time and shows
 * a toast, and a second press within EXIT_INTERVAL_MS finishes the activity.
 */
package app.webview;

import kotlin.jvm.functions.Function0;

import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import app.lifecycle.BackPressAction;

import com.evvivex.app.MainActivity;
import com.evvivex.app.R;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Back-press callback: enabled flag and cancellables, created either for the main activity or for
 * a fragment owner.
 */
public final class BackPressedCallback {
    /** How soon a second back press must follow the exit hint to close the app. */
    public static final long EXIT_INTERVAL_MS = 2000L;

    public boolean isEnabled;
    /**
     * Iteration sees a snapshot, so cancellables can be added or removed during dispatch.
     */
    public final CopyOnWriteArrayList cancellables;
    public Function0 enabledChangedCallback;
    public int mode;
    public Object host;

    public BackPressedCallback(boolean isEnabled) {
        this.isEnabled = isEnabled;
        this.cancellables = new CopyOnWriteArrayList();
    }

    /**
     * Activity host: isEnabled true, mode 0.
     */
    public BackPressedCallback(MainActivity activity) {
        this(true);
        this.mode = 0;
        this.host = activity;
    }

    /**
     * Fragment owner host: isEnabled false, mode 1.
     */
    public BackPressedCallback(FragmentManager owner) {
        this(false);
        this.mode = 1;
        this.host = owner;
    }

    /**
     * For the activity (mode 0): a shown error is dismissed and the WebView goes back, else the
     * WebView goes back when it can, else a second press soon after the exit hint closes the app.
     */
    public void handleOnBackPressed() {
        // Fragment-owner callbacks (mode 1) do nothing here.
        if (mode != 0) {
            return;
        }
        MainActivity activity = (MainActivity) host;
        WebView view = activity.webView;
        // elapsedRealtime is monotonic and keeps counting through deep sleep, so clock changes
        // cannot shorten or stretch the exit window.
        long now = SystemClock.elapsedRealtime();
        long last = activity.lastBackPressTime.timestamp;
        BackPressAction action;
        if (activity.errorOverlay.getVisibility() == View.VISIBLE) {
            action = BackPressAction.DismissErrorAndGoBack;
        } else if (view != null && view.canGoBack()) {
            action = BackPressAction.WebViewGoBack;
        } else if (last != Long.MIN_VALUE && now - last <= EXIT_INTERVAL_MS) {
            action = BackPressAction.ExitApp;
        } else {
            action = BackPressAction.ShowExitHint;
        }
        switch (action) {
            case DismissErrorAndGoBack:
                activity.hideError();
                // The overlay can be up with no history left, so canGoBack is checked again rather
                // than assumed.
                if (view != null && view.canGoBack()) {
                    view.goBack();
                }
                break;
            case WebViewGoBack:
                // view is non-null here because WebViewGoBack is chosen only after the null check.
                view.goBack();
                break;
            case ExitApp:
                activity.finish();
                break;
            default:
                // Only the hint updates the timestamp, so going back through history never opens
                // the exit window.
                activity.lastBackPressTime.timestamp = now;
                Toast.makeText(activity, R.string.exit_hint, Toast.LENGTH_SHORT).show();
        }
    }
}
