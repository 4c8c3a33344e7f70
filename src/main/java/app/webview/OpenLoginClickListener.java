/*
 * Opens the portal's login page in the current language when the dialog button is clicked, and
 * shows a toast when nothing can open the link.
 */
package app.webview;

import android.content.DialogInterface;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

import app.dialogs.DownloadDialogs;

import com.evvivex.app.MainActivity;
import com.evvivex.app.R;

public final class OpenLoginClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public OpenLoginClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity activity = this.activity;

        StringBuilder sb = new StringBuilder();
        sb.append("https://www.portal.example");
        // The zh locale gets no path segment; any other, for example en, adds /en before
        // /auth/login.
        sb.append(Intrinsics.areEqual(activity.currentLocale, "zh") ? "" : "/" + activity.currentLocale);
        sb.append("/auth/login");

        boolean result = DownloadDialogs.openUrl(activity, sb.toString(), activity.isDarkTheme);
        if (!result) {
            Toast.makeText(activity, R.string.no_app_for_link, Toast.LENGTH_SHORT).show();
        }
    }
}
