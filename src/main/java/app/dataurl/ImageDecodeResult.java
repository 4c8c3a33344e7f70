package app.dataurl;

/**
 * What decodeImage gives: an ImageSuccess or an ImageFailure.
 */
public interface ImageDecodeResult {
}
