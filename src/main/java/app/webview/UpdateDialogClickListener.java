/*
 * Handles the buttons of the update dialog. Kind 0 opens the update's download link, and every
 * other kind records that the user dismissed this version.
 */
package app.webview;

import android.content.DialogInterface;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

import app.prefs.UpdatePrefs;

import app.dialogs.DownloadDialogs;

import app.update2.AvailableUpdate;

import com.evvivex.app.MainActivity;
import com.evvivex.app.R;

public final class UpdateDialogClickListener implements DialogInterface.OnClickListener {

    public final int kind;

    public final MainActivity activity;
    public final AvailableUpdate update;

    public UpdateDialogClickListener(MainActivity activity, AvailableUpdate update, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.update = update;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0: {
                MainActivity activity = this.activity;
                // A failure to open the link only shows a toast. A required update still finishes
                // the activity afterwards, whether or not the link opened.
                boolean result = DownloadDialogs.openUrl(activity, this.update.downloadUrl, activity.isDarkTheme);
                if (!result) {
                    Toast.makeText(activity, R.string.no_app_for_link, Toast.LENGTH_SHORT).show();
                }
                boolean isRequired = this.update.isRequired;
                if (isRequired) {
                    activity.finish();
                }
                break;
            }
            default: {
                UpdatePrefs store = this.activity.sessionStore;
                // sessionStore must be initialised first; a null store throws
                // UninitializedPropertyAccessException.
                if (store != null) {
                    int code = this.update.versionCode;
                    long nowMs = System.currentTimeMillis();
                    // Stores the dismissed version code with the current wall-clock time in
                    // milliseconds, written asynchronously by apply.
                    store.prefs.edit().putInt("dismissed_version_code", code).putLong("dismissed_at_ms", nowMs).apply();
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("sessionStore");
                    throw null;
                }
            }
        }
    }
}
