/*
 * Bridges a tone the user picked back to the waiting method call. The title lookup runs in run(),
 * and the answer goes out through ResultDelivery.
 */
package unnamed;

import android.net.Uri;

import com.elvidex.whatsavy.MainActivity;

/** Reads a picked ringtone's title off the UI thread and answers {uri, title} on it. */
public final class PickedRingtoneTask implements Runnable {
    public final Uri uri;
    public final MainActivity activity;
    public final MethodResult result;
    public final int caseIndex;

    public PickedRingtoneTask(Uri uri, MainActivity activity, MethodResult result, int caseIndex) {
        this.uri = uri;
        this.activity = activity;
        this.result = result;
        this.caseIndex = caseIndex;
    }

    @Override
    public void run() {
        String title = NotificationChannels.getSoundTitle(activity, uri);
        // Case 1 makes ResultDelivery report success. The answer is sent on the UI thread rather
        // than on the thread that did the lookup.
        activity.runOnUiThread(new ResultDelivery(result,
                MapsKt.mapOf(new KeyValuePair("uri", uri.toString()), new KeyValuePair("title", title)), 1));
    }
}
