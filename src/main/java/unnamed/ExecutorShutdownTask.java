package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/** Shuts an executor down; the int is the callers' case index. */
public final class ExecutorShutdownTask implements Runnable {
    public final int caseIndex;
    public final Executor executor;

    public ExecutorShutdownTask(int caseIndex, Executor executor) {
        this.caseIndex = caseIndex;
        this.executor = executor;
    }

    @Override
    public void run() {
        ((ExecutorService) executor).shutdown();
    }
}
