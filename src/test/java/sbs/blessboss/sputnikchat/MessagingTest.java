/*
 * Drives the push-messaging service directly under Robolectric and checks what it leaves behind:
 * shared preferences, posted notifications, KeepAlive statics and plugin answers, and scripts run
 * in the page. Each test launches the app first, so a page exists to receive listener events and
 * wake scripts. messaging() builds a fresh service for every call, so a test can only observe
 * state that outlives the instance. data() turns key/value pairs into a data-only push.
 */
package sbs.blessboss.sputnikchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MessagingTest extends AppHarness {
    /**
     * Builds and creates a new service each time, so nothing kept on one instance carries over to
     * the next call.
     */
    private SputnikMessagingService messaging() {
        return Robolectric.buildService(SputnikMessagingService.class).create().get();
    }

    private static RemoteMessage data(String... kv) {
        Bundle b = new Bundle();
        // Pairs consecutive arguments as key then value, so data("title", "Eve", "body", "hi")
        // yields a bundle holding two strings; an odd count would index past the end and throw.
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        return new RemoteMessage(b);
    }

    private NotificationManager nm() {
        return app.getSystemService(NotificationManager.class);
    }

    @Test
    public void newTokenIsStoredAndReachesRegistrationListener() throws Exception {
        launch(launcherIntent());
        // The listener is registered and settled before the token arrives, so the registration
        // event cannot be missed.
        String listener = post("PushNotifications", "addListener", "{\"eventName\":\"registration\"}");
        settle();
        messaging().onNewToken("tok-1");
        assertEquals("tok-1", app.getSharedPreferences("sputnikchat", Context.MODE_PRIVATE).getString("fcm_token", ""));
        JSONObject event = await(listener);
        assertEquals("tok-1", event.getJSONObject("data").getString("value"));
        // The token read back through KeepAlive reports source "cache", meaning it is the value
        // onNewToken stored in preferences.
        JSONObject token = call("KeepAlive", "pushToken", "{}");
        assertEquals("tok-1", token.getString("token"));
        assertEquals("cache", token.getString("source"));
    }

    @Test
    public void callPushShowsIncomingCall() {
        launch(launcherIntent());
        messaging().onMessageReceived(data("type", "call", "caller", "dave@example.org", "title", "Dave",
                "media", "video", "sid", "s5"));
        // A call push posts the call notification and leaves the session id and the video flag in
        // KeepAliveService statics.
        assertNotNull(shadowOf(nm()).getNotification(KeepAliveService.CALL_NOTIF_ID));
        assertEquals("s5", KeepAliveService.pendingSid());
        assertTrue(KeepAliveService.pendingVideo());
        settle();
        // After settling, the page has been sent a script that mentions __sputnikPushWake.
        assertTrue(scripts.stream().anyMatch(s -> s.contains("__sputnikPushWake")));
    }

    @Test
    public void messagePushNotifiesOnlyWhenXmppIsNotFresh() throws Exception {
        launch(launcherIntent());
        // With XMPP noted online, the message push posts nothing under id 43001; once XMPP is
        // noted offline, the same push shows its body as the notification text.
        call("KeepAlive", "noteXmpp", "{\"online\":true}");
        messaging().onMessageReceived(data("title", "Eve", "body", "hi"));
        assertNull(shadowOf(nm()).getNotification(43001));
        call("KeepAlive", "noteXmpp", "{\"online\":false}");
        messaging().onMessageReceived(data("title", "Eve", "body", "hi"));
        assertEquals("hi", shadowOf(nm()).getNotification(43001).extras.getString("android.text"));
        settle();
        assertTrue(scripts.stream().anyMatch(s -> s.contains("__sputnikPushWake")));
    }
}
