/*
 * Click handler for the message bar's action that hands the saved result back to the activity for
 * sharing.
 */
package messagebar;

import android.view.View;

import app.dataurl.DownloadSaved;
import app.dataurl.GallerySaved;

import com.evvivex.app.MainActivity;

/**
 * The message bar's action after a save: kind 1 shares the saved image, kind 2 the saved PDF.
 */
public final class MessageActionListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int kind;
    public final Object result;

    public MessageActionListener(MainActivity activity, int kind, Object result) {
        this.activity = activity;
        this.kind = kind;
        this.result = result;
    }

    @Override
    public void onClick(View view) {
        // Any kind other than 1 takes the PDF branch; result must match the branch taken or the
        // cast throws ClassCastException.
        if (kind == 1) {
            activity.shareFile((GallerySaved) result);
        } else {
            activity.sharePdf((DownloadSaved) result);
        }
    }
}
