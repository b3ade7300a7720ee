/*
 * Hosts the main screen and bridges Android events to method channels: volume-key presses go out
 * on volumeKeyChannel, and a request to open the web call goes out on callChannel. It also offers
 * media helpers meant for worker threads: one reads a video's duration and thumbnail, and one
 * copies a file into the public Downloads folder. A picked ringtone is handed back to a waiting
 * MethodResult. The static instance tracks the live activity, and lock-screen flags are switched
 * on whenever the intent is a tap on a pbx_call notification. onDestroy removes the
 * "whatsavy_main" engine only when WebCallForegroundService is not running.
 */
package com.elvidex.whatsavy;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import unnamed.AppLog;
import unnamed.BaseActivity;
import unnamed.ChatNotificationHelper;
import unnamed.NotificationManagerCompat;
import unnamed.Closeables;
import unnamed.EngineRegistry;
import unnamed.FileCopier;
import unnamed.FlutterEngine;
import unnamed.JobKey;
import unnamed.KeyValuePair;
import unnamed.MapsKt;
import unnamed.MethodChannelWrapper;
import unnamed.MethodResult;
import unnamed.NotificationChannels;
import unnamed.NumberParser;
import unnamed.OrientationListener;
import unnamed.PickedRingtoneTask;
import unnamed.RingtoneHolder;
import unnamed.ResultDelivery;
import unnamed.SessionCleaner;
import unnamed.SoundSettings;
import unnamed.StreamCopier;
import unnamed.StringUtils;
import unnamed.TokenRegistry;

public final class MainActivity extends BaseActivity {
    public final String volumeKeysChannelId = "com.elvidex.whatsavy/volume_keys";
    public final String chatNotificationsChannelId = "com.elvidex.whatsavy/chat_notifications";
    public final String webCallChannelId = "com.elvidex.whatsavy/web_call";
    public final String emojiChannelId = "com.elvidex.whatsavy/emoji";
    public final String mediaChannelId = "com.elvidex.whatsavy/media";
    public final String notificationSettingsChannelId = "com.elvidex.whatsavy/notification_settings";
    public final String softphoneChannelId = "com.elvidex.whatsavy/softphone";
    /**
     * Set in configureFlutterEngine; while it is null, dispatchKeyEvent reports nothing and only
     * passes the event on.
     */
    public MethodChannelWrapper volumeKeyChannel;
    public MethodChannelWrapper callChannel;
    public OrientationListener orientationListener;
    /**
     * -1 means no orientation has been recorded; onDestroy resets it to -1 when it drops the
     * listener.
     */
    public int lastOrientation = -1;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the activity being
     * destroyed, so a newer activity's reference is never wiped by an older one.
     */
    public static volatile MainActivity instance;
    public static volatile boolean webCallActive;

    public boolean lockScreenFlagsSet;

    // Reads the video duration and a JPEG thumbnail no larger than maxSize, then replies on the UI thread.
    public static void loadVideoInfo(MainActivity activity, String path, int maxSize, MethodResult result) {
        // Released in the finally block, so the retriever is freed on success, on failure and when
        // setDataSource throws.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Map map;
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing or non-numeric duration gives a null durationMs rather than an error.
            Long durationMs = duration != null ? NumberParser.toLongOrNull(duration) : null;
            Bitmap frame;
            // On API 27+ the retriever scales the frame itself; older releases fetch the full-size
            // frame and scale it by hand below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                frame = retriever.getScaledFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, maxSize, maxSize);
            } else {
                frame = retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame != null) {
                    // Scales only when the longer side exceeds maxSize, keeping the aspect ratio.
                    // Example: 1920x1080 with maxSize 320 gives scale 1/6, so 320x180. Each side
                    // is clamped to at least 1 because createScaledBitmap rejects zero sizes,
                    // which a very thin frame could produce.
                    int max = Math.max(frame.getWidth(), frame.getHeight());
                    if (max > maxSize) {
                        float scale = (float) maxSize / max;
                        int width = (int) (frame.getWidth() * scale);
                        int scaledWidth = width < 1 ? 1 : width;
                        int height = (int) (frame.getHeight() * scale);
                        frame = Bitmap.createScaledBitmap(frame, scaledWidth, height < 1 ? 1 : height, true);
                    }
                }
            }
            byte[] thumbnail;
            if (frame == null) {
                thumbnail = null;
            } else {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                try {
                    // The stream is closed on both paths: through closeFinally when compression
                    // throws, and directly after success.
                    frame.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    thumbnail = stream.toByteArray();
                } catch (Throwable th) {
                    Closeables.closeFinally(stream, th);
                    throw th;
                }
                stream.close();
            }
            // Both keys are always present; a null value means that piece could not be read.
            map = MapsKt.mapOf(new KeyValuePair("durationMs", durationMs), new KeyValuePair("thumbnail", thumbnail));
        } catch (Exception e) {
            // Any failure, such as a bad path or an unreadable format, is reported as a map of
            // nulls instead of an error, so the caller always gets a success reply.
            map = MapsKt.mapOf(new KeyValuePair("durationMs", null), new KeyValuePair("thumbnail", null));
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        // The reply is posted through runOnUiThread, so this method can itself run on a background
        // thread.
        activity.runOnUiThread(new ResultDelivery(result, map, 1));
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Volume up is reported as "up" and volume down as "down"; any other key skips the channel
        // entirely.
        String keyName = null;
        int keyCode = event.getKeyCode();
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                keyName = "down";
            }
        } else {
            keyName = "up";
        }
        if (keyName != null) {
            String actionName = null;
            int action = event.getAction();
            // ACTION_DOWN maps to "down" and ACTION_UP to "up"; any other action is not reported.
            if (action == KeyEvent.ACTION_DOWN) {
                actionName = "down";
            } else if (action == KeyEvent.ACTION_UP) {
                actionName = "up";
            }
            if (actionName != null) {
                MethodChannelWrapper channel = volumeKeyChannel;
                if (channel != null) {
                    // Fire-and-forget with no reply callback. The event still reaches super
                    // afterwards, so the system goes on handling the key.
                    channel.invoke("volumeKey", MapsKt.mapOf(
                        new KeyValuePair("key", keyName),
                        new KeyValuePair("action", actionName)), null);
                    return super.dispatchKeyEvent(event);
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public final void applyLockScreenFlags(boolean keep) {
        // Passing false undoes both settings on either path, since older releases clear the same
        // window flags they add.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(keep);
            setTurnScreenOn(keep);
            return;
        }
        Window window = getWindow();
        if (keep) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /**
     * Returns the name the file was actually stored under, which can differ from fileName. Returns
     * null when MediaStore refuses the insert on API 29+. Copy failures propagate as exceptions.
     */
    public final String saveToDownloads(File source, String fileName, String mime) throws IOException {
        String saved;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put("_display_name", fileName);
            values.put("mime_type", mime);
            values.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/Whatsavy");
            // The row stays pending while bytes are written; it is switched to 0 only after the
            // copy completes and the stream is closed.
            values.put("is_pending", 1);
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try {
                    OutputStream stream = resolver.openOutputStream(uri);
                    if (stream == null) {
                        throw new IOException("No stream for " + uri);
                    }
                    try {
                        FileInputStream input = new FileInputStream(source);
                        try {
                            StreamCopier.copy(input, stream);
                        } catch (Throwable th) {
                            Closeables.closeFinally(input, th);
                            throw th;
                        }
                        input.close();
                    } catch (Throwable th2) {
                        Closeables.closeFinally(stream, th2);
                        throw th2;
                    }
                    stream.close();
                    values.clear();
                    values.put("is_pending", 0);
                    resolver.update(uri, values, null, null);
                } catch (Exception e) {
                    // Any failure while writing deletes the half-created row before rethrowing, so
                    // no empty or pending download is left behind.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                // The stored name is read back rather than assumed; with no row, or a null name,
                // fileName is returned.
                Cursor query = resolver.query(uri, new String[]{"_display_name"}, null, null, null);
                if (query != null) {
                    try {
                        if (query.moveToFirst()) {
                            String string = query.getString(0);
                            saved = string == null ? fileName : string;
                        } else {
                            saved = fileName;
                        }
                    } catch (Throwable th) {
                        Closeables.closeFinally(query, th);
                        throw th;
                    }
                    query.close();
                } else {
                    saved = fileName;
                }
            } else {
                AppLog.warn("MediaStore refused the file");
                saved = null;
            }
        } else {
            // Before API 29 the file is written straight into the public folder, so a missing
            // storage permission fails with SecurityException rather than a null result.
            if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("WRITE_EXTERNAL_STORAGE not granted");
            }
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Whatsavy");
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create " + folder);
            }
            int lastIndexOf = StringUtils.lastIndexOf(fileName, '.');
            // lastIndexOf > 0 means a name that only starts with a dot gets no extension split.
            // Example: if "clip.mp4" exists, "clip (1).mp4" is tried next, then "clip (2).mp4",
            // until a free name is found.
            String substring = lastIndexOf > 0 ? fileName.substring(0, lastIndexOf) : fileName;
            String substring2 = lastIndexOf > 0 ? fileName.substring(lastIndexOf) : "";
            File target = new File(folder, fileName);
            int counter = 1;
            while (target.exists()) {
                target = new File(folder, substring + " (" + counter + ")" + substring2);
                counter++;
            }
            FileCopier.copy(source, target, 6);
            // Registers the new file with the media scanner so other apps can see it; no callback
            // is passed, so this method does not wait for the scan.
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{target.getAbsolutePath()}, new String[]{mime}, null);
            saved = target.getName();
        }
        return saved;
    }

    public MethodResult pendingPickerResult;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this request code belongs to the ringtone picker; every other result goes to super.
        if (requestCode != 7301) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (pendingPickerResult == null) {
            return;
        }
        MethodResult pending = pendingPickerResult;
        // Cleared before use, so a later result can never answer the same MethodResult twice.
        pendingPickerResult = null;
        // The URI is read only when resultCode is RESULT_OK and data is present; cancelling
        // the picker replies success(null).
        Uri pickedUri = resultCode == RESULT_OK && data != null ? data.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI") : null;
        if (pickedUri != null) {
            // Handling the picked ringtone runs on a new thread, keeping that work off the UI
            // thread.
            new Thread(new PickedRingtoneTask(pickedUri, this, pending, 24)).start();
        } else {
            pending.success(null);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Covers a cold start from a pbx_call notification; onNewIntent does the same for an
        // activity that is already running.
        if (isPbxCallIntent(getIntent())) {
            applyLockScreenFlags(true);
        }
    }

    @Override
    public final void onDestroy() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
        orientationListener = null;
        lastOrientation = -1;
        // Read before super.onDestroy. While the call service runs, the engine is kept so the call
        // can outlive the activity; the service's onTaskRemoved stops it later if the engine is
        // gone.
        boolean isOn = WebCallForegroundService.running;
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
        if (!isOn) {
            EngineRegistry.get().remove("whatsavy_main", null);
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This extra is set on the intent behind the call notification's tap action in
        // WebCallForegroundService.
        if (intent.getBooleanExtra("com.elvidex.whatsavy.OPEN_WEB_CALL", false)) {
            MethodChannelWrapper channel = callChannel;
            if (channel != null) {
                channel.invoke("openCall", null, null);
            }
        }
        if (isPbxCallIntent(intent)) {
            applyLockScreenFlags(true);
        }
    }

    public static boolean isPbxCallIntent(Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return false;
        }
        // Only these two notification-select actions count. The payload is matched as a plain
        // substring, so "type": "pbx_call" written with a space after the colon would not match.
        if (action.equals("SELECT_NOTIFICATION") || action.equals("SELECT_FOREGROUND_NOTIFICATION_ACTION")) {
            String payload = intent.getStringExtra("payload");
            return payload != null && StringUtils.contains(payload, "\"type\":\"pbx_call\"");
        }
        return false;
    }

    @Override
    public final void onPause() {
        // Stops any ringtone still playing and clears the holder, so it is not stopped again
        // later.
        ChatNotificationHelper.appInForeground = false;
        Ringtone ringtone = RingtoneHolder.current;
        if (ringtone != null) {
            ringtone.stop();
        }
        RingtoneHolder.current = null;
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        Context application = getApplicationContext();
        ChatNotificationHelper.appInForeground = true;
        KeyValuePair pair = ChatNotificationHelper.activeChat;
        if (pair != null) {
            String instance = (String) pair.first;
            String chat = (String) pair.second;
            // Cancels the notification for the active chat, whose tag is built from the instance
            // and chat ids and whose id is 0.
            new NotificationManagerCompat(application).cancel(0, ChatNotificationHelper.buildTag(instance, chat));
        }
    }

    @Override
    public final void onStop() {
        SessionCleaner.clean();
        super.onStop();
    }

    @Override
    public final FlutterEngine provideFlutterEngine() {
        return EngineRegistry.get().engines.get("whatsavy_main");
    }

    /** Keeps the engine and creates the channels that the Dart side calls and listens on. */
    @Override
    public final void configureFlutterEngine(FlutterEngine engine) {
        EngineRegistry.get().engines.put("whatsavy_main", engine);
        volumeKeyChannel = new MethodChannelWrapper(engine, volumeKeysChannelId);
        callChannel = new MethodChannelWrapper(engine, webCallChannelId);
        callChannel.setMethodCallHandler(this::onWebCallMethod);
        new MethodChannelWrapper(engine, mediaChannelId).setMethodCallHandler(this::onMediaMethod);
        new MethodChannelWrapper(engine, notificationSettingsChannelId).setMethodCallHandler(this::onNotificationSettingsMethod);
        MethodChannelWrapper chatChannel = new MethodChannelWrapper(engine, chatNotificationsChannelId);
        chatChannel.setMethodCallHandler(this::onChatNotificationsMethod);
        new MethodChannelWrapper(engine, softphoneChannelId).setMethodCallHandler(this::onSoftphoneMethod);
        if (TokenRegistry.instance == null) {
            TokenRegistry.instance = new TokenRegistry();
        }
        TokenRegistry.instance.observer = token -> runOnUiThread(() -> chatChannel.invoke("newToken", token, null));
    }

    private void onWebCallMethod(String method, Object arguments, MethodResult result) {
        Intent intent = new Intent(this, WebCallForegroundService.class);
        if (method.equals("start")) {
            Map args = (Map) arguments;
            JobKey.keepAliveRequested = Boolean.TRUE.equals(args.get("keepAlive"));
            intent.putExtra("title", (String) args.get("title"))
                    .putExtra("text", (String) args.get("text"))
                    .putExtra("screenShare", Boolean.TRUE.equals(args.get("screenShare")));
            startForegroundService(intent);
        } else if (method.equals("stop")) {
            startService(intent.setAction(WebCallForegroundService.STOP_ACTION));
        } else {
            result.notImplemented();
            return;
        }
        result.success(null);
    }

    private void onMediaMethod(String method, Object arguments, MethodResult result) {
        Map args = (Map) arguments;
        if (method.equals("videoInfo")) {
            new Thread(() -> loadVideoInfo(this, (String) args.get("path"), ((Number) args.get("maxSize")).intValue(), result)).start();
        } else if (method.equals("saveToDownloads")) {
            new Thread(() -> {
                try {
                    String saved = saveToDownloads(new File((String) args.get("path")), (String) args.get("fileName"), (String) args.get("mime"));
                    runOnUiThread(new ResultDelivery(result, saved, 1));
                } catch (Exception e) {
                    runOnUiThread(new ResultDelivery(result, e, 2));
                }
            }).start();
        } else {
            result.notImplemented();
        }
    }

    private void onNotificationSettingsMethod(String method, Object arguments, MethodResult result) {
        if (method.equals("status")) {
            result.success(NotificationChannels.getNotificationStatus(this));
        } else if (method.equals("pickSound")) {
            pendingPickerResult = result;
            startActivityForResult(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION), 7301);
        } else if (method.equals("previewSound")) {
            Map args = (Map) arguments;
            Ringtone previous = RingtoneHolder.current;
            if (previous != null) {
                previous.stop();
            }
            Uri uri = NotificationChannels.resolveSoundUri(this,
                    new SoundSettings((String) args.get("tone"), (String) args.get("uri"), "default", true, 0));
            Ringtone ringtone = uri == null ? null : RingtoneManager.getRingtone(this, uri);
            RingtoneHolder.current = ringtone;
            if (ringtone != null) {
                ringtone.play();
            }
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    private void onChatNotificationsMethod(String method, Object arguments, MethodResult result) {
        if (!method.equals("setActiveChat")) {
            result.notImplemented();
            return;
        }
        Map args = (Map) arguments;
        String instance = (String) args.get("instance");
        String chat = (String) args.get("chat");
        ChatNotificationHelper.activeChat = chat == null ? null : new KeyValuePair(instance, chat);
        if (chat != null) {
            new NotificationManagerCompat(this).cancel(0, ChatNotificationHelper.buildTag(instance, chat));
        }
        result.success(null);
    }

    private void onSoftphoneMethod(String method, Object arguments, MethodResult result) {
        if (!method.equals("lockScreen")) {
            result.notImplemented();
            return;
        }
        applyLockScreenFlags(Boolean.TRUE.equals(((Map) arguments).get("show")));
        result.success(null);
    }
}
