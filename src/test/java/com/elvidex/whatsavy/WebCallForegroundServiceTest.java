/*
 * Drives WebCallForegroundService the way the Dart side does: it calls MainActivity's web-call
 * method channel, then builds the service from the intent that call queued with Robolectric. The
 * tests check the foreground notification and the service type for the start arguments, the wake
 * and Wi-Fi locks taken for keepAlive, and the stop action. They also check that removing the task
 * ends the call only once the main engine is gone from EngineRegistry.
 */
package com.elvidex.whatsavy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import unnamed.EngineRegistry;
import unnamed.FlutterEngine;
import unnamed.JobKey;

@RunWith(RobolectricTestRunner.class)
public class WebCallForegroundServiceTest {
    private MainActivity activity;

    @Before
    public void launch() {
        // Each test starts from an empty registry, so the engine registered during MainActivity
        // setup is the one that removedTaskEndsCallOnlyWithoutEngine later removes by name.
        EngineRegistry.get().engines.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Dart calls the web-call channel; the service is then started with the intent it was sent. */
    private ServiceController<WebCallForegroundService> startFromDart(String method, Map<String, Object> arguments) {
        Answer answer = new Answer();
        activity.flutterEngine.call(activity.webCallChannelId, method, arguments, answer);
        // The handler must have answered already, with a null success value, before anything has
        // run on the looper.
        assertTrue(answer.done && answer.value == null && answer.error == null);
        // Robolectric only records startService, so the service is built by hand from the recorded
        // intent and given one start command with flags 0 and start id 1.
        Intent sent = shadowOf(activity.getApplication()).getNextStartedService();
        return Robolectric.buildService(WebCallForegroundService.class, sent).create().startCommand(0, 1);
    }

    @Test
    public void startRunsCallInForeground() {
        ServiceController<WebCallForegroundService> call = startFromDart("start",
                Map.of("title", "Call with Sara", "text", "00:01", "screenShare", false, "keepAlive", true));
        WebCallForegroundService service = call.get();
        assertEquals(4711, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("web_calls", notification.getChannelId());
        assertEquals("Call with Sara", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("00:01", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(Notification.GROUP_ALERT_SUMMARY, notification.getGroupAlertBehavior());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.getForegroundServiceType());
        // The tap intent carries OPEN_CALL_EXTRA set to true, the same extra that Start's
        // open-call command puts on the launch intent.
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent()
                .getBooleanExtra(WebCallForegroundService.OPEN_CALL_EXTRA, false));

        assertTrue(WebCallForegroundService.running);
        // With keepAlive true, both locks are held while the service runs; destroying the service
        // clears the running flag and both lock fields.
        assertTrue(JobKey.wifiLock.isHeld() && JobKey.wakeLock.isHeld());
        call.destroy();
        assertFalse(WebCallForegroundService.running);
        assertNull(JobKey.wifiLock);
        assertNull(JobKey.wakeLock);
    }

    @Test
    public void screenShareAndFallbacks() {
        // No title or text is given here, so the text falls back to "Whatsavy". screenShare adds
        // the media projection type to the microphone type, and keepAlive false takes no wake
        // lock.
        WebCallForegroundService service = startFromDart("start", Map.of("screenShare", true, "keepAlive", false)).get();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
                service.getForegroundServiceType());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Whatsavy", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(JobKey.wakeLock);
    }

    @Test
    public void stopEndsTheCall() {
        ServiceController<WebCallForegroundService> call = startFromDart("start", Map.of());
        Answer answer = new Answer();
        activity.flutterEngine.call(activity.webCallChannelId, "stop", null, answer);
        Intent stop = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(WebCallForegroundService.STOP_ACTION, stop.getAction());
        // The stop intent is fed straight to onStartCommand with start id 2; it must return
        // START_NOT_STICKY and have the service stop itself.
        assertEquals(Service.START_NOT_STICKY, call.get().onStartCommand(stop, 0, 2));
        assertTrue(shadowOf(call.get()).isStoppedBySelf());
    }

    @Test
    public void removedTaskEndsCallOnlyWithoutEngine() {
        WebCallForegroundService service = startFromDart("start", Map.of()).get();
        service.onTaskRemoved(null);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // While the engine named "whatsavy_main" is registered, a removed task leaves the call
        // running; once that engine is removed, the same event stops the service.
        EngineRegistry.get().remove("whatsavy_main", null);
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
