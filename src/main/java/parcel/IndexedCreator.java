/*
 * Rebuilds saved states from a Parcel. Only kind 2 is supported, and every other kind throws
 * IllegalStateException on the first read.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import ui.state.AbstractSavedState;

/**
 * Parcelable creator of the saved states; kind 2 reads an AbstractSavedState, whose missing super
 * state comes back as EMPTY_STATE.
 */
public final class IndexedCreator implements Parcelable.ClassLoaderCreator<AbstractSavedState> {
    public final int kind;

    public IndexedCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public AbstractSavedState createFromParcel(Parcel parcel) {
        // The loader-less form passes null as the class loader to the two-argument form.
        return createFromParcel(parcel, null);
    }

    @Override
    public AbstractSavedState createFromParcel(Parcel parcel, ClassLoader classLoader) {
        if (kind != 2) {
            throw new IllegalStateException("No saved state of kind " + kind);
        }
        // An anonymous subclass is needed because AbstractSavedState is abstract; its constructor
        // consumes the parcel.
        return new AbstractSavedState(parcel, classLoader) {
        };
    }

    @Override
    public AbstractSavedState[] newArray(int size) {
        return new AbstractSavedState[size];
    }
}
