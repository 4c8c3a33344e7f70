package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for androidx.webkit's WebViewCompat web-message listener calls, and for the system
 * WebView provider behind them, which these machines lack. It keeps each WebView's listeners with
 * their allowed origins; postMessageFromPage is the provider's side, delivering what a page's
 * script posts to the named object when the page's origin is allowed.
 */
public final class WebViewCompat {
    /** Features the provider offers; an older WebView offers fewer. */
    public static final Set<String> supportedFeatures = new HashSet<>(Set.of(WebViewFeature.WEB_MESSAGE_LISTENER));
    private static final Map<WebView, Map<String, Registration>> registrations = new WeakHashMap<>();

    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame);
    }

    private static final class Registration {
        final Set<String> allowedOrigins;
        final WebMessageListener listener;

        Registration(Set<String> allowedOrigins, WebMessageListener listener) {
            this.allowedOrigins = allowedOrigins;
            this.listener = listener;
        }
    }

    private WebViewCompat() {
    }

    public static void addWebMessageListener(WebView view, String jsObjectName, Set<String> allowedOriginRules,
            WebMessageListener listener) {
        // Unlike WebViewCompat, this never checks supportedFeatures. Each rule is taken as one
        // exact origin, while WebView also accepts "*" and subdomain wildcards.
        Set<String> origins = new HashSet<>();
        for (String rule : allowedOriginRules) {
            origins.add(origin(Uri.parse(rule)));
        }
        registrations.computeIfAbsent(view, v -> new HashMap<>()).put(jsObjectName, new Registration(origins, listener));
    }

    public static void removeWebMessageListener(WebView view, String jsObjectName) {
        Map<String, Registration> named = registrations.get(view);
        if (named != null) {
            named.remove(jsObjectName);
        }
    }

    /**
     * A page at sourceOrigin calls jsObjectName.postMessage(data). Returns whether a listener got
     * it: the object exists only for pages whose origin its rules allow.
     */
    public static boolean postMessageFromPage(WebView view, String jsObjectName, String sourceOrigin,
            boolean isMainFrame, String data) {
        Map<String, Registration> named = registrations.get(view);
        Registration registration = named == null ? null : named.get(jsObjectName);
        Uri origin = Uri.parse(sourceOrigin);
        if (registration == null || !registration.allowedOrigins.contains(origin(origin))) {
            return false;
        }
        registration.listener.onPostMessage(view, new WebMessageCompat(data), origin, isMainFrame);
        return true;
    }

    private static String origin(Uri uri) {
        String scheme = String.valueOf(uri.getScheme()).toLowerCase(Locale.ROOT);
        String host = String.valueOf(uri.getHost()).toLowerCase(Locale.ROOT);
        int port = uri.getPort();
        boolean defaultPort = port == -1 || (scheme.equals("https") && port == 443) || (scheme.equals("http") && port == 80);
        return scheme + "://" + host + (defaultPort ? "" : ":" + port);
    }
}
