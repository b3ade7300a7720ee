/*
 * Plain string concatenation. For example, wrap(3, "[", "]") gives "[3]".
 */
package unnamed;

public final class StringJoiner {
    public static String join(String first, String separator, String second) {
        return first + separator + second;
    }

    public static String wrap(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }
}
