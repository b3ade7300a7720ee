/*
 * Checks how NotificationChannels turns the notification settings saved by the Flutter side into
 * channels. A kind's channel id is its prefix plus eight hex digits from an MD5 of its settings
 * string, and asking for the id also creates the channel. A changed setting therefore gives a new
 * channel, which replaces the old one and carries over the user's choices. Other tests route push
 * intents to the right channel and compare existing channels with the saved settings in the status
 * map.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.NotificationChannels.*;
import static unnamed.NotificationKind.*;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import com.elvidex.whatsavy.ChatMessagingService;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationChannelsTest {
    /**
     * This is the prefix of the app's raw-resource sound URIs; an "app:" tone becomes this prefix
     * plus the name after the colon.
     */
    private static final String RES = "android.resource://com.elvidex.whatsavy/raw/";
    private Application ctx;
    private NotificationManager nm;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        nm = ctx.getSystemService(NotificationManager.class);
    }

    private void save(String kindsJson) {
        // Replaces all saved settings with {"kinds": {...}}; any kind left out keeps its defaults.
        ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.notification_settings", "{\"kinds\":{" + kindsJson + "}}").commit();
    }

    private static String defaultId(NotificationKind kind) throws Exception {
        // This is the default settings string that all kinds share, so default ids differ between
        // kinds only by prefix. %02x pads each of the first four digest bytes to two digits, so
        // 0x0a gives "0a", and a negative byte such as (byte) 0xf3 is formatted unsigned as "f3".
        byte[] d = MessageDigest.getInstance("MD5")
                .digest("app:whatsavy_chime||default|true|0".getBytes(StandardCharsets.UTF_8));
        return kind.channelPrefix + "_" + String.format("%02x%02x%02x%02x", d[0], d[1], d[2], d[3]);
    }

    private NotificationChannel channel(NotificationKind kind) {
        // getChannelId creates the channel as a side effect, so the lookup right after it finds
        // the channel.
        return nm.getNotificationChannel(getChannelId(ctx, kind));
    }

    @Test
    public void defaultSettingsGiveHashedIdAndHighImportanceChimeChannel() throws Exception {
        String id = getChannelId(ctx, REMINDERS);
        assertEquals(defaultId(REMINDERS), id);
        NotificationChannel ch = nm.getNotificationChannel(id);
        assertEquals(REMINDERS.label, ch.getName().toString());
        assertEquals(REMINDERS.description, ch.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ch.getImportance());
        assertEquals(Uri.parse(RES + "whatsavy_chime"), ch.getSound());
        assertTrue(ch.shouldVibrate());
        assertNull(ch.getVibrationPattern());
    }

    @Test
    public void savedSettingsShapeSoundImportanceAndVibration() {
        // A "silent" tone removes the sound, and popup false lowers importance to default. "short"
        // and "long" pick the class's vibration patterns, and "off" disables vibration.
        save("\"messages\":{\"tone\":\"silent\",\"vibration\":\"short\",\"popup\":false},"
                + "\"reminders\":{\"tone\":\"app:whatsavy_bell\",\"vibration\":\"long\"},"
                + "\"internal\":{\"vibration\":\"off\"}");
        NotificationChannel messages = channel(MESSAGES);
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, messages.getImportance());
        assertNull(messages.getSound());
        assertArrayEquals(SHORT_VIBRATION, messages.getVibrationPattern());
        NotificationChannel reminders = channel(REMINDERS);
        assertEquals(Uri.parse(RES + "whatsavy_bell"), reminders.getSound());
        assertArrayEquals(LONG_VIBRATION, reminders.getVibrationPattern());
        assertFalse(channel(INTERNAL).shouldVibrate());
    }

    @Test
    public void changedSettingsReplaceEarlierChannelKeepingUserChoices() {
        // The user's lock-screen, badge and Do Not Disturb choices are set on the reminders
        // channel, and a channel with the fixed id "whatsavy_chat_messages" is made by hand.
        // Saving a "rev" field for both kinds then changes their settings and so their ids.
        NotificationChannel old = channel(REMINDERS);
        old.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        old.setShowBadge(false);
        old.setBypassDnd(true);
        NotificationChannel fixed = new NotificationChannel("whatsavy_chat_messages", "Chat",
                NotificationManager.IMPORTANCE_HIGH);
        fixed.setShowBadge(false);
        nm.createNotificationChannel(fixed);
        save("\"reminders\":{\"rev\":1},\"messages\":{\"rev\":1}");

        NotificationChannel next = channel(REMINDERS);
        assertNotEquals(old.getId(), next.getId());
        assertNull(nm.getNotificationChannel(old.getId()));
        assertEquals(Notification.VISIBILITY_SECRET, next.getLockscreenVisibility());
        assertFalse(next.canShowBadge());
        assertTrue(next.canBypassDnd());
        assertNotNull("other kinds keep the fixed channel", nm.getNotificationChannel("whatsavy_chat_messages"));

        // Building the messages channel afterwards deletes the fixed channel and takes over its
        // badge setting; Do Not Disturb bypass stays off, as it was on the fixed channel.
        NotificationChannel messages = channel(MESSAGES);
        assertFalse(messages.canShowBadge());
        assertFalse(messages.canBypassDnd());
        assertNull(nm.getNotificationChannel("whatsavy_chat_messages"));
    }

    @Test
    public void unusableTonesFallBackToSystemDefaultSound() throws Exception {
        // A readable device tone file is kept, while a missing file or an unknown "app:" name
        // falls back to the system default notification sound.
        Uri readable = Uri.fromFile(java.io.File.createTempFile("tone", ".ogg"));
        save("\"messages\":{\"tone\":\"device\",\"uri\":\"file:///no/such/tone.ogg\"},"
                + "\"internal\":{\"tone\":\"app:no_such_sound\"},"
                + "\"other\":{\"tone\":\"device\",\"uri\":\"" + readable + "\"}");
        assertEquals(readable, channel(OTHER).getSound());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel(MESSAGES).getSound());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel(INTERNAL).getSound());
    }

    @Test
    public void notificationPushesAreRoutedToTheirKindChannel() throws Exception {
        // Each push has "gcm.n.e" set to "1" and a stale channel under the "gcm.notification."
        // key. The type picks the kind, with call_log or no type going to OTHER. The default id
        // for that kind is written under "gcm.n.android_channel_id", and the old key is removed.
        ChatMessagingService service = Robolectric.buildService(ChatMessagingService.class).create().get();
        String[][] cases = {{"chat_message", "MESSAGES"}, {"chat_reminder", "REMINDERS"},
                {"internal_chat", "INTERNAL"}, {"call_log", "OTHER"}, {null, "OTHER"}};
        for (String[] c : cases) {
            Intent push = new Intent().putExtra("gcm.n.e", "1").putExtra("type", c[0])
                    .putExtra("gcm.notification.android_channel_id", "stale");
            handleIncomingPush(service, push);
            String id = defaultId(NotificationKind.valueOf(c[1]));
            assertEquals(id, push.getStringExtra("gcm.n.android_channel_id"));
            assertFalse(push.hasExtra("gcm.notification.android_channel_id"));
        }
        // Without "gcm.n.e", the intent is left as it was, so its two extras and its channel id
        // remain.
        Intent data = new Intent().putExtra("type", "chat_message")
                .putExtra("gcm.notification.android_channel_id", "kept");
        handleIncomingPush(service, data);
        assertEquals(2, data.getExtras().size());
        assertEquals("kept", data.getStringExtra("gcm.notification.android_channel_id"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> kind(Map<String, Object> status, NotificationKind kind) {
        return (Map<String, Object>) ((Map<String, Object>) status.get("kinds")).get(kind.key);
    }

    @Test
    public void statusComparesChannelsWithSavedSettings() {
        // With default settings, messages reports the app chime and no changed flags. A "device"
        // tone with no uri counts as toneMissing without marking the sound as changed.
        save("\"other\":{\"tone\":\"device\"}");
        Map<String, Object> status = getNotificationStatus(ctx);
        assertEquals(true, status.get("enabled"));
        assertEquals(false, status.get("dnd"));
        assertEquals(true, status.get("channels"));
        assertTrue(status.containsKey("phoneDefaultTitle"));
        Map<String, Object> messages = kind(status, MESSAGES);
        assertEquals(false, messages.get("blocked"));
        assertEquals(false, messages.get("toneMissing"));
        assertEquals("app", ((Map<?, ?>) messages.get("sound")).get("type"));
        assertEquals("whatsavy_chime", ((Map<?, ?>) messages.get("sound")).get("name"));
        for (String flag : new String[]{"soundChanged", "vibrationChanged", "popupChanged"}) {
            assertEquals(flag, false, messages.get(flag));
        }
        Map<String, Object> other = kind(status, OTHER);
        assertEquals(true, other.get("toneMissing"));
        assertEquals(false, other.get("soundChanged"));

        // The user lowers the importance and turns vibration off in the system settings.
        NotificationChannel ch = channel(MESSAGES);
        // The edited channel is written back through createNotificationChannel. The lower
        // importance then shows as popupChanged, and disabled vibration shows as vibrationChanged
        // with "off".
        ch.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        ch.enableVibration(false);
        nm.createNotificationChannel(ch);
        messages = kind(getNotificationStatus(ctx), MESSAGES);
        assertEquals(true, messages.get("popupChanged"));
        assertEquals(true, messages.get("vibrationChanged"));
        assertEquals("off", messages.get("vibration"));
        assertEquals(false, messages.get("soundChanged"));
    }
}
