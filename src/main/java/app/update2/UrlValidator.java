/*
 * Checks a candidate download link against a fixed set of allowed hosts. It returns false for
 * blank input, for text that URI cannot parse, and for a link without a scheme or host.
 */
package app.update2;

import kotlin.Result;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

public abstract class UrlValidator {
    public static final Set ALLOWED_HOSTS = SetsKt.setOf(new String[]{"www.appvendor.example", "appvendor.example", "dl.appvendor.example", "github.com", "objects.githubusercontent.com", "www.updates.example"});

    // Accepts only https links whose host is in ALLOWED_HOSTS.
    public static boolean isAllowedUrl(String url) {
        Object parsed;
        String trimmed = StringsKt.trim(url).toString();
        if (trimmed == null) {
            trimmed = "";
        }
        boolean allowed = false;
        if (trimmed.length() == 0) {
            return false;
        }
        try {
            // A parse failure is wrapped in a Result.Failure and then mapped to null, so any
            // exception thrown by URI ends in false.
            parsed = new URI(trimmed);
        } catch (Throwable t) {
            parsed = new Result.Failure(t);
        }
        URI uri = (URI) (parsed instanceof Result.Failure ? null : parsed);
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme != null) {
            Locale locale = Locale.ROOT;
            String lowerScheme = scheme.toLowerCase(locale);
            String host = uri.getHost();
            if (host != null) {
                String lowerHost = host.toLowerCase(locale);
                // Trailing dots are dropped so an absolute name like HOST.EXAMPLE. compares as
                // host.example. The scheme must also equal https after lowercasing.
                String trimmedHost = StringsKt.trimEnd(lowerHost, '.');
                if (trimmedHost != null) {
                    if (lowerScheme.equals("https") && ALLOWED_HOSTS.contains(trimmedHost)) {
                        allowed = true;
                    }
                    return allowed;
                }
            }
        }
        return false;
    }
}
