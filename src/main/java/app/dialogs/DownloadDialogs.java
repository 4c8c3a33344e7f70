/*
 * Sends URLs to an outside browser after asking the user, and writes exported images and PDFs to
 * shared storage. saveImage and savePdf both try saveToMediaStore first. On any IOException or
 * RuntimeException they fall back to saveShareCopy, so a success names either a public entry or a
 * cache copy. Only when both writes fail is a failure object returned, carrying the text of the
 * second error. showDownloadDialog calls openUrl on confirm and turns its false into a toast. The
 * class keeps no state, and every method works from the Context or Activity passed in.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.dataurl.DownloadFailure;
import app.dataurl.DownloadResult;
import app.dataurl.DownloadSaved;
import app.dataurl.GallerySaveResult;
import app.dataurl.GallerySaved;
import app.dataurl.GenericFailure;
import app.dataurl.ImageSuccess;
import app.dataurl.PdfSuccess;

import com.evvivex.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Opening links and files outside the app, and saving what the page exports.
 */
public final class DownloadDialogs {
    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private DownloadDialogs() {
    }

    /** Opens the URL in the browser; false when nothing can open it. */
    public static boolean openUrl(Activity activity, String url, boolean dark) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // BROWSABLE limits matching to activities that declare they can be opened from a link.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Asks before a link or file leaves the app for the browser, in the app's light or dark look. */
    public static void showDownloadDialog(Activity activity, String url, boolean dark) {
        // The platform alert theme is picked from dark so the dialog matches the app, and the URL
        // itself is the message, so the user sees exactly what will open.
        new AlertDialog.Builder(activity, dark ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setTitle(R.string.open_outside_title)
                .setMessage(url)
                .setPositiveButton(R.string.open_outside_confirm, (dialog, which) -> {
                    // openUrl returns false only when no app took the intent, and the toast is the
                    // user's only sign of that.
                    if (!openUrl(activity, url, dark)) {
                        Toast.makeText(activity, R.string.no_app_for_link, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Saves the image to the gallery; when that fails, to a share copy (savedToGallery false);
     * when both fail, a GenericFailure says why.
     */
    public static GallerySaveResult saveImage(Context context, ImageSuccess image) {
        try {
            // On API 29 and later the target is the images collection of the primary external
            // volume. Below that, null is passed, which saveToMediaStore rejects with an
            // IOException, so older devices always take the share-copy branch.
            Uri uri = saveToMediaStore(context, Build.VERSION.SDK_INT >= 29 ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) : null,
                    image.fileName, image.mimeType, Environment.DIRECTORY_PICTURES, image.bytes);
            return new GallerySaved(uri, image.fileName, image.mimeType, true);
        } catch (IOException | RuntimeException galleryError) {
            try {
                // The copy keeps the same name and MIME type; false tells the caller the file
                // exists only in the app's cache.
                return new GallerySaved(saveShareCopy(context, image.fileName, image.bytes), image.fileName, image.mimeType, false);
            } catch (IOException | RuntimeException copyError) {
                // The message is the text of the share-copy error, not of the gallery error.
                return new GenericFailure(String.valueOf(copyError));
            }
        }
    }

    /**
     * Saves the PDF to Downloads; when that fails, to a share copy (savedToDownloads false); when
     * both fail, a DownloadFailure says why.
     */
    public static DownloadResult savePdf(Context context, PdfSuccess pdf) {
        try {
            // Same two-step pattern as saveImage, but with the Downloads collection; the MIME type
            // is always application/pdf.
            Uri uri = saveToMediaStore(context, Build.VERSION.SDK_INT >= 29 ? MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) : null,
                    pdf.fileName, "application/pdf", Environment.DIRECTORY_DOWNLOADS, pdf.bytes);
            return new DownloadSaved(uri, pdf.fileName, true);
        } catch (IOException | RuntimeException downloadsError) {
            try {
                return new DownloadSaved(saveShareCopy(context, pdf.fileName, pdf.bytes), pdf.fileName, false);
            } catch (IOException | RuntimeException copyError) {
                return new DownloadFailure(String.valueOf(copyError));
            }
        }
    }

    /** Writes a new MediaStore entry in the shared directory; before API 29 there is no collection to write to. */
    private static Uri saveToMediaStore(Context context, Uri collection, String name, String mimeType, String directory,
            byte[] bytes) throws IOException {
        // Callers pass null below API 29, so this is how those devices reach the caller's
        // fallback.
        if (collection == null) {
            throw new IOException("no MediaStore collection before API 29");
        }
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        // IS_PENDING 1 hides the entry from other apps while its bytes are still being written.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(collection, values);
        // insert returns null when the provider refuses the row; turning that into an IOException
        // sends callers to their fallback.
        if (uri == null) {
            throw new IOException("MediaStore refused " + name);
        }
        try (OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) {
                throw new IOException("no stream for " + uri);
            }
            out.write(bytes);
        } catch (IOException | RuntimeException e) {
            // On a failed write the half-made row is deleted before rethrowing, so no pending
            // entry with partial content stays behind.
            resolver.delete(uri, null, null);
            throw e;
        }
        // Clearing first means the update carries only IS_PENDING 0, which publishes the finished
        // file without rewriting its name, type or path.
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return uri;
    }

    /** Writes the bytes to the app's cache, where the file provider serves them to a share target. */
    private static Uri saveShareCopy(Context context, String name, byte[] bytes) throws IOException {
        // All share copies go into one cache subdirectory, created on first use.
        File dir = new File(context.getCacheDir(), "shared");
        // mkdirs returning false counts as an error only when the directory still does not exist,
        // which isDirectory checks first.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // A file already there under the same name is overwritten, since FileOutputStream
        // truncates by default.
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        // The authority is the package name plus .fileprovider. getUriForFile throws
        // IllegalArgumentException when no provider serves that authority and path, and callers
        // catch that as a RuntimeException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** A boolean attribute of the context's theme, or the default when the theme does not set it. */
    public static boolean resolveBoolean(Context context, int attr, boolean defaultValue) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references; the value counts only when it ends as a boolean, so
        // an attribute of any other type also yields the default.
        if (context.getTheme().resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN) {
            // Theme booleans are stored in the int data field, where any nonzero value means true.
            return value.data != 0;
        }
        return defaultValue;
    }
}
