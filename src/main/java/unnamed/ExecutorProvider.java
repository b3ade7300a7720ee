package unnamed;

import java.util.concurrent.Executor;

/** An executor handed in from outside, or null to have one made. */
public final class ExecutorProvider {
    public final Executor executor;

    public ExecutorProvider(Executor executor) {
        this.executor = executor;
    }
}
