/*
 * Shows the outcome of a finished save on the UI thread, where SaveTaskRunnable posts it with
 * runOnUiThread. Kind 0 handles an image result and every other kind a PDF result. Both paths skip
 * all UI when the activity is finishing or destroyed. Failures are logged and toasted; successes
 * show a message bar whose action works on the saved file, or start sharing.
 */
package app.webview;

import kotlin.NoWhenBranchMatchedException;

import app.dataurl.DownloadFailure;
import app.dataurl.DownloadSaved;
import app.dataurl.GallerySaveResult;
import app.dataurl.GallerySaved;
import app.dataurl.GenericFailure;


import kotlin.jvm.internal.Intrinsics;

import messagebar.MessageActionListener;
import messagebar.MessageBar;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evvivex.app.MainActivity;
import com.evvivex.app.R;

public final class SaveResultRunnable implements Runnable {
    /**
     * 0 for image results; SaveTaskRunnable passes 1 for PDFs.
     */
    public final int kind;

    public final MainActivity activity;
    /**
     * Must be a GallerySaveResult subtype for kind 0, and a DownloadFailure or DownloadSaved
     * otherwise. Any other value, null included, throws NoWhenBranchMatchedException.
     */
    public final Object result;
    public final boolean shareAfterSave;

    public SaveResultRunnable(MainActivity activity, Object result, boolean shareAfterSave, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.result = result;
        this.shareAfterSave = shareAfterSave;
    }

    @Override
    public final void run() {
        int messageRes;
        MessageBar messageBar;
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                if (!(activity.isFinishing() || activity.isDestroyed())) {
                    GallerySaveResult object = (GallerySaveResult) this.result;
                    if ((object instanceof GenericFailure)) {
                        // The failure reason goes to the log under the AppMainActivity tag, while
                        // the user only sees a generic toast.
                        Log.w("AppMainActivity", "Native image save failed reason=".concat(((GenericFailure) object).reason));
                        Toast.makeText(activity, R.string.image_save_failed, Toast.LENGTH_SHORT).show();
                    } else if ((object instanceof GallerySaved)) {
                        boolean open = this.shareAfterSave;
                        // For images, sharing replaces the message bar, so a shared image shows no
                        // bar.
                        if (open) {
                            activity.shareFile((GallerySaved) object);

                        } else {
                            if (((GallerySaved) object).savedToGallery) {
                                messageRes = R.string.image_saved_gallery;
                            } else {
                                messageRes = R.string.image_saved;
                            }
                            View rootContainer = activity.rootContainer;
                            // rootContainer must be set before a save finishes; if it is still
                            // null, the access throws UninitializedPropertyAccessException.
                            if (rootContainer == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("rootContainer");
                                throw null;
                            }
                            messageBar = MessageBar.make(rootContainer, messageRes);
                            // Action kind 1 carries the saved image; the PDF branch uses kind 2
                            // with its saved result.
                            messageBar.setAction(new MessageActionListener(activity, 1, object));
                            messageBar.show();
                        }
                    } else throw new NoWhenBranchMatchedException();
                }
                break;

            default:
                if (!(activity.isFinishing() || activity.isDestroyed())) {
                    Object object = this.result;
                    if ((object instanceof DownloadFailure)) {
                        Log.w("AppMainActivity", "Native pdf save failed reason=".concat(((DownloadFailure) object).reason));
                        Toast.makeText(activity, R.string.pdf_save_failed, Toast.LENGTH_SHORT).show();

                    } else if ((object instanceof DownloadSaved)) {
                        if (((DownloadSaved) object).savedToDownloads) {
                            messageRes = R.string.pdf_saved_downloads;
                        } else {
                            messageRes = R.string.pdf_saved;
                        }
                        View rootContainer = activity.rootContainer;
                        if (rootContainer == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("rootContainer");
                            throw null;
                        }
                        messageBar = MessageBar.make(rootContainer, messageRes);

                        messageBar.setAction(new MessageActionListener(activity, 2, object));
                        messageBar.show();
                        // Unlike an image, a saved PDF always shows its message bar and is then
                        // also shared when shareAfterSave is set.
                        boolean open = this.shareAfterSave;
                        if (open) {
                            activity.sharePdf((DownloadSaved) object);
                        }
                    } else throw new NoWhenBranchMatchedException();

                }
        }
    }
}
