package unnamed;

import java.util.Map;

/** A flow collector and the context it collects in, by element key. */
public final class FlowCollectorImpl {
    public final Map<CoroutineContextKey, CoroutineContextElement> collectContext;

    public FlowCollectorImpl(Map<CoroutineContextKey, CoroutineContextElement> collectContext) {
        this.collectContext = collectContext;
    }
}
