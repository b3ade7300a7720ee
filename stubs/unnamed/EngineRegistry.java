/* Stand-in for Flutter's engine cache: engines kept by id, outliving the activity. */
package unnamed;

import java.util.HashMap;

public class EngineRegistry {
    private static final EngineRegistry INSTANCE = new EngineRegistry();
    public final HashMap<String, FlutterEngine> engines = new HashMap<>();

    public static EngineRegistry get() {
        return INSTANCE;
    }

    /** Drops the engine kept under id; a non-null engine is dropped only while it is the one kept. */
    public void remove(String id, FlutterEngine engine) {
        if (engine == null || engines.get(id) == engine) {
            engines.remove(id);
        }
    }
}
