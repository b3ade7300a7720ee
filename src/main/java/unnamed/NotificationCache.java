/*
 * Remembers message ids in arrival order, so repeats can be spotted and the oldest dropped first.
 * The size field mirrors the deque's count after each change.
 */
package unnamed;

import java.util.ArrayDeque;

/** The message ids seen last, oldest first. */
public final class NotificationCache {
    private final ArrayDeque<Object> ids = new ArrayDeque<>();
    public int size;

    public boolean contains(Object id) {
        return ids.contains(id);
    }

    public void addLast(Object id) {
        ids.addLast(id);
        size = ids.size();
    }

    /**
     * On an empty cache, this throws NoSuchElementException, as ArrayDeque.removeFirst does.
     */
    public Object removeFirst() {
        Object id = ids.removeFirst();
        size = ids.size();
        return id;
    }
}
