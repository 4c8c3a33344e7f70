/*
 * Checks that decodeImage turns a base64 data URL plus a suggested name into an ImageSuccess
 * holding the bytes, a lower-cased MIME type and a cleaned file name. Bad input gives an
 * ImageFailure whose error names the check that failed. decodeBase64 is tested on its own for
 * alphabet, padding and whitespace, and the helpers dataUrl and error build inputs and unwrap
 * failures so that each assertion fits on one line.
 */
package app.dataurl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

public class DataUriDecoderTest {
    /**
     * Bytes that decodeImage accepts as an image/png body; the same array is expected back
     * unchanged after decoding.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13};

    static String dataUrl(String mime, byte[] bytes) {
        return "data:" + mime + ";base64," + Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * The cast to ImageFailure means a case that succeeds by mistake fails with ClassCastException
     * rather than with an assertion message.
     */
    static ImageDecodeError error(String input) {
        return ((ImageFailure) DataUriDecoder.decodeImage(input, "x.png")).error;
    }

    @Test
    public void decodesPngAndCleansTheFileName() {
        // Surrounding spaces and an upper-case MIME type are accepted. The name loses its
        // directory, query and fragment, its space becomes a hyphen, '!' is dropped and the
        // extension is lower-cased: 'dir/my chart!.PNG?v=1#top' gives 'my-chart.png'.
        ImageSuccess ok = (ImageSuccess) DataUriDecoder.decodeImage("  " + dataUrl("IMAGE/PNG", PNG) + " ", "dir/my chart!.PNG?v=1#top");
        assertArrayEquals(PNG, ok.bytes);
        assertEquals("image/png", ok.mimeType);
        assertEquals("my-chart.png", ok.fileName);
        // The extension follows the MIME type, not the given name, so '.jpeg' becomes '.jpg'; the
        // part before the backslash, the dot runs and the trailing underscore reduce the rest to
        // 'c-d'.
        assertEquals("c-d.jpg", ((ImageSuccess) DataUriDecoder.decodeImage(
                dataUrl("image/jpeg", new byte[]{-1, -40, -1, 0}), "a\\..c..d_.jpeg")).fileName);
        // A name with nothing usable left falls back to a numbered default that carries the MIME
        // type's extension.
        String fallback = ((ImageSuccess) DataUriDecoder.decodeImage(dataUrl("image/png", PNG), " ?.png")).fileName;
        assertTrue(fallback, fallback.matches("qimen-chart-\\d+\\.png"));
    }

    @Test
    public void rejectsEachKindOfBadInput() {
        // A missing 'data:' prefix, a missing MIME type or a missing ';base64' marker each fail as
        // INVALID_FORMAT.
        assertEquals(ImageDecodeError.INVALID_FORMAT, error("image/png;base64,AAAA"));
        assertEquals(ImageDecodeError.INVALID_FORMAT, error("data:,AAAA"));
        assertEquals(ImageDecodeError.INVALID_FORMAT, error("data:image/png,AAAA"));
        // Only listed image types pass, and an extra parameter such as a charset makes even
        // image/png unsupported.
        assertEquals(ImageDecodeError.UNSUPPORTED_MIME, error(dataUrl("image/gif", PNG)));
        assertEquals(ImageDecodeError.UNSUPPORTED_MIME, error(dataUrl("image/png;charset=utf-8", PNG)));
        // An empty payload and a character outside the base64 alphabet both count as
        // INVALID_BASE64.
        assertEquals(ImageDecodeError.INVALID_BASE64, error("data:image/png;base64,"));
        assertEquals(ImageDecodeError.INVALID_BASE64, error("data:image/png;base64,iVBO*w0K"));
        // Well-formed base64 whose bytes do not begin the way the declared type requires fails the
        // header check.
        assertEquals(ImageDecodeError.INVALID_IMAGE_HEADER, error(dataUrl("image/png", new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9})));
        assertEquals(ImageDecodeError.INVALID_IMAGE_HEADER, error(dataUrl("image/webp", "RIFF0000WEBQ".getBytes())));
        // The all-'A' payload is made long enough to be rejected as TOO_LARGE.
        char[] huge = new char[20971521];
        Arrays.fill(huge, 'A');
        assertEquals(ImageDecodeError.TOO_LARGE, error("data:image/png;base64," + new String(huge)));
    }

    @Test
    public void decodeBase64FollowsTheAlphabetAndPaddingRules() {
        // Four characters give three bytes. A newline inside the text is skipped, one '=' leaves
        // two bytes and two '=' leave one.
        assertArrayEquals("Man".getBytes(), DataUriDecoder.decodeBase64("TWFu"));
        assertArrayEquals("Ma".getBytes(), DataUriDecoder.decodeBase64("TW\nE="));
        assertArrayEquals("M".getBytes(), DataUriDecoder.decodeBase64("TQ=="));
        // Null marks failure: a length that is not a multiple of four, data after padding, a
        // non-ASCII character, or input that is only whitespace.
        assertNull(DataUriDecoder.decodeBase64("TWF"));
        assertNull(DataUriDecoder.decodeBase64("TQ==TWFu"));
        assertNull(DataUriDecoder.decodeBase64("TW\u00e9u"));
        assertNull(DataUriDecoder.decodeBase64(" "));
    }
}
