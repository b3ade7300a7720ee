/*
 * Checks single library classes in isolation under Robolectric. SwitchedFunction is exercised
 * through its case numbers: 0 hands a list and a scope to the WebRTC plugin, 1 counts context
 * elements against a FlowCollectorImpl and checks its job, and 2 and 3 search text. Other tests
 * cover MultiProperty modes on view bounds and properties, ExecutorSupplier kinds and their
 * shutdown through TaskDispatcher, and the SurfaceTextureEntry surface lifecycle. The rest cover
 * FormatCombo equality, SavedState parcelling and the lifecycle case map.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Surface;
import android.view.View;
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;
import java.util.*;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    static KeyValuePair kv(int i, int n) { return new KeyValuePair(i, n); }

    /**
     * Builds a SwitchedFunction for case c, with p given to the constructor, and calls it once
     * with a and b.
     */
    static Object f(int c, Object p, Object a, Object b) { return new SwitchedFunction(c, p).invoke(a, b); }

    @Test
    public void switchedFunctionSearches() {
        char[] cs = {'c', 'a'};
        // Case 2 looks for any of the chars from the start index. In "abcabc" from 3, the 'a' at
        // index 3 gives (3, 1), and a char that never occurs gives null.
        assertEquals(kv(3, 1), f(2, cs, "abcabc", 3));
        assertNull(f(2, new char[]{'z'}, "abc", 0));
        List<String> two = Arrays.asList("ab", "abc");
        // Case 3 looks for any of the strings. In "xabc", both "ab" and "abc" start at 1, and the
        // expected pair is (1, 2), matching the length of "ab". A negative start behaves like 0, a
        // start of 2 finds neither, and a StringBuilder gives the same results as a String.
        assertEquals(kv(1, 2), f(3, two, "xabc", 0));
        assertEquals(kv(1, 2), f(3, two, "xabc", -5));
        assertNull(f(3, two, "xabc", 2));
        assertEquals(kv(1, 2), f(3, two, new StringBuilder("xabc"), -5));
        assertNull(f(3, two, new StringBuilder("xabc"), 2));
        assertEquals(kv(2, 2), f(3, Collections.singletonList("bc"), "xabc", 0));
        assertNull(f(3, Collections.singletonList("zz"), "xabc", 0));
    }

    @Test
    public void switchedFunctionCountsContextAndChecksJob() {
        CoroutineContextKey k = new CoroutineContextKey() {};
        CoroutineContextElement e = () -> k;
        Job parent = new Job() {};
        Map<CoroutineContextKey, CoroutineContextElement> ctx = new HashMap<>();
        ctx.put(k, e);
        ctx.put(JobKey.KEY, parent);
        FlowCollectorImpl c = new FlowCollectorImpl(ctx);
        // The collector holds e under k and parent under JobKey.KEY. Starting from 5, case 1 gives
        // 6 for the same element and Integer.MIN_VALUE for a different element with the same key.
        assertEquals(6, f(1, c, 5, e));
        assertEquals(Integer.MIN_VALUE, f(1, c, 5, (CoroutineContextElement) () -> k));
        // The collector's own job counts as a match even when it is reached through nested
        // ScopeCoroutine wrappers. A wrapper around another job, or around no job, throws
        // IllegalStateException.
        assertEquals(6, f(1, c, 5, parent));
        assertEquals(6, f(1, c, 5, new ScopeCoroutine(new ScopeCoroutine(parent))));
        IllegalStateException ex = assertThrows(IllegalStateException.class,
                () -> f(1, c, 5, new ScopeCoroutine(new Job() {})));
        assertTrue(ex.getMessage().startsWith("Flow invariant is violated"));
        assertThrows(IllegalStateException.class, () -> f(1, c, 5, new ScopeCoroutine(null)));
        // No job in the collector: a root scope coroutine matches and does not count.
        FlowCollectorImpl noJob = new FlowCollectorImpl(new HashMap<>());
        assertEquals(5, f(1, noJob, 5, new ScopeCoroutine(null)));
    }

    @Test
    public void switchedFunctionHandsToPlugin() {
        // Case 0 returns null and leaves the exact list and scope objects on the plugin's handed
        // fields.
        FlutterWebRTCPlugin plugin = new FlutterWebRTCPlugin();
        List<String> list = Arrays.asList("x");
        CoroutineScope scope = new CoroutineScope() {};
        assertNull(f(0, plugin, list, scope));
        assertSame(list, plugin.handedList);
        assertSame(scope, plugin.handedScope);
    }

    static void bounds(View v, int l, int t, int r, int b) {
        assertEquals(Arrays.asList(l, t, r, b), Arrays.asList(v.getLeft(), v.getTop(), v.getRight(), v.getBottom()));
    }

    @Test
    public void multiPropertyModes() {
        // Modes 0 and 1 go through a PointHolder that applies nothing until both corners are set.
        // Top-left (1, 2) alone leaves the view at zero, and bottom-right (30, 40) then sets 1, 2,
        // 30, 40. The next bottom-right (50, 60) waits again until top-left (3, 4) completes the
        // pair.
        View v = new View(RuntimeEnvironment.getApplication());
        PointHolder h = new PointHolder(v);
        MultiProperty tl = new MultiProperty(0, PointF.class, "tl");
        MultiProperty br = new MultiProperty(1, PointF.class, "br");
        tl.set(h, new PointF(1, 2));
        bounds(v, 0, 0, 0, 0);
        br.set(h, new PointF(30, 40));
        bounds(v, 1, 2, 30, 40);
        br.set(h, new PointF(50, 60));
        bounds(v, 1, 2, 30, 40);
        tl.set(h, new PointF(3, 4));
        bounds(v, 3, 4, 50, 60);
        assertNull(tl.get(h));
        // Modes 2 and 3 set one corner directly on the view and keep the other.
        new MultiProperty(2, PointF.class, "br").set(v, new PointF(70, 80));
        bounds(v, 3, 4, 70, 80);
        new MultiProperty(3, PointF.class, "tl").set(v, new PointF(10, 20));
        bounds(v, 10, 20, 70, 80);
        // Mode 4 moves the view and keeps its size: 10, 20, 70, 80 is 60 by 60, so position (0, 5)
        // gives 0, 5, 60, 65.
        new MultiProperty(4, PointF.class, "pos").set(v, new PointF(0, 5));
        bounds(v, 0, 5, 60, 65);
        MultiProperty alpha = new MultiProperty(5, Float.class, "alpha");
        alpha.set(v, 0.25f);
        assertEquals(0.25f, (Float) alpha.get(v), 0f);
        MultiProperty clip = new MultiProperty(6, Rect.class, "clip");
        clip.set(v, new Rect(1, 2, 3, 4));
        assertEquals(new Rect(1, 2, 3, 4), clip.get(v));
    }

    @Test
    public void executorSupplierKinds() throws Exception {
        TaskDispatcher d = new TaskDispatcher();
        ExecutorService own = Executors.newSingleThreadExecutor();
        // Kind 0 gives a Handler whose looper runs on a new thread named "CXCP-Camera-H".
        Handler h = (Handler) new ExecutorSupplier(new ExecutorFactoryConfig(new ExecutorProvider(own), 0), d, 0).get();
        Thread t = h.getLooper().getThread();
        assertEquals("CXCP-Camera-H", t.getName());
        assertTrue(t.isAlive());
        // Kind 1 returns the provider's executor itself when there is one. Otherwise it returns a
        // new executor whose task here runs on a thread named "CXCP-Camera-E".
        assertSame(own, new ExecutorSupplier(new ExecutorFactoryConfig(new ExecutorProvider(own), 0), d, 1).get());
        ExecutorService made = (ExecutorService) new ExecutorSupplier(
                new ExecutorFactoryConfig(new ExecutorProvider(null), 0), d, 1).get();
        assertEquals("CXCP-Camera-E", made.submit(() -> Thread.currentThread().getName()).get(5, TimeUnit.SECONDS));
        assertFalse(made.isShutdown());
        // Closing the dispatcher ends the handler thread and shuts down the executor it made, but
        // leaves the provided executor running, so the test shuts that one down itself.
        d.close();
        t.join(5000);
        assertFalse(t.isAlive());
        assertTrue(made.isShutdown());
        assertFalse(own.isShutdown());
        own.shutdown();
    }

    @Test
    public void surfaceTextureEntryLifecycle() {
        SurfaceTexture tex = new SurfaceTexture(0);
        TextureRegistryEntry src = new TextureRegistryEntry(7, tex);
        SurfaceTextureEntry e = new SurfaceTextureEntry(src);
        assertEquals(7, e.getId());
        // The surface wraps the entry's texture and is cached: a second call returns the same
        // object until the entry's listener runs, which replaces the surface and invalidates the
        // old one.
        Surface s1 = e.getSurface();
        assertSame(tex, shadowOf(s1).getSurfaceTexture());
        assertSame(s1, e.getSurface());
        src.listener.run();
        Surface s2 = e.getSurface();
        assertNotSame(s1, s2);
        assertFalse(s1.isValid());
        e.setSize(3, 4);
        assertEquals(3, e.getWidth());
        assertEquals(4, e.getHeight());
        // release invalidates the current surface, and getSurface then returns null.
        e.release();
        assertFalse(s2.isValid());
        assertNull(e.getSurface());
    }

    static class MyState extends SavedState {
        MyState(Parcelable p) { super(p); }
        MyState(Parcel p, ClassLoader l) { super(p, l); }
    }

    /**
     * Writes s to a fresh parcel, rewinds it and reads it back through the (Parcel, ClassLoader)
     * constructor.
     */
    static MyState roundTrip(MyState s) {
        Parcel p = Parcel.obtain();
        s.writeToParcel(p, 0);
        p.setDataPosition(0);
        MyState r = new MyState(p, MyState.class.getClassLoader());
        p.recycle();
        return r;
    }

    @Test
    public void formatComboAndSavedState() {
        // Kind 1 with null values is rejected. For kind 2, equality and hashCode follow all three
        // fields, and a FormatCombo does not equal a String.
        assertThrows(IllegalArgumentException.class, () -> new FormatCombo(1, null, null));
        FormatCombo a = new FormatCombo(2, null, "a");
        assertEquals(a, new FormatCombo(2, null, "a"));
        assertEquals(a.hashCode(), new FormatCombo(2, null, "a").hashCode());
        assertNotEquals(a, new FormatCombo(3, null, "a"));
        assertNotEquals(a, new FormatCombo(2, "v", "a"));
        assertNotEquals(a, new FormatCombo(2, null, "b"));
        assertNotEquals(a, "a");

        Bundle b = new Bundle();
        b.putString("k", "v");
        assertEquals("v", ((Bundle) roundTrip(new MyState(b)).superState).getString("k"));
        // Built from EMPTY_STATE, the super state reads as null, yet after a parcel round trip it
        // comes back as EMPTY_STATE itself. A null super state is rejected.
        MyState empty = new MyState(SavedState.EMPTY_STATE);
        assertNull(empty.superState);
        assertSame(SavedState.EMPTY_STATE, roundTrip(empty).superState);
        assertThrows(IllegalArgumentException.class, () -> new MyState((Parcelable) null));
        Parcel p = Parcel.obtain();
        SavedState.EMPTY_STATE.writeToParcel(p, 0);
        p.setDataPosition(0);
        assertSame(SavedState.EMPTY_STATE, SavedState.CREATOR.createFromParcel(p));
        p.recycle();
    }

    @Test
    public void lifecycleSwitchMap() {
        // CASE_LABELS is indexed by LifecycleEvent ordinal and gives the switch label for start,
        // stop and destroy.
        int[] m = LifecycleSwitchMap.CASE_LABELS;
        assertEquals(1, m[LifecycleEvent.ON_START.ordinal()]);
        assertEquals(2, m[LifecycleEvent.ON_STOP.ordinal()]);
        assertEquals(3, m[LifecycleEvent.ON_DESTROY.ordinal()]);
    }
}
