/*
 * Keeps a web call alive while the app may be in the background. It runs as a foreground service
 * with an ongoing call notification, holds a Wi-Fi lock for its lifetime, and starts the JobKey
 * keep-alive when that has been requested. The static running flag lets MainActivity.onDestroy
 * decide whether to keep the engine. Tapping the notification relaunches the app with
 * OPEN_CALL_EXTRA, which MainActivity.onNewIntent turns into an openCall channel call. An intent
 * carrying STOP_ACTION ends the service.
 */
package com.elvidex.whatsavy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import unnamed.EngineRegistry;
import unnamed.JobKey;
import unnamed.NotificationBuilder;
import unnamed.EqualityUtils;

public final class WebCallForegroundService extends Service {
    public static final String STOP_ACTION = "com.elvidex.whatsavy.WEB_CALL_STOP";
    public static final String OPEN_CALL_EXTRA = "com.elvidex.whatsavy.OPEN_WEB_CALL";
    public static volatile boolean running;

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        running = true;
        // The Wi-Fi lock and keep-alive state are shared statics on JobKey, so create and destroy
        // both touch them only under JobKey.lock.
        synchronized (JobKey.lock) {
            WifiManager.WifiLock current = JobKey.wifiLock;
            // An already-held lock is reused; a new one is created only when none exists or the
            // old one was released.
            if (current == null || !current.isHeld()) {
                try {
                    Object system = getApplicationContext().getSystemService("wifi");
                    WifiManager manager = system instanceof WifiManager ? (WifiManager) system : null;
                    if (manager != null) {
                        WifiManager.WifiLock wifiLock = manager.createWifiLock(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF, "whatsavy:call");
                        // Without reference counting, the single release in onDestroy frees the
                        // lock however many times acquire ran.
                        wifiLock.setReferenceCounted(false);
                        wifiLock.acquire();
                        JobKey.wifiLock = wifiLock;
                    }
                } catch (Exception e) {
                    // Failing to obtain the lock is only logged; the call service keeps running
                    // without it.
                    Log.w("CallKeepAlive", "wifi lock refused: " + e.getMessage());
                }
            }
            if (JobKey.keepAliveRequested) {
                JobKey.ensureKeepAlive(this);
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Cleared first, so MainActivity sees the service as stopped even while teardown is still
        // in progress.
        running = false;
        synchronized (JobKey.lock) {
            JobKey.cancelKeepAlive();
            try {
                WifiManager.WifiLock current = JobKey.wifiLock;
                if (current != null && current.isHeld()) {
                    current.release();
                }
            } catch (Exception e) {
                Log.w("CallKeepAlive", "wifi lock release: " + e.getMessage());
            }
            // Nulled even when release throws, so the next onCreate always creates a fresh lock.
            JobKey.wifiLock = null;
        }
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (EqualityUtils.areEqual(intent != null ? intent.getAction() : null, STOP_ACTION)) {
            stopSelf();
            // The system does not recreate the service after it stops.
            return START_NOT_STICKY;
        }
        String title;
        // A missing intent or missing extras fall back to fixed title and text strings.
        if (intent == null || (title = intent.getStringExtra("title")) == null) {
            title = "مكالمة صوتية جارية";
        }
        String text;
        if (intent == null || (text = intent.getStringExtra("text")) == null) {
            text = "Whatsavy";
        }
        boolean screenShare = intent != null ? intent.getBooleanExtra("screenShare", false) : false;
        NotificationManager manager = (NotificationManager) getSystemService("notification");
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("web_calls", "المكالمات الصوتية", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("إشعار المكالمة الجارية");
            notificationChannel.setShowBadge(false);
            // Runs on every start; recreating a channel that already exists does nothing, so
            // repeated starts are harmless.
            manager.createNotificationChannel(notificationChannel);
        }
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // When the package has no launch intent, the notification gets no tap action.
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            launchIntent.putExtra(OPEN_CALL_EXTRA, true);
        }
        PendingIntent pendingIntent;
        if (launchIntent != null) {
            pendingIntent = PendingIntent.getActivity(this, 4711, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = null;
        }
        final NotificationBuilder nb = new NotificationBuilder(this, "web_calls");
        nb.notification.icon = android.R.drawable.stat_sys_phone_call;
        nb.contentTitle = NotificationBuilder.limitCharSequenceLength(title);
        nb.contentText = NotificationBuilder.limitCharSequenceLength(text);
        nb.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        nb.silent = true;
        nb.category = "call";
        nb.contentIntent = pendingIntent;
        Notification notification = nb.build();
        if (sdkInt >= Build.VERSION_CODES.Q) {
            int type;
            // microphone, plus media projection while the screen is shared
            if (screenShare) {
                type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
            } else {
                type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            }
            try {
                startForeground(4711, notification, type);
            } catch (Exception e) {
                Log.w("WebCallForeground", "startForeground(type=" + type + ") refused: " + e.getMessage());
                if (type != ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) {
                    try {
                        startForeground(4711, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
                    } catch (Exception e2) {
                        Log.w("WebCallForeground", "startForeground(microphone) refused too: " + e2.getMessage());
                        stopSelf();
                    }
                } else {
                    stopSelf();
                }
            }
        } else {
            try {
                startForeground(4711, notification);
            } catch (Exception e) {
                Log.w("WebCallForeground", "startForeground refused: " + e.getMessage());
                stopSelf();
            }
        }
        // Returned even after stopSelf, so a stopped service is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        // Swiping the task away ends the call only when the main engine is already gone; otherwise
        // the call keeps running.
        if (!EngineRegistry.get().engines.containsKey("whatsavy_main")) {
            Log.i("WebCallForeground", "task removed with no engine alive; stopping");
            stopSelf();
        }
        super.onTaskRemoved(rootIntent);
    }
}
