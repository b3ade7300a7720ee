package unnamed;

/** Where coroutines are launched. */
public interface CoroutineScope {
}
