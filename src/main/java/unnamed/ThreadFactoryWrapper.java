/*
 * Wraps another ThreadFactory so that each new thread first sets its Android thread priority and
 * then runs the submitted task.
 */
package unnamed;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

/** Makes threads that run at the given Android thread priority. */
public final class ThreadFactoryWrapper implements ThreadFactory {
    public final int priority;
    public final ThreadFactory delegate;

    public ThreadFactoryWrapper(int priority, ThreadFactory delegate) {
        this.priority = priority;
        this.delegate = delegate;
    }

    @Override
    public Thread newThread(Runnable task) {
        return delegate.newThread(() -> {
            // The priority is set inside the new thread because Process.setThreadPriority(int)
            // applies to the calling thread.
            Process.setThreadPriority(priority);
            task.run();
        });
    }
}
