/*
 * Holds a conversation in plain fields and turns it into the platform's
 * Notification.MessagingStyle. NotificationExtras.fromNotification fills it from posted extras,
 * and NotificationBuilder builds it.
 */
package unnamed;

import android.app.Notification;

import java.util.ArrayList;

/** A conversation: the user and the messages shown, oldest first. */
public final class MessagingStyle extends NotificationExtras {
    public final MessagingStyleBuilder user;
    public final ArrayList<ChatMessage> messages = new ArrayList<>();

    public MessagingStyle(MessagingStyleBuilder user) {
        this.user = user;
    }

    /**
     * Builds a new platform style and new Person objects on each call, so later edits to the
     * builders appear in the next build.
     */
    public Notification.MessagingStyle build() {
        Notification.MessagingStyle style = new Notification.MessagingStyle(user.build());
        for (ChatMessage message : messages) {
            style.addMessage(message.text, message.timestamp, message.sender == null ? null : message.sender.build());
        }
        return style;
    }
}
