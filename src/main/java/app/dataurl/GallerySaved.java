/*
 * Successful gallery save outcome: share Uri, display name, MIME type and whether the image
 * reached the gallery, compared by value over all four fields; GenericFailure is the other
 * GallerySaveResult.
 */
package app.dataurl;

import kotlin.jvm.internal.Intrinsics;

import android.net.Uri;

public final class GallerySaved implements GallerySaveResult {
    public final Uri shareUri;
    public final String displayName;
    public final String mimeType;
    public final boolean savedToGallery;

    public GallerySaved(Uri shareUri, String displayName, String mimeType, boolean savedToGallery) {
        // Only displayName is null-checked at construction; shareUri and mimeType are stored as
        // given.
        Intrinsics.checkNotNullParameter(displayName, "displayName");
        this.shareUri = shareUri;
        this.displayName = displayName;
        this.mimeType = mimeType;
        this.savedToGallery = savedToGallery;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GallerySaved)) {
            return false;
        }
        GallerySaved other = (GallerySaved) obj;
        return Intrinsics.areEqual(this.shareUri, other.shareUri) && Intrinsics.areEqual(this.displayName, other.displayName) && Intrinsics.areEqual(this.mimeType, other.mimeType) && this.savedToGallery == other.savedToGallery;
    }

    @Override
    public final int hashCode() {
        // Folds the four field hashes in declaration order with multiplier 31; shareUri and
        // mimeType are dereferenced, so both must be non-null to hash.
        return Boolean.hashCode(this.savedToGallery) + (((((this.shareUri.hashCode() * 31) + this.displayName.hashCode()) * 31) + this.mimeType.hashCode()) * 31);
    }

    @Override
    public final String toString() {
        return "Saved(shareUri=" + this.shareUri + ", displayName=" + this.displayName + ", mimeType=" + this.mimeType + ", savedToGallery=" + this.savedToGallery + ")";
    }
}
