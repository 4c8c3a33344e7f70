/*
 * Runs off the UI thread on the activity's ioExecutor, queued by FileChooserCallback for a
 * saveImage or savePdf message. It decodes the data URL and writes the decoded content through
 * DownloadDialogs with the application context. It then posts either a ToastRunnable for a decode
 * failure or a SaveResultRunnable with the save outcome. The busyFlag, set before queuing, is
 * cleared here when the work ends.
 */
package app.webview;

import kotlin.NoWhenBranchMatchedException;

import app.dataurl.DataUriDecoder;
import app.dataurl.DownloadResult;
import app.dataurl.GallerySaveResult;
import app.dataurl.ImageDecodeError;
import app.dataurl.ImageDecodeResult;
import app.dataurl.ImageFailure;
import app.dataurl.ImageSuccess;
import app.dataurl.PdfDataUriDecoder;
import app.dataurl.PdfDecodeError;
import app.dataurl.PdfDecodeResult;
import app.dataurl.PdfFailure;
import app.dataurl.PdfSuccess;

import app.dialogs.DownloadDialogs;

import android.content.Context;

import com.evvivex.app.MainActivity;
import com.evvivex.app.R;

/**
 * Decodes the data URL and saves it under fileName: a PDF for kind 0, an image otherwise. Toasts
 * and result handling reach the UI only through runOnUiThread.
 */
public final class SaveTaskRunnable implements Runnable {
    /**
     * 0 selects the PDF path; FileChooserCallback passes 1 for images.
     */
    public final int kind;
    public final String dataUrl;
    public final String fileName;
    public final MainActivity activity;
    public final boolean shareAfterSave;

    public SaveTaskRunnable(String dataUrl, String fileName, MainActivity activity, boolean shareAfterSave, int kind) {
        this.kind = kind;
        this.dataUrl = dataUrl;
        this.fileName = fileName;
        this.activity = activity;
        this.shareAfterSave = shareAfterSave;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                int toastMessage;
                MainActivity activity = this.activity;
                try {
                    PdfDecodeResult result = PdfDataUriDecoder.decodePdf(dataUrl, fileName);
                    if ((result instanceof PdfFailure)) {
                        PdfFailure failure = (PdfFailure) result;
                        PdfDecodeError error = failure.error;
                        // One mapped decode error selects the too-large message; every other error
                        // falls back to the generic save-failed toast.
                        switch (EnumSwitchMap.$SwitchMap$app$dataurl$PdfDecodeError[error.ordinal()]) {
                            case 1:
                                toastMessage = R.string.pdf_too_large;
                                break;
                            default:
                                toastMessage = R.string.pdf_save_failed;
                        }
                        // Toasts are posted to the UI thread because this code runs on a
                        // background thread.
                        activity.runOnUiThread(new ToastRunnable(activity, toastMessage, 1));

                    } else if ((result instanceof PdfSuccess)) {
                        Context appContext = activity.getApplicationContext();
                        // The save result is forwarded as kind 1, which is the PDF branch of
                        // SaveResultRunnable.
                        DownloadResult saveResult = DownloadDialogs.savePdf(appContext, (PdfSuccess) result);
                        activity.runOnUiThread(new SaveResultRunnable(activity, saveResult, shareAfterSave, 1));

                    } else throw new NoWhenBranchMatchedException();
                } finally {
                    // Cleared in finally, so an exception from decoding or saving still lets the
                    // next save through. The flag drops before the posted UI work runs, so a new
                    // save may start while the previous result is still showing.
                    activity.busyFlag.set(false);
                }
                break;

            default:
                MainActivity activity2 = this.activity;
                try {
                    ImageDecodeResult result = DataUriDecoder.decodeImage(dataUrl, fileName);
                    if ((result instanceof ImageFailure)) {
                        ImageFailure failure2 = (ImageFailure) result;
                        ImageDecodeError error = failure2.error;
                        switch (EnumSwitchMap.$SwitchMap$app$dataurl$ImageDecodeError[error.ordinal()]) {
                            case 1: {
                                toastMessage = R.string.image_too_large;
                                break;
                            }
                            default: {
                                toastMessage = R.string.image_save_failed;
                            }
                        }
                        activity2.runOnUiThread(new ToastRunnable(activity2, toastMessage, 0));

                    } else if ((result instanceof ImageSuccess)) {
                        Context appContext = activity2.getApplicationContext();
                        GallerySaveResult saveResult = DownloadDialogs.saveImage(appContext, (ImageSuccess) result);
                        // Kind 0 is the image branch of SaveResultRunnable, the reverse of this
                        // class's numbering.
                        activity2.runOnUiThread(new SaveResultRunnable(activity2, saveResult, shareAfterSave, 0));

                    } else throw new NoWhenBranchMatchedException();
                } finally {
                    activity2.busyFlag.set(false);
                }
        }
    }
}
