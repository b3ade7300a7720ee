/*
 * Tests the notification reply path end to end against a local HTTP server that records each
 * request's path, Authorization header and body, and answers with the current status and answer.
 * Setup points the Flutter preferences at that server, stores an access token and posts one chat
 * notification holding a single incoming message. Each test then fires the notification's reply
 * action, waits for the receiver's executor and the main looper, and reads back the reposted
 * notification. readErrorMessage is also called directly to check its fallbacks.
 */
package com.elvidex.whatsavy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import unnamed.ChatMessage;
import unnamed.ChatNotificationHelper;
import unnamed.MessagingStyle;
import unnamed.MessagingStyleBuilder;
import unnamed.NotificationExtras;
import unnamed.NotificationKey;

@RunWith(RobolectricTestRunner.class)
public class ChatReplyReceiverTest {
    /**
     * The server thread writes this list and the test thread reads it, hence copy-on-write; each
     * entry holds path, Authorization header and body.
     */
    private final List<String[]> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because tests set these values and the server thread reads them when it builds the
     * next response.
     */
    private volatile int status = 200;
    private volatile String answer = "{}";
    /**
     * Expected text once no access token is stored.
     */
    private static final String LOGIN = "\u0633\u062c\u0651\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 "
            + "\u0645\u0646 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0623\u0648\u0644\u0627\u064b";
    private HttpServer server; private Context context; private NotificationKey key;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new String[] {ex.getRequestURI().getPath(),
                    ex.getRequestHeaders().getFirst("Authorization"), body});
            // The length is sent up front so the client gets a fixed-length body.
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        });
        server.start();
        context = RuntimeEnvironment.getApplication();
        // The receiver is expected to read the base URL and the bearer token from these keys;
        // commit writes them before any reply.
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.push_reply_api_url", "http://127.0.0.1:" + server.getAddress().getPort())
                .putString("flutter.access_token", "TOKEN").commit();
        key = new NotificationKey();
        key.instance = "7"; key.chat = "42@x"; key.chatName = "Ali"; key.instanceName = "Work";
        // Starts from the helper's empty style and adds one incoming message, so every test begins
        // with exactly one message.
        MessagingStyle style = ChatNotificationHelper.getMessagingStyle(null);
        MessagingStyleBuilder ali = new MessagingStyleBuilder();
        ali.name = "Ali";
        style.messages.add(new ChatMessage("hello", 1000L, ali));
        ChatNotificationHelper.postNotification(context, key, style, null, false);
    }

    @After
    public void tearDown() { server.stop(0); }

    private Notification chatNotification() {
        String tag = ChatNotificationHelper.buildTag(key.instance, key.chat);
        for (StatusBarNotification sbn : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            // Chat notifications use id 0 under the instance-and-chat tag; if none is found the
            // test fails at once.
            if (tag.equals(sbn.getTag()) && sbn.getId() == 0) return sbn.getNotification();
        }
        throw new AssertionError("no chat notification");
    }

    private List<ChatMessage> messages() {
        return ((MessagingStyle) NotificationExtras.fromNotification(chatNotification())).messages;
    }

    private ChatMessage lastMessage() {
        return messages().get(messages().size() - 1);
    }

    /**
     * Builds the fill-in intent the system sends when the user types a reply. It then waits in
     * order: the main looper delivers the broadcast, an empty task submitted and awaited on the
     * receiver's executor waits behind the queued send, and a second idle runs whatever that send
     * posted back to the main thread.
     */
    private void reply(String text) throws Exception {
        Notification.Action action = chatNotification().actions[0];
        Intent fillIn = new Intent(); Bundle typed = new Bundle();
        typed.putCharSequence("reply_text", text);
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), fillIn, typed);
        action.actionIntent.send(context, 0, fillIn);
        shadowOf(Looper.getMainLooper()).idle();
        ChatReplyReceiver.EXECUTOR.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds the registered ChatReplyReceiver so its shadow can report whether it went async.
     */
    private BroadcastReceiver receiver() {
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof ChatReplyReceiver) return w.broadcastReceiver;
        }
        throw new AssertionError("receiver not registered");
    }

    @Test
    public void acceptedReplyIsPostedAndShownAsOwnMessage() throws Exception {
        // Spaces around the text are trimmed. The request carries exactly chat, instance and
        // message, and the reposted notification gains the trimmed text as a second message with a
        // null sender, which marks it as the user's own.
        reply("  on my way ");
        assertEquals(1, requests.size());
        String[] r = requests.get(0);
        assertEquals("/chats/sendMessage", r[0]);
        assertEquals("Bearer TOKEN", r[1]);
        JSONObject body = new JSONObject(r[2]);
        assertEquals(3, body.length());
        assertEquals("42@x", body.getString("chat"));
        assertEquals("7", body.getString("instance"));
        assertEquals("on my way", body.getString("message"));
        assertEquals(2, messages().size());
        assertEquals("on my way", lastMessage().text.toString());
        assertNull(lastMessage().sender);
        // The receiver must go async and finish its pending result once the send completes.
        ShadowBroadcastReceiver shadow = shadowOf(receiver());
        assertTrue(shadow.wentAsync());
        ShadowBroadcastPendingResult pending = Shadow.extract(shadow.getOriginalPendingResult());
        assertTrue(pending.getFuture().isDone());
    }

    @Test
    public void messageFromSendReplyIsShownInsteadOfTheReply() throws Exception {
        // A 500 response with a message field shows that message in place of the reply, still as
        // the user's own.
        status = 500; answer = "{\"message\":\"busy\"}";
        reply("hi");
        assertEquals(1, requests.size());
        assertEquals("busy", lastMessage().text.toString());
        assertNull(lastMessage().sender);

        // With the token removed, no request is made, the count stays at 1, and the stored login
        // text is shown instead.
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .remove("flutter.access_token").commit();
        reply("hi again");
        assertEquals(1, requests.size());
        assertEquals(LOGIN, lastMessage().text.toString());
    }

    @Test
    public void blankReplyRepostsTheNotificationWithoutSending() throws Exception {
        // Before the blank reply the notification alerts normally. Afterwards it is reposted with
        // FLAG_ONLY_ALERT_ONCE, no request is sent, the receiver does not go async, and the single
        // original message remains.
        assertEquals(0, chatNotification().flags & Notification.FLAG_ONLY_ALERT_ONCE);
        reply("   ");
        assertTrue(requests.isEmpty());
        assertFalse(shadowOf(receiver()).wentAsync());
        assertEquals(Notification.FLAG_ONLY_ALERT_ONCE, chatNotification().flags & Notification.FLAG_ONLY_ALERT_ONCE);
        assertEquals(1, messages().size());
        assertEquals("hello", lastMessage().text.toString());
    }

    /**
     * Calls readErrorMessage directly against the local server with a chosen status and body, and
     * disconnects whatever happens.
     */
    private String errorFor(int code, String body) throws Exception {
        status = code; answer = body;
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + server.getAddress().getPort() + "/e").openConnection();
        try {
            return ChatReplyReceiver.readErrorMessage(c, c.getResponseCode());
        } finally {
            c.disconnect();
        }
    }

    @Test
    public void readErrorMessageBranches() throws Exception {
        // A 401 gives a fixed text whatever the body. A 400 returns the message field. A blank
        // message falls back to the error field. A non-JSON body gives a fixed text ending in the
        // status code in parentheses, here (503).
        assertEquals("\u0627\u0646\u062a\u0647\u062a \u0627\u0644\u062c\u0644\u0633\u0629\u060c "
                + "\u0633\u062c\u0651\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 \u0645\u0646 "
                + "\u0627\u0644\u062a\u0637\u0628\u064a\u0642", errorFor(401, "{\"message\":\"x\"}"));
        assertEquals("x", errorFor(400, "{\"message\":\"x\"}"));
        assertEquals("busy", errorFor(500, "{\"message\":\" \",\"error\":\"busy\"}"));
        assertEquals("\u0631\u0641\u0636 \u0627\u0644\u062e\u0627\u062f\u0645 \u0627\u0644\u0625\u0631\u0633\u0627\u0644 (503)",
                errorFor(503, "<html>down</html>"));
    }
}
