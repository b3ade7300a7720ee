/*
 * Holds the JDK default thread factory and wraps any factory so that each thread it makes gets a
 * fixed name.
 */
package unnamed;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class ThreadFactories {
    public static final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

    /** Makes threads with factory and gives them name. */
    public static ThreadFactory named(ThreadFactory factory, String name) {
        return task -> {
            Thread thread = factory.newThread(task);
            // Every thread from one wrapper gets the same name, with no counter appended.
            thread.setName(name);
            return thread;
        };
    }
}
