package app.update2;

import kotlin.Result;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

public abstract class UrlValidator {
    /**
     * Hosts must match exactly. Subdomains of a listed host are not accepted.
     */
    public static final Set ALLOWED_HOSTS = SetsKt.setOf(new String[]{"www.appvendor.example", "appvendor.example", "dl.appvendor.example", "github.com", "objects.githubusercontent.com", "www.updates.example"});

    // Accepts only https links whose host is in ALLOWED_HOSTS.
    public static boolean isAllowedUrl(String str) {
        Object obj;
        String trimmed = StringsKt.trim(str).toString();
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
            obj = new Result.Failure(th);
        }
        // Text that URI rejects counts as not allowed rather than throwing.
        URI uri = (URI) (obj instanceof Result.Failure ? null : obj);
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme != null) {
            // Locale.ROOT keeps case mapping independent of the device language, such as Turkish
            // dotted and dotless i.
            Locale locale = Locale.ROOT;
            String lowerCase = scheme.toLowerCase(locale);
            // Relative or opaque URIs have no host and fall through to false.
            String host = uri.getHost();
            if (host != null) {
                String lowerCase2 = host.toLowerCase(locale);
                // A fully qualified host like "github.com." still matches its listed form.
                String trimmedHost = StringsKt.trimEnd(lowerCase2, '.');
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
