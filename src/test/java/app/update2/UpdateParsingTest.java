/*
 * Checks two input guards used by the update code. UrlValidator admits only HTTPS URLs to listed
 * hosts, and JsonParser extracts the string members of one named object from raw JSON text and
 * unescapes them.
 */
package app.update2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class UpdateParsingTest {
    @Test
    public void allowsOnlyHttpsToListedHosts() {
        // Letter case, a trailing dot on the host and leading spaces are tolerated; plain HTTP, an
        // unlisted subdomain, a malformed host and empty input are refused.
        assertTrue(UrlValidator.isAllowedUrl("https://www.updates.example/app/android/latest.json"));
        assertTrue(UrlValidator.isAllowedUrl(" https://GitHub.com./r/app.apk"));
        assertFalse(UrlValidator.isAllowedUrl("http://github.com/r"));
        assertFalse(UrlValidator.isAllowedUrl("https://api.github.com/r"));
        assertFalse(UrlValidator.isAllowedUrl("https://bad host/"));
        assertFalse(UrlValidator.isAllowedUrl(""));
    }

    @Test
    public void extractsTheStringPairsOfANamedObject() {
        String json = "{\"versionCode\":3,\"releaseNotes\" : {\"en\":\"Fix } and \\\"quotes\\\"\",\"zh\":\"\\u4fee\\u590d\",\"n\":2},"
                + "\"downloadUrls\":{\"en\":\"https:\\/\\/github.com\\/a.apk\"}}";
        Map notes = JsonParser.extractObject(json, "releaseNotes");
        // Only string values are kept, so the numeric member n is dropped and two entries remain.
        assertEquals(2, notes.size());
        assertEquals("Fix } and \"quotes\"", notes.get("en"));
        assertEquals("\u4fee\u590d", notes.get("zh"));
        assertEquals("https://github.com/a.apk", JsonParser.extractObject(json, "downloadUrls").get("en"));
        // A missing key, a value that is not an object, and an unclosed object all give an empty
        // map.
        assertTrue(JsonParser.extractObject(json, "missing").isEmpty());
        assertTrue(JsonParser.extractObject("{\"a\":1}", "a").isEmpty());
        assertTrue(JsonParser.extractObject("{\"a\":{\"b\":\"c\"", "a").isEmpty());
    }

    @Test
    public void unescapesJsonEscapes() {
        assertEquals("A\n\r\t/\\\"", JsonParser.unescape("\\u0041\\n\\r\\t\\/\\\\\\\""));
        assertEquals("u00zz", JsonParser.unescape("\\u00zz"));
        assertEquals("x\\", JsonParser.unescape("x\\"));
        assertEquals("q", JsonParser.unescape("\\q"));
    }
}
