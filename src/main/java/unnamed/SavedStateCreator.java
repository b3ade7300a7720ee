/*
 * A Parcelable creator for SavedState that accepts only a parcel whose stored super state is null.
 * It answers the shared EMPTY_STATE instead of a new object.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/** Reads SavedState.EMPTY_STATE back; the int is the callers' case index. */
public final class SavedStateCreator implements Parcelable.ClassLoaderCreator<SavedState> {
    public final int caseIndex;

    public SavedStateCreator(int caseIndex) {
        this.caseIndex = caseIndex;
    }

    @Override
    public SavedState createFromParcel(Parcel parcel, ClassLoader loader) {
        // Reads the super state written first, and refuses anything but null with
        // IllegalStateException.
        if (parcel.readParcelable(loader) != null) {
            throw new IllegalStateException("superState must be null");
        }
        return SavedState.EMPTY_STATE;
    }

    @Override
    public SavedState createFromParcel(Parcel parcel) {
        // With a null class loader, readParcelable falls back to the default loader.
        return createFromParcel(parcel, null);
    }

    @Override
    public SavedState[] newArray(int size) {
        // The array's slots start as null for the platform to fill.
        return new SavedState[size];
    }
}
