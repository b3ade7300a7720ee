/*
 * Drives the messaging service under Robolectric by handing it push intents shaped like Play
 * services deliveries and then inspecting the notification manager. Chat pushes are expected as
 * per-chat conversation notifications, found by tag and id 0, whose MessagingStyle messages are
 * read back. Other pushes are expected to fall through to Firebase's own drawing, tagged
 * FCM-Notification, checked after the process is reported as cached. The helper's static active
 * chat and foreground flag are reset before each test so one test cannot leak them into the next.
 */
package com.elvidex.whatsavy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ChatMessage;
import unnamed.ChatNotificationHelper;
import unnamed.KeyValuePair;
import unnamed.MessagingStyle;
import unnamed.NotificationChannels;
import unnamed.NotificationExtras;
import unnamed.NotificationKind;

@RunWith(RobolectricTestRunner.class)
public class ChatMessagingServiceTest {
    /**
     * This counter is shared by all pushes, so two pushes in the same nanosecond still get
     * distinct message ids; the duplicate test shows that a repeated id is dropped.
     */
    private static int ids;
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);
    private ChatMessagingService service;

    @Before
    public void setUp() {
        ChatNotificationHelper.activeChat = null;
        ChatNotificationHelper.appInForeground = false;
        // Each test gets a freshly created service, and handleIntent is called on it directly.
        service = Robolectric.buildService(ChatMessagingService.class).create().get();
    }

    /** A push as Google Play services delivers it, with a message id of its own unless one is given. */
    private void push(String... extras) {
        // The default id goes in first, so a caller that passes google.message_id in extras
        // overwrites it; the duplicate test uses this.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", "push-" + System.nanoTime() + "-" + ids++);
        // Extras come as key, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        service.handleIntent(intent);
    }

    private void chatPush(String chat, String body, String... more) {
        // Every chat push carries instance 7 and fixed chat and instance names, so tags built with
        // instance 7 match it.
        List<String> extras = new ArrayList<>(List.of("type", "chat_message", "chat", chat, "instance", "7",
                "chat_name", "Sara", "instance_name", "Sales"));
        // A null body leaves the key out entirely, which the fallback test relies on.
        if (body != null) {
            Collections.addAll(extras, "body", body);
        }
        Collections.addAll(extras, more);
        push(extras.toArray(new String[0]));
    }

    private Notification shown(String chat) {
        for (StatusBarNotification sbn : manager.getActiveNotifications()) {
            // A notification matches on the helper's tag for instance 7 and this chat with id 0;
            // null means nothing was drawn.
            if (ChatNotificationHelper.buildTag("7", chat).equals(sbn.getTag()) && sbn.getId() == 0) {
                return sbn.getNotification();
            }
        }
        return null;
    }

    private List<String> texts(String chat) {
        List<String> texts = new ArrayList<>();
        Notification notification = shown(chat);
        if (notification != null) {
            // Messages are read back in the order the notification's style holds them.
            for (ChatMessage message : ((MessagingStyle) NotificationExtras.fromNotification(notification)).messages) {
                texts.add(message.text.toString());
            }
        }
        return texts;
    }

    /** Firebase draws notification pushes itself only while the app is in the background. */
    private Notification drawnByFirebase() {
        for (StatusBarNotification sbn : manager.getActiveNotifications()) {
            // Only notifications whose tag starts with FCM-Notification count as drawn by
            // Firebase.
            if (sbn.getTag() != null && sbn.getTag().startsWith("FCM-Notification")) {
                return sbn.getNotification();
            }
        }
        return null;
    }

    private void inBackground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName(), Process.myPid(), null);
        // Reports this process as cached to the ActivityManager shadow, so the background check
        // sees the app as not in front.
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(List.of(info));
    }

    @Test
    public void chatPushIsDrawnAsConversation() throws Exception {
        // The gcm.n.title and google.c.a.e extras are sent so the test can check that they are not
        // copied into the open intent.
        chatPush("42@x", "hi", "gcm.n.title", "x", "google.c.a.e", "1");
        Notification notification = shown("42@x");
        assertNotNull(notification);
        // The notification is expected on the MESSAGES channel, with the instance name as subtext,
        // the app colour, and chat_name as the sender.
        assertEquals(NotificationChannels.getChannelId(context, NotificationKind.MESSAGES), notification.getChannelId());
        assertEquals("Sales", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals(context.getColor(R.color.notification_color), notification.color);
        ChatMessage message = ((MessagingStyle) NotificationExtras.fromNotification(notification)).messages.get(0);
        assertEquals("hi", message.text.toString());
        assertEquals("Sara", message.sender.name.toString());
        // The content intent must open MainActivity with the chat extra and without the raw push
        // keys.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("42@x", open.getStringExtra("chat"));
        assertFalse(open.hasExtra("gcm.n.title"));
        assertFalse(open.hasExtra("google.c.a.e"));
        // The first action carries the remote input whose result key, reply_text, the reply
        // receiver reads.
        RemoteInput[] inputs = notification.actions[0].getRemoteInputs();
        assertEquals("reply_text", inputs[0].getResultKey());
    }

    @Test
    public void laterPushesJoinTheirChatsNotification() {
        for (int i = 1; i <= 9; i++) {
            chatPush("history", "m" + i);
        }
        chatPush("other", "elsewhere");
        // Nine pushes to one chat leave only m3 to m9, so the history is capped at seven and the
        // oldest messages are dropped first; a push to another chat starts its own list.
        assertEquals(List.of("m3", "m4", "m5", "m6", "m7", "m8", "m9"), texts("history"));
        assertEquals(List.of("elsewhere"), texts("other"));
    }

    @Test
    public void repeatedMutedAndOpenChatsAreNotDrawn() {
        // Both pushes share one message id, so the second is dropped and only first is shown.
        chatPush("repeat", "first", "google.message_id", "same-id");
        chatPush("repeat", "again", "google.message_id", "same-id");
        assertEquals(List.of("first"), texts("repeat"));

        // Muted chats are stored as a JSON list of instance|chat strings; commit makes the entry
        // visible before the next push.
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.push_muted_chats", "[\"7|muted\"]").commit();
        chatPush("muted", "quiet");
        assertNull(shown("muted"));
        // A reminder of a muted chat still goes on to Firebase, which draws it.
        inBackground();
        // A reminder for a muted chat is not suppressed; it carries a notification body for
        // Firebase and is expected on the REMINDERS channel.
        push("type", "chat_reminder", "chat", "muted", "instance", "7", "gcm.n.e", "1", "gcm.n.body", "remember");
        assertEquals(NotificationChannels.getChannelId(context, NotificationKind.REMINDERS), drawnByFirebase().getChannelId());

        // With the app in front and this chat active, the push is not drawn. Once the app leaves
        // the front, the same chat is drawn again, holding only the later message.
        ChatNotificationHelper.appInForeground = true;
        ChatNotificationHelper.activeChat = new KeyValuePair("7", "open");
        chatPush("open", "seen");
        assertNull(shown("open"));
        ChatNotificationHelper.appInForeground = false;
        chatPush("open", "away");
        assertEquals(List.of("away"), texts("open"));
    }

    @Test
    public void missingBodyFallsBack() {
        // A whitespace-only body falls back to gcm.n.body, and a missing body falls back to a
        // fixed text, so the chat holds both fallbacks in order.
        chatPush("blank", " ", "gcm.n.body", "from notification");
        chatPush("blank", null);
        assertEquals(List.of("from notification", "\u0631\u0633\u0627\u0644\u0629 \u062c\u062f\u064a\u062f\u0629"), texts("blank"));
    }

    @Test
    public void otherPushesAreRoutedThenLeftToFirebase() {
        inBackground();
        // A chat_message push without a chat key is left to Firebase but routed to the MESSAGES
        // channel.
        push("type", "chat_message", "instance", "7", "gcm.n.e", "1", "gcm.n.body", "no chat");
        Notification routed = drawnByFirebase();
        assertEquals(NotificationChannels.getChannelId(context, NotificationKind.MESSAGES), routed.getChannelId());
        // Cleared so that the next lookup finds only the call push.
        manager.cancelAll();
        // This push names its own channel; the test only requires that it does not end up on
        // OTHER.
        push("type", "pbx_call", "chat", "c", "instance", "7", "gcm.n.e", "1", "gcm.n.body", "ring",
                "gcm.n.android_channel_id", "calls");
        assertNotEquals(NotificationChannels.getChannelId(context, NotificationKind.OTHER), drawnByFirebase().getChannelId());
    }

    @Test
    public void newTokenReachesDart() {
        // An activity with its engine must exist for the token to be forwarded to Dart.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        service.onNewToken("token-1");
        // The forward is only expected after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        // The last message sent to Dart must be newToken with the token, on the chat notifications
        // channel.
        Object[] sent = activity.flutterEngine.toDart.get(activity.flutterEngine.toDart.size() - 1);
        assertArrayEquals(new Object[]{activity.chatNotificationsChannelId, "newToken", "token-1"}, sent);
    }
}
