/*
 * Checks that decodePdf accepts a base64 data URL of type application/pdf and returns its bytes
 * with a cleaned .pdf name. Each bad input maps to a PdfDecodeError, which error unwraps through a
 * PdfFailure cast.
 */
package app.dataurl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.junit.Test;

public class PdfDataUriDecoderTest {
    static final byte[] PDF = "%PDF-1.4\n%%EOF".getBytes();

    static PdfDecodeError error(String input) {
        return ((PdfFailure) PdfDataUriDecoder.decodePdf(input, "r.pdf")).error;
    }

    @Test
    public void decodesPdfAndNamesIt() {
        String url = "data:application/pdf;base64," + Base64.getEncoder().encodeToString(PDF);
        // The directory is dropped, the space becomes a hyphen and the extension is lower-cased:
        // '/tmp/Q1 Report.PDF' gives 'Q1-Report.pdf'. The name '..' leaves nothing and falls back
        // to a numbered default.
        PdfSuccess ok = (PdfSuccess) PdfDataUriDecoder.decodePdf(url, "/tmp/Q1 Report.PDF");
        assertArrayEquals(PDF, ok.bytes);
        assertEquals("Q1-Report.pdf", ok.fileName);
        String fallback = ((PdfSuccess) PdfDataUriDecoder.decodePdf(url, "..")).fileName;
        assertTrue(fallback, fallback.matches("qimen-report-\\d+\\.pdf"));
    }

    @Test
    public void rejectsBadPdfInput() {
        // The cases cover, in turn: no ';base64' marker, a non-PDF type, a three-character
        // payload, then bytes that do not start as a PDF.
        assertEquals(PdfDecodeError.INVALID_FORMAT, error("data:application/pdf,JVBERi0="));
        assertEquals(PdfDecodeError.UNSUPPORTED_MIME, error("data:image/png;base64,JVBERi0="));
        assertEquals(PdfDecodeError.INVALID_BASE64, error("data:application/pdf;base64,JVB"));
        assertEquals(PdfDecodeError.INVALID_PDF_HEADER, error("data:application/pdf;base64,"
                + Base64.getEncoder().encodeToString("%PDX-1".getBytes())));
    }
}
