/*
 * A WebChromeClient whose behaviour is picked by the mode integer: mode 1 serves the main WebView
 * (popup windows, the progress bar, file choosing), while mode 0 serves a popup WebView, where a
 * close request destroys the popup. Each callback switches on mode, and any case not handled falls
 * back to the WebChromeClient default. State is shared through MainActivity fields: popupWebView,
 * progressBar, the load-timeout flags and fileChooserCallback. A popup created here gets fresh
 * mode-0 clients, so a later close request from the popup page goes through destroyPopupWebView.
 */
package app.webview;

import kotlin.text.StringsKt;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evvivex.app.MainActivity;
import com.evvivex.app.R;

import kotlin.jvm.internal.Intrinsics;
import launcher.ActivityLauncher;

import java.util.ArrayList;

public final class MainWebChromeClient extends WebChromeClient {
    /**
     * Only 0 handles closing, and only 1 handles popup creation, progress and file choosing; any
     * other value gets the superclass behaviour in all four callbacks.
     */
    public final int mode;
    public final MainActivity activity;

    public MainWebChromeClient(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onCloseWindow(WebView window) {
        int currentMode = this.mode;
        MainActivity activity = this.activity;
        switch (currentMode) {
            case 0:
                // The popup this client serves is torn down by the activity, and the close is not
                // passed on to the superclass.
                activity.destroyPopupWebView();
                return;
            default:
                super.onCloseWindow(window);
                return;
        }
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView.WebViewTransport webPopupTransport;
        int currentMode = this.mode;
        MainActivity activity = this.activity;
        switch (currentMode) {
            case 1:
                // Popups opened without a user gesture are refused; returning false tells WebView
                // that no window was created.
                if (!isUserGesture) {
                    return false;
                }
                Object bundle;
                if (resultMsg != null) {
                    bundle = resultMsg.obj;
                } else {
                    bundle = null;
                }
                if (bundle instanceof WebView.WebViewTransport) {
                    webPopupTransport = (WebView.WebViewTransport) bundle;
                } else {
                    webPopupTransport = null;
                }
                // Without a transport there is nowhere to hand the new WebView, so the request is
                // declined before any popup state is touched.
                if (webPopupTransport == null) {
                    return false;
                }
                // Any earlier popup is destroyed before popupWebView is overwritten with the new
                // one.
                activity.destroyPopupWebView();
                // Host the popup in a separate temporary WebView
                WebView webPopup = new WebView(activity);
                webPopup.setWebChromeClient(new MainWebChromeClient(activity, 0));
                webPopup.setWebViewClient(new MainWebViewClient(activity, 0));
                activity.popupWebView = webPopup;
                View rootContainer = activity.rootContainer;
                if (rootContainer == null) {
                    // If rootContainer was never set, the helper throws here and no timeout is
                    // posted; the following throw is never reached.
                    Intrinsics.throwUninitializedPropertyAccessException("rootContainer");
                    throw null;
                }
                // popupTimeoutRunnable runs 5000 ms (5 s) after the popup opens.
                rootContainer.postDelayed(activity.popupTimeoutRunnable, 5000);
                // The transport must hold the new WebView before sendToTarget delivers the
                // message, because that delivery tells WebView to load the popup content into it.
                webPopupTransport.setWebView(webPopup);
                resultMsg.sendToTarget();
                return true;
            default:
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        int currentMode = this.mode;
        MainActivity activity = this.activity;
        switch (currentMode) {
            case 1:
                ProgressBar progressBar = activity.progressBar;
                if (progressBar == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("progressBar");
                    throw null;
                }
                // newProgress runs from 0 to 100 and is copied straight into the bar.
                progressBar.setProgress(newProgress);
                // At 100 the bar hides, both flags are set and the load timeout is cancelled, so a
                // finished load is not retried.
                if (newProgress >= 100) {
                    ProgressBar progressBar2 = activity.progressBar;
                    if (progressBar2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("progressBar");
                        throw null;
                    }
                    progressBar2.setVisibility(View.GONE);
                    activity.firstPageLoaded = true;
                    activity.loadTimeoutArmed = false;
                    activity.cancelLoadTimeout();
                    return;
                }
                return;
            default:
                super.onProgressChanged(view, newProgress);
                return;
        }
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        int currentMode = this.mode;
        MainActivity activity = this.activity;
        switch (currentMode) {
            case 1:
                ValueCallback valueCallback = activity.fileChooserCallback;
                // An earlier chooser that is still pending is answered with null, which ends that
                // request with no files, before its callback is replaced.
                if (valueCallback != null) {
                    valueCallback.onReceiveValue(null);
                }
                activity.fileChooserCallback = filePathCallback;
                String[] acceptTypes;
                String[] mimeTypes;
                // Each accept type is trimmed, and only non-empty entries containing a slash are
                // kept. For example, " image/png ", ".pdf" and "" become just "image/png". When
                // there are no params or no accept types, mimeTypes stays null.
                if (fileChooserParams != null && (acceptTypes = fileChooserParams.getAcceptTypes()) != null) {
                    ArrayList<String> trimmedTypes = new ArrayList<>(acceptTypes.length);
                    for (String next : acceptTypes) {
                        Intrinsics.checkNotNull(next);
                        trimmedTypes.add(StringsKt.trim(next).toString());
                    }
                    // Keep only non-empty entries that look like MIME types
                    ArrayList<String> validTypes = new ArrayList<>();
                    for (String type : trimmedTypes) {
                        if (type.length() > 0 && StringsKt.contains(type, "/", false)) {
                            validTypes.add(type);
                        }
                    }
                    mimeTypes = validTypes.toArray(new String[0]);
                } else {
                    mimeTypes = null;
                }
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                if (mimeTypes != null && mimeTypes.length != 0) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                }
                // EXTRA_LOCAL_ONLY asks the picker to offer only content already on the device.
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                try {
                    ActivityLauncher launcher = activity.activityLauncher;
                    Intent choose = Intent.createChooser(intent, activity.getString(R.string.file_chooser_title));
                    launcher.launch(choose);
                } catch (ActivityNotFoundException unused) {
                    // If no activity can handle the chooser, the stored callback is cleared and
                    // false is returned, telling WebView that the request was not handled.
                    activity.fileChooserCallback = null;
                    Toast.makeText(activity, R.string.no_file_picker, Toast.LENGTH_SHORT).show();
                    return false;
                }
                // Returning true leaves filePathCallback with the activity, which has to answer it
                // once the launched picker returns.
                return true;
            default:
                return super.onShowFileChooser(view, filePathCallback, fileChooserParams);
        }
    }
}
