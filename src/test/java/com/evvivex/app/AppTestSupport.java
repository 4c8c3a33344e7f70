/*
 * Test helpers that build launcher and view intents, start MainActivity through Robolectric's full
 * setup, and read the WebView shadow's last URL and clients. request and error create minimal
 * WebResourceRequest and WebResourceError objects, so tests can call the WebViewClient callbacks
 * by hand. Each start idles the main looper so that startup work posted to it has finished first.
 */
package com.evvivex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity the way Android does and plays the WebView's side of a page load. */
final class AppTestSupport {
    private AppTestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The package manager's launch intent starts the activity as the home screen does, with no
     * data URI.
     */
    static Intent launcherIntent() {
        return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
    }

    /**
     * setClassName targets MainActivity directly, so the link reaches it without intent
     * resolution.
     */
    static Intent viewIntent(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClassName(context(), MainActivity.class.getName());
    }

    static ActivityController<MainActivity> start(Intent intent) {
        // setup runs create, start, post-create, resume and visible; idling afterwards runs
        // whatever those steps posted to the main looper.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    static MainActivity startApp() {
        return start(launcherIntent()).get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the paused main looper's clock forward and runs every task due within that time, so
     * delays and timeouts are tested without real waiting.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String lastUrl(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    static WebViewClient client(MainActivity activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    static WebChromeClient chrome(MainActivity activity) {
        return shadowOf(activity.webView).getWebChromeClient();
    }

    /**
     * mainFrame is the flag the client uses to tell a page failure from a subresource failure;
     * redirect is always false, the method is GET and the headers are empty.
     */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return gesture;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }

    /**
     * Only the code and the description are supplied; the loading test passes -2 together with a
     * description that appears in the overlay message.
     */
    static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            public int getErrorCode() {
                return code;
            }

            public CharSequence getDescription() {
                return description;
            }
        };
    }
}
