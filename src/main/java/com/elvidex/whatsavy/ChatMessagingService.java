/*
 * Decides, for each incoming push, whether to draw it as a grouped chat notification, drop it, or
 * pass it to the Firebase base class. handleIntent lets call pushes through untouched, then drops
 * pushes of chats listed as muted in the Flutter preferences unless they are reminders. A chat
 * message with a parsable key is deduplicated by message id through the cache shared in
 * ChatNotificationHelper. It is skipped while that chat is open in the foreground, and otherwise
 * appended to the thread's messaging style under ChatNotificationHelper.lock and posted. Any other
 * push, or a chat push whose drawing throws, is routed to its channel and passed to
 * super.handleIntent.
 */
package com.elvidex.whatsavy;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Set;

import org.json.JSONArray;

import unnamed.ArrayUtils;
import unnamed.ChatMessage;
import unnamed.MessagingStyle;
import unnamed.KeyValuePair;
import unnamed.IntIterator;
import unnamed.IntProgression;
import unnamed.NotificationChannels;
import unnamed.NotificationKey;
import unnamed.StringJoiner;
import unnamed.CollectionUtils;
import unnamed.StringUtils;
import unnamed.ChatNotificationHelper;
import unnamed.NotificationCache;
import unnamed.MessagingStyleBuilder;
import unnamed.EqualityUtils;
import unnamed.SetUtils;
import unnamed.TokenRegistry;

/**
 * Draws chat message pushes as native chat notifications.
 *
 * Pushes of muted chats and repeated message ids are dropped; the other
 * pushes are routed to their channel and passed on to Firebase.
 */
public final class ChatMessagingService extends FirebaseMessagingService {

    /**
     * Push types exempt from the mute check, so a push of one of these types is processed even
     * when its chat is muted.
     */
    public static final Set REMINDER_TYPES = SetUtils.singleton("chat_reminder");
    /**
     * Push types that skip muting, deduplication and channel routing and go straight to the base
     * class.
     */
    public static final Set CALL_TYPES = ArrayUtils.setOf(new String[]{"pbx_call", "pbx_call_end"});

    @Override
    public final void handleIntent(Intent intent) {
        // Throws NullPointerException on a null intent before any extra is read.
        intent.getClass();

        // Call pushes go straight to Firebase
        if (CollectionUtils.contains(CALL_TYPES, intent.getStringExtra("type"))) {
            super.handleIntent(intent);
            return;
        }

        // Reminders skip the mute check; muted chats get no notification at all
        if (!isReminderPush(intent) && isMutedChatPush(intent)) {
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The type is read from the extras bundle; a non-chat type skips ahead to channel
            // routing at the end.
            if (EqualityUtils.areEqual(extras.getString("type"), "chat_message")) {
                // A null key means the extras lack the chat arguments, and such a push falls
                // through to the generic path.
                NotificationKey key = ChatNotificationHelper.parseChatArgs(extras);
                if (key != null) {
                    // The Firebase id is preferred and the data field message_id is the fallback;
                    // with neither, no deduplication happens and repeats are shown.
                    String messageId = extras.getString("google.message_id");
                    if (messageId == null) {
                        messageId = extras.getString("message_id");
                    }

                    if (messageId != null) {
                        // Drop message ids seen among the last 20
                        NotificationCache cache = ChatNotificationHelper.messageStore;
                        // Locking the shared cache makes the check and the insert one step, so two
                        // deliveries of one id on different threads cannot both pass. Example:
                        // adding a 21st distinct id triggers removeFirst, after which the first id
                        // would be shown again.
                        synchronized (cache) {
                            if (cache.contains(messageId)) {
                                return;
                            }
                            cache.addLast(messageId);
                            if (cache.size > 20) {
                                cache.removeFirst();
                            }
                        }
                    }

                    // The id is already recorded at this point, so a message skipped because its
                    // chat is open is also dropped if redelivered later; this case returns without
                    // reaching the base class.
                    if (ChatNotificationHelper.appInForeground &&
                            EqualityUtils.areEqual(
                                    ChatNotificationHelper.activeChat,
                                    new KeyValuePair(key.instance, key.chat))) {
                        return;
                    }

                    try {
                        // Holding the shared lock across find, append and post keeps concurrent
                        // pushes and the reply receiver from each reading the same old style and
                        // overwriting the other's message.
                        synchronized (ChatNotificationHelper.lock) {
                            Notification previous = ChatNotificationHelper.findActiveNotification(this, key);

                            // Prefer a non-blank data body, then the notification body, then a default text
                            String text = extras.getString("body");
                            if (text == null || StringUtils.isBlank(text)) {
                                text = extras.getString("gcm.n.body");
                                if (text == null) {
                                    text = "\u0631\u0633\u0627\u0644\u0629 \u062c\u062f\u064a\u062f\u0629";
                                }
                            }

                            // The style comes from the notification already shown for this chat,
                            // so earlier messages stay in the thread.
                            MessagingStyle style = ChatNotificationHelper.getMessagingStyle(previous);
                            long now = System.currentTimeMillis();

                            String person = key.chatName;

                            // The sender key is built from the instance, a bar and the chat, the
                            // same pairing the mute list is matched on.
                            String threadKey = StringJoiner.join(
                                    key.instance,
                                    "|",
                                    key.chat);

                            MessagingStyleBuilder builder = new MessagingStyleBuilder();
                            builder.name = person;
                            builder.icon = null;
                            builder.uri = null;
                            builder.key = threadKey;
                            builder.bot = false;
                            builder.important = false;

                            style.messages.add(new ChatMessage(
                                    text,
                                    now,
                                    builder));

                            // Caps the thread at 25 messages: appending a 26th removes the oldest
                            // at index 0.
                            if (style.messages.size() > 25) {
                                style.messages.remove(0);
                            }

                            ChatNotificationHelper.postNotification(
                                    this,
                                    key,
                                    style,
                                    ChatNotificationHelper.buildContentIntent(
                                            this,
                                            key,
                                            extras),
                                    false);
                            // Returning inside the lock means a drawn chat push never reaches
                            // channel routing or the base class.
                            return;
                        }
                    } catch (Exception exception) {
                        Log.w("ChatNotifications",
                                "Could not draw the chat notification, leaving it to Firebase",
                                exception);
                    }
                }
            }
        }

        try {
            // A routing failure is logged and does not stop the base class from handling the push.
            NotificationChannels.handleIncomingPush(this, intent);
        } catch (Exception e) {
            Log.w("ChatMessagingService", "Could not route the push to its channel", e);
        }
        super.handleIntent(intent);
    }

    /**
     * Returns true only when chat and instance are both non-empty and the string instance|chat
     * appears in the JSON array under flutter.push_muted_chats. Example: stored ["a1|77"] with
     * instance a1 and chat 77 gives the needle a1|77, so the push is muted. A missing preference,
     * malformed JSON or any other exception counts as not muted, so the push is shown.
     */
    private boolean isMutedChatPush(Intent intent) {
        String chat = intent.getStringExtra("chat");
        String instance = intent.getStringExtra("instance");
        if (chat == null || chat.length() == 0) {
            return false;
        }
        if (instance == null || instance.length() == 0) {
            return false;
        }
        try {
            SharedPreferences prefs =
                    getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            String raw = prefs.getString("flutter.push_muted_chats", null);
            if (raw == null) {
                return false;
            }
            JSONArray keys = new JSONArray(raw);
            String needle = instance + "|" + chat;
            int length = keys.length();
            IntProgression indices;
            if (length <= Integer.MIN_VALUE) {
                indices = IntProgression.EMPTY;
            } else {
                // Walks the array indices in order and stops at the first exact string match.
                indices = new IntProgression(0, length - 1, 1);
            }
            IntIterator iterator = indices.iterator();
            while (iterator.hasNext) {
                if (EqualityUtils.areEqual(keys.optString(iterator.nextInt()), needle)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Log.w("ChatMessagingService", "Could not read the muted chats, showing the push", e);
            return false;
        }
    }

    /**
     * A push without a type is never treated as a reminder.
     */
    private boolean isReminderPush(Intent intent) {
        String type = intent.getStringExtra("type");
        if (type == null) {
            return false;
        }
        return REMINDER_TYPES.contains(type);
    }

    /**
     * Creates the shared TokenRegistry on first use and hands it each new token.
     */
    @Override
    public final void onNewToken(String token) {
        if (TokenRegistry.instance == null) {
            TokenRegistry.instance = new TokenRegistry();
        }
        TokenRegistry.instance.register(token);
    }
}
