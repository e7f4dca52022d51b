/*
 * Calls the KeepAlive plugin through the harness and checks what it does on Android. The tests
 * cover the notification permission prompt and start of KeepAliveService, message notifications
 * and the chat a tap opens, small status queries, whether the app counts as covered, and the
 * settings screens it launches. Robolectric records service intents but does not run them. So the
 * service is built and started by hand wherever its running state matters.
 */
package sbs.blessboss.sputnikchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

public class KeepAlivePluginTest extends AppHarness {
    @Test
    public void startAsksNotificationPermissionThenRunsService() throws Exception {
        launch(launcherIntent());
        // Forgets starts made during launch, so the next started service is the one KeepAlive
        // start triggers.
        shadowOf(app).clearStartedServices();
        // Posted rather than called because the answer waits on the permission prompt;
        // answerPermission grants POST_NOTIFICATIONS, and await then returns data with notif set
        // to granted.
        String id = post("KeepAlive", "start", "{}");
        answerPermission(Manifest.permission.POST_NOTIFICATIONS, true);
        JSONObject started = await(id).getJSONObject("data");
        assertEquals("granted", started.getString("notif"));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.ACTION_START, service.getAction());
        // The keepalive flag is stored in the sputnikchat preferences.
        assertTrue(app.getSharedPreferences("sputnikchat", Context.MODE_PRIVATE).getBoolean("keepalive", false));
        // The service only counts as running after its start command has actually been run.
        Robolectric.buildService(KeepAliveService.class, service).create().startCommand(0, 1);
        assertTrue(call("KeepAlive", "isRunning", "{}").getBoolean("running"));
        assertTrue(call("KeepAlive", "callDiagnostics", "{}").getBoolean("serviceRunning"));
        call("KeepAlive", "stop", "{}");
        assertEquals(KeepAliveService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void messageNotificationOpensChatWhenTapped() throws Exception {
        launch(launcherIntent());
        // Id 7 is both the notification id and the key that hideMessageNotification removes.
        call("KeepAlive", "showMessageNotification",
                "{\"id\":7,\"title\":\"Frank\",\"body\":\"hello\",\"peer\":\"frank@example.org\"}");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(7);
        assertEquals("hello", n.extras.getString(Notification.EXTRA_TEXT));
        // The tap is simulated by delivering the content intent to the running activity;
        // takeOpenChat then returns the peer from the payload.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        controller.newIntent(tap);
        settle();
        assertEquals("frank@example.org", call("KeepAlive", "takeOpenChat", "{}").getString("peer"));
        call("KeepAlive", "hideMessageNotification", "{\"id\":7}");
        assertNull(shadowOf(nm).getNotification(7));
    }

    @Test
    public void smallJobsAnswer() throws Exception {
        launch(launcherIntent());
        // setCallSound without an asset is rejected; with one, the path is stored under
        // KEY_CALL_SOUND in PREFS_CALL.
        assertEquals("нужен asset", reject("KeepAlive", "setCallSound", "{}").getString("message"));
        call("KeepAlive", "setCallSound", "{\"asset\":\"public/sounds/ring.mp3\"}");
        assertEquals("public/sounds/ring.mp3", app.getSharedPreferences(KeepAliveService.PREFS_CALL,
                Context.MODE_PRIVATE).getString(KeepAliveService.KEY_CALL_SOUND, ""));
        // insetTop is set directly on MainActivity, and screenInsets reports it as topPx 63 with
        // source listener.
        MainActivity.insetTop = 63;
        JSONObject insets = call("KeepAlive", "screenInsets", "{}");
        assertEquals("listener", insets.getString("source"));
        assertEquals(63, insets.getInt("topPx"));
        // A normal launch is not over the lockscreen; exitLockscreen is only required not to fail.
        assertFalse(call("KeepAlive", "lockscreenState", "{}").getBoolean("overLockscreen"));
        call("KeepAlive", "exitLockscreen", "{}");
        // In this test setup, pushToken answers with source none and an empty token string.
        JSONObject token = call("KeepAlive", "pushToken", "{}");
        assertEquals("none", token.getString("source"));
        assertEquals("", token.getString("token"));
        JSONObject telecom = call("KeepAlive", "telecomStatus", "{}");
        assertFalse("no MANAGE_OWN_CALLS", telecom.getBoolean("supported"));
    }

    @Test
    public void appCoveredFollowsFocusAndLock() throws Exception {
        launch(launcherIntent());
        // Right after launch the window has no focus, which alone counts as covered. Once focus is
        // given with the keyguard unlocked, it is not covered. Locking the keyguard makes it
        // covered again.
        assertTrue("no window focus", call("KeepAlive", "appCovered", "{}").getBoolean("covered"));
        ShadowViewRootImpl root = Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl());
        root.callWindowFocusChanged(true);
        settle();
        assertFalse("focused, unlocked, screen on", call("KeepAlive", "appCovered", "{}").getBoolean("covered"));
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        assertTrue("locked", call("KeepAlive", "appCovered", "{}").getBoolean("covered"));
    }

    @Test
    public void settingsScreens() throws Exception {
        launch(launcherIntent());
        call("KeepAlive", "openFullScreenIntentSettings", "{}");
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).getNextStartedActivity().getAction());
        // Changing the manufacturer static field makes openAutostartSettings open that vendor's
        // autostart activity instead of a generic screen.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        call("KeepAlive", "openAutostartSettings", "{}");
        assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The battery state follows PowerManager's ignoring flag for this package.
        assertFalse(call("KeepAlive", "batteryOptimizationState", "{}").getBoolean("ignoring"));
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(call("KeepAlive", "batteryOptimizationState", "{}").getBoolean("ignoring"));
        // The request opens the ignore-optimizations screen with a package: URI holding the app's
        // package name.
        call("KeepAlive", "requestIgnoreBatteryOptimization", "{}");
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        assertEquals("package:sbs.blessboss.sputnikchat", ask.getDataString());
    }
}
