/*
 * Turns base64 data URIs into checked image bytes plus a cleaned-up download file name.
 * decodeImage runs a fixed chain of checks. The first check that fails returns an ImageFailure
 * with its own error kind. The checks are: the data: prefix and ;base64 header, a MIME type
 * present in MIME_EXTENSIONS, payload length, decoding through decodeBase64, and the leading
 * signature bytes of the declared type. decodeBase64 reads BASE64_DECODE_TABLE, which the static
 * initializer fills before any call, and PdfDataUriDecoder calls it too. Only when every check
 * passes is an ImageSuccess built.
 */
package app.dataurl;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public final class DataUriDecoder {
    /**
     * Maps each accepted lowercase MIME type to the extension put on the output file name;
     * decodeImage rejects any type missing from it.
     */
    public static final LinkedHashMap MIME_EXTENSIONS;
    /**
     * Indexed by character code below 128, giving the 6-bit value of each base64 character or -1.
     */
    public static final int[] BASE64_DECODE_TABLE;

    static {
        Pair[] mimeExtensions = new Pair[]{
                new Pair("image/png", "png"),
                new Pair("image/jpeg", "jpg"),
                new Pair(
                        "image/webp",
                        "webp"
                ),
        };
        LinkedHashMap linkedHashMap = new LinkedHashMap(MapsKt.mapCapacity(3));
        // The bound 3 must match the number of pairs above; a pair added without raising it never
        // reaches the map.
        for (int i = 0; i < 3; i++) {
            Pair mimeExtension = mimeExtensions[i];
            linkedHashMap.put(mimeExtension.getFirst(), mimeExtension.getSecond());
        }
        MIME_EXTENSIONS = linkedHashMap;
        // Standard base64 alphabet lookup; -1 marks characters outside it.
        int[] table = new int[128];
        // Starting every slot at -1 means '=' and every other character not set below fails the
        // lookup.
        for (int i = 0; i < 128; i++) {
            table[i] = -1;
        }
        // 'A' to 'Z' (codes 65 to 90) get 0 to 25 and 'a' to 'z' (97 to 122) get 26 to 51; for
        // example 'c' is index 99 and gets 2 + 26 = 28.
        for (int i = 0; i < 26; i++) {
            int upperIndex = i + 65;
            table[upperIndex] = i;
            int lowerIndex = i + 97;
            table[lowerIndex] = i + 26;
        }
        // '0' to '9' (codes 48 to 57) take 52 to 61.
        for (int i = 0; i < 10; i++) {
            table[i + 48] = i + 52;
        }
        // '+' (43) gets 62 and '/' (47) gets 63, completing the 64 values.
        table[43] = 62;
        table[47] = 63;
        BASE64_DECODE_TABLE = table;
    }

    /**
     * Decodes padded standard base64 into a new array. It returns null when, after whitespace
     * removal, the input is empty or not a multiple of four characters long. It also returns null
     * when the input holds a character outside the alphabet, has '=' anywhere but the end, or
     * would decode to more than 15,728,640 bytes.
     */
    public static byte[] decodeBase64(String str) {
        StringBuilder sb = new StringBuilder(str.length());
        int length = str.length();
        for (int i = 0; i < length; i++) {
            char c = str.charAt(i);
            // Both whitespace tests are applied, so line breaks and Unicode space characters such
            // as no-break space are dropped wherever they appear.
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                sb.append(c);
            }
        }
        int cleanLength = sb.length();
        if (cleanLength != 0 && cleanLength % 4 == 0) {
            // At most two trailing '=' count as padding, and each removes one output byte.
            int inputPadding = StringsKt.endsWith(sb, "==", false) ? 2 : StringsKt.endsWith(sb, "=", false) ? 1 : 0;
            // Example: 8 clean characters ending in "==" give 8 / 4 * 3 - 2 = 4 bytes.
            int outputLength = ((cleanLength / 4) * 3) - inputPadding;
            if (outputLength > 0 && outputLength <= 15728640) {
                byte[] out = new byte[outputLength];
                int outIndex = 0;
                int nextGroup;
                for (int groupStart = 0; groupStart < cleanLength; groupStart = nextGroup) {
                    char first = sb.charAt(groupStart);
                    // Characters at or above 128 fall outside the table and count as invalid.
                    int n1 = first >= BASE64_DECODE_TABLE.length ? -1 : BASE64_DECODE_TABLE[first];
                    char second = sb.charAt(groupStart + 1);
                    int n2 = second >= BASE64_DECODE_TABLE.length ? -1 : BASE64_DECODE_TABLE[second];
                    nextGroup = groupStart + 4;
                    boolean isLastGroup = nextGroup == cleanLength;
                    char third = sb.charAt(groupStart + 2);
                    char fourth = sb.charAt(groupStart + 3);
                    // A group whose first or second character is invalid, including '=', ends
                    // decoding with null.
                    if (n1 < 0 || n2 < 0) {
                        return null;
                    }
                    // Padding is only accepted in the final group.
                    int n3 = (isLastGroup && third == '=' && fourth == '=') ? 0 : third >= BASE64_DECODE_TABLE.length ? -1 : BASE64_DECODE_TABLE[third];
                    // In the last group a '=' in fourth place decodes as 0 on its own, while n3
                    // above accepts '=' only when the fourth is '=' too; anywhere else '=' looks
                    // up as -1.
                    int n4 = isLastGroup && fourth == '=' ? 0 : fourth >= BASE64_DECODE_TABLE.length ? -1 : BASE64_DECODE_TABLE[fourth];
                    if (n3 < 0 || n4 < 0) {
                        return null;
                    }
                    // Packs the four 6-bit values into 24 bits, which hold up to three output
                    // bytes from high to low.
                    int triple = (n1 << 18) | (n2 << 12) | (n3 << 6) | n4;
                    int outIndex1 = outIndex + 1;
                    out[outIndex] = (byte) ((triple >> 16) & 255);
                    // The second and third bytes are written only while room remains, so padded
                    // positions in the last group are dropped and the array ends exactly full.
                    if (outIndex1 < outputLength) {
                        out[outIndex1] = (byte) ((triple >> 8) & 255);
                        outIndex1 += 1;
                    }
                    if (outIndex1 < outputLength) {
                        out[outIndex1] = (byte) (triple & 255);
                        outIndex = outIndex1 + 1;
                    } else {
                        outIndex = outIndex1;
                    }
                }
                return out;
            }
        }
        return null;
    }

    /**
     * Returns either ImageSuccess or ImageFailure; the checks run in order and the first one that
     * fails decides the error.
     */
    public static ImageDecodeResult decodeImage(String input, String originalName) {
        // Read once at the start, so the fallback file name carries the time of this call.
        long timestamp = System.currentTimeMillis();
        String trimmed = StringsKt.trim(input).toString();
        if (trimmed == null) {
            trimmed = "";
        }
        if (!StringsKt.startsWith(trimmed, "data:", true)) {
            return new ImageFailure(ImageDecodeError.INVALID_FORMAT);
        }
        int headerEnd = StringsKt.indexOf(trimmed, ',', 0, false);
        // A missing comma (-1) or a comma at index 5, as in "data:,", means there is no header and
        // is rejected.
        if (headerEnd <= 5) {
            return new ImageFailure(ImageDecodeError.INVALID_FORMAT);
        }
        String header = trimmed.substring(5, headerEnd);
        String lowerHeader = header.toLowerCase(
                Locale.ROOT
        );
        // Lowercasing first lets both the ;base64 marker and the MIME type match in any letter
        // case.
        if (!lowerHeader.endsWith(";base64")) {
            return new ImageFailure(ImageDecodeError.INVALID_FORMAT);
        }
        String mime = StringsKt.trim(StringsKt.removeSuffix(lowerHeader, ";base64")).toString();
        // Exact lookup: a header with extra parameters, such as "image/png;charset=x;base64",
        // leaves "image/png;charset=x" in mime and fails as UNSUPPORTED_MIME.
        String extension = (String) MIME_EXTENSIONS.get(mime);
        if (extension == null) {
            return new ImageFailure(ImageDecodeError.UNSUPPORTED_MIME);
        }
        String payload = trimmed.substring(headerEnd + 1);
        if (payload.length() == 0) {
            return new ImageFailure(ImageDecodeError.INVALID_BASE64);
        }
        // The character limit is checked before decoding, so oversized text is refused without
        // allocating an output buffer.
        if (payload.length() > 20971520) {
            return new ImageFailure(ImageDecodeError.TOO_LARGE);
        }
        byte[] bytes = decodeBase64(payload);
        if (bytes == null) {
            return new ImageFailure(ImageDecodeError.INVALID_BASE64);
        }
        if (bytes.length == 0 || bytes.length > 0xF00000) {
            return new ImageFailure(ImageDecodeError.TOO_LARGE);
        }
        // The decoded bytes must start with the magic number of the declared type.
        switch (mime.hashCode()) {
            // Each case is chosen by the hash of mime and then confirmed with equals. jpeg checks
            // the first 3 bytes, webp bytes 0 to 3 and 8 to 11, and png the first 8, all compared
            // as signed Java bytes.
            case -1487394660:
                // The length test comes before the index reads, so a too-short payload fails
                // instead of throwing.
                if (!mime.equals("image/jpeg") || bytes.length < 3 || bytes[0] != -1 || bytes[1] != -40 || bytes[2] != -1) {
                    return new ImageFailure(ImageDecodeError.INVALID_IMAGE_HEADER);
                }
                break;
            case -1487018032:
                if (!mime.equals("image/webp") || bytes.length < 12 || bytes[0] != 82 || bytes[1] != 73 || bytes[2] != 70 || bytes[3] != 70 || bytes[8] != 87 || bytes[9] != 69 || bytes[10] != 66 || bytes[11] != 80) {
                    return new ImageFailure(ImageDecodeError.INVALID_IMAGE_HEADER);
                }
                break;
            case -879258763:
                if (!mime.equals("image/png") || bytes.length < 8 || bytes[0] != -119 || bytes[1] != 80 || bytes[2] != 78 || bytes[3] != 71 || bytes[4] != 13 || bytes[5] != 10 || bytes[6] != 26 || bytes[7] != 10) {
                    return new ImageFailure(ImageDecodeError.INVALID_IMAGE_HEADER);
                }
                break;
            default:
                return new ImageFailure(ImageDecodeError.INVALID_IMAGE_HEADER);
        }
        String lowerExtension = extension.toLowerCase(
                Locale.ROOT
        );
        // Strip leading dots from the extension.
        char[] charArray = new char[]{'.'};
        CharSequence trimmedExtension;
        int length = lowerExtension.length();
        int i = 0;
        // Scans to the first character that is not a dot; an extension made only of dots becomes
        // empty.
        while (true) {
            if (i >= length) {
                trimmedExtension = "";
                break;
            }
            if (!ArraysKt.contains(charArray, lowerExtension.charAt(i))) {
                trimmedExtension = lowerExtension.subSequence(i, lowerExtension.length());
                break;
            }
            i++;
        }
        String cleanExtension = trimmedExtension.toString();
        // Derive a safe base name from the original name: drop query, fragment and path parts.
        String noQuery = StringsKt.substringBefore(originalName, '?', originalName);
        String noFragment = StringsKt.substringBefore(noQuery, '#', noQuery);
        String noPath = StringsKt.substringAfterLast(noFragment, '/', noFragment);
        // Backslashes also count as separators, so Windows-style paths reduce to their last
        // segment.
        String baseName = StringsKt.trim(StringsKt.substringAfterLast(noPath, '\\', noPath)).toString();
        String nameInput = baseName == null ? "" : baseName;
        // The match ignores case, so "Chart.PNG" becomes "Chart" and the extension is not doubled.
        Pattern extensionPattern = Pattern.compile("\\.(png|jpe?g|webp)$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        // Any of the four listed extensions is removed whatever the declared type, so "photo.webp"
        // decoded as image/png ends up as "photo.png".
        String withoutExtension = extensionPattern.matcher(nameInput).replaceAll("");
        Pattern unsafeChars = Pattern.compile("[^\\p{L}\\p{N}._-]+");
        // Each run of characters other than Unicode letters, digits, '.', '_' and '-' becomes a
        // single hyphen; "My Chart (1)" becomes "My-Chart-1-".
        String hyphenatedName = unsafeChars.matcher(withoutExtension).replaceAll("-");
        Pattern multiDots = Pattern.compile("\\.{2,}");
        // Runs of two or more dots become one hyphen, so ".." cannot survive in the name.
        String safeName = multiDots.matcher(hyphenatedName).replaceAll("-");
        // Trimming '-', '.' and '_' from both ends turns "My-Chart-1-" into "My-Chart-1"; a name
        // made only of these characters becomes blank.
        String base = StringsKt.trim((CharSequence) safeName, '-', '.', '_').toString();
        // A blank base falls back to the fixed prefix plus the timestamp; the extension comes from
        // the MIME map, never from the original name.
        return new ImageSuccess(
                bytes, mime,
                (StringsKt.isBlank(base) ? "qimen-chart-" + timestamp : base) + "." + cleanExtension
        );
    }

}
