package app.dataurl;

/**
 * What decodePdf gives: a PdfSuccess or a PdfFailure.
 */
public interface PdfDecodeResult {
}
