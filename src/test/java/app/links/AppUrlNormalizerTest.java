package app.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AppUrlNormalizerTest {
    @Test
    public void mapsAppSchemeAndSiteLinksOntoTheSite() {
        assertEquals("https://www.app.example/", AppUrlNormalizer.normalizeAppLink("appscheme://open"));
        assertEquals("https://www.app.example/", AppUrlNormalizer.normalizeAppLink("AppScheme:///"));
        assertEquals("https://www.app.example/x?a=1#f", AppUrlNormalizer.normalizeAppLink("appscheme://open/x?a=1#f"));
        assertEquals("https://www.app.example/chart/day", AppUrlNormalizer.normalizeAppLink(" appscheme://Chart/day "));
        assertEquals("https://www.app.example/", AppUrlNormalizer.normalizeAppLink("https://APP.example."));
        assertEquals("https://www.app.example/p%20q?x", AppUrlNormalizer.normalizeAppLink("http://www.app.example/p%20q?x"));
    }

    @Test
    public void refusesOtherHostsSchemesAndUnsafePaths() {
        for (String link : new String[]{null, "", "  ", "https://evil.example/x", "ftp://app.example/x", "//app.example/x",
                "appscheme://open//evil.example", "appscheme://open/a://b", "https://app.example//evil.example",
                "https://app.example/a b"}) {
            assertNull(link, AppUrlNormalizer.normalizeAppLink(link));
        }
        assertFalse(AppUrlNormalizer.isSafePath("/a\\b"));
        assertFalse(AppUrlNormalizer.isSafePath("/a\u0007"));
        assertFalse(AppUrlNormalizer.isSafePath("/a\u007f"));
        assertFalse(AppUrlNormalizer.isSafePath("a"));
    }
}
