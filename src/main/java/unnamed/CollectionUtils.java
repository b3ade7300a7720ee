package unnamed;

import java.util.Collection;
import java.util.List;

public final class CollectionUtils {
    public static boolean contains(Collection collection, Object item) {
        return collection.contains(item);
    }

    /** The list's only element; a list of another size is refused. */
    public static Object single(List list) {
        if (list.size() != 1) {
            throw new IllegalArgumentException("List has " + list.size() + " elements, not one.");
        }
        return list.get(0);
    }
}
