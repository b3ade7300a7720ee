/*
 * Builds one notification channel per kind, with its sound, vibration and importance taken from
 * per-kind settings saved as JSON in shared preferences, and rewrites incoming pushes so they use
 * those channels. loadKindSettings is the only reader of the saved settings. getChannelId hashes
 * those settings into a channel id and, on Android O and later, calls createChannel under LOCK.
 * createChannel builds the channel, copies lockscreen, badge and Do Not Disturb choices from older
 * channels of the same kind, then deletes them. Before O there are no channels, so
 * applyLegacySettings and handleIncomingPush put the same choices on the notification or the push
 * extras, and getNotificationStatus reports how each live channel differs from the saved settings.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.elvidex.whatsavy.ChatMessagingService;
import com.elvidex.whatsavy.R;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Canali di notifica per ciascun tipo (suono, vibrazione, popup) e adattamento dei push dati
 * ricevuti, in modo che usino il canale e il suono scelti per quel tipo.
 */
public abstract class NotificationChannels {
    /**
     * Maps each sound name that can follow "app:" in a tone to its raw resource id; a name missing
     * here is treated as unknown by getResourceUri and getNotificationStatus.
     */
    public static final Map RAW_SOUNDS;
    /**
     * Vibration patterns use the Android format: a delay before starting, then alternating on and
     * off times in milliseconds; short is a single 180 ms buzz, and long is two 500 ms buzzes with
     * a 250 ms pause.
     */
    public static final long[] SHORT_VIBRATION;
    public static final long[] LONG_VIBRATION;
    public static final long[] PULSE_VIBRATION;
    public static final AudioAttributes NOTIFICATION_AUDIO;
    /**
     * Held by getChannelId around createChannel, so checking for the channel, creating it and
     * deleting the older ones run as one step across threads.
     */
    public static final Object LOCK;

    static {
        Map<String, Integer> sounds = new LinkedHashMap<>();
        sounds.put("whatsavy_chime", R.raw.whatsavy_chime);
        sounds.put("whatsavy_tap", R.raw.whatsavy_tap);
        sounds.put("whatsavy_bubble", R.raw.whatsavy_bubble);
        sounds.put("whatsavy_bell", R.raw.whatsavy_bell);
        sounds.put("whatsavy_soft", R.raw.whatsavy_soft);
        RAW_SOUNDS = sounds;
        SHORT_VIBRATION = new long[]{0L, 180L};
        LONG_VIBRATION = new long[]{0L, 500L, 250L, 500L};
        PULSE_VIBRATION = new long[]{0L, 250L, 250L, 250L};
        NOTIFICATION_AUDIO = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        LOCK = new Object();
    }

    public static Uri getResourceUri(Context context, String name) {
        if (!RAW_SOUNDS.containsKey(name)) {
            return null;
        }
        return Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + name);
    }

    /** Pre-O non esistono canali: suono, vibrazione e priorità vanno impostati sulla notifica. */
    public static void applyLegacySettings(Context context, NotificationBuilder builder, NotificationKind kind) {
        Notification notification = builder.notification;
        // On O and later the channel returned by getChannelId already carries these choices, so
        // nothing is set on the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return;
        }
        SoundSettings settings = loadKindSettings(context, kind);
        builder.setSound(resolveSoundUri(context, settings));
        // Any vibration value other than short, long or off gets the system default vibration.
        switch (settings.vibration) {
            case "short":
                notification.vibrate = SHORT_VIBRATION;
                break;
            case "long":
                notification.vibrate = LONG_VIBRATION;
                break;
            case "off":
                notification.vibrate = null;
                break;
            default:
                notification.defaults = Notification.DEFAULT_VIBRATE;
                break;
        }
        // Popup maps to high priority, matching the IMPORTANCE_HIGH that createChannel uses on O
        // and later.
        builder.priority = settings.popup ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT;
    }

    public static void handleIncomingPush(ChatMessagingService service, Intent intent) {
        BaseBundle extras = intent.getExtras();
        // Only pushes whose flag is "1" under either the short or the long key spelling are
        // changed; every other push passes through untouched.
        if (extras != null
                && ("1".equals(extras.getString("gcm.n.e")) || "1".equals(extras.getString("gcm.notification.e")))) {
            String type = extras.getString("type");
            NotificationKind kind;
            // A missing or unrecognised type falls to OTHER, so every flagged push still gets a
            // channel.
            if ("chat_message".equals(type)) {
                kind = NotificationKind.MESSAGES;
            } else if ("chat_reminder".equals(type)) {
                kind = NotificationKind.REMINDERS;
            } else if ("internal_chat".equals(type)) {
                kind = NotificationKind.INTERNAL;
            } else {
                kind = NotificationKind.OTHER;
            }
            // The long-form key is removed and the short-form key is set, so only the id from
            // getChannelId remains; on O and later that call also makes sure the channel exists.
            intent.removeExtra("gcm.notification.android_channel_id");
            intent.putExtra("gcm.n.android_channel_id", getChannelId(service, kind));
            // Pre-O non esistono canali: il suono scelto per il tipo passa dagli extra del messaggio.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                String tone = loadKindSettings(service, kind).tone;
                // The long-form sound keys are always dropped; silent also drops the short-form
                // keys, an "app:" tone writes its name into sound2 (for example
                // "app:whatsavy_bell" gives "whatsavy_bell"), and any other tone keeps the push's
                // own short-form sound.
                for (String key : new String[]{"gcm.notification.sound2", "gcm.notification.sound"}) {
                    intent.removeExtra(key);
                }
                if ("silent".equals(tone)) {
                    for (String key : new String[]{"gcm.n.sound2", "gcm.n.sound"}) {
                        intent.removeExtra(key);
                    }
                } else if (tone.startsWith("app:")) {
                    intent.putExtra("gcm.n.sound2", tone.substring("app:".length()));
                }
            }
        }
    }

    /**
     * Resolves in order: silent gives null; "app:<name>" gives the resource URI, or the system
     * default if the name is unknown; "device" with a saved uri gives that uri; everything else,
     * including "device" without a uri, gives the system default.
     */
    public static Uri resolveSoundUri(Context context, SoundSettings settings) {
        String tone = settings.tone;
        if ("silent".equals(tone)) return null;

        if (tone.startsWith("app:")) {
            String name = tone.substring("app:".length());
            Uri uri = getResourceUri(context, name);
            return uri == null ? Settings.System.DEFAULT_NOTIFICATION_URI : uri;
        }

        if (tone.equals("device") && settings.uri != null) {
            return Uri.parse(settings.uri);
        }

        return Settings.System.DEFAULT_NOTIFICATION_URI;
    }

    /**
     * Indica se l'URI del suono si può aprire in lettura: un file non leggibile non va impostato
     * come suono del canale.
     */
    public static boolean isUriReadable(Context context, Uri uri) {
        // Opening for reading checks both that the file exists and that access is allowed; any
        // exception gives false, and the descriptor is closed at once.
        try {
            Closeable afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            if (afd != null) {
                afd.close();
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * L'id del canale contiene un hash delle impostazioni del tipo: cambiandole si ottiene un
     * canale nuovo, perché Android non permette di modificare suono e vibrazione di un canale esistente.
     */
    public static String getChannelId(Context context, NotificationKind kind) {
        try {
            SoundSettings settings = loadKindSettings(context, kind);
            String uri = settings.uri;
            // Example signature for the fallback settings: "app:whatsavy_chime||default|true|0";
            // raising rev gives a new id even when every other value is the same.
            String signature = String.join("|", Arrays.asList(
                    settings.tone,
                    uri == null ? "" : uri,
                    settings.vibration,
                    String.valueOf(settings.popup),
                    String.valueOf(settings.rev)));
            // MD5 yields 16 bytes, of which only the first 4 are kept as 8 lowercase hex digits,
            // so the id is the kind's prefix, an underscore, then 8 hex characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(signature.getBytes(StandardCharsets.UTF_8));
            StringBuilder suffix = new StringBuilder();
            for (int i = 0; i < digest.length && i < 4; i++) {
                suffix.append(String.format("%02x", digest[i]));
            }
            String id = kind.channelPrefix + "_" + suffix;
            // On O and later every call creates the channel if it is missing, so
            // getNotificationStatus can look it up right after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                synchronized (LOCK) {
                    createChannel(context, kind, id, settings);
                }
            }
            return id;
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, including the checked exception from
            // MessageDigest.getInstance, without declaring it.
            throw rethrow(thrown);
        }
    }

    public static void createChannel(Context context, NotificationKind kind, String id, SoundSettings settings) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Returns early when a channel with this exact id already exists, so older channels are
        // only deleted the first time a new id is created.
        if (manager == null || manager.getNotificationChannel(id) != null) return;

        // Vecchi canali del medesimo tipo: servono da riferimento (lockscreen, badge, bypass DND)
        // e poi vengono sostituiti
        List<NotificationChannel> previous = new ArrayList<>();
        // Collects every other channel whose id starts with the kind's prefix and an underscore,
        // and for MESSAGES also the fixed id "whatsavy_chat_messages".
        for (NotificationChannel existing : manager.getNotificationChannels()) {
            if (!Objects.equals(existing.getId(), id)
                    && (existing.getId().startsWith(kind.channelPrefix + "_")
                        || (kind == NotificationKind.MESSAGES
                            && Objects.equals(existing.getId(), "whatsavy_chat_messages")))) {
                previous.add(existing);
            }
        }
        NotificationChannel reference = null;
        // Prefers a prefixed channel as the source for copied user choices; the fixed-id channel
        // is used only when it is the sole match.
        for (NotificationChannel candidate : previous) {
            if (!Objects.equals(candidate.getId(), "whatsavy_chat_messages")) {
                reference = candidate;
                break;
            }
        }
        if (reference == null && !previous.isEmpty()) {
            reference = previous.get(0);
        }
        Uri sound = resolveSoundUri(context, settings);
        // Only device tones are checked for readability; an unreadable file is replaced by the
        // system default before the channel is created.
        if (sound != null && "device".equals(settings.tone) && !isUriReadable(context, sound)) {
            sound = Settings.System.DEFAULT_NOTIFICATION_URI;
        }
        NotificationChannel channel = new NotificationChannel(
                id,
                kind.label,
                settings.popup ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(kind.description);
        channel.setSound(sound, NOTIFICATION_AUDIO);
        switch (settings.vibration) {
            case "off":
                channel.enableVibration(false);
                break;
            case "short":
                channel.enableVibration(true);
                channel.setVibrationPattern(SHORT_VIBRATION);
                break;
            case "long":
                channel.enableVibration(true);
                channel.setVibrationPattern(LONG_VIBRATION);
                break;
            // For "default" and any other value, vibration is enabled with no pattern;
            // getNotificationStatus reads a null pattern back as "default".
            default:
                channel.enableVibration(true);
                break;
        }
        // Copies the lockscreen, badge and Do Not Disturb choices from the old channel, so the
        // user's changes there carry over to the new one.
        if (reference != null) {
            channel.setLockscreenVisibility(reference.getLockscreenVisibility());
            channel.setShowBadge(reference.canShowBadge());
            channel.setBypassDnd(reference.canBypassDnd());
        }
        // Retries once with the system default sound; if that second attempt fails too, the
        // exception propagates.
        try {
            manager.createNotificationChannel(channel);
        } catch (SecurityException e) {
            // Android può rifiutare l'URI del suono: il canale viene creato con il suono di sistema.
            Log.w("NotificationChannels", "Sound " + sound + " refused for " + kind.key + ", using the default", e);
            channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, NOTIFICATION_AUDIO);
            manager.createNotificationChannel(channel);
        }
        // Old channels are deleted only after the new one exists.
        for (NotificationChannel old : previous) {
            manager.deleteNotificationChannel(old.getId());
        }
    }

    public static SoundSettings loadKindSettings(Context context, NotificationKind kind) {
        // The fallback is returned when nothing is saved, when "kinds" or the entry for this kind
        // is missing, or when parsing fails.
        SoundSettings fallback = new SoundSettings("app:whatsavy_chime", null, "default", true, 0);
        try {
            // Expects JSON shaped like {"kinds": {"<kind key>": {"tone", "uri", "vibration",
            // "popup", "rev"}}}; an empty tone or vibration is replaced by the fallback value, and
            // popup and rev default to true and 0.
            SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            String saved = prefs.getString("flutter.notification_settings", null);
            if (saved == null) return fallback;
            JSONObject kinds = new JSONObject(saved).optJSONObject("kinds");
            if (kinds == null) return fallback;
            JSONObject settings = kinds.optJSONObject(kind.key);
            if (settings == null) return fallback;
            String tone = settings.optString("tone");
            if (tone.length() == 0) {
                tone = "app:whatsavy_chime";
            }
            String uri = null;
            // isNull is checked first, so an explicit JSON null leaves uri null, and an empty
            // string is treated the same way.
            if (!settings.isNull("uri")) {
                String savedUri = settings.optString("uri");
                if (savedUri.length() != 0) {
                    uri = savedUri;
                }
            }
            String vibration = settings.optString("vibration");
            if (vibration.length() == 0) {
                vibration = "default";
            }
            return new SoundSettings(
                    tone,
                    uri,
                    vibration,
                    settings.optBoolean("popup", true),
                    settings.optInt("rev", 0));
        } catch (Exception e) {
            Log.w("NotificationChannels", "Could not read the notification settings", e);
            return fallback;
        }
    }

    /** Stato delle notifiche per ciascun tipo, confrontato con le impostazioni salvate. */
    public static Map getNotificationStatus(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Map<String, Object> kinds = new LinkedHashMap<>();
        for (NotificationKind kind : NotificationKind.values()) {
            SoundSettings cfg = loadKindSettings(context, kind);
            // Suono del dispositivo scelto ma non più leggibile
            boolean toneMissing;
            // Only device tones can be missing: true when no uri is saved or the saved uri cannot
            // be opened.
            if ("device".equals(cfg.tone)) {
                String savedUri = cfg.uri;
                toneMissing = savedUri == null || !isUriReadable(context, Uri.parse(savedUri));
            } else {
                toneMissing = false;
            }
            Map<String, Object> status = new LinkedHashMap<>();
            NotificationChannel channel = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
                // Before O, or without a manager, channel stays null.
                channel = manager.getNotificationChannel(getChannelId(context, kind));
            }
            // Without a channel, only blocked (false) and toneMissing are reported.
            if (channel == null) {
                status.put("blocked", false);
                status.put("toneMissing", toneMissing);
            } else {
                // Importance below DEFAULT counts as disabled, so sound is reported as silent and
                // vibration as off.
                boolean enabled = channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT;
                Uri sound = enabled ? channel.getSound() : null;
                Uri intended = resolveSoundUri(context, cfg);
                String vibration;
                if (!(channel.shouldVibrate() && enabled)) {
                    vibration = "off";
                } else if (channel.getVibrationPattern() == null) {
                    vibration = "default";
                } else if (Arrays.equals(channel.getVibrationPattern(), SHORT_VIBRATION)) {
                    vibration = "short";
                } else if (Arrays.equals(channel.getVibrationPattern(), LONG_VIBRATION)) {
                    vibration = "long";
                } else {
                    vibration = "custom";
                }
                boolean popup = channel.getImportance() >= NotificationManager.IMPORTANCE_HIGH;
                Map<String, Object> soundInfo;
                if (sound == null) {
                    soundInfo = Collections.singletonMap("type", "silent");
                } else if (sound.equals(Settings.System.DEFAULT_NOTIFICATION_URI)) {
                    soundInfo = Collections.singletonMap("type", "default");
                } else {
                    String raw;
                    if (Objects.equals(sound.getScheme(), "android.resource")
                            && Objects.equals(sound.getAuthority(), context.getPackageName())
                            && (raw = sound.getLastPathSegment()) != null
                            && RAW_SOUNDS.containsKey(raw)) {
                        soundInfo = new LinkedHashMap<>();
                        soundInfo.put("type", "app");
                        soundInfo.put("name", raw);
                    } else {
                        soundInfo = new LinkedHashMap<>();
                        soundInfo.put("type", "device");
                        soundInfo.put("uri", sound.toString());
                        soundInfo.put("title", getSoundTitle(context, sound));
                    }
                }
                status.put("blocked", channel.getImportance() == NotificationManager.IMPORTANCE_NONE);
                status.put("toneMissing", toneMissing);
                status.put("sound", soundInfo);
                // Android conserva le impostazioni del canale: le differenze con quelle salvate vengono segnalate.
                status.put("soundChanged", !toneMissing
                        && !Objects.equals(sound != null ? sound.toString() : null,
                                intended != null ? intended.toString() : null));
                status.put("vibration", vibration);
                // Compares the vibration name read back from the channel with the saved one; a
                // pattern that matches neither short nor long reads as custom.
                status.put("vibrationChanged", !vibration.equals(cfg.vibration));
                status.put("popup", popup);
                status.put("popupChanged", popup != cfg.popup);
            }
            kinds.put(kind.key, status);
        }
        String phoneTitle;
        try {
            // The phone's default notification sound title; any failure gives null.
            Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
            phoneTitle = defaultUri != null ? getSoundTitle(context, defaultUri) : null;
        } catch (Exception e) {
            phoneTitle = null;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("enabled", new NotificationManagerCompat(context).manager.areNotificationsEnabled());
        // Do Not Disturb counts as on when the filter is above ALL (priority only, none, alarms
        // only); without a manager it is treated as ALL, which gives false.
        result.put("dnd", (manager != null
                ? manager.getCurrentInterruptionFilter()
                : NotificationManager.INTERRUPTION_FILTER_ALL) > NotificationManager.INTERRUPTION_FILTER_ALL);
        result.put("channels", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
        result.put("phoneDefaultTitle", phoneTitle);
        result.put("kinds", kinds);
        return result;
    }

    public static String getSoundTitle(Context context, Uri uri) {
        String title = null;
        try {
            // The URI's title query parameter wins when it is not blank; getQueryParameter can
            // throw for some URIs, which is caught, and then the ringtone title is tried, giving
            // null if both fail.
            String queryTitle = uri.getQueryParameter("title");
            if (queryTitle != null && !StringUtils.isBlank(queryTitle)) {
                return queryTitle;
            }
        } catch (Exception e) {
        }

        try {
            Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
            if (ringtone != null) {
                title = ringtone.getTitle(context);
            }
        } catch (Exception e) {
        }
        return title;
    }

    // Rilancia l'eccezione senza dichiararla (MessageDigest.getInstance lancia un'eccezione controllata).
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so no throws clause is needed, while
        // the erased cast throws whatever was passed; the return type lets callers write throw
        // rethrow(...).
        throw (T) thrown;
    }
}
