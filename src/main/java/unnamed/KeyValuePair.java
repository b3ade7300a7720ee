/*
 * A two-part value compared by value. MapsKt.mapOf reads each pair as a key and a value.
 */
package unnamed;

import java.util.Objects;

/** An immutable pair; equal when both parts are equal. */
public final class KeyValuePair {
    public final Object first;
    public final Object second;

    public KeyValuePair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof KeyValuePair)) {
            return false;
        }
        KeyValuePair other = (KeyValuePair) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        // Combines the two hashes as first * 31 + second, so swapped pairs usually hash
        // differently. A null part hashes as 0.
        return Objects.hashCode(first) * 31 + Objects.hashCode(second);
    }

    @Override
    public String toString() {
        // Prints as two parts in parentheses. For example, parts a and 1 print as (a, 1).
        return "(" + first + ", " + second + ")";
    }
}
