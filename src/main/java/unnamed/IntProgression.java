/*
 * Describes an inclusive int range with a step, and hands out a fresh IntIterator each time it is
 * iterated.
 */
package unnamed;

/** The ints from first to last, both included, by step. */
public final class IntProgression implements Iterable<Integer> {
    /**
     * First is above last and the step is positive, so iterating this yields nothing.
     */
    public static final IntProgression EMPTY = new IntProgression(1, 0, 1);
    public final int first;
    public final int last;
    public final int step;

    public IntProgression(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public IntIterator iterator() {
        return new IntIterator(first, last, step);
    }
}
