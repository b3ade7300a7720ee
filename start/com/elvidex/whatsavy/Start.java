/*
 * Runs an interactive session: main runs Session as a JUnit test under Robolectric and exits with
 * 0 only if it passed. Session starts a local HTTP server that logs each request and answers 200,
 * and points the saved reply URL and token at it. It then launches MainActivity and reads commands
 * until the end of input, each command driving the activity controller, ChatMessagingService or
 * the notifications. After each command, pump runs the looper, starts any requested web-call
 * service, and prints new answers, messages to Dart and lock-screen changes.
 */
package com.elvidex.whatsavy;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import unnamed.FlutterEngine;
import unnamed.MethodChannelWrapper;

/**
 * The start: Android (Robolectric) launches MainActivity from the launcher with the Flutter stand-in,
 * and this prints the channels it set up. Then each line on standard input plays the Dart side,
 * Firebase or the user (see README.md); what native code sends to Dart is printed as it comes.
 */
public final class Start {
    public static void main(String[] args) {
        // Failures are printed with their traces to standard error, and the exit status is 0 only
        // when the session test passed.
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        private final Context context = org.robolectric.RuntimeEnvironment.getApplication();
        /**
         * Holds controllers of started services by class. pump only ever stores
         * WebCallForegroundService here, and replaces its entry once that service has stopped
         * itself.
         */
        private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
        private FlutterEngine engine;
        private MainActivity activity;
        /**
         * This is the last show-when-locked state printed, so pump reports only changes.
         */
        private boolean overLockScreen;
        /**
         * Counts how many entries of engine.toDart have been printed; pump prints from here to the
         * end and moves the count forward.
         */
        private int shownToDart;
        /**
         * Holds the answer of the latest call command until pump has printed its result; pick also
         * waits on it.
         */
        private Answer waiting;

        @Test
        public void run() throws Exception {
            // Port 0 lets the system pick a free port, which is read back below for the saved URL;
            // a response length of -1 sends headers with no body.
            HttpServer chatApi = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            chatApi.createContext("/", exchange -> {
                System.out.println("chat API: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            chatApi.start();
            // Stores this server's URL as the reply API URL, plus a token, in the preference file
            // the Flutter side also uses.
            context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                    .putString("flutter.push_reply_api_url", "http://127.0.0.1:" + chatApi.getAddress().getPort())
                    .putString("flutter.access_token", "start-token").commit();

            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
            activity = controller.get();
            engine = activity.flutterEngine;
            System.out.println("MainActivity started; channels:");
            for (MethodChannelWrapper channel : engine.channels.values()) {
                System.out.println("  " + channel.name + (channel.handler == null ? " (to Dart)" : ""));
            }
            ChatMessagingService messaging = Robolectric.buildService(ChatMessagingService.class).create().get();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                // The limit of 4 keeps everything after the third word as one argument, spaces
                // included: "call x m {"a": 1}" splits into call, x, m and {"a": 1}.
                String[] words = line.trim().split("\\s+", 4);
                try {
                    switch (words[0]) {
                        case "call":
                            Answer answer = new Answer();
                            // The word after call is appended to the package's channel prefix.
                            // pump runs before await, so anything the call posted to the main
                            // looper has run first.
                            engine.call("com.elvidex.whatsavy/" + words[1], words[2],
                                    words.length > 3 ? plain(new JSONObject(words[3])) : null, answer);
                            pump();
                            waiting = answer.await();
                            break;
                        case "push":
                            // Builds a receive intent with a fresh message id taken from nanoTime.
                            // substring(4) drops "push", and each JSON field is added as a string
                            // extra through getString.
                            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                                    .putExtra("google.message_id", "start-" + System.nanoTime());
                            JSONObject data = new JSONObject(line.trim().substring(4));
                            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                                String key = keys.next();
                                push.putExtra(key, data.getString(key));
                            }
                            messaging.handleIntent(push);
                            break;
                        case "token":
                            messaging.onNewToken(words[1]);
                            break;
                        case "reply":
                            reply(words[1], words[2], words.length > 3 ? words[3] : "");
                            break;
                        case "key":
                            // The key code is sent as a down event and then an up event, as a
                            // single press.
                            int code = Integer.parseInt(words[1]);
                            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                            break;
                        case "open-call":
                            // Delivers a new launch intent with OPEN_CALL_EXTRA, the extra the
                            // web-call notification's tap intent carries.
                            controller.newIntent(new Intent(launch).putExtra(WebCallForegroundService.OPEN_CALL_EXTRA, true));
                            break;
                        case "tap":
                            // substring(3) drops "tap"; the rest of the line, spaces included,
                            // becomes the payload of a SELECT_NOTIFICATION intent.
                            controller.newIntent(new Intent(launch).setAction("SELECT_NOTIFICATION")
                                    .putExtra("payload", line.trim().substring(3).trim()));
                            break;
                        case "pref":
                            // A separate split with a limit of 3 keeps spaces inside the value; a
                            // missing value is stored as an empty string.
                            String[] pref = line.trim().split("\\s+", 3);
                            context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                                    .putString(pref[1], pref.length > 2 ? pref[2] : "").commit();
                            break;
                        case "pick":
                            // Answers the activity's pending startActivityForResult. A URI gives
                            // result -1, RESULT_OK, with the picked ringtone extra; cancel gives
                            // 0, RESULT_CANCELED, with no data. It then waits on the pending
                            // call's answer.
                            Intent picked = words[1].equals("cancel") ? null
                                    : new Intent().putExtra("android.intent.extra.ringtone.PICKED_URI", Uri.parse(words[1]));
                            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                                    picked == null ? 0 : -1, picked);
                            waiting.await();
                            break;
                        case "background":
                            // Stops the activity and reports this process to ActivityManager as
                            // cached, so code that reads the running processes sees the app in the
                            // background; foreground undoes both.
                            controller.pause().stop();
                            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                                    context.getPackageName(), Process.myPid(), null);
                            info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
                            shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(List.of(info));
                            break;
                        case "foreground":
                            controller.restart().resume();
                            shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(List.of());
                            break;
                        case "notifications":
                            for (StatusBarNotification sbn : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
                                Notification n = sbn.getNotification();
                                // Prints tag, id and channel, then either the single text or, when
                                // EXTRA_MESSAGES is present, each message with its sender.
                                System.out.println("  " + sbn.getTag() + " #" + sbn.getId() + " [" + n.getChannelId() + "] "
                                        + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                                        + Arrays.toString(n.extras.getParcelableArray(Notification.EXTRA_MESSAGES) == null
                                        ? new Object[]{n.extras.getCharSequence(Notification.EXTRA_TEXT)} : texts(n)));
                            }
                            break;
                        default:
                            System.out.println("unknown command: " + words[0]);
                    }
                    // Time passes between commands, as between a user's steps on a phone.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                    pump();
                } catch (Exception e) {
                    // An exception from any command, such as a bad number, bad JSON or a missing
                    // word, is printed and the loop goes on. The one-second idle and pump are
                    // skipped for that line.
                    System.out.println("failed: " + e);
                }
            }
            chatApi.stop(0);
        }

        /** Types text into the chat's notification and sends it, as the user does. */
        private void reply(String instance, String chat, String text) throws Exception {
            // Finds the active notification whose tag matches what ChatNotificationHelper.buildTag
            // gives for this instance and chat.
            for (StatusBarNotification sbn : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
                if (sbn.getTag().equals(unnamed.ChatNotificationHelper.buildTag(instance, chat))) {
                    // The first action is used for the reply: the typed text goes under the
                    // "reply_text" remote-input key and is sent as the fill-in intent of the
                    // action's PendingIntent.
                    Notification.Action action = sbn.getNotification().actions[0];
                    Bundle typed = new Bundle();
                    typed.putCharSequence("reply_text", text);
                    Intent fillIn = new Intent();
                    RemoteInput.addResultsToIntent(action.getRemoteInputs(), fillIn, typed);
                    action.actionIntent.send(context, 0, fillIn);
                    pump();
                    // Submitting an empty task and waiting for it keeps the command from returning
                    // before ChatReplyReceiver.EXECUTOR reaches that point in its queue.
                    ChatReplyReceiver.EXECUTOR.submit(() -> { }).get();
                    return;
                }
            }
            System.out.println("no notification for that chat");
        }

        /** Runs the main looper and the services that were started, and prints what reached Dart. */
        private void pump() {
            // The first idle lets queued work make its startService calls. Every recorded start
            // intent is then treated as one for WebCallForegroundService, the only service this
            // session builds.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                Class<? extends Service> type = WebCallForegroundService.class;
                ServiceController<?> running = services.get(type);
                // A controller is reused while its service still runs; after the service has
                // stopped itself, a new one is built and created from this intent.
                if (running == null || shadowOf((Service) running.get()).isStoppedBySelf()) {
                    running = Robolectric.buildService(type, intent).create();
                    services.put(type, running);
                }
                running.withIntent(intent).startCommand(0, 1);
                // A service that stopped itself is destroyed here, which runs its onDestroy, and
                // the next start builds a fresh one.
                if (shadowOf((Service) running.get()).isStoppedBySelf()) {
                    running.destroy();
                    System.out.println("web call service stopped");
                } else {
                    System.out.println("web call service in the foreground: "
                            + shadowOf((Service) running.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
                }
            }
            // The second idle runs anything the service start posted before the output is printed.
            shadowOf(Looper.getMainLooper()).idle();
            if (waiting != null) {
                System.out.println(!waiting.done ? "waiting for the answer"
                        : "answer: " + (waiting.error != null ? "error " + waiting.error : show(waiting.value)));
                // A finished answer is printed once and then dropped; an unfinished one stays and
                // is reported again as waiting.
                waiting = waiting.done ? null : waiting;
            }
            for (; shownToDart < engine.toDart.size(); shownToDart++) {
                Object[] sent = engine.toDart.get(shownToDart);
                System.out.println("to Dart: " + sent[0] + " " + sent[1] + " " + show(sent[2]));
            }
            if (shadowOf(activity).getShowWhenLocked() != overLockScreen) {
                overLockScreen = !overLockScreen;
                System.out.println("over the lock screen: " + (overLockScreen ? "yes" : "no"));
            }
        }

        private static Object[] texts(Notification notification) {
            List<Object> texts = new ArrayList<>();
            // The extras are decoded and cast to MessagingStyle; a message with no sender is shown
            // as "you".
            for (unnamed.ChatMessage message : ((unnamed.MessagingStyle) unnamed.NotificationExtras.fromNotification(notification)).messages) {
                texts.add((message.sender == null ? "you" : message.sender.name) + ": " + message.text);
            }
            return texts.toArray();
        }

        private static String show(Object value) {
            // Byte arrays print only their length, such as <3 bytes>; everything else goes through
            // String.valueOf, so null prints as "null".
            return value instanceof byte[] ? "<" + ((byte[]) value).length + " bytes>" : String.valueOf(value);
        }

        /** JSON arguments as the Dart side passes them: maps, lists, strings, numbers, booleans. */
        private static Object plain(Object json) throws Exception {
            if (json instanceof JSONObject) {
                Map<String, Object> map = new HashMap<>();
                for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, plain(((JSONObject) json).get(key)));
                }
                return map;
            }
            if (json instanceof JSONArray) {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) json).length(); i++) {
                    list.add(plain(((JSONArray) json).get(i)));
                }
                return list;
            }
            // Strings, numbers and booleans pass through as org.json parsed them, while
            // JSONObject.NULL becomes a real null.
            return json == JSONObject.NULL ? null : json;
        }
    }
}
