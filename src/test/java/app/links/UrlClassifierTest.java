/*
 * Checks how UrlClassifier sorts a link into one of five singleton routes, and tests the helpers
 * behind that choice: scheme extraction, payment host matching, HTTPS trust checks and the return
 * address after a submit page. The route helper compares each result with the expected instance by
 * equals and passes the URL as the failure message, so a failing case names itself.
 */
package app.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlClassifierTest {
    static void route(UrlRouteResult expected, String... urls) {
        for (String url : urls) {
            assertEquals(url, expected, UrlClassifier.classify(url));
        }
    }

    @Test
    public void classifiesEachRoute() {
        // Site hosts in any case or with a trailing dot, and listed payment hosts over HTTPS, stay
        // in the in-app WebView; surrounding spaces are trimmed first.
        route(InAppWebRoute.INSTANCE, "https://www.app.example/chart", "http://APP.example./", " https://checkout.stripe.com/pay ",
                "https://pay.alipay.com/x", "https://api.z-pay.cn/submit");
        // Sign-in pages become AuthRoute, and the path decides this on hosts that also serve other
        // pages.
        route(AuthRoute.INSTANCE, "https://accounts.google.com/signin", "https://www.google.com/o/oauth2/auth",
                "https://github.com/login/oauth/authorize");
        // Non-web schemes that hand off to other apps become IntentRoute, whatever their letter
        // case.
        route(IntentRoute.INSTANCE, "weixin://dl/pay", "alipays://platformapi", "Mailto:a@b.example", "tel:123", "sms:1",
                "intent://pay#Intent;scheme=alipays;end");
        // A payment host over plain HTTP, a bare parent domain, a host that only ends with the
        // same letters, and ordinary paths on sign-in hosts all open in the external browser.
        route(ExternalBrowserRoute.INSTANCE, "https://example.com/", "http://checkout.stripe.com/pay", "https://alipay.com/",
                "https://evilalipay.com/", "https://www.google.com/search", "https://github.com/app");
        // Null, blank, script and file schemes, text without a scheme, an empty host and a host
        // containing a space are all UnknownRoute.
        route(UnknownRoute.INSTANCE, null, " ", "javascript:alert(1)", "file:///etc/hosts", "no-scheme", "https://",
                "https://bad host/");
    }

    @Test
    public void extractsOnlyWellFormedSchemes() {
        // The scheme is lower-cased and may contain '+', '.' and '-'; a space, an empty scheme or
        // a missing colon yields null.
        assertEquals("mailto", UrlClassifier.extractScheme("Mailto:x"));
        assertEquals("a+b.c-d", UrlClassifier.extractScheme("a+b.c-d:x"));
        assertNull(UrlClassifier.extractScheme("a b:x"));
        assertNull(UrlClassifier.extractScheme(":x"));
        assertNull(UrlClassifier.extractScheme("plain"));
    }

    @Test
    public void paymentHostsMatchExactlyOrBySuffix() {
        // Some entries match their subdomains as well; the bare parent domains here are not listed
        // themselves, so they fail.
        assertTrue(UrlClassifier.isPaymentHost("zpayz.cn"));
        assertTrue(UrlClassifier.isPaymentHost("cdn.alipayobjects.com"));
        assertFalse(UrlClassifier.isPaymentHost("alipay.com"));
        assertFalse(UrlClassifier.isPaymentHost("stripe.com"));
    }

    @Test
    public void trustChecksNeedHttpsAndAKnownHost() {
        // isTrustedPaymentHttps needs the https scheme and a site or payment host, and a trailing
        // dot is allowed; scheme-relative and null URLs are refused. isTrustedHttpsHost is
        // narrower and accepts only the site's own hosts.
        assertTrue(UrlClassifier.isTrustedPaymentHttps("https://www.app.example/pay"));
        assertTrue(UrlClassifier.isTrustedPaymentHttps("https://m.stripe.com."));
        assertFalse(UrlClassifier.isTrustedPaymentHttps("http://m.stripe.com"));
        assertFalse(UrlClassifier.isTrustedPaymentHttps("https://example.com"));
        assertFalse(UrlClassifier.isTrustedPaymentHttps("//m.stripe.com"));
        assertFalse(UrlClassifier.isTrustedPaymentHttps(null));
        assertTrue(UrlClassifier.isTrustedHttpsHost("https://App.Example./a"));
        assertFalse(UrlClassifier.isTrustedHttpsHost("https://m.stripe.com"));
        assertFalse(UrlClassifier.isTrustedHttpsHost("http://www.app.example"));
        assertFalse(UrlClassifier.isTrustedHttpsHost("https://bad host"));
    }

    @Test
    public void resolvesZpayReturnUrls() {
        // The order id after the submit path is kept up to the next slash and moved onto the
        // return path on the www host: 'ord-1_2/go' gives '.../zpay-return/ord-1_2'. An id with an
        // encoded space, or an empty id, falls back to the site root.
        String submit = "https://app.example/api/payment/zpay-submit/";
        assertEquals("https://www.app.example/api/payment/zpay-return/ord-1_2",
                UrlClassifier.resolveZpayReturnUrl(submit + "ord-1_2/go", null));
        assertEquals("https://www.app.example", UrlClassifier.resolveZpayReturnUrl(submit + "a%20b", null));
        assertEquals("https://www.app.example", UrlClassifier.resolveZpayReturnUrl(submit, null));
        // Any other URL on a trusted HTTPS host comes back trimmed; an untrusted or plain-HTTP URL
        // is replaced by the second argument, or by the site root when that argument is null.
        assertEquals("https://app.example/chart", UrlClassifier.resolveZpayReturnUrl(" https://app.example/chart ", null));
        assertEquals("https://www.app.example/home", UrlClassifier.resolveZpayReturnUrl("https://evil.example/",
                "https://www.app.example/home"));
        assertEquals("https://www.app.example", UrlClassifier.resolveZpayReturnUrl("http://www.app.example/x", null));
    }
}
