/*
 * Drives the CallAudio plugin through the app harness from a launched MainActivity. One test runs
 * a full call audio session, one checks the microphone-then-camera permission request, and one
 * calls the static route chooser and device mapper directly. The session test seeds
 * ShadowAudioManager with communication devices before launch. It then checks audio mode, audio
 * focus, the KeepAliveService actions that were started, and route events. Its steps run in order
 * and build on each other: stop is expected to undo what start set up.
 */
package sbs.blessboss.sputnikchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;

public class CallAudioTest extends AppHarness {
    /**
     * Builds a fake AudioDeviceInfo of one type, used both to seed ShadowAudioManager and to feed
     * routeOfDevice directly.
     */
    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    private AudioManager am() {
        return app.getSystemService(AudioManager.class);
    }

    /**
     * Consumes the next recorded started-service intent, so successive calls walk through the
     * starts in turn; returns null when none is left.
     */
    private String nextServiceAction() {
        Intent i = shadowOf(app).getNextStartedService();
        return i == null ? null : i.getAction();
    }

    @Test
    public void callAudioSessionRoutesAndRestores() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, "android.permission.BLUETOOTH_CONNECT");
        ShadowAudioManager audio = shadowOf(am());
        // Only earpiece and speaker are offered at first, so start is expected to pick earpiece
        // and getRoute to list exactly those two, in that order.
        audio.setAvailableCommunicationDevices(Arrays.asList(
                device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)));
        launch(launcherIntent());
        // Drops service starts recorded during launch, so the next action read is the one that
        // CallAudio start causes.
        shadowOf(app).clearStartedServices();
        // Subscribes before start so the first route announcement is captured; the returned id is
        // later passed to await and answers to read route events.
        String routes = post("CallAudio", "addListener", "{\"eventName\":\"route\"}");
        JSONObject started = call("CallAudio", "start", "{}");
        assertEquals("earpiece", started.getString("current"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am().getMode());
        assertNotNull("exclusive focus", audio.getLastAudioFocusRequest());
        assertEquals(KeepAliveService.ACTION_CALL_START, nextServiceAction());
        assertEquals("earpiece", await(routes).getJSONObject("data").getString("current"));

        // Each route change answers with the new current route; the unknown route "fax" is
        // rejected with a message naming it.
        assertEquals("speaker", call("CallAudio", "setSpeaker", "{\"on\":true}").getString("current"));
        assertEquals("неизвестный маршрут: fax",
                reject("CallAudio", "setRoute", "{\"route\":\"fax\"}").getString("message"));
        assertEquals("earpiece", call("CallAudio", "setRoute", "{\"route\":\"earpiece\"}").getString("current"));
        JSONObject route = call("CallAudio", "getRoute", "{}");
        assertEquals("[\"earpiece\",\"speaker\"]", route.getJSONArray("available").toString());

        // A Bluetooth SCO device is added both as a communication device and as an output device.
        // Idling the main looper for two seconds lets delayed route handling run, and the newest
        // route event must then mention bt.
        audio.addAvailableCommunicationDevice(device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO), true);
        audio.addOutputDevice(device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        List<JSONObject> events = answers(routes);
        assertTrue(events.toString(), events.get(events.size() - 1).toString().contains("\"bt\""));

        // Turning mixing on abandons the focus request taken at start, so an abandoned request
        // must now be recorded.
        assertTrue(call("CallAudio", "setMix", "{\"mix\":true}").getBoolean("ok"));
        assertNotNull("focus released for mixing", audio.getLastAbandonedAudioFocusRequest());
        // While the session runs, keepMusicPlaying reports inCall; after stop the key is missing
        // altogether.
        assertTrue(call("CallAudio", "keepMusicPlaying", "{}").getBoolean("inCall"));
        // Camera on is passed to KeepAliveService as ACTION_CALL_CAMERA with an on extra of true.
        call("CallAudio", "setCamera", "{\"on\":true}");
        Intent camera = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.ACTION_CALL_CAMERA, camera.getAction());
        assertTrue(camera.getBooleanExtra("on", false));

        // Stop returns the mode to MODE_NORMAL and tells the service the call has ended.
        call("CallAudio", "stop", "{}");
        assertEquals(AudioManager.MODE_NORMAL, am().getMode());
        assertEquals(KeepAliveService.ACTION_CALL_STOP, nextServiceAction());
        assertFalse(call("CallAudio", "keepMusicPlaying", "{}").has("inCall"));
    }

    @Test
    public void permissionsAskMicrophoneThenCamera() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch(launcherIntent());
        String id = post("CallAudio", "requestCallPermissions", "{\"video\":true}");
        answerPermission(Manifest.permission.CAMERA, false);
        JSONObject answer = await(id).getJSONObject("data");
        assertTrue(answer.getBoolean("microphone"));
        assertFalse(answer.getBoolean("camera"));
        call("CallAudio", "openAppSettings", "{}");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    /**
     * Worked cases for choose(available, requested, remembered[, flag]). An available requested
     * route wins: speaker beats remembered wired. With no request, the remembered wired is chosen.
     * An unavailable request, usb, with nothing remembered gives bt. With only earpiece and
     * speaker, the flag picks speaker for true and earpiece for false. An empty list still yields
     * speaker. routeOfDevice maps a BLE headset to bt, a USB headset to wired, and a plain USB
     * device to null.
     */
    @Test
    public void routeChoiceRules() {
        List<String> all = Arrays.asList("earpiece", "speaker", "wired", "bt");
        assertEquals("speaker", CallAudioPlugin.choose(all, "speaker", "wired"));
        assertEquals("remembered headset", "wired", CallAudioPlugin.choose(all, null, "wired"));
        assertEquals("bt", CallAudioPlugin.choose(all, "usb", null));
        assertEquals("speaker", CallAudioPlugin.choose(Arrays.asList("earpiece", "speaker"), null, null, true));
        assertEquals("earpiece", CallAudioPlugin.choose(Arrays.asList("earpiece", "speaker"), null, null, false));
        assertEquals("speaker", CallAudioPlugin.choose(Arrays.asList(), null, null));
        assertEquals("bt", CallAudioPlugin.routeOfDevice(device(AudioDeviceInfo.TYPE_BLE_HEADSET)));
        assertEquals("wired", CallAudioPlugin.routeOfDevice(device(AudioDeviceInfo.TYPE_USB_HEADSET)));
        assertEquals(null, CallAudioPlugin.routeOfDevice(device(AudioDeviceInfo.TYPE_USB_DEVICE)));
    }
}
