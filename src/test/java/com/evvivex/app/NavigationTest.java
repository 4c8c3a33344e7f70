/*
 * Robolectric tests that call MainActivity's WebView client and chrome client directly and check
 * what the activity does: whether a URL stays in the WebView, starts another app, or asks first in
 * a dialog, and how popups, renderer crashes, the file chooser and sharing behave. The helpers
 * share the shadow's queue of started intents, and each started call takes one intent from it, so
 * a test checks intents in the order the activity sent them. noActivities makes every later launch
 * in that test fail, so tests call it just before the steps that need the not-found paths.
 */
package com.evvivex.app;

import static com.evvivex.app.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.dataurl.DownloadSaved;
import app.dataurl.GallerySaved;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Routing, popups, renderer crashes, file upload and sharing. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * True means the activity took the URL (blocked it, asked about it or sent it elsewhere);
     * false means the WebView goes on to load it itself.
     */
    static boolean route(MainActivity activity, String url, boolean mainFrame, boolean gesture) {
        return client(activity).shouldOverrideUrlLoading(activity.webView, request(url, mainFrame, gesture));
    }

    /**
     * Takes the oldest started intent not yet checked, or null when there is none, so a null
     * proves nothing was launched since the last call.
     */
    static Intent started(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * With checking on, Robolectric throws ActivityNotFoundException for any intent that no
     * registered activity resolves, which sends the activity down its not-found paths, such as its
     * toasts.
     */
    static void noActivities() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /**
     * Idling after the click runs whatever the button's listener posted to the main looper before
     * the test checks the started intent.
     */
    static void click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void routesSitePaymentSignInAndOutsideLinks() {
        MainActivity activity = startApp();
        // Site pages on the main frame stay in the WebView. The payment page stays too, but it is
        // recorded as requestedUrl while firstPartyUrl keeps the last site page.
        assertFalse(route(activity, "https://www.app.example/chart", true, false));
        assertFalse(route(activity, "https://checkout.stripe.com/pay", true, false));
        assertEquals("https://checkout.stripe.com/pay", activity.requestedUrl);
        assertEquals("https://www.app.example/chart", activity.firstPartyUrl);
        // Subframes are not intercepted, while a javascript: URL is taken even with a user
        // gesture.
        assertFalse(route(activity, "https://example.com/frame", false, false));
        assertTrue(route(activity, "javascript:alert(1)", true, true));

        // A sign-in page asks in a dialog, and its negative button opens the portal's login page
        // outside the app.
        assertTrue(route(activity, "https://accounts.google.com/o/signin", true, true));
        assertEquals("Sign in", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("https://www.portal.example/auth/login", started(activity).getDataString());

        // Outside links ask before leaving, and leaving does not replace requestedUrl.
        assertTrue(route(activity, "https://example.com/a", true, true));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://example.com/a", started(activity).getDataString());
        assertEquals("https://checkout.stripe.com/pay", activity.requestedUrl);
    }

    @Test
    public void appLinksLeaveOnlyUnderTheirOriginAndGestureRules() {
        MainActivity activity = startApp();
        // A weixin: link is started even without a gesture and is marked browsable, while a
        // mailto: link needs a gesture and is otherwise dropped.
        assertTrue(route(activity, "weixin://pay?id=1", true, false));
        Intent pay = started(activity);
        assertEquals("weixin://pay?id=1", pay.getDataString());
        assertTrue(pay.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(route(activity, "mailto:a@b.example", true, false));
        assertNull(started(activity));
        assertTrue(route(activity, "mailto:a@b.example", true, true));
        assertEquals("mailto:a@b.example", started(activity).getDataString());

        assertTrue(route(activity, "intent://pay/qr#Intent;scheme=AliPays;package=com.eg.android.AlipayGphone;end", false, true));
        Intent pinned = started(activity);
        assertEquals("alipays://pay/qr", pinned.getDataString());
        assertEquals("com.eg.android.AlipayGphone", pinned.getPackage());
        assertTrue(route(activity, "intent://x#Intent;scheme=weixin;package=com.evil;end", true, false));
        assertNull(started(activity).getPackage());
        assertTrue(route(activity, "intent://x#Intent;scheme=https;end", true, false));
        assertNull(started(activity));
        assertEquals("This link could not be opened.", ShadowToast.getTextOfLatestToast());

        // Once the WebView is on a page outside the site, app links are refused even with a
        // gesture.
        activity.webView.loadUrl("https://example.com/");
        assertTrue(route(activity, "weixin://pay?id=2", true, true));
        assertNull(started(activity));
    }

    @Test
    public void intentFallbackLoadsInAppOnlyForInAppRoutes() {
        MainActivity activity = startApp();
        noActivities();
        String intent = "intent://pay#Intent;scheme=alipays;S.browser_fallback_url=";
        assertTrue(route(activity, intent + "https%3A%2F%2Fm.stripe.com%2Fback;end", true, true));
        assertEquals("https://m.stripe.com/back", lastUrl(activity));
        assertEquals("https://m.stripe.com/back", activity.requestedUrl);
        // A fallback on an outside host is not loaded, so the last URL stays the payment page and
        // a toast reports the failure.
        assertTrue(route(activity, intent + "https%3A%2F%2Fexample.com%2Fback;end", true, true));
        assertEquals("https://m.stripe.com/back", lastUrl(activity));
        assertEquals("This link could not be opened.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupRoutesItsFirstNavigationAndIsDestroyed() {
        MainActivity activity = startApp();
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        // The transport rides in the message's obj, as WebView passes it to onCreateWindow, and
        // the new popup is handed back through it.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = transport;
        // Without a user gesture no popup is made; with one, the activity creates popupWebView.
        assertFalse(chrome(activity).onCreateWindow(activity.webView, false, false, message));
        assertTrue(chrome(activity).onCreateWindow(activity.webView, false, true, message));
        WebView popup = activity.popupWebView;
        assertSame(popup, transport.getWebView());
        // The popup's first navigation is routed into the main WebView, after which the popup is
        // destroyed and the field cleared.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("https://www.app.example/r", true, true)));
        assertNull(activity.popupWebView);
        assertTrue(shadowOf(popup).wasDestroyCalled());
        assertEquals("https://www.app.example/r", lastUrl(activity));

        Message second = Message.obtain(new Handler(Looper.getMainLooper()));
        second.obj = activity.webView.new WebViewTransport();
        chrome(activity).onCreateWindow(activity.webView, false, true, second);
        WebView timed = activity.popupWebView;
        // A popup that never navigates is destroyed once 5 seconds pass.
        idleFor(5_000);
        assertNull(activity.popupWebView);
        assertTrue(shadowOf(timed).wasDestroyCalled());

        Message third = Message.obtain(new Handler(Looper.getMainLooper()));
        third.obj = activity.webView.new WebViewTransport();
        chrome(activity).onCreateWindow(activity.webView, false, true, third);
        WebView closed = activity.popupWebView;
        // onCloseWindow from the popup's own chrome client also clears it.
        shadowOf(closed).getWebChromeClient().onCloseWindow(closed);
        assertNull(activity.popupWebView);
    }

    @Test
    public void rendererCrashesRecoverTwiceThenShowTheError() {
        MainActivity activity = startApp();
        // didCrash true marks a renderer crash, as opposed to the system ending the renderer.
        RenderProcessGoneDetail detail = new RenderProcessGoneDetail() {
            public boolean didCrash() {
                return true;
            }

            public int rendererPriorityAtExit() {
                return 0;
            }
        };
        // A crash on the zpay-submit page reloads the zpay-return page with the same o1 suffix,
        // not the submit URL.
        activity.setCurrentUrl("https://www.app.example/api/payment/zpay-submit/o1");
        // The first two crashes each destroy the dead WebView and build a new one; the third
        // leaves webView null and shows the error overlay.
        for (int i = 0; i < 2; i++) {
            WebView before = activity.webView;
            assertTrue(client(activity).onRenderProcessGone(before, detail));
            assertNotSame(before, activity.webView);
            assertTrue(shadowOf(before).wasDestroyCalled());
            assertEquals("https://www.app.example/api/payment/zpay-return/o1", lastUrl(activity));
        }
        assertTrue(client(activity).onRenderProcessGone(activity.webView, detail));
        assertNull(activity.webView);
        assertEquals(View.VISIBLE, activity.errorOverlay.getVisibility());
        assertEquals("The page could not be loaded: The page keeps crashing. Please try again later.",
                activity.errorMessageView.getText().toString());
        // Retry rebuilds the WebView and reloads. The crash after it recovers again, so retry
        // restarts the count.
        activity.retryButton.performClick();
        assertEquals("https://www.app.example/api/payment/zpay-return/o1", lastUrl(activity));
        assertTrue(client(activity).onRenderProcessGone(activity.webView, detail));
        assertEquals(View.GONE, activity.errorOverlay.getVisibility());
        // The count lives in render_crash_guard. With attempt_count 2 but deadline_at_ms already
        // past, the next crash starts a fresh window instead of counting as the third, so it
        // recovers.
        context().getSharedPreferences("render_crash_guard", 0).edit().putInt("attempt_count", 2)
                .putLong("deadline_at_ms", System.currentTimeMillis() - 1).commit();
        assertTrue(client(activity).onRenderProcessGone(activity.webView, detail));
        assertNotNull(activity.webView);
        assertEquals(View.GONE, activity.errorOverlay.getVisibility());
    }

    /**
     * Only the accept types vary. createIntent returns null and capture is off, so the pick intent
     * checked below is built by the activity.
     */
    static WebChromeClient.FileChooserParams accepting(String... types) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return types;
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return null;
            }
        };
    }

    @Test
    public void fileChooserReturnsPickedContentExceptTheAppsOwn() throws Exception {
        androidx.webkit.WebViewProviderStandIn.install();
        MainActivity activity = startApp();
        Uri[][] answer = {null};
        assertTrue(chrome(activity).onShowFileChooser(activity.webView, value -> answer[0] = value,
                accepting(" image/png ", ".pdf", "application/pdf")));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("*/*", pick.getType());
        assertArrayEquals(new String[]{"image/png", "application/pdf"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Intent data = new Intent();
        ClipData clip = ClipData.newRawUri(null, Uri.parse("content://media/external/1"));
        // Of the four picked items, the app's own fileprovider URI and the file: URI are dropped.
        // com.evvivex.appx is kept because it only begins like the app's authority.
        for (String uri : new String[]{"content://com.evvivex.app.fileprovider/cache/a", "file:///sdcard/a", "content://com.evvivex.appx/b"}) {
            clip.addItem(new ClipData.Item(Uri.parse(uri)));
        }
        data.setClipData(clip);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[]{Uri.parse("content://media/external/1"), Uri.parse("content://com.evvivex.appx/b")}, answer[0]);

        // Starts non-null, so the null below proves that a cancel hands null to the page.
        Uri[][] cancelled = {{}};
        chrome(activity).onShowFileChooser(activity.webView, value -> cancelled[0] = value, accepting());
        Intent anyFile = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("*/*", ((Intent) anyFile.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(activity).receiveResult(anyFile, Activity.RESULT_CANCELED, null);
        assertNull(cancelled[0]);

        noActivities();
        // When no picker can start, it returns false, leaves no pending callback and shows a
        // toast.
        assertFalse(chrome(activity).onShowFileChooser(activity.webView, value -> { }, accepting()));
        assertNull(activity.fileChooserCallback);
        assertEquals("No app can pick files.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOpensTheChooserOrSaysNothingCan() {
        MainActivity activity = startApp();
        Uri uri = Uri.parse("content://com.evvivex.app.fileprovider/cache/shared/c.png");
        // Shares go through a chooser wrapping ACTION_SEND, with the file as EXTRA_STREAM and read
        // permission granted; sharePdf sets the type to application/pdf.
        activity.shareFile(new GallerySaved(uri, "c.png", "image/png", false));
        Intent send = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        activity.sharePdf(new DownloadSaved(uri, "r.pdf", true));
        assertEquals("application/pdf", ((Intent) started(activity).getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // With no app to take the chooser, sharing shows a toast instead.
        noActivities();
        activity.sharePdf(new DownloadSaved(uri, "r.pdf", true));
        assertEquals("No app can share this file.", ShadowToast.getTextOfLatestToast());
    }
}
