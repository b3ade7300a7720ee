package unnamed;

/** Stands for an absent super state. */
public final class EmptySavedState extends SavedState {
}
