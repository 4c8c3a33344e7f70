/*
 * Result of a passing image decode: the decoded bytes, the lowercase MIME type that matched
 * MIME_EXTENSIONS, and the cleaned-up file name ending in its extension.
 */
package app.dataurl;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class ImageSuccess implements ImageDecodeResult {
    public final byte[] bytes;
    public final String mimeType;
    public final String fileName;

    public ImageSuccess(byte[] bytes, String mimeType, String fileName) {
        // Only fileName is null-checked; decodeImage supplies bytes and mimeType already non-null.
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        this.bytes = bytes;
        this.mimeType = mimeType;
        this.fileName = fileName;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ImageSuccess)) {
            return false;
        }
        ImageSuccess other = (ImageSuccess) obj;
        byte[] ownBytes = this.bytes;
        byte[] otherBytes = other.bytes;
        return Intrinsics.areEqual(ownBytes, otherBytes) && Intrinsics.areEqual(this.mimeType, other.mimeType) && Intrinsics.areEqual(this.fileName, other.fileName);
    }

    @Override
    public final int hashCode() {
        return this.fileName.hashCode() + (((Arrays.hashCode(this.bytes) * 31) + this.mimeType.hashCode()) * 31);
    }

    @Override
    public final String toString() {
        // Lists every decoded byte, so the text grows with the image and can reach millions of
        // entries.
        return "Success(bytes=" + Arrays.toString(this.bytes) + ", mimeType=" + this.mimeType + ", fileName=" + this.fileName + ")";
    }
}
