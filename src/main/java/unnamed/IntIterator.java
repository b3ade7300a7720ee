/*
 * Steps through an inclusive int range toward last, by a positive or negative step, for both
 * primitive and boxed callers.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntIterator implements Iterator<Integer> {
    private final int last;
    private final int step;
    public boolean hasNext;
    private int next;

    public IntIterator(int first, int last, int step) {
        this.last = last;
        this.step = step;
        // An empty range starts out exhausted. For example, first 1, last 0 and step 1 give false
        // at once.
        this.hasNext = step > 0 ? first <= last : first >= last;
        this.next = first;
    }

    public int nextInt() {
        if (!hasNext) {
            throw new NoSuchElementException();
        }
        int value = next;
        // Iteration stops on an exact match with last. For example, 0 to 6 by 2 yields 0, 2, 4 and
        // 6.
        if (value == last) {
            hasNext = false;
        } else {
            next += step;
        }
        return value;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public Integer next() {
        return nextInt();
    }
}
