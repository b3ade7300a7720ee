package unnamed;

import java.util.WeakHashMap;

public final class ViewBoundsStore {
    public static final WeakHashMap viewMap = new WeakHashMap();
}
