/*
 * Keys for TaskDispatcher's task lists; THREAD is the enum's only constant.
 */
package unnamed;

public enum ThreadKind {
    THREAD
}
