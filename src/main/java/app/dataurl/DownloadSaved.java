/*
 * Successful download outcome holding the share Uri, the shown file name and whether the file went
 * to Downloads, compared by value over all three fields.
 */
package app.dataurl;

import kotlin.jvm.internal.Intrinsics;

import android.net.Uri;

public final class DownloadSaved implements DownloadResult {
    public final Uri shareUri;
    public final String displayName;
    public final boolean savedToDownloads;

    public DownloadSaved(Uri shareUri, String displayName, boolean savedToDownloads) {
        // A null displayName is rejected with an exception at construction; shareUri is not
        // checked.
        Intrinsics.checkNotNullParameter(displayName, "displayName");
        this.shareUri = shareUri;
        this.displayName = displayName;
        this.savedToDownloads = savedToDownloads;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DownloadSaved)) {
            return false;
        }
        DownloadSaved other = (DownloadSaved) obj;
        return Intrinsics.areEqual(this.shareUri, other.shareUri) && Intrinsics.areEqual(this.displayName, other.displayName) && this.savedToDownloads == other.savedToDownloads;
    }

    @Override
    public final int hashCode() {
        // Combines the three field hashes with multiplier 31 in declaration order; shareUri is
        // dereferenced, so it must be non-null when hashed.
        return Boolean.hashCode(this.savedToDownloads) + ((this.displayName.hashCode() + (this.shareUri.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Saved(shareUri=" + this.shareUri + ", displayName=" + this.displayName + ", savedToDownloads=" + this.savedToDownloads + ")";
    }
}
