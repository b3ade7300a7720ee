package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class CoroutineDebugRegistry {
    /** Reads a scope coroutine's tie to its parent. */
    public static final AtomicReferenceFieldUpdater<ScopeCoroutine, Object> parentHandle =
            AtomicReferenceFieldUpdater.newUpdater(ScopeCoroutine.class, Object.class, "parentHandle");
}
