/*
 * Base for saved view state that carries a parent state through a Parcel. Passing EMPTY_STATE
 * stores null in the field, while a null read from a Parcel becomes EMPTY_STATE. So a state built
 * with EMPTY_STATE and then written and restored reads back EMPTY_STATE, not null.
 */
package ui.state;

import parcel.IndexedCreator;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class AbstractSavedState implements Parcelable {
    // Marker standing in for an absent super state.
    public static final EmptyState EMPTY_STATE = new EmptyState();
    public static final Parcelable.Creator<AbstractSavedState> CREATOR = new IndexedCreator(2);
    public final Parcelable superState;

    public AbstractSavedState() {
        this.superState = null;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public AbstractSavedState(Parcelable parcelable) {
        if (parcelable == null) {
            // Callers with no parent state must pass EMPTY_STATE, since null is rejected here.
            throw new IllegalArgumentException("superState must not be null");
        }
        this.superState = parcelable == EMPTY_STATE ? null : parcelable;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(this.superState, i);
    }

    public AbstractSavedState(Parcel parcel, ClassLoader classLoader) {
        Parcelable parcelable = parcel.readParcelable(classLoader);
        this.superState = parcelable == null ? EMPTY_STATE : parcelable;
    }
}
