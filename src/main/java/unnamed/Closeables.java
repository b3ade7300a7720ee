package unnamed;

import java.io.Closeable;

public final class Closeables {
    /** Closes after a failure, adding a close failure to it as suppressed. */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }
}
