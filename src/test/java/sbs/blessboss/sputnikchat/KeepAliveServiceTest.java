/*
 * Drives KeepAliveService directly through one ServiceController per test. It feeds the service
 * action intents, then reads the foreground notification, the foreground service type and the call
 * notification. The first command creates the service; later commands reuse the same instance
 * through withIntent, so state such as an active call or the camera carries from step to step. One
 * test pairs the service with a Connection from SputnikConnectionService and checks that the
 * camera state during a call changes that connection's video state. Another advances the main
 * looper to test the unanswered-call timeout.
 */
package sbs.blessboss.sputnikchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

public class KeepAliveServiceTest extends AppHarness {
    private static final int SPECIAL_USE = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
    /**
     * Null until the first command of a test; JUnit makes a new test instance per method, so each
     * test starts with none.
     */
    private ServiceController<KeepAliveService> service;

    /**
     * Extras are read as key, value pairs, so an odd count ends in an
     * ArrayIndexOutOfBoundsException.
     */
    private KeepAliveService command(String action, String... extras) {
        Intent i = new Intent(app, KeepAliveService.class).setAction(action);
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        // Only the first command creates the service; later ones swap the intent so the same
        // instance keeps its call state.
        if (service == null) service = Robolectric.buildService(KeepAliveService.class, i).create();
        else service.withIntent(i);
        service.startCommand(0, 1);
        return service.get();
    }

    /**
     * Needs service to exist already, so at least one command must have run before.
     */
    private void camera(boolean on) {
        service.withIntent(new Intent(app, KeepAliveService.class)
                .setAction(KeepAliveService.ACTION_CALL_CAMERA).putExtra("on", on)).startCommand(0, 1);
    }

    private String foregroundText() {
        // Reads the notification most recently passed to startForeground, whose text shows whether
        // a call is in progress.
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    private Notification callNotification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(KeepAliveService.CALL_NOTIF_ID);
    }

    @Test
    public void startRunsInForegroundAndStopStops() {
        // Start goes foreground under NOTIF_ID and marks the service alive; stop must both stop
        // the service and leave the foreground.
        KeepAliveService s = command(KeepAliveService.ACTION_START);
        ShadowService shadow = shadowOf(s);
        assertEquals(KeepAliveService.NOTIF_ID, shadow.getLastForegroundNotificationId());
        assertTrue(KeepAliveService.isAlive());
        command(KeepAliveService.ACTION_STOP);
        assertTrue(shadow.isStoppedBySelf());
        assertTrue(shadow.isForegroundStopped());
        assertFalse(KeepAliveService.isAlive());
    }

    @Test
    public void refusedForegroundIsRecordedAndStops() {
        Intent i = new Intent(app, KeepAliveService.class).setAction(KeepAliveService.ACTION_START);
        // Built but not yet created, so startForeground can be made to throw before onCreate runs.
        // After create, the service must have stopped itself and stored the exception's simple
        // class name as last_service_error.
        service = Robolectric.buildService(KeepAliveService.class, i);
        shadowOf(service.get()).setThrowInStartForeground(new IllegalStateException("refused"));
        service.create();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(KeepAliveService.isAlive());
        assertEquals("IllegalStateException", app.getSharedPreferences(KeepAliveService.PREFS_CALL,
                android.content.Context.MODE_PRIVATE).getString("last_service_error", ""));
    }

    @Test
    public void callCommandsFollowTheCallAndItsCamera() {
        // Camera permission is granted so the camera foreground type can be added during the call.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        command(KeepAliveService.ACTION_START);
        assertEquals("Сообщения и звонки работают в фоне", foregroundText());
        assertEquals(SPECIAL_USE, service.get().getForegroundServiceType());
        // The connection request carries an empty incoming-call extras bundle and no account or
        // address.
        Bundle extras = new Bundle();
        extras.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, new Bundle());
        Connection conn = Robolectric.buildService(SputnikConnectionService.class).create().get()
                .onCreateIncomingConnection(null, new ConnectionRequest(null, null, extras));
        // Camera on before any call changes nothing: the connection stays audio-only.
        camera(true);
        assertEquals("no camera outside a call", VideoProfile.STATE_AUDIO_ONLY, conn.getVideoState());
        command(KeepAliveService.ACTION_CALL_START);
        assertEquals("Идёт разговор", foregroundText());
        // Starting a call adds MICROPHONE to SPECIAL_USE and changes the text. Camera on then adds
        // CAMERA and makes the connection bidirectional. Stopping the call returns to SPECIAL_USE
        // only, audio-only video and the idle text.
        assertEquals(SPECIAL_USE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.get().getForegroundServiceType());
        camera(true);
        assertEquals(VideoProfile.STATE_BIDIRECTIONAL, conn.getVideoState());
        assertEquals(SPECIAL_USE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA,
                service.get().getForegroundServiceType());
        command(KeepAliveService.ACTION_CALL_STOP);
        assertEquals(SPECIAL_USE, service.get().getForegroundServiceType());
        assertEquals(VideoProfile.STATE_AUDIO_ONLY, conn.getVideoState());
        assertEquals("Сообщения и звонки работают в фоне", foregroundText());
        // On SDK 33 a call uses DATA_SYNC in place of SPECIAL_USE; the finally block sets SDK_INT
        // back to 35 so later code sees that value even if the assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        try {
            command(KeepAliveService.ACTION_CALL_START);
            assertEquals("API 30-33", ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                    service.get().getForegroundServiceType());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void incomingCallShowsAndHidesAndRingGivesUp() {
        // With a name given, the notification shows that name and offers two actions.
        command(KeepAliveService.ACTION_INCOMING_CALL, "from", "carol@example.org", "name", "Carol", "sid", "s9");
        Notification n = callNotification();
        assertNotNull(n);
        assertEquals("Carol", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, n.actions.length);
        command(KeepAliveService.ACTION_HIDE_CALL);
        assertNull(callNotification());

        // Without a name, the text falls back to the part of the address before the @ sign.
        command(KeepAliveService.ACTION_INCOMING_CALL, "from", "carol@example.org");
        assertEquals("carol", callNotification().extras.getString(Notification.EXTRA_TEXT));
        // The notification is still there after 29 s but gone after 31 s, so the timeout lies in
        // between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNotNull(callNotification());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull("unanswered call gone after 30 s", callNotification());
    }
}
