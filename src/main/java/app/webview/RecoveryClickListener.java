/*
 * Click handler for the recovery buttons. Mode 0 zeroes the render crash guard's stored counters
 * and retries the last requested URL, while any other mode returns to the start URL for the
 * current locale. Both paths hide the error view, save the target URL into the activity's URL
 * fields and load it into the existing WebView, creating a WebView first when there is none.
 */
package app.webview;

import android.view.View;
import android.webkit.WebView;

import com.evvivex.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import app.crash.RenderCrashGuard;
import app.locale.LocaleUtils;
import app.links.UrlClassifier;

public final class RecoveryClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public RecoveryClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        int currentMode = this.mode;
        MainActivity activity = this.activity;
        switch (currentMode) {
            case 0:
                // Reset the crash guard, then retry the requested page
                RenderCrashGuard renderCrashGuard = activity.renderCrashGuard;
                if (renderCrashGuard == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("renderCrashGuard");
                    throw null;
                }
                // commit() writes synchronously, so the zeroed attempt count and timestamps are
                // saved before the reload can crash the renderer again.
                renderCrashGuard.store.prefs.edit().putInt("attempt_count", 0).putLong("first_crash_at_ms", 0).putLong("deadline_at_ms", 0).commit();
                activity.hideError();
                // The retry URL is worked out from requestedUrl and firstPartyUrl and written back
                // into requestedUrl, so the next retry starts from it.
                String url = UrlClassifier.resolveZpayReturnUrl(activity.requestedUrl, activity.firstPartyUrl);
                activity.requestedUrl = url;
                WebView webView = activity.webView;
                if (webView != null) {
                    webView.loadUrl(url);
                    return;
                }
                // When there is no WebView, one is built and the error is hidden again; the load
                // is skipped if webView is still null after creation.
                activity.createWebView();
                activity.hideError();
                WebView recreatedWebView = activity.webView;
                if (recreatedWebView != null) {
                    recreatedWebView.loadUrl(url);
                    return;
                }
                return;
            default:
                // Go back to the home page for the current locale
                activity.hideError();
                String homeUrl = LocaleUtils.startUrlFor(activity.currentLocale);
                activity.requestedUrl = homeUrl;
                // Both URL fields are set to the home URL, so a later retry from the error screen
                // also resolves to it.
                activity.firstPartyUrl = homeUrl;
                WebView homeWebView = activity.webView;
                if (homeWebView != null) {
                    homeWebView.loadUrl(homeUrl);
                    return;
                }
                activity.createWebView();
                activity.hideError();
                WebView recreatedHomeWebView = activity.webView;
                if (recreatedHomeWebView != null) {
                    recreatedHomeWebView.loadUrl(homeUrl);
                    return;
                }
                return;
        }
    }
}
