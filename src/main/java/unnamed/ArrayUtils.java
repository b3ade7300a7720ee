package unnamed;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ArrayUtils {
    public static Set setOf(Object[] items) {
        return new LinkedHashSet(Arrays.asList(items));
    }

    /** Joins the bytes as transform gives them; the int is the callers' defaults mask. */
    public static String joinToString(byte[] bytes, CharSequence separator, SwitchedLambda transform, int defaults) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append((CharSequence) transform.invoke(bytes[i]));
        }
        return sb.toString();
    }
}
