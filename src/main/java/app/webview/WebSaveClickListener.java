/*
 * Starts the chart image export from a dialog choice, using the WebView and file name captured
 * when the dialog was built.
 */
package app.webview;

import android.content.DialogInterface;
import android.webkit.WebView;

import com.evvivex.app.MainActivity;

public final class WebSaveClickListener implements DialogInterface.OnClickListener{

    public final MainActivity activity;
    public final WebView webView;
    public final String fileName;

    public WebSaveClickListener(MainActivity activity, WebView webView, String fileName) {
        this.activity = activity;
        this.webView = webView;
        this.fileName = fileName;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Dialog button constants are negative, so which equals 1 only for the second list item,
        // and only that item passes true.
        boolean showResult = which == 1;
        MainActivity.exportChartImage(this.webView, this.fileName, showResult);
    }
}
