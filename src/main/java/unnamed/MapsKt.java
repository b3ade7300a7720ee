package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapsKt {
    /** Keeps the pairs' order and null values. */
    public static Map mapOf(KeyValuePair... pairs) {
        Map map = new LinkedHashMap();
        for (KeyValuePair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
