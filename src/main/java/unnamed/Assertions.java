/*
 * Turns a failed check into an IllegalArgumentException that carries the given message.
 */
package unnamed;

public final class Assertions {
    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
