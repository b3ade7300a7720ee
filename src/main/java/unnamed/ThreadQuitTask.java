package unnamed;

import android.os.HandlerThread;

/** Quits a handler thread; the int is the callers' case index. */
public final class ThreadQuitTask implements Runnable {
    public final HandlerThread thread;
    public final int caseIndex;

    public ThreadQuitTask(HandlerThread thread, int caseIndex) {
        this.thread = thread;
        this.caseIndex = caseIndex;
    }

    @Override
    public void run() {
        thread.quitSafely();
    }
}
