/*
 * Holds one update offer as an immutable value implementing UpdateInfo: a version code and name, a
 * download link, notes and a required flag. Equality, hashing and the text form all cover these
 * five fields in declaration order, so two offers are equal only when every field matches.
 */
package app.update2;

import kotlin.jvm.internal.Intrinsics;

public final class AvailableUpdate implements UpdateInfo {
    public final int versionCode;
    public final String versionName;
    public final String downloadUrl;
    public final String notes;
    public final boolean isRequired;

    public AvailableUpdate(int versionCode, String versionName, String downloadUrl, String notes, boolean isRequired) {
        // Only notes is checked here; a null notes throws before any field is set, while the other
        // reference fields are stored as given.
        Intrinsics.checkNotNullParameter(notes, "notes");
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.downloadUrl = downloadUrl;
        this.notes = notes;
        this.isRequired = isRequired;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AvailableUpdate)) {
            return false;
        }
        AvailableUpdate availableUpdate = (AvailableUpdate) obj;
        // Intrinsics.areEqual compares the string fields with a null-tolerant equals, while the
        // int and boolean fields use ==.
        return this.versionCode == availableUpdate.versionCode && Intrinsics.areEqual(this.versionName, availableUpdate.versionName) && Intrinsics.areEqual(this.downloadUrl, availableUpdate.downloadUrl) && Intrinsics.areEqual(this.notes, availableUpdate.notes) && this.isRequired == availableUpdate.isRequired;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(this.isRequired) + ((this.notes.hashCode() + ((this.downloadUrl.hashCode() + ((this.versionName.hashCode() + (Integer.hashCode(this.versionCode) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Available(versionCode=" + this.versionCode + ", versionName=" + this.versionName + ", downloadUrl=" + this.downloadUrl + ", notes=" + this.notes + ", isRequired=" + this.isRequired + ")";
    }
}
