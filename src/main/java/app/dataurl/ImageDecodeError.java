/*
 * Failure kinds that decodeImage reports, each carried by an ImageFailure.
 */
package app.dataurl;

public enum ImageDecodeError {
    INVALID_FORMAT,
    UNSUPPORTED_MIME,
    TOO_LARGE,
    INVALID_BASE64,
    INVALID_IMAGE_HEADER;

    ImageDecodeError() {
    }
}
