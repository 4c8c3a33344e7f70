/*
 * Value object holding a target URI, an optional package it is restricted to, and an optional
 * https fallback URL. equals, hashCode and toString are value-based over all three fields.
 */
package app.links;

import kotlin.jvm.internal.Intrinsics;

public final class RestrictedPaymentIntent {

    public final String targetUri;

    public final String allowedPackage;

    public final String safeFallbackHttpsUrl;

    /**
     * targetUri must be non-null or the check throws. The other two fields may be null.
     */
    public RestrictedPaymentIntent(String targetUri, String allowedPackage, String safeFallbackHttpsUrl) {
        Intrinsics.checkNotNullParameter(targetUri, "targetUri");
        this.targetUri = targetUri;
        this.allowedPackage = allowedPackage;
        this.safeFallbackHttpsUrl = safeFallbackHttpsUrl;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RestrictedPaymentIntent)) {
            return false;
        }
        RestrictedPaymentIntent restrictedPaymentIntent = (RestrictedPaymentIntent) obj;
        return Intrinsics.areEqual(this.targetUri, restrictedPaymentIntent.targetUri) && Intrinsics.areEqual(this.allowedPackage, restrictedPaymentIntent.allowedPackage) && Intrinsics.areEqual(this.safeFallbackHttpsUrl, restrictedPaymentIntent.safeFallbackHttpsUrl);
    }

    @Override
    public final int hashCode() {
        // Computes (targetUri*31 + package)*31 + fallback, with a null field counting as 0. Two
        // instances that are equal under equals therefore hash alike.
        int result = this.targetUri.hashCode() * 31;
        String packageName = this.allowedPackage;
        int combined = (result + (packageName == null ? 0 : packageName.hashCode())) * 31;
        String fallbackUrl = this.safeFallbackHttpsUrl;
        return combined + (fallbackUrl != null ? fallbackUrl.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "RestrictedPaymentIntent(targetUri=" + this.targetUri + ", allowedPackage=" + this.allowedPackage + ", safeFallbackHttpsUrl=" + this.safeFallbackHttpsUrl + ")";
    }
}
