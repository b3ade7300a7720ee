package unnamed;

import java.util.function.Consumer;

/** Hands each value it is given on to its observer, if one is set. */
public abstract class Observable {
    public volatile Consumer<Object> observer;

    protected void notifyObserver(Object value) {
        Consumer<Object> current = observer;
        if (current != null) {
            current.accept(value);
        }
    }
}
