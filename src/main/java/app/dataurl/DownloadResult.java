package app.dataurl;

/**
 * The outcome of saving a PDF: a DownloadSaved or a DownloadFailure.
 */
public interface DownloadResult {
}
