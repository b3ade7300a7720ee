package unnamed;

import android.app.Notification;
import android.app.Person;
import android.os.Bundle;
import android.os.Parcelable;

/** A notification's style, read back from the extras it was posted with. */
public abstract class NotificationExtras {
    /** The conversation a messaging notification shows, or null for another style. */
    public static NotificationExtras fromNotification(Notification notification) {
        Bundle extras = notification.extras;
        if (!Notification.MessagingStyle.class.getName().equals(extras.getString(Notification.EXTRA_TEMPLATE))) {
            return null;
        }
        MessagingStyle style = new MessagingStyle(MessagingStyleBuilder.from(
                extras.getParcelable(Notification.EXTRA_MESSAGING_PERSON, Person.class)));
        Parcelable[] messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
        if (messages != null) {
            // Each message is stored as a Bundle with the platform's keys.
            for (Parcelable parcelable : messages) {
                Bundle message = (Bundle) parcelable;
                style.messages.add(new ChatMessage(message.getCharSequence("text"), message.getLong("time"),
                        MessagingStyleBuilder.from(message.getParcelable("sender_person", Person.class))));
            }
        }
        return style;
    }
}
