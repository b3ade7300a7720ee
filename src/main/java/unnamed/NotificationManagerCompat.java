/*
 * Wraps the system NotificationManager, which is looked up once in the constructor, for posting
 * and cancelling by tag and id.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationManagerCompat {
    public final NotificationManager manager;

    public NotificationManagerCompat(Context context) {
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void notify(String tag, int id, Notification notification) {
        manager.notify(tag, id, notification);
    }

    /**
     * Takes id before tag, the reverse of NotificationManager.cancel, and swaps them when passing
     * them on.
     */
    public void cancel(int id, String tag) {
        manager.cancel(tag, id);
    }
}
