/*
 * Drives MainActivity under Robolectric through launch, deep links, page loading, error recovery,
 * the back button and the lifecycle. Tests assert on the WebView shadow's last loaded URL, on
 * overlay visibility, and on stored preferences and cookies. AppTestSupport idles the main looper
 * after setup, so work posted during onCreate has run before any assertion. idleFor moves the
 * looper clock forward to fire timed callbacks: the splash delay, the load timeout and the
 * back-press window.
 */
package com.evvivex.app;

import static com.evvivex.app.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.LocaleManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import app.webview.FileChooserCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Start, deep links, loading and recovery, back and lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The cast assumes the root container's background is a ColorDrawable, whose colour tells the
     * light theme from the dark one.
     */
    static int background(MainActivity activity) {
        return ((ColorDrawable) activity.rootContainer.getBackground()).getColor();
    }

    /**
     * The tests mask this value with APPEARANCE_LIGHT_STATUS_BARS to tell light status bars from
     * dark ones.
     */
    static int barAppearance(MainActivity activity) {
        return activity.getWindow().getInsetsController().getSystemBarsAppearance();
    }

    @Test
    public void launcherStartsOnTheDefaultLocaleAndQueuesTheUpdateCheck() throws Exception {
        // With nothing saved, the locale is 'zh', the start URL is the bare site root, the app
        // locale is set to 'zh-CN' and a NEXT_LOCALE=zh cookie is written for the site.
        MainActivity activity = startApp();
        assertEquals("zh", activity.currentLocale);
        assertEquals("https://www.app.example", lastUrl(activity));
        assertEquals("zh-CN", context().getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags());
        assertTrue(CookieManager.getInstance().getCookie("https://www.app.example").contains("NEXT_LOCALE=zh"));
        assertEquals(View.GONE, activity.errorOverlay.getVisibility());
        assertEquals(activity.getColor(R.color.background_light), background(activity));
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, barAppearance(activity) & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        // shouldKeepOnScreen stays true until 1800 ms of looper time have passed, then turns
        // false.
        FileChooserCallback splash = new FileChooserCallback(activity);
        assertTrue(splash.shouldKeepOnScreen());
        idleFor(1800);
        assertFalse(splash.shouldKeepOnScreen());
        // The update check runs off the main thread, so the test polls for up to about five
        // seconds (100 tries of 50 ms) until a nonzero last_checked_at_ms is stored.
        for (int i = 0; i < 100 && activity.sessionStore.prefs.getLong("last_checked_at_ms", 0) == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(activity.sessionStore.prefs.getLong("last_checked_at_ms", 0) > 0);
    }

    @Test
    @Config(qualifiers = "night")
    public void savedLocaleAndNightModeChooseTheStart() {
        // The saved 'ja-JP' locale sets the start path '/ja' even though a NEXT_LOCALE=en cookie
        // exists, and the cookie is left as it was; the night qualifier selects the dark
        // background and dark status bars.
        context().getSharedPreferences("app_locale", 0).edit().putString("saved_locale", "ja-JP").commit();
        CookieManager.getInstance().setCookie("https://www.app.example", "NEXT_LOCALE=en");
        MainActivity activity = startApp();
        assertEquals("https://www.app.example/ja", lastUrl(activity));
        assertTrue(CookieManager.getInstance().getCookie("https://www.app.example").contains("NEXT_LOCALE=en"));
        assertEquals(activity.getColor(R.color.background_dark), background(activity));
        assertEquals(0, barAppearance(activity) & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    @Test
    public void deepLinksLoadOnlyNormalizedSiteUrls() {
        // An app-scheme link maps onto the site with its path and query kept. A later site link
        // that arrives through onNewIntent is loaded, becomes requestedUrl and hides the error
        // overlay.
        ActivityController<MainActivity> controller = start(viewIntent("appscheme://open/chart?d=1"));
        MainActivity activity = controller.get();
        assertEquals("https://www.app.example/chart?d=1", lastUrl(activity));
        activity.showError("x");
        controller.newIntent(viewIntent("https://APP.example/en/report"));
        assertEquals("https://www.app.example/en/report", lastUrl(activity));
        assertEquals("https://www.app.example/en/report", activity.requestedUrl);
        assertEquals(View.GONE, activity.errorOverlay.getVisibility());
        // A foreign host or a double-slash path is ignored by a running activity, so the last URL
        // stays; a fresh start with such a link falls back to the site root.
        controller.newIntent(viewIntent("https://evil.example/x"));
        controller.newIntent(viewIntent("appscheme://open//evil.example"));
        assertEquals("https://www.app.example/en/report", lastUrl(activity));
        assertEquals("https://www.app.example", lastUrl(start(viewIntent("https://evil.example/")).get()));
    }

    @Test
    public void loadingShowsProgressErrorsAndTimeOut() {
        MainActivity activity = startApp();
        String page = "https://www.app.example/chart";
        // onPageStarted shows the progress bar at 15 before any progress report arrives; later
        // reports set the value directly.
        client(activity).onPageStarted(activity.webView, page, null);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(15, activity.progressBar.getProgress());
        chrome(activity).onProgressChanged(activity.webView, 60);
        assertEquals(60, activity.progressBar.getProgress());
        // An error for a subresource (isForMainFrame false) is ignored. On finish the bar hides
        // and the bridge script is evaluated, recognised here by its install marker.
        client(activity).onReceivedError(activity.webView, request(page + "/a.png", false, false), error(-2, "img"));
        assertEquals(View.GONE, activity.errorOverlay.getVisibility());
        client(activity).onPageFinished(activity.webView, page);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("__qimenAndroidBridgeInstalled"));

        client(activity).onPageStarted(activity.webView, page, null);
        // A main-frame error shows the overlay with its description, and the finish of that same
        // load keeps it shown; only a new start followed by a finish clears it.
        client(activity).onReceivedError(activity.webView, request(page, true, false), error(-2, "net::ERR_FAILED"));
        assertEquals(View.VISIBLE, activity.errorOverlay.getVisibility());
        assertEquals("The page could not be loaded: net::ERR_FAILED", activity.errorMessageView.getText().toString());
        client(activity).onPageFinished(activity.webView, page);
        assertEquals(View.VISIBLE, activity.errorOverlay.getVisibility());
        client(activity).onPageStarted(activity.webView, page, null);
        client(activity).onPageFinished(activity.webView, page);
        assertEquals(View.GONE, activity.errorOverlay.getVisibility());

        // Without a finish, the timeout fires at 15 seconds: nothing has happened at 14 000 ms,
        // and the overlay appears after 1 000 ms more.
        client(activity).onPageStarted(activity.webView, page, null);
        idleFor(14_000);
        assertEquals(View.GONE, activity.errorOverlay.getVisibility());
        idleFor(1_000);
        assertEquals(View.VISIBLE, activity.errorOverlay.getVisibility());
        assertEquals("The page could not be loaded: The page took too long to load.", activity.errorMessageView.getText().toString());
    }

    @Test
    public void retryReloadsTheRequestedPageAndHomeTheLocaleStart() {
        MainActivity activity = startApp();
        // attempt_count is set to 2 in advance to show that retry resets it to 0.
        context().getSharedPreferences("render_crash_guard", 0).edit().putInt("attempt_count", 2).commit();
        // Retry after a zpay submit page loads the return URL for the same order id instead of the
        // submit URL.
        client(activity).onPageStarted(activity.webView, "https://app.example/api/payment/zpay-submit/ord-7", null);
        activity.showError("x");
        activity.retryButton.performClick();
        assertEquals("https://www.app.example/api/payment/zpay-return/ord-7", lastUrl(activity));
        assertEquals(View.GONE, activity.errorOverlay.getVisibility());
        assertEquals(0, context().getSharedPreferences("render_crash_guard", 0).getInt("attempt_count", -1));
        // Home loads the start path for the current locale, so 'es' leads to '/es'.
        activity.currentLocale = "es";
        activity.showError("x");
        activity.homeButton.performClick();
        assertEquals("https://www.app.example/es", lastUrl(activity));
        assertEquals(View.GONE, activity.errorOverlay.getVisibility());
    }

    @Test
    public void backDismissesErrorsGoesBackThenExitsOnASecondPress() {
        MainActivity activity = startApp();
        // While the WebView can go back, a back press hides the overlay and also goes back once;
        // the next press goes back again.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.showError("x");
        activity.onBackPressed();
        assertEquals(View.GONE, activity.errorOverlay.getVisibility());
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        activity.onBackPressed();
        assertEquals(2, shadowOf(activity.webView).getGoBackInvocations());

        // With no history, the first press only shows a toast and starts a window. A press 2.5 s
        // later falls outside that window and starts a new one, and a press one second after that
        // falls inside it and finishes the activity.
        shadowOf(activity.webView).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
        idleFor(2_500);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        idleFor(1_000);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecyclePausesSavesRestoresAndTearsDown() {
        ActivityController<MainActivity> controller = start(launcherIntent());
        MainActivity activity = controller.get();
        // Pausing and resuming the activity are passed on to the WebView.
        controller.pause();
        assertTrue(shadowOf(activity.webView).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(activity.webView).wasOnResumeCalled());

        // Saved state keeps both the last requested URL, here an off-site payment page, and the
        // last first-party URL; an activity set up from that bundle restores both.
        activity.setCurrentUrl("https://checkout.stripe.com/pay");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertEquals("https://checkout.stripe.com/pay", state.getString("last_requested_url"));
        assertEquals("https://www.app.example", state.getString("last_first_party_url"));
        MainActivity restored = org.robolectric.Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup(state).get();
        assertEquals("https://checkout.stripe.com/pay", restored.requestedUrl);
        assertEquals("https://www.app.example", restored.firstPartyUrl);

        // The one-element array lets the lambda store the value, and 'unanswered' tells an
        // untouched callback from one answered with null.
        Object[] answer = {"unanswered"};
        activity.fileChooserCallback = (ValueCallback) value -> answer[0] = value;
        android.webkit.WebView view = activity.webView;
        // Destroy answers the pending file chooser with null, destroys and clears the WebView, and
        // shuts down both executors.
        controller.pause().stop().destroy();
        assertNull(answer[0]);
        assertNull(activity.webView);
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertTrue(activity.ioExecutor.isShutdown() && activity.backgroundExecutor.isShutdown());
    }
}
