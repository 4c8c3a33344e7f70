/*
 * Result of a passing PDF decode: the bytes, which start with the PDF signature, and the file name
 * decodePdf built, ending in .pdf.
 */
package app.dataurl;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class PdfSuccess implements PdfDecodeResult {
    public final byte[] bytes;
    public final String fileName;

    public PdfSuccess(byte[] bytes, String fileName) {
        // Only fileName is null-checked; decodePdf passes bytes only after confirming they are
        // non-null.
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        this.bytes = bytes;
        this.fileName = fileName;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PdfSuccess)) {
            return false;
        }
        PdfSuccess other = (PdfSuccess) obj;
        byte[] ownBytes = this.bytes;
        byte[] otherBytes = other.bytes;
        return Intrinsics.areEqual(ownBytes, otherBytes) && Intrinsics.areEqual(this.fileName, other.fileName);
    }

    @Override
    public final int hashCode() {
        return this.fileName.hashCode() + (Arrays.hashCode(this.bytes) * 31);
    }

    @Override
    public final String toString() {
        // Prints every byte of the document, so the text grows with the file size.
        return "Success(bytes=" + Arrays.toString(this.bytes) + ", fileName=" + this.fileName + ")";
    }
}
