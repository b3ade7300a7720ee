/*
 * Stream progress stages, declared from STARTED through the frame-info and stream-results steps to
 * COMPLETE.
 */
package unnamed;

public enum StreamStatus {
    STARTED,
    FRAME_INFO_COMPLETE,
    STREAM_RESULTS_COMPLETE,
    COMPLETE
}
