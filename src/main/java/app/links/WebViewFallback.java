/*
 * Value holding a non-null URL to fall back to in a web view; equals and hashCode depend on that
 * URL alone.
 */
package app.links;

import kotlin.jvm.internal.Intrinsics;

public final class WebViewFallback {

    public final String url;

    public WebViewFallback(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        this.url = url;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WebViewFallback)) {
            return false;
        }
        WebViewFallback webViewFallback = (WebViewFallback) obj;
        return Intrinsics.areEqual(this.url, webViewFallback.url);
    }

    @Override
    public final int hashCode() {
        return this.url.hashCode();
    }

    @Override
    public final String toString() {
        // The printed label is "FallbackToWebView", not the class name, so logs show that text.
        return "FallbackToWebView(url=" + this.url + ")";
    }
}
