/*
 * Tests MainActivity's platform channels by driving its engine directly. Calls go in through
 * engine.call with an Answer that idles the main looper until a result arrives, and the messages
 * the activity sends to Dart are read from the engine's toDart list as channel id, method and
 * argument. Each test starts with an empty engine registry and no running web call, so the
 * activity builds and registers a fresh engine. The cases cover volume keys, launch and new
 * intents, media helpers, ringtone picking, notification status, active-chat suppression and how
 * long the engine is kept.
 */
package com.elvidex.whatsavy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.MediaStore;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.KeyEvent;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import unnamed.ChatNotificationHelper;
import unnamed.EngineRegistry;
import unnamed.FlutterEngine;
import unnamed.KeyValuePair;
import unnamed.MapsKt;
import unnamed.MessagingStyle;
import unnamed.NotificationKey;
import unnamed.RingtoneHolder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FlutterEngine engine;

    @Before
    public void launch() {
        // Cleared so that an engine kept by an earlier test is not reused; the last test shows
        // that the activity takes over a registered engine.
        EngineRegistry.get().engines.clear();
        WebCallForegroundService.running = false;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        engine = activity.flutterEngine;
    }

    /**
     * Returns once the Answer is done or its wait of about five seconds runs out; in the latter
     * case done stays false.
     */
    private Answer call(String channel, String method, Object arguments) throws InterruptedException {
        Answer answer = new Answer();
        engine.call(channel, method, arguments, answer);
        return answer.await();
    }

    /**
     * Null when nothing has been sent yet, otherwise the newest entry.
     */
    private Object[] lastToDart() {
        return engine.toDart.isEmpty() ? null : engine.toDart.get(engine.toDart.size() - 1);
    }

    @Test
    public void volumeKeysReachDart() {
        // Key code 24 down is expected as key up, action down, and 25 up as key down, action up.
        // Enter sends nothing, which leaves exactly the two volume entries.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 24));
        assertArrayEquals(new Object[]{activity.volumeKeysChannelId, "volumeKey",
                MapsKt.mapOf(new KeyValuePair("key", "up"), new KeyValuePair("action", "down"))}, lastToDart());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 25));
        assertEquals(Map.of("key", "down", "action", "up"), lastToDart()[2]);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(2, engine.toDart.size());
    }

    @Test
    public void webCallNotificationTapOpensCall() {
        // An intent carrying OPEN_CALL_EXTRA, delivered to the running activity, must send
        // openCall with a null argument.
        controller.newIntent(new Intent().putExtra(WebCallForegroundService.OPEN_CALL_EXTRA, true));
        assertArrayEquals(new Object[]{activity.webCallChannelId, "openCall", null}, lastToDart());
    }

    @Test
    public void pbxCallTapShowsOverLockScreen() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // A SELECT_NOTIFICATION payload of type pbx_call turns on show-when-locked and
        // turn-screen-on; lockScreen with show false turns both off again.
        controller.newIntent(new Intent("SELECT_NOTIFICATION").putExtra("payload", "{\"type\":\"pbx_call\",\"id\":1}"));
        assertTrue(shadow.getShowWhenLocked() && shadow.getTurnScreenOn());
        call(activity.softphoneChannelId, "lockScreen", Map.of("show", false));
        assertFalse(shadow.getShowWhenLocked() || shadow.getTurnScreenOn());
        controller.newIntent(new Intent("SELECT_NOTIFICATION").putExtra("payload", "{\"type\": \"pbx_call\"}"));
        assertFalse(shadow.getShowWhenLocked());

        // On a cold start, a payload in a SELECT_FOREGROUND_NOTIFICATION_ACTION launch intent must
        // still set the lock-screen flag.
        Intent coldStart = new Intent("SELECT_FOREGROUND_NOTIFICATION_ACTION").putExtra("payload", "{\"type\":\"pbx_call\"}");
        assertTrue(shadowOf(Robolectric.buildActivity(MainActivity.class, coldStart).setup().get()).getShowWhenLocked());
    }

    @Test
    public void videoInfoAnswersDurationAndThumbnail() throws Exception {
        // Metadata key 9 is given 1234, and a 32x18 frame is registered for a 16x16 scaled request
        // at time 0, matching maxSize 16. The answer must report durationMs as the Long 1234 and a
        // thumbnail that starts with the JPEG start bytes.
        ShadowMediaMetadataRetriever.addMetadata("/clip.mp4", 9, "1234");
        Bitmap frame = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addScaledFrame(
                DataSource.toDataSource("/clip.mp4"), 0L, 16, 16, frame);
        Map info = (Map) call(activity.mediaChannelId, "videoInfo", Map.of("path", "/clip.mp4", "maxSize", 16)).value;
        assertEquals(1234L, info.get("durationMs"));
        byte[] thumbnail = (byte[]) info.get("thumbnail");
        assertTrue(thumbnail[0] == (byte) 0xFF && thumbnail[1] == (byte) 0xD8);

        // A path with no registered metadata still answers a map, with durationMs present but null
        // and no thumbnail.
        Map bad = (Map) call(activity.mediaChannelId, "videoInfo", Map.of("path", "/missing.mp4", "maxSize", 16)).value;
        assertTrue(bad.containsKey("durationMs") && bad.get("durationMs") == null && bad.get("thumbnail") == null);
    }

    @Test
    public void saveToDownloadsCopiesThroughMediaStore() throws Exception {
        // The save copies the file into MediaStore Downloads and answers the display name; a
        // missing source answers an error.
        File source = File.createTempFile("doc", ".pdf");
        Files.write(source.toPath(), new byte[]{1, 2, 3});
        ContentResolver resolver = activity.getContentResolver();
        Answer saved = call(activity.mediaChannelId, "saveToDownloads",
                Map.of("path", source.getPath(), "fileName", "doc.pdf", "mime", "application/pdf"));
        assertEquals("doc.pdf", saved.value);
        Answer failed = call(activity.mediaChannelId, "saveToDownloads",
                Map.of("path", "/no/such/file", "fileName", "lost.pdf", "mime", "application/pdf"));
        assertNotNull(failed.error);

        // Exactly one row exists after both calls, so the failed save left no entry. is_pending 0
        // shows that the saved row was published, and its bytes must match the source.
        Uri downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        try (Cursor rows = resolver.query(downloads, new String[]{"_id", "_display_name", "is_pending"}, null, null, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("doc.pdf", rows.getString(1));
            assertEquals(0, rows.getInt(2));
            try (InputStream stored = resolver.openInputStream(ContentUris.withAppendedId(downloads, rows.getLong(0)))) {
                assertArrayEquals(new byte[]{1, 2, 3}, stored.readAllBytes());
            }
        }
    }

    @Test
    public void pickedRingtoneIsAnswered() throws Exception {
        Answer picked = new Answer();
        // pickSound starts the system ringtone picker for a result with request code 7301 and
        // answers only when that result comes back, so the Answer is awaited after receiveResult.
        engine.call(activity.notificationSettingsChannelId, "pickSound", null, picked);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(7301, picker.requestCode);
        // The answer is expected to pair the URI string with the title Ding, which the URI's title
        // parameter carries.
        Uri tone = Uri.parse("content://media/internal/audio/media/5?title=Ding");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(Map.of("uri", tone.toString(), "title", "Ding"), picked.await().value);

        // A cancelled pick still completes the call, with a null value.
        Answer cancelled = new Answer();
        engine.call(activity.notificationSettingsChannelId, "pickSound", null, cancelled);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.await().done);
        assertNull(cancelled.value);

        // Media info for the bundled raw sound is registered so the player can prepare it.
        // previewSound keeps the playing ringtone in RingtoneHolder.current, and pausing the
        // activity must clear it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity,
                Uri.parse("android.resource://com.elvidex.whatsavy/raw/whatsavy_bell")), new ShadowMediaPlayer.MediaInfo(300, 0));
        call(activity.notificationSettingsChannelId, "previewSound", Map.of("tone", "app:whatsavy_bell"));
        assertNotNull(RingtoneHolder.current);
        controller.pause();
        assertNull(RingtoneHolder.current);
    }

    @Test
    public void statusAnswersNotificationStatus() throws Exception {
        // status reports channels as true and the four kinds in this exact order, so the kinds map
        // must keep insertion order; an unknown method answers notImplemented.
        Map status = (Map) call(activity.notificationSettingsChannelId, "status", null).value;
        assertEquals(Boolean.TRUE, status.get("channels"));
        assertEquals(List.of("messages", "reminders", "internal", "other"), List.copyOf(((Map) status.get("kinds")).keySet()));
        assertEquals("notImplemented", call(activity.notificationSettingsChannelId, "other", null).error);
    }

    /**
     * Posts a chat notification for instance 7 with one message from the style's own user.
     */
    private void showChat(String chat) {
        NotificationKey key = new NotificationKey();
        key.instance = "7";
        key.chat = chat;
        key.chatName = "Sara";
        MessagingStyle style = ChatNotificationHelper.getMessagingStyle(null);
        style.messages.add(new unnamed.ChatMessage("hi", 1L, style.user));
        ChatNotificationHelper.postNotification(activity, key, style, null, false);
    }

    @Test
    public void activeChatIsNotNotified() throws Exception {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        showChat("42");
        // setActiveChat records the chat and removes its showing notification; a notification
        // posted again is gone after a pause and resume. Stopping the activity clears the active
        // chat.
        call(activity.chatNotificationsChannelId, "setActiveChat", Map.of("instance", "7", "chat", "42"));
        assertEquals(new KeyValuePair("7", "42"), ChatNotificationHelper.activeChat);
        assertEquals(0, manager.getActiveNotifications().length);
        showChat("42");
        controller.pause().resume();
        assertEquals(0, manager.getActiveNotifications().length);
        controller.pause().stop();
        assertNull(ChatNotificationHelper.activeChat);
    }

    @Test
    public void engineIsKeptOnlyForARunningCall() {
        // The activity registers its engine under a fixed registry key.
        assertSame(engine, EngineRegistry.get().engines.get("whatsavy_main"));
        // While a web call runs, destroying the activity keeps the engine registered, and a new
        // activity reuses the same instance; with no call running, destroying removes it.
        WebCallForegroundService.running = true;
        controller.pause().stop().destroy();
        assertSame(engine, EngineRegistry.get().engines.get("whatsavy_main"));
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(engine, second.get().flutterEngine);
        WebCallForegroundService.running = false;
        second.pause().stop().destroy();
        assertNull(EngineRegistry.get().engines.get("whatsavy_main"));
    }
}
