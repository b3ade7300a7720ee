package unnamed;

/** Identifies one kind of element in a coroutine context. */
public interface CoroutineContextKey {
}
