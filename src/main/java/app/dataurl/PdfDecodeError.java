/*
 * Failure kinds that decodePdf reports, each carried by a PdfFailure.
 */
package app.dataurl;

public enum PdfDecodeError {
    INVALID_FORMAT,
    UNSUPPORTED_MIME,
    TOO_LARGE,
    INVALID_BASE64,
    INVALID_PDF_HEADER;

    PdfDecodeError() {
    }
}
