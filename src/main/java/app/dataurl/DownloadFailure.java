/*
 * Failure outcome of a download, carrying a reason string; equality, hashing and the Failed(...)
 * text all depend only on that reason.
 */
package app.dataurl;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadFailure implements DownloadResult {
    public final String reason;

    public DownloadFailure(String reason) {
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DownloadFailure)) {
            return false;
        }
        DownloadFailure other = (DownloadFailure) obj;
        return Intrinsics.areEqual(this.reason, other.reason);
    }

    @Override
    public final int hashCode() {
        // Dereferences reason, so a null reason throws here.
        return this.reason.hashCode();
    }

    @Override
    public final String toString() {
        return "Failed(reason=" + this.reason + ")";
    }
}
