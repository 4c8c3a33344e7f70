/*
 * Failed image decode holding one ImageDecodeError; two failures are equal exactly when they carry
 * the same constant, and hashCode follows that constant.
 */
package app.dataurl;

public final class ImageFailure implements ImageDecodeResult {
    public final ImageDecodeError error;

    public ImageFailure(ImageDecodeError error) {
        this.error = error;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ImageFailure)) {
            return false;
        }
        ImageFailure other = (ImageFailure) obj;
        return this.error == other.error;
    }

    @Override
    public final int hashCode() {
        // A null error would throw here, since the constant is dereferenced.
        return this.error.hashCode();
    }

    @Override
    public final String toString() {
        return "Failure(error=" + this.error + ")";
    }
}
