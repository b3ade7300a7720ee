/*
 * Lookup table from LifecycleEvent ordinal to a switch label: ON_START is 1, ON_STOP is 2,
 * ON_DESTROY is 3 and every other event is 0.
 */
package unnamed;

public abstract class LifecycleSwitchMap {
    public static final int[] CASE_LABELS;

    // Maps lifecycle events to switch case labels
    static {
        int[] ordinals = new int[LifecycleEvent.values().length];
        // NoSuchFieldError is swallowed, so a constant missing at runtime just leaves its slot at
        // 0.
        try {
            ordinals[LifecycleEvent.ON_START.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[LifecycleEvent.ON_STOP.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[LifecycleEvent.ON_DESTROY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        CASE_LABELS = ordinals;
    }
}
