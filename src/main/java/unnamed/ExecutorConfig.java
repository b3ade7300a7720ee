/*
 * Immutable pair of an executor and its Callback2, both stored exactly as given.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class ExecutorConfig {
    public final Executor executor;
    public final Callback2 callback;

    public ExecutorConfig(Executor executor, Callback2 callback) {
        this.executor = executor;
        this.callback = callback;
    }
}
