/*
 * Abstract Parcelable base that stores a parent state in superState and writes it into the parcel,
 * where the EMPTY_STATE instance marks that there is no parent state.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class SavedState implements Parcelable {

    public final Parcelable superState;

    public static final EmptySavedState EMPTY_STATE = new EmptySavedState();
    public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator(0);

    /**
     * A null argument is rejected through Assertions.fail; passing EMPTY_STATE stores null, so
     * writeToParcel writes a null parcelable.
     */
    public SavedState(Parcelable parcelable) {
        if (parcelable == null) {
            Assertions.fail("superState must not be null");
            throw null;
        }
        this.superState = parcelable == EMPTY_STATE ? null : parcelable;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(this.superState, flags);
    }

    public SavedState() {
        this.superState = null;
    }

    /**
     * A null read back becomes EMPTY_STATE, so an instance rebuilt from a parcel never holds a
     * null superState.
     */
    public SavedState(Parcel parcel, ClassLoader classLoader) {
        Parcelable readParcelable = parcel.readParcelable(classLoader);
        this.superState = readParcelable == null ? EMPTY_STATE : readParcelable;
    }
}
