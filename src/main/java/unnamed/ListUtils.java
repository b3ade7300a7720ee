/*
 * Wraps an array as a fixed-size list backed by that array, so a write to one shows in the other.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ListUtils {
    public static <T> List<T> listOf(T[] items) {
        return Arrays.asList(items);
    }
}
