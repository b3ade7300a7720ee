/*
 * Makes an immutable one-element set, so any attempt to add or remove throws.
 */
package unnamed;

import java.util.Collections;
import java.util.Set;

public final class SetUtils {
    public static Set singleton(Object item) {
        return Collections.singleton(item);
    }
}
