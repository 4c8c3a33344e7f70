/*
 * Each test serves an update manifest from a local HTTPS server and lets one MainActivity start
 * run its update check to the end, then reads the dialog and the app_update preferences. The
 * server handler reads status and body on its own threads, so they are volatile, and it counts
 * every request, so a test can tell a skipped check from one that fetched and offered nothing.
 * checkOnce is the only way the tests run a check: it waits for backgroundExecutor to finish and
 * then idles the main looper so the posted dialog exists.
 */
package com.evvivex.app;

import static com.evvivex.app.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The update check against a real HTTPS server on this machine, which the hosts file and trust
 * store in the build's settings make www.updates.example.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    HttpsServer server;
    volatile int status = 200;
    volatile String body = "{}";
    final AtomicInteger requests = new AtomicInteger();

    @Before
    public void serve() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        File trust = new File(System.getProperty("javax.net.ssl.trustStore"));
        // The server's key store file sits beside the trust store named by the
        // javax.net.ssl.trustStore property, so both come from the same build settings.
        try (FileInputStream in = new FileInputStream(new File(trust.getParentFile(), "updates-server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source leave the defaults; the server asks for no
        // client certificate.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Loopback port 443, so an https URL without a port reaches it.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/app/android/latest.json", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Answers every request with the current status and a fixed-length body, even for
            // error codes such as 503.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // Stopping at once frees port 443 for the next test's server.
        server.stop(0);
    }

    static String manifest(int minSupported, String downloadUrl, String zhUrl) {
        // Always version 5 named 1.5, with en and zh notes; callers vary the minimum, the main
        // download URL and the zh one.
        return "{\"versionCode\":5,\"versionName\":\"1.5\",\"minSupportedVersionCode\":" + minSupported
                + ",\"downloadUrl\":\"" + downloadUrl + "\",\"downloadUrls\":{\"zh\":\"" + zhUrl + "\"},"
                + "\"releaseNotes\":{\"en\":\"Faster charts\",\"zh\":\"\\u66f4\\u5feb\"}}";
    }

    /** Starts the app, waits for its update check to end and shows what it posted. */
    static MainActivity checkOnce() throws InterruptedException {
        MainActivity activity = startApp();
        // Shutdown lets already queued work finish but takes nothing new, so awaitTermination
        // returns once the check ends; after 20 seconds the assert fails the test.
        activity.backgroundExecutor.shutdown();
        assertTrue(activity.backgroundExecutor.awaitTermination(20, TimeUnit.SECONDS));
        // The check posts its dialog to the main looper, which runs only on idle.
        idle();
        return activity;
    }

    static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was made or it is no longer showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static SharedPreferences updatePrefs() {
        return context().getSharedPreferences("app_update", 0);
    }

    @Test
    public void optionalUpdateIsOfferedAndLaterHidesItForThreeDays() throws Exception {
        // Minimum 1 makes the update optional; the dialog shows the zh notes, not the en ones.
        body = manifest(1, "https://github.com/r/app.apk", "https://dl.appvendor.example/zh.apk");
        MainActivity activity = checkOnce();
        AlertDialog offer = dialog();
        assertEquals("Update available: 1.5", shadowOf(offer).getTitle().toString());
        assertEquals("\u66f4\u5feb", shadowOf(offer).getMessage().toString());
        assertTrue(shadowOf(offer).isCancelable());
        // Later stores 5 as dismissed_version_code and keeps the app open.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(5, updatePrefs().getInt("dismissed_version_code", 0));
        assertFalse(activity.isFinishing());

        // Forgets the first dialog, so dialog() sees only what the next check shows.
        ShadowAlertDialog.reset();
        // 13 hours back is past the 12-hour gap, so the check fetches (request 2), but version 5
        // is still dismissed and nothing shows.
        updatePrefs().edit().putLong("last_checked_at_ms", System.currentTimeMillis() - 13 * 3_600_000L).commit();
        checkOnce();
        assertEquals(2, requests.get());
        assertNull(dialog());
    }

    @Test
    public void requiredUpdateHasOneButtonThatOpensTheDownloadAndCloses() throws Exception {
        // Minimum 3 makes the update required: not cancelable, no Later button, and the button
        // opens the main URL rather than the zh one on evil.example before the app finishes.
        body = manifest(3, "https://github.com/r/app.apk", "https://evil.example/zh.apk");
        MainActivity activity = checkOnce();
        AlertDialog offer = dialog();
        assertEquals("Update required: 1.5", shadowOf(offer).getTitle().toString());
        assertFalse(shadowOf(offer).isCancelable());
        assertEquals(View.GONE, offer.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://github.com/r/app.apk", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void badManifestsOfferNothingAndASecondCheckWaitsTwelveHours() throws Exception {
        // Refused in turn: a main URL on an unlisted host together with an http zh URL, a body
        // padded past 32,768 bytes, and a manifest with only versionCode.
        String[] bodies = {manifest(1, "https://evil.example/app.apk", "http://github.com/zh.apk"),
                manifest(1, "https://github.com/r/app.apk", "") + " ".repeat(32_768), "{\"versionCode\":5}"};
        for (String manifest : bodies) {
            body = manifest;
            // Clearing the preferences removes the last check time, so each manifest is fetched.
            updatePrefs().edit().clear().commit();
            checkOnce();
            assertNull(dialog());
        }
        body = manifest(1, "https://github.com/r/app.apk", "");
        // A 503 shows nothing, yet it still counts as a check. The next check is skipped, leaving
        // requests at 4: three bad bodies plus the 503.
        status = 503;
        updatePrefs().edit().clear().commit();
        checkOnce();
        assertNull(dialog());
        status = 200;
        checkOnce();
        assertEquals(4, requests.get());
        assertNull(dialog());
    }
}
