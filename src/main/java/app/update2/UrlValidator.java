package app.update2;

import checks.KotlinChecks;
import collections.CollectionUtils;
import result.Failure;
import text.Strings;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

public abstract class UrlValidator {
    /**
     * Hosts must match exactly. Subdomains of a listed host are not accepted.
     */
    public static final Set ALLOWED_HOSTS = CollectionUtils.setOf(new String[]{"www.appvendor.example", "appvendor.example", "dl.appvendor.example", "github.com", "objects.githubusercontent.com"});

    // Accepts only https links whose host is in ALLOWED_HOSTS.
    public static boolean isAllowedUrl(String str) {
        Object obj;
        String trimmed = Strings.trim(str).toString();
        if (trimmed == null) {
            trimmed = "";
        }
        boolean z = false;
        if (trimmed.length() == 0) {
            return false;
        }
        try {
            obj = new URI(trimmed);
        } catch (Throwable th) {
            obj = new Failure(th);
        }
        // Text that URI rejects counts as not allowed rather than throwing.
        URI uri = (URI) (obj instanceof Failure ? null : obj);
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme != null) {
            // Locale.ROOT keeps case mapping independent of the device language, such as Turkish
            // dotted and dotless i.
            Locale locale = Locale.ROOT;
            KotlinChecks.expressionNotNull(locale, "ROOT");
            String lowerCase = scheme.toLowerCase(locale);
            KotlinChecks.expressionNotNull(lowerCase, "toLowerCase(...)");
            // Relative or opaque URIs have no host and fall through to false.
            String host = uri.getHost();
            if (host != null) {
                String lowerCase2 = host.toLowerCase(locale);
                KotlinChecks.expressionNotNull(lowerCase2, "toLowerCase(...)");
                // A fully qualified host like "github.com." still matches its listed form.
                String trimmedHost = Strings.trimEnd(lowerCase2, '.');
                if (trimmedHost != null) {
                    if (lowerCase.equals("https") && ALLOWED_HOSTS.contains(trimmedHost)) {
                        z = true;
                    }
                    return z;
                }
            }
        }
        return false;
    }
}
