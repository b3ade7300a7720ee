/*
 * Wraps a built platform action so it can be queued on a NotificationBuilder's action list.
 */
package unnamed;

import android.app.Notification;

/** A built notification action. */
public final class NotificationAction {
    public final Notification.Action action;

    public NotificationAction(Notification.Action action) {
        this.action = action;
    }
}
