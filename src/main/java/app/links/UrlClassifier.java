/*
 * Decides how a URL should be opened. classify trims the URL and checks its scheme first, sending
 * payment-app, mailto, tel, sms and intent schemes to IntentRoute. It then parses http or https
 * URLs and picks an auth, in-app web or external browser route from the host and path.
 * isTrustedPaymentHttps and isTrustedHttpsHost are separate https-only host checks over the same
 * host sets, and resolveZpayReturnUrl uses the latter to turn a Z-Pay submit URL on the site into
 * its return URL. The static host and scheme sets are filled once at class load.
 */
package app.links;

import kotlin.Result;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;




import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class UrlClassifier {
    public static final Set trustedOrigins = SetsKt.setOf(new String[]{"https://www.app.example", "https://app.example"});
    public static final Set trustedHosts = SetsKt.setOf(new String[]{"www.app.example", "app.example"});
    /**
     * Exact-match payment hosts, complementing the suffix list below.
     */
    public static final Set paymentHosts = SetsKt.setOf(new String[]{"checkout.stripe.com", "billing.stripe.com", "invoice.stripe.com", "m.stripe.com", "hooks.stripe.com", "js.stripe.com", "zpayz.cn", "www.zpayz.cn", "z-pay.cn", "www.z-pay.cn", "api.z-pay.cn"});
    /**
     * Suffixes match only subdomains: "x.alipay.com" ends with ".alipay.com", but "alipay.com"
     * itself does not.
     */
    public static final List paymentHostSuffixes = Arrays.asList(".zpayz.cn", ".z-pay.cn", ".alipay.com", ".alipayobjects.com", ".alipaydev.com");
    public static final Set googleAuthHosts = SetsKt.setOf(new String[]{"accounts.google.com", "accounts.youtube.com"});
    public static final Set paymentAppSchemes = SetsKt.setOf(new String[]{"alipays", "alipayqr", "alipay", "weixin", "wxpay"});
    public static final Set paymentAppPackages = SetsKt.setOf(new String[]{"com.eg.android.AlipayGphone", "com.tencent.mm"});
    public static final LinkedHashSet externalSchemes;

    static {
        // The union of the payment-app schemes, mailto, tel, sms and intent, in insertion order.
        externalSchemes = (LinkedHashSet) SetsKt.plus(SetsKt.plus(paymentAppSchemes, (Iterable) SetsKt.setOf(new String[]{"mailto", "tel", "sms"})), (Iterable) Collections.singleton("intent"));
    }

    public static UrlRouteResult classify(String url) {
        String trimmed = url != null ? StringsKt.trim(url).toString() : null;
        if (trimmed == null) {
            trimmed = "";
        }
        if (trimmed.length() == 0) {
            return UnknownRoute.INSTANCE;
        }
        // The scheme is checked by a plain string scan before URI parsing, so an external-scheme
        // URL routes to IntentRoute even when java.net.URI would reject it.
        String scheme = extractScheme(trimmed);
        if (scheme == null) {
            return UnknownRoute.INSTANCE;
        }
        if (externalSchemes.contains(scheme)) {
            return IntentRoute.INSTANCE;
        }
        // Any other scheme, such as ftp or javascript, is left unknown.
        if (!scheme.equals("https") && !scheme.equals("http")) {
            return UnknownRoute.INSTANCE;
        }
        Object parsed;
        try {
            parsed = new URI(trimmed);
        } catch (Throwable t) {
            parsed = new Result.Failure(t);
        }
        URI uri = (URI) (parsed instanceof Result.Failure ? null : parsed);
        if (uri == null) {
            return UnknownRoute.INSTANCE;
        }
        String host = uri.getHost();
        if (host == null) {
            return UnknownRoute.INSTANCE;
        }
        Locale locale = Locale.ROOT;
        String lowerHost = host.toLowerCase(locale);
        // Trailing dots are trimmed so "app.example." is treated like "app.example".
        String domain = StringsKt.trimEnd(lowerHost, '.');
        if (domain == null) {
            return UnknownRoute.INSTANCE;
        }
        String rawPath = uri.getRawPath();
        if (rawPath == null) {
            rawPath = "";
        }
        // Google and GitHub sign-in pages are routed as authentication flows
        if (!googleAuthHosts.contains(domain)) {
            if (!(domain.equals("google.com") || domain.endsWith(".google.com")) || !StringsKt.startsWith(rawPath, "/o/oauth2", false)) {
                if (!domain.equals("github.com") || !StringsKt.startsWith(rawPath, "/login/oauth", false)) {
                    // The site's own hosts open in-app over either scheme. Payment hosts open
                    // in-app only over https, so an http payment link goes to the external
                    // browser, as does every other host.
                    return trustedHosts.contains(domain) ? InAppWebRoute.INSTANCE : (scheme.equals("https") && isPaymentHost(domain)) ? InAppWebRoute.INSTANCE : ExternalBrowserRoute.INSTANCE;
                }
            }
        }
        return AuthRoute.INSTANCE;
    }

    public static String extractScheme(String url) {
        int colonIndex = StringsKt.indexOf(url, ':', 0, false);
        if (colonIndex <= 0) {
            return null;
        }
        String scheme = url.substring(0, colonIndex);
        for (int i = 0; i < scheme.length(); i++) {
            char charAt = scheme.charAt(i);
            if (!Character.isLetterOrDigit(charAt) && charAt != '+' && charAt != '-' && charAt != '.') {
                return null;
            }
        }
        Locale locale = Locale.ROOT;
        String lowerScheme = scheme.toLowerCase(locale);
        return lowerScheme;
    }

    public static boolean isPaymentHost(String host) {
        if (paymentHosts.contains(host)) {
            return true;
        }
        List suffixes = paymentHostSuffixes;
        if (suffixes != null && suffixes.isEmpty()) {
            return false;
        }
        for (Object suffix : suffixes) {
            Intrinsics.checkNotNullParameter((String) suffix, "suffix");
            if (host.endsWith((String) suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for an https URL whose host, lowercased with trailing dots trimmed, is a site host
     * or a payment host. Blank or unparseable input, or a URL without a scheme or host, gives
     * false.
     */
    public static boolean isTrustedPaymentHttps(String url) {
        URI uri;
        String domain = null;
        String trimmed = url != null ? StringsKt.trim(url).toString() : null;
        if (trimmed == null) {
            trimmed = "";
        }
        if (trimmed.length() == 0) {
            return false;
        }
        Object parsed;
        try {
            parsed = new URI(trimmed);
        } catch (Throwable t) {
            parsed = new Result.Failure(t);
        }
        uri = (URI) (parsed instanceof Result.Failure ? null : parsed);
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme != null) {
            Locale locale = Locale.ROOT;
            scheme = scheme.toLowerCase(locale);
            String host = uri.getHost();
            if (host != null) {
                domain = host.toLowerCase(locale);
            }
            if (domain == null) {
                return false;
            }
            domain = StringsKt.trimEnd(domain, '.');
            if (domain == null) {
                return false;
            }
            if (!scheme.equals("https")) {
                return false;
            }
            return (trustedHosts.contains(domain) || isPaymentHost(domain)) ? true : false;
        }
        return false;
    }

    /**
     * Stricter than isTrustedPaymentHttps: it accepts only the site's own hosts, and only over
     * https.
     */
    public static boolean isTrustedHttpsHost(String url) {
        URI uri;
        String domain = null;
        String trimmed = url != null ? StringsKt.trim(url).toString() : null;
        if (trimmed == null) {
            trimmed = "";
        }
        if (trimmed.length() == 0) {
            return false;
        }
        Object parsed;
        try {
            parsed = new URI(trimmed);
        } catch (Throwable t) {
            parsed = new Result.Failure(t);
        }
        uri = (URI) (parsed instanceof Result.Failure ? null : parsed);
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme != null) {
            Locale locale = Locale.ROOT;
            scheme = scheme.toLowerCase(locale);
            String host = uri.getHost();
            if (host != null) {
                domain = host.toLowerCase(locale);
            }
            if (domain == null) {
                return false;
            }
            domain = StringsKt.trimEnd(domain, '.');
            return domain == null ? false : scheme.equals("https") ? trustedHosts.contains(domain) : false;
        } else {
            return false;
        }
    }

    /**
     * Picks the first trusted https URL of the two (or the site root) and turns a
     * Z-Pay submit path on it into the matching return URL.
     */
    public static String resolveZpayReturnUrl(String url, String fallbackUrl) {
        int i = 0;
        // Trimming is reached only after isTrustedHttpsHost has returned true, which rules out a
        // null argument.
        String baseUrl = isTrustedHttpsHost(url) ? StringsKt.trim(url).toString() : isTrustedHttpsHost(fallbackUrl) ? StringsKt.trim(fallbackUrl).toString() : "https://www.app.example";
        Object rawPath;
        try {
            rawPath = new URI(baseUrl).getRawPath();
            if (rawPath == null) {
                rawPath = "";
            }
        } catch (Throwable t) {
            rawPath = new Result.Failure(t);
        }
        // A parse failure is treated as an empty path, so the chosen base URL is returned
        // unchanged.
        if (rawPath instanceof Result.Failure) {
            rawPath = "";
        }
        if (!StringsKt.startsWith((String) rawPath, "/api/payment/zpay-submit/", false)) {
            return baseUrl;
        }
        String submitPath = StringsKt.removePrefix((String) rawPath, "/api/payment/zpay-submit/");
        String segment = StringsKt.substringBefore(submitPath, '/', submitPath);
        // A path that ends right at the prefix has no segment and falls back to the site root.
        if (segment.length() <= 0) {
            return "https://www.app.example";
        }
        while (i < segment.length()) {
            char charAt = segment.charAt(i);
            // Any character besides letters, digits, '-' and '_' sends the result to the site
            // root, so a percent-encoded segment like "a%2F" is refused.
            if (!Character.isLetterOrDigit(charAt) && charAt != '-' && charAt != '_') {
                return "https://www.app.example";
            }
            i++;
        }
        return "https://www.app.example/api/payment/zpay-return/" + segment;
    }
}
