package unnamed;

/** A coroutine's job: the context element under JobKey.KEY. */
public interface Job extends CoroutineContextElement {
    @Override
    default CoroutineContextKey getKey() {
        return JobKey.KEY;
    }
}
