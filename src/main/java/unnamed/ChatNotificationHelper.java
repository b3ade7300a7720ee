/*
 * Builds and updates one messaging-style notification per chat, keyed by an instance id and a chat
 * id. parseChatArgs turns an extras bundle into a NotificationKey. postNotification renders a
 * MessagingStyle with an inline reply action and posts it under buildTag's tag with id 0, and
 * findActiveNotification looks up a chat's notification by that same tag and id. appendMessage
 * reads the live notification's style back through getMessagingStyle, adds a message and reposts
 * it while holding the shared lock. buildContentIntent makes the tap intent that opens the app
 * with the push extras, minus their bookkeeping keys.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.graphics.drawable.IconCompat;

import com.elvidex.whatsavy.ChatMessagingService;
import com.elvidex.whatsavy.ChatReplyReceiver;
import com.elvidex.whatsavy.R;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;

public abstract class ChatNotificationHelper {

    /**
     * Both flags are volatile, so a write on one thread is visible to reads on any other thread
     * without taking lock.
     */
    public static volatile KeyValuePair activeChat;
    public static volatile boolean appInForeground;
    /**
     * Serialises appendMessage's find, modify and repost, so two messages arriving together can't
     * both read the same old style and lose one of them.
     */
    public static final Object lock = new Object();
    public static final NotificationCache messageStore = new NotificationCache();

    /**
     * The tag is "chat_" plus the joined MD5 digest of "instance|chatJid". Posting and lookup must
     * both derive it here, or active notifications stop being found.
     */
    public static String buildTag(String instance, String chatJid) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = StringJoiner.join(instance, "|", chatJid).getBytes(Encodings.UTF8);
            byte[] array = digest.digest(bytes);
            return "chat_".concat(ArrayUtils.joinToString(array, "", new SwitchedLambda(3), 30));
        } catch (Throwable th) {
            // sneakyThrow rethrows the caught exception unchanged, including checked ones such as
            // NoSuchAlgorithmException, without this method having to declare them.
            throw sneakyThrow(th);
        }
    }

    /**
     * Returns the live notification for this chat, or null when the manager is unavailable,
     * reports no notifications or has none matching. A match needs both the derived tag and id 0,
     * the id that postNotification always posts with.
     */
    public static Notification findActiveNotification(Context context, NotificationKey key) {
        String tag = buildTag(key.instance, key.chat);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            return null;
        }
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        if (activeNotifications == null) {
            return null;
        }
        for (StatusBarNotification active : activeNotifications) {
            if (EqualityUtils.areEqual(active.getTag(), tag) && active.getId() == 0) {
                return active.getNotification();
            }
        }
        return null;
    }

    /**
     * Recovers the MessagingStyle stored in a notification's extras so its message list can be
     * extended. A null notification, or one whose extras aren't a MessagingStyle, gets a fresh
     * empty style whose user is a non-bot, non-important person with a fixed Arabic display name
     * and no icon, uri or key.
     */
    public static MessagingStyle getMessagingStyle(Notification notification) {
        if (notification != null) {
            NotificationExtras notificationExtras = NotificationExtras.fromNotification(notification);
            if (notificationExtras instanceof MessagingStyle) {
                return (MessagingStyle) notificationExtras;
            }
        }
        MessagingStyleBuilder user = new MessagingStyleBuilder();
        user.name = "أنت";
        user.icon = null;
        user.uri = null;
        user.key = null;
        user.bot = false;
        user.important = false;
        return new MessagingStyle(user);
    }

    /**
     * Returns null when the package has no launch activity. The request code is the hash of
     * "instance|chat", so each chat gets its own PendingIntent slot, and FLAG_UPDATE_CURRENT swaps
     * in the latest extras when one already exists for that chat.
     */
    public static PendingIntent buildContentIntent(ChatMessagingService service, final NotificationKey key, final Bundle data) {
        Intent intent = service.getPackageManager().getLaunchIntentForPackage(service.getPackageName());
        if (intent == null) {
            return null;
        }
        Bundle sanitizedExtras = new Bundle(data);
        final ArrayList<String> toRemove = new ArrayList<>();
        // Drop the push payload's own bookkeeping keys before handing the extras to the app
        for (String extraKey : data.keySet()) {
            if (StringPrefixMatcher.startsWith(extraKey, "gcm.n.", false) || StringPrefixMatcher.startsWith(extraKey, "gcm.notification.", false) || StringPrefixMatcher.startsWith(extraKey, "google.c.", false) || extraKey.equals("androidx.content.wakelockid")) {
                toRemove.add(extraKey);
            }
        }
        for (String removed : toRemove) {
            sanitizedExtras.remove(removed);
        }
        // If the launch activity is already in the task, the activities above it are cleared and
        // it receives this intent, rather than a new copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(sanitizedExtras);
        return PendingIntent.getActivity(service, (key.instance + "|" + key.chat).hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Adds a text message to a chat's notification that is already showing, timestamped now and
     * with a null sender. If no notification is active for the key, the call does nothing, so it
     * never creates a notification. A null context or text throws NullPointerException through
     * getClass before the lock is taken.
     */
    public static void appendMessage(Context context, NotificationKey key, String messageText) {
        context.getClass();
        messageText.getClass();
        synchronized (lock) {
            Notification existing = findActiveNotification(context, key);
            if (existing == null) {
                return;
            }
            MessagingStyle style = getMessagingStyle(existing);
            long now = System.currentTimeMillis();
            ChatMessage message = new ChatMessage(messageText, now, null);
            ArrayList messages = style.messages;
            messages.add(message);
            // Only the single oldest message is dropped here, which keeps the list near 25.
            // postNotification then trims it to the 7 newest before posting.
            if (messages.size() > 25) {
                messages.remove(0);
            }
            // The repost keeps the existing tap intent and sets only-alert-once, so the content is
            // refreshed without sounding or vibrating again.
            postNotification(context, key, style, existing.contentIntent, true);
        }
    }

    /**
     * Renders style as a high-priority message notification with an inline reply action and posts
     * it under buildTag's tag and id 0, which replaces any earlier notification for the same chat.
     * It trims style.messages in place, so the caller's style object changes too. When
     * notifications are disabled for the app, the method returns before trimming or posting
     * anything.
     */
    public static void postNotification(
            Context context,
            NotificationKey key,
            MessagingStyle style,
            PendingIntent existingContentIntent,
            boolean onlyAlertOnce
    ) {
        String instance = key.instance;
        String chatJid = key.chat;
        String instanceName = key.instanceName;

        ArrayList messages = style.messages;
        NotificationManagerCompat notificationManager = new NotificationManagerCompat(context);
        if (!notificationManager.manager.areNotificationsEnabled()) {
            return;
        }

        // Only the most recent messages are shown
        while (messages.size() > 7) {
            // With 10 messages, the entry at index 0 is removed three times, leaving the 7 newest.
            messages.remove(0);
        }

        NotificationKind kind = NotificationKind.MESSAGES;
        // The channel comes from the MESSAGES kind, and applyLegacySettings below is given the
        // same kind so both agree.
        String channelId = NotificationChannels.getChannelId(context, kind);
        NotificationBuilder builder = new NotificationBuilder(context, channelId);
        ApplicationInfo appInfo = context.getApplicationInfo();
        builder.notification.icon = appInfo.icon;
        builder.color = context.getColor(R.color.notification_color);
        builder.setStyle(style);
        builder.subText = NotificationBuilder.limitCharSequenceLength(instanceName);
        builder.category = "msg";
        builder.priority = Notification.PRIORITY_HIGH;
        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, onlyAlertOnce);
        builder.contentIntent = existingContentIntent;

        // The data URI makes each chat's reply intent distinct under Intent.filterEquals. The
        // extras use the same keys that parseChatArgs reads, so the receiver can rebuild the
        // NotificationKey from them.
        Intent replyIntent = new Intent(context, ChatReplyReceiver.class)
                .setData(Uri.fromParts("whatsavy-chat", instance + "|" + chatJid, null))
                .putExtra("chat", chatJid)
                .putExtra("instance", instance)
                .putExtra("chat_name", key.chatName)
                .putExtra("instance_name", instanceName);

        // The reply action needs a mutable intent on Android 12+ so the typed text can be attached
        int mutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        // Uses the same per-chat request code as the tap intent, and FLAG_UPDATE_CURRENT refreshes
        // the names in the extras of an existing reply PendingIntent.
        PendingIntent replyPendingIntent = PendingIntent.getBroadcast(
                context,
                (instance + "|" + chatJid).hashCode(),
                replyIntent,
                mutableFlag | PendingIntent.FLAG_UPDATE_CURRENT
        );

        IconCompat replyIcon = IconCompat.createWithResource(null, "", android.R.drawable.ic_menu_send);
        ReplyAction replyAction = new ReplyAction(
                replyIcon,
                "رد",
                replyPendingIntent,
                new Bundle()
        );
        HashSet<String> allowedDataTypes = new HashSet<>();
        // The typed reply comes back under the key reply_text, and the hint is a fixed Arabic
        // prompt.
        RemoteInput2 remoteInput = new RemoteInput2(
                "reply_text",
                "اكتب ردك",
                null,
                true,
                new Bundle(),
                allowedDataTypes
        );

        if (replyAction.remoteInputs == null) {
            replyAction.remoteInputs = new ArrayList<>();
        }
        replyAction.remoteInputs.add(remoteInput);
        // SEMANTIC_ACTION_REPLY lets the system treat this as the chat's reply action.
        // showsUserInterface false means using it opens no activity.
        replyAction.semanticAction = Notification.Action.SEMANTIC_ACTION_REPLY;
        replyAction.showsUserInterface = false;
        replyAction.allowGeneratedReplies = false;

        NotificationAction action = replyAction.build();
        builder.actions.add(action);
        builder.silent = false;
        NotificationChannels.applyLegacySettings(context, builder, kind);
        String tag = buildTag(instance, chatJid);
        // A tag plus id 0 is exactly what findActiveNotification searches for, so a later
        // appendMessage finds this notification.
        notificationManager.notify(tag, 0, builder.build());
    }

    /**
     * Returns null when args is null or when chat or instance is missing or empty. Blank names
     * become null; chatName then falls back to the chat id, while instanceName stays null.
     */
    public static NotificationKey parseChatArgs(Bundle args) {
        String chatJid = args != null ? args.getString("chat") : null;
        if (chatJid == null) {
            chatJid = "";
        }

        String instance = args != null ? args.getString("instance") : null;
        if (instance == null) {
            instance = "";
        }

        if (chatJid.length() == 0 || instance.length() == 0) {
            return null;
        }

        String chatName = null;
        String instanceName = null;
        if (args != null) {
            chatName = args.getString("chat_name");
            if (chatName != null && StringUtils.isBlank(chatName)) {
                chatName = null;
            }
        }

        // Without a usable name, fall back to the part of the chat id before '@'
        if (chatName == null) {
            // For chat "12345@host" the name becomes "12345"; an id with no '@' is used whole.
            int atIndex = chatJid.indexOf('@', 0);
            if (atIndex == -1) {
                chatName = chatJid;
            } else {
                chatName = chatJid.substring(0, atIndex);
            }
        }

        if (args != null) {
            instanceName = args.getString("instance_name");
            if (instanceName != null && StringUtils.isBlank(instanceName)) {
                instanceName = null;
            }
        }
        NotificationKey key = new NotificationKey();
        key.instance = instance;
        key.chat = chatJid;
        key.chatName = chatName;
        key.instanceName = instanceName;
        return key;
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape a method that declares no checked
     * exception. The RuntimeException return type only lets callers write "throw sneakyThrow(th)"
     * so the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
