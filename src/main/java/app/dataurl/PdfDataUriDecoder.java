package app.dataurl;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Locale;
import java.util.regex.Pattern;

public final class PdfDataUriDecoder {
    /**
     * Runs the same checks in the same order as decodeImage. The only MIME type accepted is
     * application/pdf, and the same 20 MiB input and 15 MiB output limits apply.
     */
    public static PdfDecodeResult decodePdf(String dataUri, String originalName) {
        long timestamp = System.currentTimeMillis();
        String strTrim = StringsKt.trim(dataUri).toString();
        if (strTrim == null) {
            strTrim = "";
        }
        if (!StringsKt.startsWith(strTrim, "data:", true)) {
            return new PdfFailure(PdfDecodeError.INVALID_FORMAT);
        }
        int headerEnd = StringsKt.indexOf(strTrim, ',', 0, false);
        // A result of 5 or less leaves no media type after "data:".
        if (headerEnd <= 5) {
            return new PdfFailure(PdfDecodeError.INVALID_FORMAT);
        }
        String substring = strTrim.substring(5, headerEnd);
        String lowerCase = substring.toLowerCase(Locale.ROOT);
        // Only base64 payloads are accepted.
        if (!lowerCase.endsWith(";base64")) {
            return new PdfFailure(PdfDecodeError.INVALID_FORMAT);
        }
        if (!Intrinsics.areEqual(StringsKt.trim(StringsKt.removeSuffix(lowerCase, ";base64")).toString(), "application/pdf")) {
            return new PdfFailure(PdfDecodeError.UNSUPPORTED_MIME);
        }
        String substring2 = strTrim.substring(headerEnd + 1);
        if (substring2.length() == 0) {
            return new PdfFailure(PdfDecodeError.INVALID_BASE64);
        }
        if (substring2.length() > 20971520) {
            return new PdfFailure(PdfDecodeError.TOO_LARGE);
        }
        // The base64 rules are shared with image decoding: whitespace is ignored and padding is
        // allowed only at the end.
        byte[] bytes = DataUriDecoder.decodeBase64(substring2);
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
        String trim = StringsKt.trim(StringsKt.substringAfterLast(noPath, '\\', noPath)).toString();
        String baseName = trim == null ? "" : trim;
        // The match is case-insensitive, so "Report.PDF" becomes "Report".
        Pattern compile = Pattern.compile("\\.pdf$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        String strReplaceAll = compile.matcher(baseName).replaceAll("");
        // Each run of characters other than letters, digits, '.', '_' and '-' becomes a hyphen.
        Pattern compile2 = Pattern.compile("[^\\p{L}\\p{N}._-]+");
        String strReplaceAll2 = compile2.matcher(strReplaceAll).replaceAll("-");
        // Runs of dots become a hyphen, so the name never contains "..".
        Pattern compile3 = Pattern.compile("\\.{2,}");
        String strReplaceAll3 = compile3.matcher(strReplaceAll2).replaceAll("-");
        String strTrimChars = StringsKt.trim((CharSequence) strReplaceAll3, '-', '.', '_').toString();
        // When the check on the cleaned name holds, the base is "qimen-report-" plus the entry
        // timestamp.
        String fileName = Intrinsics.stringPlus(StringsKt.isBlank(strTrimChars) ? "qimen-report-" + timestamp : strTrimChars, ".pdf");
        return new PdfSuccess(bytes, fileName);
    }
}
