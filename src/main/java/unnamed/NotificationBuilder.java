/*
 * Callers set the public fields and call the setters, then build() passes them all to a single
 * Notification.Builder. Along the way it adds the style, the actions and the silent grouping. Bits
 * set through setFlag are kept in the notification field and merged into the result last.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Gathers a notification's parts and builds it with Notification.Builder. The notification field
 * holds the small icon, flags, sound and vibration.
 */
public final class NotificationBuilder {
    /**
     * Character cap applied by limitCharSequenceLength: 5 * 1024 = 5120.
     */
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    public final Context context;
    public final String channelId;
    /**
     * Never posted itself; build() only reads its icon, sound, audio attributes, vibration,
     * defaults and flags.
     */
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public CharSequence subText;
    public int color;
    public String category;
    public int priority;
    public boolean silent;
    public PendingIntent contentIntent;
    public final ArrayList<NotificationAction> actions = new ArrayList<>();
    /**
     * Stays null until setStyle is called, and build() then leaves the style unset.
     */
    private MessagingStyle style;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /**
     * Cuts text longer than 5120 chars down to its first 5120. Null and shorter texts come back
     * unchanged.
     */
    public static CharSequence limitCharSequenceLength(CharSequence text) {
        if (text != null && text.length() > MAX_CHARSEQUENCE_LENGTH) {
            return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        }
        return text;
    }

    /**
     * Sets or clears bits in notification.flags. For example, flags 0b0011 cleared of 0b0001
     * become 0b0010.
     */
    public void setFlag(int flag, boolean on) {
        if (on) {
            notification.flags |= flag;
        } else {
            notification.flags &= ~flag;
        }
    }

    public void setStyle(MessagingStyle style) {
        this.style = style;
    }

    /**
     * Stores the tone together with the shared notification audio attributes, so build() passes
     * both to setSound at once.
     */
    public void setSound(Uri sound) {
        notification.sound = sound;
        notification.audioAttributes = NotificationChannels.NOTIFICATION_AUDIO;
    }

    /**
     * Each call builds a new Notification from the current state, so it can be called again after
     * changes.
     */
    public Notification build() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSubText(subText)
                .setColor(color)
                .setCategory(category)
                .setPriority(priority)
                .setContentIntent(contentIntent)
                .setSound(notification.sound, notification.audioAttributes)
                .setVibrate(notification.vibrate)
                .setDefaults(notification.defaults);
        // Without a style, the standard template is used.
        if (style != null) {
            builder.setStyle(style.build());
        }
        for (NotificationAction action : actions) {
            builder.addAction(action.action);
        }
        if (silent) {
            // As a silent notification does: alerting is left to a group summary that never comes.
            builder.setGroup("silent").setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
        }
        Notification built = builder.build();
        // Bits from setFlag have no Builder setter here, so they are ORed in after build(). OR
        // keeps any bits the Builder set itself.
        built.flags |= notification.flags;
        return built;
    }
}
