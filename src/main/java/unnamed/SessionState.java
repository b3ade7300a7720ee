/*
 * The stages of a session, declared in order from PENDING to CLOSED.
 */
package unnamed;

public enum SessionState {
    PENDING,
    CREATING,
    CREATED,
    CLOSING,
    CLOSED
}
