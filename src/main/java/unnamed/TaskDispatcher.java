/*
 * Collects Runnables per ThreadKind under the object's lock and runs each collected task once when
 * close is called.
 */
package unnamed;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Keeps clean-up tasks by ThreadKind and runs them when it is closed. */
public final class TaskDispatcher implements Closeable {
    private final Map<ThreadKind, List<Runnable>> tasks = new EnumMap<>(ThreadKind.class);

    public synchronized void register(ThreadKind kind, Runnable task) {
        tasks.computeIfAbsent(kind, k -> new ArrayList<>()).add(task);
    }

    @Override
    public void close() {
        List<Runnable> toRun = new ArrayList<>();
        // Tasks are copied out and the map is cleared under the lock, then run outside it.
        // Register calls from other threads are not held up while tasks run, and a second close
        // finds nothing left to rerun.
        synchronized (this) {
            for (List<Runnable> list : tasks.values()) {
                toRun.addAll(list);
            }
            tasks.clear();
        }
        for (Runnable task : toRun) {
            task.run();
        }
    }
}
