/*
 * Acts for the main activity in three roles: it keeps the splash screen up until the first page
 * has loaded, hands the system file picker's result back to the WebView's pending file input, and
 * dispatches JSON messages posted by the page. File results are filtered down to content URIs from
 * other apps before delivery. Save requests go to the activity's ioExecutor as SaveTaskRunnable,
 * guarded by busyFlag, which that task clears when it ends.
 */
package app.webview;

import kotlin.text.StringsKt;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import app.locale.LocaleUtils;

import com.evvivex.app.MainActivity;
import com.evvivex.app.R;

import app.splash.PreDrawCondition;

import results.ResultCallback;
import results.ResultData;

import java.util.ArrayList;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the splash keep condition and as the receiver of file chooser results. It also
 * listens to the messages of the page bridge.
 */
public final class FileChooserCallback implements ResultCallback, PreDrawCondition, WebViewCompat.WebMessageListener {

    public final MainActivity activity;

    public FileChooserCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean shouldKeepOnScreen() {
        // The flag is read on every call, so the splash gate releases on the first pre-draw after
        // firstPageLoaded becomes true.
        return !this.activity.firstPageLoaded;
    }

    @Override
    public final void onFileChooserResult(ResultData result) {
        Intrinsics.checkNotNullParameter(result, "result");
        MainActivity activity = this.activity;
        ValueCallback<Uri[]> valueCallback = activity.fileChooserCallback;
        // The pending callback is cleared before use, so a result reaches the page at most once; a
        // result with no pending callback is ignored.
        activity.fileChooserCallback = null;
        if (valueCallback != null) {
            Uri[] picked = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data);
            // A null from parseResult, as for a cancelled pick, skips filtering and ends in a null
            // delivery.
            if (picked != null) {
                // Only content URIs that do not point into this app's own providers are passed on.
                ArrayList<Uri> acceptedToReturn = new ArrayList<>();
                int i = 0;
                for (int size = picked.length; i < size; ++i) {
                    Uri uri = picked[i];
                    {
                        String scheme = uri.getScheme();
                        String authority = uri.getAuthority();
                        String ownPackage = activity.getPackageName();
                        if (scheme != null
                                && scheme.equalsIgnoreCase("content")) {
                            String host;
                            if (authority != null) {
                                host = StringsKt.trim(authority.toLowerCase(Locale.ROOT)).toString();
                            } else {
                                host = null;
                            }
                            if (host == null) {
                                host = "";
                            }
                            host = StringsKt.substringAfter(host, '@', host);
                            // An empty or missing authority cannot be checked and is dropped.
                            if (host.length() == 0) continue;
                            String ownAuthority = ownPackage.toLowerCase(Locale.ROOT);
                            // With package a.b, the authorities a.b and a.b.files are rejected,
                            // while a.bc passes because the prefix test includes the dot.
                            if (host.equals(ownAuthority) || StringsKt.startsWith(host, ownAuthority.concat("."), false))
                                continue;

                            acceptedToReturn.add(uri);
                        }
                    }
                }
                picked = acceptedToReturn.toArray(new Uri[0]);
            } else {
                picked = null;
            }
            Uri[] toReturn;
            // An empty filtered list is delivered as null rather than as an empty array.
            if (picked != null && picked.length != 0) {
                toReturn = picked;
            } else {
                toReturn = null;
            }
            // Whenever a callback was pending it is answered, even with null, so the page's
            // request never stays open.
            valueCallback.onReceiveValue(toReturn);
        }
    }

    /**
     * A message the bridge script posted as JSON: "theme" recolours the app, "locale" applies and
     * saves the page's language, "saveImage" and "savePdf" save the data URL in the background, one
     * at a time, and the two export errors show their failure toasts.
     */
    @Override
    public final void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame) {
        MainActivity activity = this.activity;
        JSONObject json;
        try {
            // A null payload makes the constructor throw NullPointerException, which is caught
            // together with bad JSON, so unreadable messages are dropped silently.
            json = new JSONObject(message.getData());
        } catch (JSONException | NullPointerException e) {
            return;
        }
        String type = json.optString("type");
        switch (type) {
            case "theme":
                activity.isDarkTheme = json.optBoolean("dark");
                activity.applyThemeColors(activity.isDarkTheme);
                break;
            case "locale":
                // A null from normalize leaves the locale untouched; otherwise the value is saved
                // under saved_locale before it is applied.
                String locale = LocaleUtils.normalize(json.optString("lang"));
                if (locale != null) {
                    activity.currentLocale = locale;
                    activity.localeStore.prefs.edit().putString("saved_locale", locale).apply();
                    activity.applyLocale(locale);
                }
                break;
            case "saveImage":
            case "savePdf":
                // A save that arrives while another is running is dropped.
                if (activity.busyFlag.compareAndSet(false, true)) {
                    // A missing dataUrl or fileName arrives as an empty string. saveImage maps to
                    // kind 1 and savePdf to kind 0, which SaveTaskRunnable handles as image and
                    // PDF.
                    activity.ioExecutor.execute(new SaveTaskRunnable(json.optString("dataUrl"), json.optString("fileName"),
                            activity, json.optBoolean("shareAfterSave"), type.equals("saveImage") ? 1 : 0));
                }
                break;
            case "exportError":
                Toast.makeText(activity, R.string.image_save_failed, Toast.LENGTH_SHORT).show();
                break;
            case "pdfExportError":
                Toast.makeText(activity, R.string.pdf_save_failed, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }
}
