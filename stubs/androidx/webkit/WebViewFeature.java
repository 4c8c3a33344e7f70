package androidx.webkit;

/**
 * Stand-in for androidx.webkit's WebViewFeature: asks the WebView-provider stand-in in
 * WebViewCompat whether it offers a feature.
 */
public final class WebViewFeature {
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";

    private WebViewFeature() {
    }

    public static boolean isFeatureSupported(String feature) {
        return WebViewCompat.supportedFeatures.contains(feature);
    }
}
