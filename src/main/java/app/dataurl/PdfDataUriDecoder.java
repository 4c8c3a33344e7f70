/*
 * Turns a base64 data URI that declares application/pdf into PDF bytes and a cleaned-up .pdf file
 * name. decodePdf runs the same ordered checks as the image decoder: data: prefix, ;base64 header,
 * MIME type, payload size, decoding through DataUriDecoder.decodeBase64, then the leading
 * signature. It stops at the first failure with a PdfFailure naming it. Only when all checks pass
 * does it return a PdfSuccess.
 */
package app.dataurl;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Locale;
import java.util.regex.Pattern;

public final class PdfDataUriDecoder {
    public static PdfDecodeResult decodePdf(String dataUri, String originalName) {
        long timestamp = System.currentTimeMillis();
        String trimmed = StringsKt.trim(dataUri).toString();
        if (trimmed == null) {
            trimmed = "";
        }
        if (!StringsKt.startsWith(trimmed, "data:", true)) {
            return new PdfFailure(PdfDecodeError.INVALID_FORMAT);
        }
        int headerEnd = StringsKt.indexOf(trimmed, ',', 0, false);
        // A missing comma (-1) or one at index 5 means an empty header and is rejected.
        if (headerEnd <= 5) {
            return new PdfFailure(PdfDecodeError.INVALID_FORMAT);
        }
        String header = trimmed.substring(5, headerEnd);
        String lowerHeader = header.toLowerCase(Locale.ROOT);
        if (!lowerHeader.endsWith(";base64")) {
            return new PdfFailure(PdfDecodeError.INVALID_FORMAT);
        }
        // The MIME type must be exactly application/pdf after lowercasing and trimming; any
        // parameter left before ;base64 makes it unsupported.
        if (!Intrinsics.areEqual(StringsKt.trim(StringsKt.removeSuffix(lowerHeader, ";base64")).toString(), "application/pdf")) {
            return new PdfFailure(PdfDecodeError.UNSUPPORTED_MIME);
        }
        String payload = trimmed.substring(headerEnd + 1);
        if (payload.length() == 0) {
            return new PdfFailure(PdfDecodeError.INVALID_BASE64);
        }
        // Measured in characters before decoding; decodeBase64 separately returns null for output
        // over 15,728,640 bytes, which is reported as INVALID_BASE64.
        if (payload.length() > 20971520) {
            return new PdfFailure(PdfDecodeError.TOO_LARGE);
        }
        byte[] bytes = DataUriDecoder.decodeBase64(payload);
        if (bytes == null) {
            return new PdfFailure(PdfDecodeError.INVALID_BASE64);
        }
        if (bytes.length == 0 || bytes.length > 0xF00000) {
            return new PdfFailure(PdfDecodeError.TOO_LARGE);
        }
        // A PDF starts with "%PDF-".
        if (bytes.length < 5 || bytes[0] != 37 || bytes[1] != 80 || bytes[2] != 68 || bytes[3] != 70 || bytes[4] != 45) {
            return new PdfFailure(PdfDecodeError.INVALID_PDF_HEADER);
        }
        // Derive a safe base name from the original name: drop query, fragment and path parts.
        String noQuery = StringsKt.substringBefore(originalName, '?', originalName);
        String noFragment = StringsKt.substringBefore(noQuery, '#', noQuery);
        String noPath = StringsKt.substringAfterLast(noFragment, '/', noFragment);
        // Cutting at '?', then '#', then after the last '/' and '\' leaves the final segment;
        // "/files/Q1 report.pdf?v=2" gives "Q1 report.pdf".
        String trimmedName = StringsKt.trim(StringsKt.substringAfterLast(noPath, '\\', noPath)).toString();
        String baseName = trimmedName == null ? "" : trimmedName;
        // The match is case-insensitive, so "Report.PDF" becomes "Report".
        Pattern extensionPattern = Pattern.compile("\\.pdf$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        // Only .pdf is removed, so "scan.png" keeps its suffix and the result becomes
        // "scan.png.pdf".
        String withoutExtension = extensionPattern.matcher(baseName).replaceAll("");
        Pattern unsafeChars = Pattern.compile("[^\\p{L}\\p{N}._-]+");
        String hyphenatedName = unsafeChars.matcher(withoutExtension).replaceAll("-");
        Pattern multiDots = Pattern.compile("\\.{2,}");
        String safeName = multiDots.matcher(hyphenatedName).replaceAll("-");
        String base = StringsKt.trim((CharSequence) safeName, '-', '.', '_').toString();
        // A name that cleans down to blank, such as "???", which is empty before its first '?',
        // falls back to the fixed prefix and the call time in milliseconds.
        String fileName = (StringsKt.isBlank(base) ? "qimen-report-" + timestamp : base) + ".pdf";
        return new PdfSuccess(bytes, fileName);
    }
}
