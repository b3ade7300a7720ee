/*
 * Handles the inline reply action of a chat notification. onReceive pulls the chat key and the
 * trimmed reply text from the broadcast. A non-empty reply goes, with a goAsync result, to
 * ReplySendTask on a single background thread, while an empty one re-posts the active notification
 * under ChatNotificationHelper.lock. sendReply posts the text as JSON to the chat API using the
 * URL and access token saved in the Flutter preferences. It returns null on success or a message
 * for the user, which readErrorMessage derives from the server's error response.
 */
package com.elvidex.whatsavy;

import android.app.Notification;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Closeables;
import unnamed.NotificationKey;
import unnamed.StringUtils;
import unnamed.ChatNotificationHelper;
import unnamed.Encodings;
import unnamed.StringJoiner;
import unnamed.ReplySendTask;
import unnamed.ListUtils;

/** Sends the typed notification reply to the chat API in the background. */
public final class ChatReplyReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Each call throws NullPointerException on a null argument before any work is done.
        context.getClass();
        intent.getClass();
        // The application context outlives this call, which matters because it is used by the task
        // that runs after onReceive returns.
        Context appContext = context.getApplicationContext();
        Bundle extras = intent.getExtras();

        // Without a parsable chat key there is nothing to send to or re-post, so the broadcast is
        // ignored.
        NotificationKey key = ChatNotificationHelper.parseChatArgs(extras);
        if (key == null) {
            return;
        }

        Bundle results = RemoteInput.getResultsFromIntent(intent);
        String text = null;
        if (results != null) {
            CharSequence reply = results.getCharSequence("reply_text");
            if (reply != null) {
                // Trimming makes a reply of only spaces count as empty, so it takes the re-post
                // branch.
                text = StringUtils.trim(reply.toString()).toString();
            }
        }
        if (text != null && text.length() != 0) {
            // goAsync keeps the broadcast alive after onReceive returns; the pending result is
            // passed to the task that runs on EXECUTOR.
            final PendingResult pending = goAsync();
            EXECUTOR.execute(new ReplySendTask(this, appContext, key, text, pending));
        } else {
            // Nothing to send: post the active notification again
            synchronized (ChatNotificationHelper.lock) {
                // If the notification has already been dismissed, nothing is posted.
                Notification active = ChatNotificationHelper.findActiveNotification(appContext, key);
                if (active != null) {
                    // The notification's own style and content intent are reused, so its messages
                    // and tap action stay as they were.
                    ChatNotificationHelper.postNotification(
                            appContext,
                            key,
                            ChatNotificationHelper.getMessagingStyle(active),
                            active.contentIntent,
                            true);
                }
            }
        }
    }

    /** Returns null when the reply was accepted, else a message for the user. */
    public static String sendReply(Context context, NotificationKey key, String text) {
        try {
            HttpURLConnection conn = null;
            SharedPreferences prefs =
                    context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            String apiUrl = prefs.getString("flutter.push_reply_api_url", null);
            String token = prefs.getString("flutter.access_token", null);
            // A missing or empty URL or token each returns the same fixed sign-in message without
            // any network call.
            if (apiUrl == null) {
                return "\u0633\u062c\u0651\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 \u0645\u0646 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0623\u0648\u0644\u0627\u064b";
            }
            if (apiUrl.length() == 0) {
                return "\u0633\u062c\u0651\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 \u0645\u0646 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0623\u0648\u0644\u0627\u064b";
            }
            if (token == null) {
                return "\u0633\u062c\u0651\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 \u0645\u0646 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0623\u0648\u0644\u0627\u064b";
            }
            if (token.length() == 0) {
                return "\u0633\u062c\u0651\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 \u0645\u0646 \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0623\u0648\u0644\u0627\u064b";
            }

            try {
                URL url = new URL(apiUrl + "/chats/sendMessage");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // Timeouts are 10 s to connect and 25 s to read; a timeout raises an IOException
                // and yields the connection error message.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(25000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Authorization", "Bearer " + token);

                // The body carries the chat, instance and message fields, encoded as UTF-8 to
                // match the Content-Type header.
                JSONObject json = new JSONObject();
                json.put("chat", key.chat);
                json.put("instance", key.instance);
                json.put("message", text);
                byte[] bodyBytes = json.toString().getBytes(Encodings.UTF8);

                OutputStream os = conn.getOutputStream();
                // If the write throws, the stream is closed with the original error kept and then
                // rethrown; on success it is closed before the response code is read.
                try {
                    os.write(bodyBytes);
                } catch (Throwable th) {
                    Closeables.closeFinally(os, th);
                    throw th;
                }
                os.close();
                int code = conn.getResponseCode();
                // Any 2xx code counts as accepted; for example 204 returns null, while 400 goes to
                // readErrorMessage.
                return (200 <= code && code < 300)
                        ? null
                        : readErrorMessage(conn, code);
            } catch (IOException e) {
                // Only I/O failures become the fixed connection message; other exceptions reach
                // the outer catch.
                Log.w("ChatReplyReceiver", "Sending a notification reply failed", e);
                return "\u062a\u0639\u0630\u0631 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0628\u0627\u0644\u062e\u0627\u062f\u0645";
            } finally {
                // conn stays null when the URL is malformed, since that throws before
                // openConnection, so the guard skips disconnect.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } catch (Throwable undeclared) {
            // Rethrows any non-I/O throwable, such as a JSON or runtime error, to the caller
            // unchanged and unwrapped.
            throw rethrowUnchecked(undeclared);
        }
    }

    public static String readErrorMessage(HttpURLConnection conn, int code) {
        // A 401 gets its own fixed message and the error body is not read.
        if (code == 401) {
            return "\u0627\u0646\u062a\u0647\u062a \u0627\u0644\u062c\u0644\u0633\u0629\u060c \u0633\u062c\u0651\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 \u0645\u0646 \u0627\u0644\u062a\u0637\u0628\u064a\u0642";
        }
        String extracted = null;
        try {
            JSONObject json = null;
            // The error stream can be null, for example when the server sent no body; json then
            // stays null and the status code message is used.
            InputStream errStream = conn.getErrorStream();
            if (errStream != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(errStream, Encodings.UTF8), 8192);
                String body;
                try {
                    StringWriter sw = new StringWriter();
                    char[] buf = new char[8192];
                    // Reads the whole error body in 8192-char chunks until read returns -1.
                    int read = br.read(buf);
                    while (read >= 0) {
                        sw.write(buf, 0, read);
                        read = br.read(buf);
                    }
                    body = sw.toString();
                } catch (Throwable th) {
                    Closeables.closeFinally(br, th);
                    throw th;
                }
                br.close();
                json = new JSONObject(body);
            }
            // The first non-blank "message" or "error" field is shown
            for (String key : ListUtils.listOf(new String[]{"message", "error"})) {
                // A key that holds JSON null or a blank value is skipped, so "error" is tried when
                // "message" is empty.
                if (json != null && !json.isNull(key)) {
                    String val = json.optString(key);
                    if (!StringUtils.isBlank(val)) {
                        extracted = val;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            // An unreadable error body falls back to the status code message
        } catch (JSONException e) {
            // A body that is no JSON falls back to the status code message
        }
        // Server text is limited to 160 characters through StringUtils.truncate.
        if (extracted != null) {
            return StringUtils.truncate(160, extracted);
        }
        // Otherwise the result is built from the status code, a fixed text and a closing
        // parenthesis, as for a 500 with no usable body.
        return StringJoiner.wrap(code, "\u0631\u0641\u0636 \u0627\u0644\u062e\u0627\u062f\u0645 \u0627\u0644\u0625\u0631\u0633\u0627\u0644 (", ")");
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site and the cast is erased, so the
        // original throwable is thrown as is; the RuntimeException return type lets callers write
        // throw.
        throw (T) thrown;
    }

    /**
     * A single thread sends replies one at a time in submission order, shared by every receiver
     * instance.
     */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
}
