/*
 * Sends warning messages to the Android log under one fixed tag.
 */
package unnamed;

import android.util.Log;

public final class AppLog {
    public static void warn(String message) {
        Log.w("Whatsavy", message);
    }
}
