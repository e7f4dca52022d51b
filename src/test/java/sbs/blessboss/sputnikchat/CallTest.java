/*
 * Follows an incoming call down two paths. The first is the app's own call notification, whose
 * full-screen intent opens CallActivity. The second is Telecom, where SputnikConnectionService
 * creates a Connection. Answer and decline on the call screen are traced through to MainActivity's
 * new intent, the sputnik-call-intent page event, and the takeCallAction result, which carries the
 * sid and caller from the payload. The Telecom test reads the service's static current connection
 * by reflection. It switches ShadowTelecomManager between allowing and denying calls and expects
 * the app's own notification only when Telecom refuses.
 */
package sbs.blessboss.sputnikchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.telecom.Connection;
import android.telecom.TelecomManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTelecomManager;

public class CallTest extends AppHarness {
    /**
     * The name is empty, so the call screen is expected to show the part of the address before the
     * @ sign.
     */
    private static final String CALL = "{\"from\":\"alice@example.org\",\"name\":\"\",\"sid\":\"s1\",\"video\":false}";

    private NotificationManager nm() {
        return app.getSystemService(NotificationManager.class);
    }

    /** The call screen that the notification's full-screen intent opens. */
    private CallActivity callScreen() {
        // Fails fast if showIncomingCall posted nothing under CALL_NOTIF_ID. The full-screen
        // PendingIntent's saved intent is then built into a real CallActivity, and setup() runs it
        // through its lifecycle so its views exist.
        Notification n = shadowOf(nm()).getNotification(KeepAliveService.CALL_NOTIF_ID);
        assertNotNull("call notification", n);
        Intent screen = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(CallActivity.class.getName(), screen.getComponent().getClassName());
        return Robolectric.buildActivity(CallActivity.class, screen).setup().get();
    }

    /**
     * Searches only the direct children of the first content view for a Button with this exact
     * label; nested layouts are not searched, and a missing label fails with an AssertionError
     * naming it.
     */
    private static Button button(CallActivity a, String label) {
        ViewGroup root = a.findViewById(android.R.id.content);
        ViewGroup box = (ViewGroup) root.getChildAt(0);
        for (int i = 0; i < box.getChildCount(); i++) {
            if (box.getChildAt(i) instanceof Button && label.equals(((Button) box.getChildAt(i)).getText().toString())) {
                return (Button) box.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + label);
    }

    @Test
    public void answerOnCallScreenOpensAppWithAccept() throws Exception {
        launch(launcherIntent());
        call("KeepAlive", "showIncomingCall", CALL);
        CallActivity screen = callScreen();
        ViewGroup box = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("alice", ((TextView) box.getChildAt(0)).getText().toString());
        // Answering finishes the call screen and starts MainActivity with sputnik_call=accept.
        // That intent is then handed to the running activity with newIntent, and settle runs the
        // page event.
        button(screen, "Ответить").performClick();
        assertTrue(screen.isFinishing());
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("accept", open.getStringExtra("sputnik_call"));
        controller.newIntent(open);
        settle();
        assertTrue(events("sputnik-call-intent").get(0).contains("detail:'accept'"));
        // After the answer the call notification is gone, and takeCallAction returns the action
        // together with the sid and caller address from the original payload.
        assertNull(shadowOf(nm()).getNotification(KeepAliveService.CALL_NOTIF_ID));
        JSONObject action = call("KeepAlive", "takeCallAction", "{}");
        assertEquals("accept", action.getString("action"));
        assertEquals("s1", action.getString("sid"));
        assertEquals("alice@example.org", action.getString("from"));
    }

    @Test
    public void declineOnCallScreenHidesCallAndTellsPage() throws Exception {
        launch(launcherIntent());
        call("KeepAlive", "showIncomingCall", CALL);
        CallActivity screen = callScreen();
        // Decline starts no activity here, yet the page still gets a decline event and
        // takeCallAction reports decline.
        button(screen, "Отклонить").performClick();
        assertTrue(screen.isFinishing());
        settle();
        assertNull(shadowOf(nm()).getNotification(KeepAliveService.CALL_NOTIF_ID));
        assertTrue(events("sputnik-call-intent").get(0).contains("detail:'decline'"));
        assertEquals("decline", call("KeepAlive", "takeCallAction", "{}").getString("action"));
    }

    /**
     * Reads SputnikConnectionService's private static current field by reflection; returns the
     * Connection held there, or null.
     */
    private static Connection current() throws Exception {
        Field f = SputnikConnectionService.class.getDeclaredField("current");
        f.setAccessible(true);
        return (Connection) f.get(null);
    }

    /**
     * The service's INCOMING_CALL command, on the main thread as Android runs it (Robolectric's
     * TelecomManager builds the connection service only there, not from the plugin thread).
     */
    private void incomingCallCommand() {
        // No name extra is given; only the caller address and sid.
        Intent i = new Intent(app, KeepAliveService.class).setAction(KeepAliveService.ACTION_INCOMING_CALL)
                .putExtra("from", "alice@example.org").putExtra("sid", "s1");
        // Builds a fresh service instance each time and runs create then one start command on the
        // test's main thread.
        Robolectric.buildService(KeepAliveService.class, i).create().startCommand(0, 1);
    }

    @Test
    public void telecomConnectionRingsAnswersAndRejects() throws Exception {
        // The permission and ALLOW_ALL mode let Telecom accept the incoming call, so the
        // connection service is asked to create a Connection.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_OWN_CALLS);
        ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
        telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        launch(launcherIntent());
        // Fails with the full answer in its message unless enabled and supported are both true.
        JSObjectAssert.enabled(call("KeepAlive", "setTelecomEnabled", "{\"enabled\":true}"));
        incomingCallCommand();
        Connection ringing = current();
        assertNotNull("connection created through SputnikConnectionService", ringing);
        assertEquals(Connection.STATE_RINGING, ringing.getState());
        // While Telecom is ringing, the app posts no call notification of its own.
        assertNull("no own notification while Telecom rings",
                shadowOf(nm()).getNotification(KeepAliveService.CALL_NOTIF_ID));
        // When Telecom asks for the incoming UI, the connection starts CallActivity with the
        // caller address in sputnik_from.
        ringing.onShowIncomingCallUi();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("alice@example.org", screen.getStringExtra("sputnik_from"));
        // Answering opens the app with accept and moves the connection to STATE_ACTIVE.
        ringing.onAnswer();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("accept", open.getStringExtra("sputnik_call"));
        assertEquals(Connection.STATE_ACTIVE, ringing.getState());

        // A second call replaces current; rejecting it disconnects that connection and records
        // decline.
        incomingCallCommand();
        Connection second = current();
        second.onReject();
        settle();
        assertEquals(Connection.STATE_DISCONNECTED, second.getState());
        assertEquals("decline", call("KeepAlive", "takeCallAction", "{}").getString("action"));

        // With DENY_ALL, Telecom refuses the call, and the command falls back to posting the own
        // call notification.
        telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.DENY_ALL);
        incomingCallCommand();
        assertNotNull("refused by Telecom: own notification",
                shadowOf(nm()).getNotification(KeepAliveService.CALL_NOTIF_ID));
    }

    /** Small assertion on setTelecomEnabled's answer. */
    private static final class JSObjectAssert {
        static void enabled(JSONObject o) {
            // optBoolean gives false for a missing key, so a missing field fails just like a false
            // one.
            assertTrue(o.toString(), o.optBoolean("enabled") && o.optBoolean("supported"));
        }
    }
}
