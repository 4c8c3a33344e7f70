/*
 * Failed PDF decode holding one PdfDecodeError; equality compares that constant by identity, and
 * hashCode is the constant's own hash.
 */
package app.dataurl;

public final class PdfFailure implements PdfDecodeResult {
    public final PdfDecodeError error;

    public PdfFailure(PdfDecodeError error) {
        this.error = error;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PdfFailure)) {
            return false;
        }
        PdfFailure other = (PdfFailure) obj;
        return this.error == other.error;
    }

    @Override
    public final int hashCode() {
        // Dereferences error, so a PdfFailure built with null throws when hashed.
        return this.error.hashCode();
    }

    @Override
    public final String toString() {
        return "Failure(error=" + this.error + ")";
    }
}
