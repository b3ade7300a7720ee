/*
 * Holds a clock plus frame state. lastTime starts at Long.MIN_VALUE, enabled starts true and ready
 * starts false.
 */
package unnamed;

public final class FrameTracker {
    public long lastTime = Long.MIN_VALUE;
    public final ClockSource clock;
    public boolean enabled;
    public boolean ready;

    public FrameTracker(ClockSource clock) {
        clock.getClass();
        this.clock = clock;
        this.enabled = true;
    }
}
