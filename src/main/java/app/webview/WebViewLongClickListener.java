/*
 * Handles long presses on the WebView. When webMessageBridgeEnabled is set, the pressed element is
 * an image or an image link with a non-blank URL, and the page URL passes
 * UrlClassifier.isTrustedHttpsHost, it shows a dialog offering save and share. That dialog is
 * handled by a WebSaveClickListener holding the image URL.
 */
package app.webview;

import kotlin.text.StringsKt;

import android.view.View;
import android.webkit.WebView;

import com.evvivex.app.MainActivity;
import com.evvivex.app.R;

import alert.DialogParams;
import dialog.DialogBuilder;
import app.links.UrlClassifier;

public final class WebViewLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;
    public final WebView webView;

    public WebViewLongClickListener(WebView webView, MainActivity activity) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public final boolean onLongClick(View it) {
        MainActivity activity = this.activity;
        if (activity.webMessageBridgeEnabled) {
            WebView webView = this.webView;
            WebView.HitTestResult hitTestResult = webView.getHitTestResult();
            String extra = hitTestResult.getExtra();
            // For these two hit types, getExtra holds the image source URL; a null or blank one
            // leaves nothing to save or share.
            if ((hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE || hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) && extra != null && !StringsKt.isBlank(extra)) {
                if (UrlClassifier.isTrustedHttpsHost(webView.getUrl())) {
                    String saveLabel = activity.getString(R.string.save_image);
                    String shareLabel = activity.getString(R.string.share_image);
                    DialogBuilder builder = new DialogBuilder(activity);
                    DialogParams params = (DialogParams) builder.params;
                    params.title = params.context.getText(R.string.image_dialog_title);
                    // The listener receives the tapped index into this array, so position 0 is the
                    // save item and position 1 is the share item.
                    String[] items = {saveLabel, shareLabel};
                    WebSaveClickListener listener = new WebSaveClickListener(activity, webView, extra);
                    params.items = items;
                    params.itemListener = listener;
                    builder.create().show();
                    return true;
                }
            }
        }
        // Only a shown dialog consumes the long press; every other path returns false, so the
        // WebView keeps its own long-press handling.
        return false;
    }
}
