/*
 * Holds a parsed update manifest as an immutable value: the latest version code and name, the
 * minimum supported version code, a default download link and two maps, one of per-key links and
 * one of release notes. Equality, hashing and the text form cover all six fields.
 */
package app.update2;

import java.util.Map;

public final class UpdateManifest {
    public final int versionCode;
    public final String versionName;
    public final int minSupportedVersionCode;
    public final String downloadUrl;
    /**
     * Declared as Object although the constructor accepts only a Map, so equals and hashCode rest
     * on the map's own content-based equality.
     */
    public final Object localizedDownloadUrls;
    public final Object releaseNotes;

    public UpdateManifest(int versionCode, String versionName, int minSupportedVersionCode, String downloadUrl, Map localizedDownloadUrls,
            Map releaseNotes) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.minSupportedVersionCode = minSupportedVersionCode;
        this.downloadUrl = downloadUrl;
        this.localizedDownloadUrls = localizedDownloadUrls;
        this.releaseNotes = releaseNotes;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UpdateManifest)) {
            return false;
        }
        UpdateManifest updateManifest = (UpdateManifest) obj;
        return this.versionCode == updateManifest.versionCode && this.versionName.equals(updateManifest.versionName) && this.minSupportedVersionCode == updateManifest.minSupportedVersionCode && this.downloadUrl.equals(updateManifest.downloadUrl) && this.localizedDownloadUrls.equals(updateManifest.localizedDownloadUrls) && this.releaseNotes.equals(updateManifest.releaseNotes);
    }

    @Override
    public final int hashCode() {
        // The running hash starts from versionCode, and for each later field in declaration order
        // it is multiplied by 31 before that field's hash is added, so the order of fields changes
        // the result.
        return this.releaseNotes.hashCode() + ((this.localizedDownloadUrls.hashCode() + ((this.downloadUrl.hashCode() + ((Integer.hashCode(this.minSupportedVersionCode) + ((this.versionName.hashCode() + (Integer.hashCode(this.versionCode) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "UpdateManifest(versionCode=" + this.versionCode + ", versionName=" + this.versionName + ", minSupportedVersionCode=" + this.minSupportedVersionCode + ", downloadUrl=" + this.downloadUrl + ", localizedDownloadUrls=" + this.localizedDownloadUrls + ", releaseNotes=" + this.releaseNotes + ")";
    }
}
