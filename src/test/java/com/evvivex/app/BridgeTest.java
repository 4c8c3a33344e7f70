/*
 * Exercises the page-to-app bridge. Messages posted from a page origin change the theme and locale
 * or start saves, downloads are routed to page scripts, dialogs or toasts, and long presses offer
 * image actions. Saves run on ioExecutor and post their results to the main thread, so awaitSave
 * polls busyFlag and then idles the looper. refusingMediaStore replaces the media provider to
 * force the fallback and failure paths.
 */
package com.evvivex.app;

import static com.evvivex.app.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.LocaleManager;
import android.database.Cursor;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import app.webview.SaveTaskRunnable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Page bridge, downloads, long press and saving. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Bytes that pass the image/png header check; they are saved to the gallery and compared after
     * being read back.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R'};
    /**
     * Text bytes that pass the PDF header check; they are compared after being read back from a
     * saved copy.
     */
    static final byte[] PDF = "%PDF-1.4\n1 0 obj <<>> endobj\n%%EOF\n".getBytes();
    static final String SITE = "https://www.app.example";

    /**
     * Posts json to the QimenAndroidBridge listener as if from origin. The result is false when no
     * listener took the message, as with a foreign origin or a missing bridge.
     */
    static boolean post(MainActivity activity, String origin, String json) {
        return WebViewCompat.postMessageFromPage(activity.webView, "QimenAndroidBridge", origin, true, json);
    }

    /**
     * Builds a save message that puts the bytes in a base64 data URL, together with the suggested
     * name and the shareAfterSave flag.
     */
    static String save(String type, String mime, byte[] bytes, String name, boolean share) throws Exception {
        return new JSONObject().put("type", type).put("dataUrl", "data:" + mime + ";base64," + Base64.getEncoder().encodeToString(bytes))
                .put("fileName", name).put("shareAfterSave", share).toString();
    }

    /** Waits for the save on ioExecutor, then runs what it posted to the main thread. */
    static void awaitSave(MainActivity activity) throws InterruptedException {
        // Polls while busyFlag is set, for up to about five seconds (200 tries of 25 ms), so the
        // save has finished before idling runs what it posted.
        for (int i = 0; i < 200 && activity.busyFlag.get(); i++) {
            Thread.sleep(25);
        }
        idle();
    }

    static String messageBar(MainActivity activity) {
        View bar = activity.findViewById(R.id.message_bar);
        // Returns null when no message bar is in the view tree, which lets tests check that its
        // action dismissed it.
        return bar == null ? null : ((TextView) bar.findViewById(R.id.message_bar_text)).getText().toString();
    }

    /** A MediaStore that refuses every new entry, as a full or missing shared storage does. */
    static void refusingMediaStore() {
        // Registering under the 'media' authority makes every insert return null, so saves have to
        // take their fallback or failure path.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() {
                return true;
            }

            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return null;
            }

            public String getType(Uri uri) {
                return null;
            }

            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }

    static byte[] read(MainActivity activity, Uri uri) throws IOException {
        // try-with-resources closes the stream after the whole content URI has been read.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void trustedPagesRecolourRelocaleAndReportExportErrors() {
        MainActivity activity = startApp();
        // A foreign origin is refused and changes nothing. The same theme message from the site
        // turns on the dark theme and recolours the WebView.
        assertFalse(post(activity, "https://evil.example", "{\"type\":\"theme\",\"dark\":true}"));
        assertFalse(activity.isDarkTheme);
        assertTrue(post(activity, SITE, "{\"type\":\"theme\",\"dark\":true}"));
        assertTrue(activity.isDarkTheme);
        assertEquals(activity.getColor(R.color.background_dark), shadowOf(activity.webView).getBackgroundColor());
        // 'en-US' from the bare host is stored and applied as 'en': in the field, in the saved
        // preference and as the app locale.
        assertTrue(post(activity, "https://app.example", "{\"type\":\"locale\",\"lang\":\"en-US\"}"));
        assertEquals("en", activity.currentLocale);
        assertEquals("en", activity.localeStore.prefs.getString("saved_locale", null));
        assertEquals("en", activity.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags());
        // Export errors from the page only show the matching toast; the reason is not shown.
        post(activity, SITE, "{\"type\":\"exportError\",\"reason\":\"export_busy\"}");
        assertEquals("The image could not be saved.", ShadowToast.getTextOfLatestToast());
        post(activity, SITE, "{\"type\":\"pdfExportError\",\"reason\":\"timeout\"}");
        assertEquals("The PDF could not be saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutBridgeSupportTheAppRunsWithoutIt() {
        // Removing WEB_MESSAGE_LISTENER makes startApp run without the bridge, and the finally
        // block puts the feature back so later tests still have it.
        WebViewCompat.supportedFeatures.remove(WebViewFeature.WEB_MESSAGE_LISTENER);
        try {
            MainActivity activity = startApp();
            assertFalse(activity.webMessageBridgeEnabled);
            assertEquals(SITE, lastUrl(activity));
            assertFalse(post(activity, SITE, "{\"type\":\"theme\",\"dark\":true}"));
            // Without the bridge a blob download cannot be passed to the page, so it ends in the
            // PDF failure toast.
            shadowOf(activity.webView).getDownloadListener().onDownloadStart("blob:" + SITE + "/1", "", "", "application/pdf", 1);
            assertEquals("The PDF could not be saved.", ShadowToast.getTextOfLatestToast());
        } finally {
            WebViewCompat.supportedFeatures.add(WebViewFeature.WEB_MESSAGE_LISTENER);
        }
    }

    @Test
    public void savesImagesToTheGalleryAndSharesFromTheMessageBar() throws Exception {
        MainActivity activity = startApp();
        // The PNG goes into MediaStore under Pictures with the name cleaned to 'My-Chart.png', and
        // its bytes are read back at the inserted URI with '/1' appended.
        assertTrue(post(activity, SITE, save("saveImage", "image/png", PNG, "My Chart.png", false)));
        awaitSave(activity);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("My-Chart.png", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Pictures", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        Uri saved = resolver.getInsertStatements().get(0).getUri();
        assertArrayEquals(PNG, read(activity, Uri.parse(saved + "/1")));
        assertEquals("Image saved to the gallery.", messageBar(activity));
        // The bar's action starts a chooser whose inner intent carries the image type, and tapping
        // it removes the bar.
        activity.findViewById(R.id.message_bar_action).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertNull(messageBar(activity));
    }

    @Test
    public void savesPdfsToDownloadsOrAShareCopyAndOpensTheShareSheet() throws Exception {
        MainActivity activity = startApp();
        // With inserts refused and sharing requested, the PDF is written as a copy under
        // cache/shared and offered through the file provider; the stream URI reads back the same
        // bytes.
        refusingMediaStore();
        assertTrue(post(activity, SITE, save("savePdf", "application/pdf", PDF, "report.pdf", true)));
        awaitSave(activity);
        assertEquals("PDF saved.", messageBar(activity));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri copy = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.evvivex.app.fileprovider/cache/shared/report.pdf", copy.toString());
        assertArrayEquals(PDF, read(activity, copy));

    }

    @Test
    public void savesPdfsToDownloads() throws Exception {
        MainActivity activity = startApp();
        post(activity, SITE, save("savePdf", "application/pdf", PDF, "again.pdf", false));
        awaitSave(activity);
        // With inserts allowed and no sharing, the PDF goes to the Download folder, and the bar
        // says so.
        assertEquals("PDF saved to Downloads.", messageBar(activity));
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Download", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    }

    @Test
    public void saveFailuresGiveTheirToasts() throws Exception {
        MainActivity activity = startApp();
        char[] huge = new char[20971521];
        Arrays.fill(huge, 'A');
        // SaveTaskRunnable runs directly on the test thread, and idle then shows its toast. The
        // last argument is 1 in the image cases and 0 in the PDF case, and that decides the
        // wording of the too-large toast.
        new SaveTaskRunnable("data:image/png;base64," + new String(huge), "big.png", activity, false, 1).run();
        idle();
        assertEquals("The image is too large to save.", ShadowToast.getTextOfLatestToast());
        new SaveTaskRunnable("data:application/pdf;base64," + new String(huge), "big.pdf", activity, false, 0).run();
        idle();
        assertEquals("The PDF is too large to save.", ShadowToast.getTextOfLatestToast());
        // 'AAAA' is valid base64 but fails the image header check, which is reported with the
        // generic failure toast.
        new SaveTaskRunnable("data:image/png;base64,AAAA", "bad.png", activity, false, 1).run();
        idle();
        assertEquals("The image could not be saved.", ShadowToast.getTextOfLatestToast());

        // With inserts refused and a plain file standing at cache/shared, the fallback also fails.
        // busyFlag is still cleared afterwards, so later saves are not blocked.
        refusingMediaStore();
        assertTrue(new File(activity.getCacheDir(), "shared").createNewFile());
        ShadowToast.reset();
        post(activity, SITE, save("saveImage", "image/png", PNG, "c.png", false));
        awaitSave(activity);
        assertEquals("The image could not be saved.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.busyFlag.get());
    }

    @Test
    public void downloadsGoThroughTheBridgeTheDialogOrAToast() {
        MainActivity activity = startApp();
        WebView view = activity.webView;
        DownloadListener downloads = shadowOf(view).getDownloadListener();
        // A same-site blob PDF goes back to the page through __qimenNativeExportPdf with a default
        // name and true as the last argument. JSON quoting keeps the quote in the next URL inside
        // the string literal.
        downloads.onDownloadStart("blob:" + SITE + "/9", "", "", "application/pdf", 1);
        assertEquals("window.__qimenNativeExportPdf && window.__qimenNativeExportPdf(" + JSONObject.quote("blob:" + SITE + "/9")
                + ", \"app-report.pdf\", true);",
                shadowOf(view).getLastEvaluatedJavascript());
        downloads.onDownloadStart("data:image/png;base64,iVBO\"", "", "", "image/png", 1);
        assertEquals("window.__qimenNativeExportImage && window.__qimenNativeExportImage(" + JSONObject.quote("data:image/png;base64,iVBO\"")
                + ", \"app-chart.png\", false);",
                shadowOf(view).getLastEvaluatedJavascript());
        // A site URL whose attachment disposition names a .pdf is treated as a PDF despite its
        // octet-stream type, and an image on the bare host goes to the image export.
        downloads.onDownloadStart(SITE + "/r", "", "attachment; filename=r.pdf", "application/octet-stream", 1);
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("__qimenNativeExportPdf(" + JSONObject.quote(SITE + "/r")));
        downloads.onDownloadStart("https://app.example/c.png", "", "", "image/png", 1);
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("__qimenNativeExportImage(" + JSONObject.quote("https://app.example/c.png")));
        // An off-site download asks before leaving the app; a blank URL is dropped with no dialog
        // and no toast.
        downloads.onDownloadStart("https://example.com/f.pdf", "", "", "application/pdf", 1);
        assertEquals("Open outside the app?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.reset();
        downloads.onDownloadStart("  ", "", "", "application/pdf", 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
        // While the WebView shows an off-site page, a data URL download is not passed to the page
        // and fails with the PDF toast.
        view.loadUrl("https://example.com/page");
        downloads.onDownloadStart("data:application/pdf;base64,JVBE", "", "", null, 1);
        assertEquals("The PDF could not be saved.", ShadowToast.getTextOfLatestToast());
    }

    static boolean longPress(WebView view) {
        // Calls the WebView's long-press listener directly; the result says whether the press was
        // consumed.
        return shadowOf(view).getOnLongClickListener().onLongClick(view);
    }

    @Test
    public void longPressOnATrustedImageOffersSaveAndShare() {
        MainActivity activity = startApp();
        WebView view = activity.webView;
        // An image hit on the site opens a dialog whose second item calls the image export with
        // true as the last argument; a link hit is not consumed.
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, SITE + "/c.png"));
        assertTrue(longPress(view));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Image", dialog.getTitle().toString());
        assertEquals("Share image", dialog.getItems()[1].toString());
        dialog.clickOnItem(1);
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().endsWith("(" + JSONObject.quote(SITE + "/c.png") + ", \"app-chart.png\", true);"));
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, SITE + "/a"));
        assertFalse(longPress(view));
        // After navigating off-site, the same image hit is not consumed, so foreign pages get no
        // dialog.
        view.loadUrl("https://example.com/");
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, SITE + "/c.png"));
        assertFalse(longPress(view));
    }
}
