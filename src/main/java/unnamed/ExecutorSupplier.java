/*
 * Lazily supplies a thread resource for a config. Kind 0 yields a Handler on a new, started
 * HandlerThread named CXCP-Camera-H. Any other kind yields the configured executor or, when there
 * is none, a new single-thread pool named CXCP-Camera-E. Each thread or pool created here is
 * registered with the dispatcher under ThreadKind.THREAD, together with a cleanup task.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class ExecutorSupplier implements Supplier {
    public final int kind;
    public final ExecutorFactoryConfig factory;
    public final TaskDispatcher dispatcher;

    public ExecutorSupplier(ExecutorFactoryConfig executorFactoryConfig, TaskDispatcher taskDispatcher, int kind) {
        this.kind = kind;
        this.factory = executorFactoryConfig;
        this.dispatcher = taskDispatcher;
    }

    @Override
    public final Object get() {
        int i = this.kind;
        ThreadKind threadKind = ThreadKind.THREAD;
        TaskDispatcher taskDispatcher = this.dispatcher;
        ExecutorFactoryConfig executorFactoryConfig = this.factory;
        switch (i) {
            case 0:
                // Only checks that the provider is non-null; the handler path never uses its
                // executor.
                executorFactoryConfig.executorProvider.getClass();
                HandlerThread handlerThread = new HandlerThread("CXCP-Camera-H", executorFactoryConfig.threadPriority);
                // The thread has to be started before getLooper, which returns null for a thread
                // that was never started.
                handlerThread.start();
                taskDispatcher.register(threadKind, new ThreadQuitTask(handlerThread, 1));
                return new Handler(handlerThread.getLooper());
            default:
                Executor executor = executorFactoryConfig.executorProvider.executor;
                // A caller-supplied executor is returned without a shutdown task; only the pool
                // built here gets registered.
                if (executor == null) {
                    executor = Executors.newFixedThreadPool(1, new ThreadFactoryWrapper(executorFactoryConfig.threadPriority, ThreadFactories.named(ThreadFactories.defaultFactory, "CXCP-Camera-E")));
                    executor.getClass();
                    taskDispatcher.register(threadKind, new ExecutorShutdownTask(1, executor));
                }
                return executor;
        }
    }
}
