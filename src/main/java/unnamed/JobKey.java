package unnamed;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

/**
 * The web call's keep-alive state, guarded by lock: its Wi-Fi lock, whether a keep-alive was
 * asked for, and the partial wake lock that keeps the call running. KEY is the coroutine context
 * key of a Job.
 */
public final class JobKey {
    public static final CoroutineContextKey KEY = new CoroutineContextKey() {
    };
    public static final Object lock = new Object();
    public static WifiManager.WifiLock wifiLock;
    public static volatile boolean keepAliveRequested;
    public static PowerManager.WakeLock wakeLock;

    public static void ensureKeepAlive(Context context) {
        if (wakeLock != null && wakeLock.isHeld()) {
            return;
        }
        PowerManager power = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "whatsavy:call");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    public static void cancelKeepAlive() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }
}
