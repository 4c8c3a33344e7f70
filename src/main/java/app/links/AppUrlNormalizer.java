package app.links;

import kotlin.Result;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

public abstract class AppUrlNormalizer {
    /**
     * Hosts are compared after lowercasing and trimming trailing dots, so "APP.example." matches.
     */
    public static final Set allowedHosts = SetsKt.setOf(new String[]{"www.app.example", "app.example"});

    public static String buildUrl(String path, String query, String fragment) {
        StringBuilder sb = new StringBuilder("https://www.app.example");
        sb.append(path);
        if (query != null && query.length() != 0) {
            sb.append('?');
            sb.append(query);
        }
        if (fragment != null && fragment.length() != 0) {
            sb.append('#');
            sb.append(fragment);
        }
        String url = sb.toString();
        return url;
    }

    /** Accepts only absolute, single-slash paths without embedded schemes, backslashes or control characters. */
    public static boolean isSafePath(String path) {
        if (!StringsKt.startsWith(path, "/", false)) {
            return false;
        }
        // A leading "//" would be read as a host by URL parsers, so "//other.host/x" is rejected
        // here.
        if (StringsKt.startsWith(path, "//", false)) {
            return false;
        }
        if (StringsKt.contains(path, "://", false)) {
            return false;
        }
        if (StringsKt.contains(path, "\\", false)) {
            return false;
        }
        for (int i = 0; i < path.length(); i++) {
            char charAt = path.charAt(i);
            // Rejects every character below space, including tab and newline, and DEL (127).
            if (charAt < ' ' || charAt == 127) {
                return false;
            }
        }
        return true;
    }

    public static String normalizeAppLink(String link) {
        URI uri;
        String result;
        String path;
        String lowerHost = null;
        String trimmed = link != null ? StringsKt.trim(link).toString() : null;
        if (trimmed == null) {
            trimmed = "";
        }
        // Null, empty or whitespace-only input yields null before any parsing.
        if (trimmed.length() == 0) {
            return null;
        }
        Object parsed;
        // A URI syntax error is captured as a failure and mapped to a null uri, so malformed links
        // return null instead of throwing.
        try {
            parsed = new URI(trimmed);
        } catch (Throwable t) {
            parsed = new Result.Failure(t);
        }
        uri = (URI) (parsed instanceof Result.Failure ? null : parsed);
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            return null;
        }
        Locale locale = Locale.ROOT;
        String lowerScheme = scheme.toLowerCase(locale);
        if (lowerScheme.equals("appscheme")) {
            // Custom-scheme links map their host (unless empty or "open") and path onto the site
            String host = uri.getHost();
            if (host != null) {
                lowerHost = host.toLowerCase(locale);
            }
            if (lowerHost == null) {
                lowerHost = "";
            }
            String rawPath = uri.getRawPath();
            if (rawPath == null) {
                rawPath = "";
            }
            if (lowerHost.length() == 0 || lowerHost.equals("open")) {
                if (rawPath.length() == 0) {
                    rawPath = "/";
                }
                path = rawPath;
            } else {
                path = "/" + lowerHost + rawPath;
            }
            if (isSafePath(path)) {
                return buildUrl(path, uri.getRawQuery(), uri.getRawFragment());
            }
            return null;
        } else if (!lowerScheme.equals("http") && !lowerScheme.equals("https")) {
            return null;
        }
        String webHost = uri.getHost();
        if (webHost != null) {
            String lowerWebHost = webHost.toLowerCase(locale);
            // Trailing dots are removed so that a fully qualified "app.example." still matches the
            // allowed set.
            String domain = StringsKt.trimEnd(lowerWebHost, '.');
            if (domain != null && allowedHosts.contains(domain)) {
                String webPath = uri.getRawPath();
                if (webPath == null) {
                    webPath = "";
                }
                if (webPath.length() == 0) {
                    webPath = "/";
                }
                if (!isSafePath(webPath)) {
                    return null;
                }
                result = buildUrl(webPath, uri.getRawQuery(), uri.getRawFragment());
                return result;
            }
        }
        // Reached for http or https links whose host is missing or not in allowedHosts.
        result = null;
        return result;
    }
}
