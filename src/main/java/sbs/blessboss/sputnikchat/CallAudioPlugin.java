/*
 * Capacitor plugin that lets the web layer run call audio on Android: it requests microphone,
 * camera and Bluetooth permissions, switches the device into voice-communication mode and picks an
 * output route among earpiece, speaker, wired and Bluetooth headsets. Calls to start must come
 * first; setSpeaker, setRoute and setMix only report state while no call is active. Device
 * callbacks, a SCO broadcast receiver and a communication-device listener feed main-looper tasks
 * that call reroute, which picks a route with choose, applies it and sends a "route" event when
 * the state changes. Shared routing state is guarded by the plugin object's monitor, and Bluetooth
 * permission requests check audioGeneration so a stale dialog result cannot act on a newer or
 * ended call.
 */
package sbs.blessboss.sputnikchat;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registers the plugin under the JS name "CallAudio"; the aliases here are the names passed to
 * requestPermissionForAlias by ask and askBluetooth.
 */
@CapacitorPlugin(
    name = "CallAudio",
    permissions = {
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }),
        @Permission(alias = "camera", strings = { Manifest.permission.CAMERA }),
        // Needed for Bluetooth routing on Android 12+.
        @Permission(alias = "bluetooth", strings = { "android.permission.BLUETOOTH_CONNECT" }),
    }
)
public class CallAudioPlugin extends Plugin {

    // Audio mode captured by startAudio only when a call goes from inactive to active, and written
    // back by stopAudio.
    private int savedMode = AudioManager.MODE_NORMAL;
    // True between a successful startAudio and stopAudio; posted tasks and listeners return early
    // when it is false.
    private boolean active = false;
    // Set once by handleOnDestroy; after that, start requests and pending Bluetooth permission
    // callbacks are rejected.
    private boolean destroyed = false;
    // When true, choose prefers the speaker over the earpiece when no headset is present; it
    // defaults to the mix flag unless the caller passes defaultSpeaker.
    private boolean defaultSpeaker = false;
    // Mix mode flag: on API 31+ reroute leaves the communication device to the system as long as
    // the user has made no explicit choice.
    private boolean systemDefaultRoute = false;
    // Last state sent to the keep-alive service, so CALL_START and CALL_STOP are sent only on a
    // change.
    private boolean microphoneActive = false;
    // Latest keepScreenOn request; UI-thread posts that no longer match it are dropped.
    private boolean screenRequested = false;
    // Bumped on each new call start and on each stop, so a Bluetooth permission result from an
    // earlier call can be recognised as expired.
    private long audioGeneration = 0;
    // Maps a pending call's callback id to the audioGeneration at the time the Bluetooth dialog
    // was shown.
    private final Map<String, Long> bluetoothActions = new HashMap<>();
    // Exclusive call audio focus.
    private AudioFocusRequest focusRequest;

    // Route names shared with the JS side; routeOf maps device types onto these four strings.
    static final String R_EAR = "earpiece";
    static final String R_SPEAKER = "speaker";
    static final String R_BT = "bt";
    static final String R_WIRED = "wired";

    // Explicit user route choice; null means automatic audio routing.
    private String userChoice = null;
    // Last connected headset route.
    private String lastHeadset = null;
    // Current output route (earpiece | speaker | wired | bt): ground truth for the UI.
    private String currentRoute = R_EAR;
    // JSON of the last emitted route state; emitRoute skips events whose JSON matches it.
    private String lastEmitted = null;
    // Limits the automatic SCO retry after a failure to one per route selection or per newly added
    // Bluetooth device.
    private boolean scoRetried = false;
    // Legacy Bluetooth SCO audio-session lifecycle.
    private boolean scoRequested = false;
    // Pre-31 SCO link state; it is set from the sticky broadcast and from
    // SCO_AUDIO_STATE_CONNECTED, and cleared by stopBtSco.
    private boolean scoConnected = false;
    // When set on pre-31 devices, reroute leaves Bluetooth out of the routes passed to choose
    // until a forced reroute or a new Bluetooth device clears it.
    private boolean scoFailed = false;

    // Non-null while registered; together with scoReceiver and commListener it stops watchDevices
    // from registering twice.
    private AudioDeviceCallback deviceCallback;
    // Registered only below API 31; it forwards SCO audio state changes to onScoState.
    private BroadcastReceiver scoReceiver;
    // API 31+ communication-device source of truth.
    private Object commListener;
    // Ids of devices already seen, so a device reported again by the added callback does not
    // change lastHeadset.
    private final Set<Integer> knownDevices = new HashSet<>();
    // Main-looper handler that runs every delayed task and receives device callbacks.
    private final Handler main = new Handler(Looper.getMainLooper());

    // Reroute without forcing: the route is reapplied only if the chosen route differs from what
    // the system reports.
    private final Runnable rerouteTask = () -> {
        synchronized (CallAudioPlugin.this) {
            if (!active) return;
            try {
                reroute(am(), false);
            } catch (Exception e) {
                Log.w("SputnikChat", "маршрут звука: " + e);
            }
        }
    };

    // Forced reroute after an SCO failure; forcing clears scoFailed, so Bluetooth is tried again
    // once.
    private final Runnable scoRetryTask = () -> {
        synchronized (CallAudioPlugin.this) {
            if (!active) return;
            try {
                reroute(am(), true);
            } catch (Exception e) {
                Log.w("SputnikChat", "повтор SCO: " + e);
            }
        }
    };

    // Runs 8 seconds after startBluetoothSco; if the SCO link is still pending, it is handled like
    // a failure through onScoState(-1).
    private final Runnable scoTimeoutTask = () -> {
        synchronized (CallAudioPlugin.this) {
            if (!active || !scoRequested) return;
            onScoState(-1);
        }
    };

    private AudioManager am() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @PluginMethod
    public void requestCallPermissions(PluginCall call) {
        // Treats a missing or null "video" option as an audio-only call.
        boolean video = Boolean.TRUE.equals(call.getBoolean("video", false));
        boolean mic = has(Manifest.permission.RECORD_AUDIO);
        // Camera is needed only for video calls; for audio-only calls it counts as satisfied.
        boolean cam = !video || has(Manifest.permission.CAMERA);
        if (mic && cam) { resolvePerms(call); return; }
        // Asks for the microphone first; permsCallback then asks for the camera if still needed.
        // If the microphone is already granted, only the camera is asked and permsCallback2
        // resolves directly.
        ask(mic ? "camera" : "microphone", call, mic ? "permsCallback2" : "permsCallback");
    }

    // Shows the system dialog for one permission alias and names the callback method that runs
    // afterwards.
    private void ask(String alias, PluginCall call, String callbackName) {
        // If the permission dialog cannot be shown, resolve with the current
        // state and point the caller to the settings screen.
        try {
            requestPermissionForAlias(alias, call, callbackName);
        } catch (Throwable t) {
            Log.w("SputnikChat", "системный диалог разрешений недоступен: " + t);
            JSObject ret = new JSObject();
            ret.put("microphone", has(Manifest.permission.RECORD_AUDIO));
            ret.put("camera", has(Manifest.permission.CAMERA));
            ret.put("needsSettings", true);
            call.resolve(ret);
        }
    }

    @PermissionCallback
    private void permsCallback(PluginCall call) {
        boolean video = Boolean.TRUE.equals(call.getBoolean("video", false));
        // Requests the camera only when the microphone was granted; if the microphone was denied,
        // the call resolves with the denial instead of asking again.
        if (has(Manifest.permission.RECORD_AUDIO) && video && !has(Manifest.permission.CAMERA)) {
            ask("camera", call, "permsCallback2");
        } else {
            resolvePerms(call);
        }
    }

    @PermissionCallback
    private void permsCallback2(PluginCall call) {
        resolvePerms(call);
    }

    // Resolves with the current grant state of both permissions, whatever the dialogs returned.
    private void resolvePerms(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("microphone", has(Manifest.permission.RECORD_AUDIO));
        ret.put("camera", has(Manifest.permission.CAMERA));
        call.resolve(ret);
    }

    // Opens the app's system settings screen so a denied permission can be
    // granted again.
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("не открыть настройки: " + e.getMessage());
        }
    }

    private boolean has(String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    // Below API 31 no runtime permission guards Bluetooth routing, so the check passes.
    private boolean bluetoothAllowed() {
        return Build.VERSION.SDK_INT < 31 || has("android.permission.BLUETOOTH_CONNECT");
    }

    // Returns true when the call has been handled here, either rejected or waiting on the
    // permission dialog, and false when the caller should go on at once, including when the dialog
    // cannot be shown.
    private synchronized boolean askBluetooth(PluginCall call, String callbackName) {
        if (destroyed) {
            call.reject("audio plugin destroyed");
            return true;
        }
        if (bluetoothAllowed()) return false;
        // Stores the generation before showing the dialog so resumeBluetoothAction can tell
        // whether the call it belongs to is still current.
        bluetoothActions.put(call.getCallbackId(), audioGeneration);
        try {
            requestPermissionForAlias("bluetooth", call, callbackName);
            return true;
        } catch (Throwable t) {
            // The dialog failed, so no callback will arrive; the entry is removed and the action
            // goes on without Bluetooth.
            bluetoothActions.remove(call.getCallbackId());
            Log.w("SputnikChat", "Bluetooth permission dialog unavailable");
            return false;
        }
    }

    // Removes the pending entry and lets the action go on only if the plugin is alive and no start
    // or stop happened in between.
    private boolean resumeBluetoothAction(PluginCall call) {
        Long generation = bluetoothActions.remove(call.getCallbackId());
        // Example: a start waits on the dialog with generation 3, then stop runs and makes it 4;
        // the callback sees 3 != 4 and rejects with "audio action expired".
        if (destroyed || generation == null || generation != audioGeneration) {
            call.reject("audio action expired");
            return false;
        }
        return true;
    }

    // Holds exclusive voice-call focus; at most one request is kept.
    private void requestExclusive(AudioManager audio) {
        // A second call while focus is held does nothing, so abandonExclusive always releases the
        // one request that was made.
        if (focusRequest != null) return;
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();
        // Transient exclusive gain asks other apps to stop playing for the length of the call.
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(attrs)
            .build();
        audio.requestAudioFocus(focusRequest);
    }

    private void abandonExclusive(AudioManager audio) {
        if (focusRequest != null) {
            audio.abandonAudioFocusRequest(focusRequest);
            focusRequest = null;
        }
    }

    // Enters voice-communication mode and routes to an available endpoint;
    // {speaker} selects the speakerphone.
    @PluginMethod
    public void start(PluginCall call) {
        // Audio starts only after the Bluetooth permission is settled, so the first route choice
        // can already include a Bluetooth headset.
        if (askBluetooth(call, "startBluetoothCallback")) return;
        startAudio(call);
    }

    @PermissionCallback
    private synchronized void startBluetoothCallback(PluginCall call) {
        if (!resumeBluetoothAction(call)) return;
        startAudio(call);
    }

    // Starts or updates call audio. Options given again during an active call refresh the speaker
    // defaults and mix mode, but keep the saved mode and the route choice.
    private void startAudio(PluginCall call) {
        synchronized (CallAudioPlugin.this) {
        AudioManager audio = am();
        boolean speaker = Boolean.TRUE.equals(call.getBoolean("speaker", false));
        boolean mix = Boolean.TRUE.equals(call.getBoolean("mix", false));
        try {
            synchronized (this) {
                if (destroyed) { call.reject("audio plugin destroyed"); return; }
                // Per-call state is reset only on the inactive-to-active switch, so a repeated
                // start during a call keeps the user's route choice.
                if (!active) {
                    audioGeneration++;
                    savedMode = audio.getMode();
                    // The "speaker" option starts as an explicit user choice; otherwise routing
                    // stays automatic.
                    userChoice = speaker ? R_SPEAKER : null;
                    lastHeadset = null;
                    scoRetried = false;
                    scoFailed = false;
                }
                // Example: start with mix=true and no defaultSpeaker gives defaultSpeaker=true, so
                // with no headset the speaker wins over the earpiece.
                defaultSpeaker = Boolean.TRUE.equals(call.getBoolean("defaultSpeaker", mix));
                systemDefaultRoute = mix;
            }
            // In mix mode focus is not taken, so other audio keeps playing.
            if (!mix) requestExclusive(audio);
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);

            JSObject state;
            synchronized (this) {
                active = true;
                // Device watchers are registered before the first reroute so that no change
                // between the two steps is missed.
                watchDevices(audio);
                // A forced reroute applies the chosen route even if the system already reports it.
                List<String> avail = reroute(audio, true);
                state = routeState(avail);
                state.put("speaker", R_SPEAKER.equals(currentRoute));
                state.put("bluetooth", R_BT.equals(currentRoute));
            }
            // The screen is kept on only in exclusive calls.
            keepScreenOn(!mix);
            // The microphone defaults to on, which starts the keep-alive service with CALL_START.
            setMicrophoneActive(Boolean.TRUE.equals(call.getBoolean("microphone", true)));
            state.put("ok", true);
            call.resolve(state);
        } catch (Exception e) {
            // On any failure everything done so far is undone by stopAudio before the call is
            // rejected.
            stopAudio();
            call.reject(e.getMessage() != null ? e.getMessage() : "audio start failed");
        }
        }
    }

    // {on} manually selects the speakerphone, or returns to automatic routing.
    @PluginMethod
    public void setSpeaker(PluginCall call) {
        // Turning the speaker on cannot need Bluetooth; turning it off may fall back to a
        // Bluetooth headset, so only that case asks for permission.
        if (!Boolean.TRUE.equals(call.getBoolean("on", false)) && askBluetooth(call, "speakerBluetoothCallback")) return;
        selectSpeaker(call);
    }

    @PermissionCallback
    private synchronized void speakerBluetoothCallback(PluginCall call) {
        if (!resumeBluetoothAction(call)) return;
        selectSpeaker(call);
    }

    private void selectSpeaker(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        try {
            JSObject state;
            synchronized (this) {
                // With no active call the request only reports routes and changes no state.
                if (!active) { call.resolve(routeState(availableRoutes(am()))); return; }
                // Turning the speaker off clears the user choice and goes back to automatic
                // priority rather than to the earpiece.
                userChoice = on ? R_SPEAKER : null;
                List<String> avail = reroute(am(), true);
                state = routeState(avail);
                state.put("speaker", R_SPEAKER.equals(currentRoute));
            }
            call.resolve(state);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "speaker failed");
        }
    }

    // {route: bt | wired | earpiece | speaker} sets the user's route choice.
    @PluginMethod
    public void setRoute(PluginCall call) {
        String route = call.getString("route", null);
        // Only the four route names are accepted; null or anything else is rejected before any
        // state changes.
        if (!R_BT.equals(route) && !R_WIRED.equals(route) && !R_EAR.equals(route) && !R_SPEAKER.equals(route)) {
            call.reject("неизвестный маршрут: " + route); return;
        }
        // Only a Bluetooth choice needs the permission; other routes go straight on.
        if (R_BT.equals(route) && askBluetooth(call, "routeBluetoothCallback")) return;
        selectRoute(call);
    }

    @PermissionCallback
    private synchronized void routeBluetoothCallback(PluginCall call) {
        if (!resumeBluetoothAction(call)) return;
        selectRoute(call);
    }

    private void selectRoute(PluginCall call) {
        String route = call.getString("route", null);
        try {
            JSObject state;
            synchronized (this) {
                if (!active) { call.resolve(routeState(availableRoutes(am()))); return; }
                userChoice = route;
                // A fresh explicit choice allows one new SCO retry.
                scoRetried = false;
                List<String> avail = reroute(am(), true);
                state = routeState(avail);
            }
            call.resolve(state);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "route failed");
        }
    }

    // Signals camera on/off to the keep-alive service.
    @PluginMethod
    public void setCamera(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        try {
            // The camera flag is passed to the keep-alive service as the boolean extra "on".
            callService("sbs.blessboss.sputnikchat.CALL_CAMERA", on);
            JSObject ret = new JSObject();
            ret.put("ok", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "camera signal failed");
        }
    }

    // {mix} toggles mixing with other audio: releases exclusive focus and lets
    // the system choose the default route.
    @PluginMethod
    public void setMix(PluginCall call) {
        boolean mix = Boolean.TRUE.equals(call.getBoolean("mix", false));
        AudioManager audio = am();
        try {
            synchronized (this) {
                // Without an active call, mix changes are accepted but nothing is applied.
                if (!active) { JSObject ret = new JSObject(); ret.put("ok", true); call.resolve(ret); return; }
                // Mixing gives up exclusive focus, and leaving mix takes it again.
                if (mix) abandonExclusive(audio);
                else requestExclusive(audio);
                defaultSpeaker = Boolean.TRUE.equals(call.getBoolean("defaultSpeaker", mix));
                // Forces a reroute only on the switch into mix mode. Example: mix goes false to
                // true, so force is true and the communication device is cleared; a repeated
                // mix=true gives false and the system route is left as it is.
                boolean forceDefaultRoute = mix && !systemDefaultRoute;
                systemDefaultRoute = mix;
                reroute(audio, forceDefaultRoute);
                setMicrophoneActive(Boolean.TRUE.equals(call.getBoolean("microphone", true)));
                keepScreenOn(!mix);
            }
            JSObject ret = new JSObject(); ret.put("ok", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "mix failed");
        }
    }

    // Current route + available routes, read directly from the system.
    @PluginMethod
    public void getRoute(PluginCall call) {
        // Reads the route fresh from the system and also refreshes currentRoute, so later events
        // start from the live state.
        AudioManager audio = am();
        JSObject state;
        synchronized (this) {
            List<String> avail = availableRoutes(audio);
            currentRoute = readCurrent(audio, avail);
            state = routeState(avail);
        }
        call.resolve(state);
    }

    // Releases call audio settings while no call is active; during an active
    // call it only reports inCall.
    @PluginMethod
    public void keepMusicPlaying(PluginCall call) {
        // During a call this changes nothing, so the call's routing is not torn down.
        AudioManager audio = am();
        synchronized (this) {
            if (active) {
                JSObject ret = new JSObject();
                ret.put("ok", true);
                ret.put("inCall", true);
                call.resolve(ret);
                return;
            }
        }
        // With no call active it still resets mode, SCO, communication device, speakerphone and
        // focus, in case a call was left half torn down.
        unwatchDevices(audio);
        try {
            abandonExclusive(audio);
            stopBtSco(audio);
            if (Build.VERSION.SDK_INT >= 31) audio.clearCommunicationDevice();
            audio.setMode(AudioManager.MODE_NORMAL);
            audio.setSpeakerphoneOn(false);
        } catch (Exception ignored) {}
        JSObject ret = new JSObject(); ret.put("ok", true);
        call.resolve(ret);
    }

    // Restore the previous audio mode and route.
    @PluginMethod
    public void stop(PluginCall call) {
        stopAudio();
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    // Sends CALL_START or CALL_STOP to the keep-alive service only when the requested state
    // differs from the last one sent.
    private void setMicrophoneActive(boolean active) {
        if (microphoneActive == active) return;
        microphoneActive = active;
        callService(active ? "sbs.blessboss.sputnikchat.CALL_START" : "sbs.blessboss.sputnikchat.CALL_STOP");
    }

    // Tears down call audio; it can be called repeatedly, and the device-level steps run only if a
    // call was active.
    private void stopAudio() {
        synchronized (CallAudioPlugin.this) {
            // Bumped on every stop so pending Bluetooth permission callbacks from the call being
            // ended are rejected.
            audioGeneration++;
            AudioManager audio = am();
            boolean wasActive;
            synchronized (this) {
                wasActive = active;
                // Cleared first so tasks already queued on the main thread return early instead of
                // rerouting during the teardown.
                active = false;
            }
            unwatchDevices(audio);
            // SCO is stopped before the mode is restored, so the Bluetooth link is released while
            // still in communication mode.
            if (wasActive) stopBtSco(audio);
            if (wasActive && Build.VERSION.SDK_INT >= 31) {
                try { audio.clearCommunicationDevice(); } catch (Exception ignored) {}
            }
            if (wasActive) {
                try { audio.setSpeakerphoneOn(false); } catch (Exception ignored) {}
            }
            // Focus is released even when inactive, covering a failed start that took focus before
            // setting active.
            try { abandonExclusive(audio); } catch (Exception ignored) {}
            if (wasActive) {
                try { audio.setMode(savedMode); } catch (Exception ignored) {}
            }
            // Route preferences reset so the next start begins from automatic routing.
            synchronized (this) {
                active = false;
                userChoice = null;
                lastHeadset = null;
                lastEmitted = null;
                defaultSpeaker = false;
                systemDefaultRoute = false;
            }
            keepScreenOn(false);
            setMicrophoneActive(false);
        }
    }

    @Override
    protected void handleOnDestroy() {
        synchronized (CallAudioPlugin.this) {
            // Marks the plugin destroyed and drops pending permission actions before the teardown,
            // so callbacks that arrive late are rejected.
            destroyed = true;
            bluetoothActions.clear();
        }
        stopAudio();
        super.handleOnDestroy();
    }

    // --- Routing and device tracking ------------------------------------

    static String routeOf(int type) {
        // Maps a device type to a route name; hearing aids and LE headsets count as Bluetooth, USB
        // headsets as wired, and other types give null and are ignored.
        switch (type) {
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_HEARING_AID:
            case AudioDeviceInfo.TYPE_BLE_HEADSET: return R_BT;
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return R_WIRED;
            case AudioDeviceInfo.TYPE_USB_HEADSET: return R_WIRED;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return R_SPEAKER;
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return R_EAR;
            default: return null;
        }
    }

    // Before API 31, a generic USB device counts as a wired route only when it
    // is an output.
    static String routeOfDevice(AudioDeviceInfo device) {
        if (device == null) return null;
        int type = device.getType();
        // Below API 31 a plain USB audio device is treated as wired only when it outputs sound;
        // otherwise it is ignored.
        if (type == AudioDeviceInfo.TYPE_USB_DEVICE && Build.VERSION.SDK_INT < 31) {
            return device.isSink() ? R_WIRED : null;
        }
        return routeOf(type);
    }

    // Priority: user choice, remembered headset, bt, wired, speaker (only with
    // defaultSpeaker), earpiece, and speaker as the last resort.
    static String choose(List<String> available, String userChoice, String headsetPref) {
        return choose(available, userChoice, headsetPref, false);
    }

    static String choose(List<String> available, String userChoice, String headsetPref,
            boolean defaultSpeaker) {
        // Example: available [bt, earpiece, speaker], userChoice "wired", headsetPref null; wired
        // is missing, so the choice moves on and "bt" is returned. With [earpiece, speaker] and
        // defaultSpeaker true, "speaker" is returned.
        if (userChoice != null && available.contains(userChoice)) return userChoice;
        if (headsetPref != null && available.contains(headsetPref)) return headsetPref;
        if (available.contains(R_BT)) return R_BT;
        if (available.contains(R_WIRED)) return R_WIRED;
        if (defaultSpeaker && available.contains(R_SPEAKER)) return R_SPEAKER;
        if (available.contains(R_EAR)) return R_EAR;
        // Speaker is the last fallback even if missing from the list, though availableRoutes
        // always includes it.
        return R_SPEAKER;
    }

    // Builds the ordered, de-duplicated list of routes from live devices. API 31+ uses
    // communication devices and older versions use outputs; Bluetooth is left out without
    // permission.
    private List<String> availableRoutes(AudioManager audio) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                for (AudioDeviceInfo d : audio.getAvailableCommunicationDevices()) {
                    String r = routeOfDevice(d);
                    if (r != null && (!R_BT.equals(r) || bluetoothAllowed())) set.add(r);
                }
            } else {
                for (AudioDeviceInfo d : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    String r = routeOfDevice(d);
                    if (r != null && (!R_BT.equals(r) || bluetoothAllowed())) set.add(r);
                }
            }
        } catch (Exception e) {
            // If the main query throws, it falls back to plain outputs and leaves Bluetooth out
            // entirely.
            try {
                for (AudioDeviceInfo d : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    String r = routeOfDevice(d);
                    if (r != null && !R_BT.equals(r)) set.add(r);
                }
            } catch (Exception ignored) {}
        }
        // Below API 31 a plugged-in wired headset takes over the earpiece path, so the earpiece is
        // not offered as a separate route.
        if (Build.VERSION.SDK_INT < 31 && set.contains(R_WIRED)) {
            set.remove(R_EAR);
        }
        // Speaker is always offered, added last so it keeps its place when already present.
        set.add(R_SPEAKER);
        return new ArrayList<>(set);
    }

    // Reports the route in use. The API 31+ communication device comes first, then a live SCO link
    // and then the speakerphone flag; if none answers, it infers wired, earpiece or speaker from
    // what is available.
    private String readCurrent(AudioManager audio, List<String> avail) {
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                String cur = routeOfDevice(audio.getCommunicationDevice());
                if (cur != null) return cur;
            }
            // Both the plugin's own SCO state and the system flag must agree before Bluetooth is
            // reported.
            if (scoConnected && audio.isBluetoothScoOn()) return R_BT;
            if (audio.isSpeakerphoneOn()) return R_SPEAKER;
        } catch (Exception ignored) {}
        // Without a speaker or SCO signal, a present wired headset is assumed to carry the audio.
        if (avail.contains(R_WIRED)) return R_WIRED;
        return avail.contains(R_EAR) ? R_EAR : R_SPEAKER;
    }

    // Select a route from the live device list and apply it when forced or when
    // the current route differs from the chosen one.
    private synchronized List<String> reroute(AudioManager audio, boolean force) {
        // Reroutes and returns the available list. An explicit choice whose device has gone is
        // dropped, falling back to automatic priority.
        List<String> avail = availableRoutes(audio);

        boolean userLostRoute = userChoice != null && !avail.contains(userChoice);
        if (userLostRoute) userChoice = null;

        // In mix mode without a user choice, the system keeps its default
        // communication device.
        if (systemDefaultRoute && userChoice == null
                && Build.VERSION.SDK_INT >= 31) {
            // The system default is reclaimed only when forced or when the user's device has just
            // disappeared; otherwise the current device is only read back.
            if (force || userLostRoute) {
                try { audio.clearCommunicationDevice(); }
                catch (Exception ignored) {}
            }
            currentRoute = readCurrent(audio, avail);
            emitRoute(avail);
            return avail;
        }

        // A forced reroute gives Bluetooth another chance after an earlier SCO failure.
        if (force) scoFailed = false;
        // The list is copied before Bluetooth is removed, so the emitted list still shows
        // Bluetooth while choose skips it.
        List<String> usable = scoFailed && Build.VERSION.SDK_INT < 31
            ? new ArrayList<>(avail) : avail;
        if (usable != avail) usable.remove(R_BT);
        String pref = choose(usable, userChoice, lastHeadset, defaultSpeaker);
        // currentRoute is set before applying so code called during applyRoute sees the pre-change
        // route.
        String curBefore = readCurrent(audio, avail);
        currentRoute = curBefore;
        if (force || !pref.equals(curBefore)) applyRoute(audio, pref);
        // Read back after applying, since the system may not honour the request; the event shows
        // what is actually in use.
        currentRoute = readCurrent(audio, avail);
        emitRoute(avail);
        return avail;
    }

    // Applies a route. On API 31+ it selects the first matching communication device and does
    // nothing if none matches; older versions use SCO and the speakerphone flag.
    private void applyRoute(AudioManager audio, String route) {
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                AudioDeviceInfo target = null;
                for (AudioDeviceInfo d : audio.getAvailableCommunicationDevices()) {
                    if (route.equals(routeOfDevice(d))) { target = d; break; }
                }
                if (target != null) audio.setCommunicationDevice(target);
            } catch (Exception ignored) {}
            return;
        }

        // Bluetooth below API 31: it reuses a live SCO link, starts only one connection attempt at
        // a time and arms the 8 second timeout.
        if (R_BT.equals(route)) {
            try {
                if (scoConnected) {
                    audio.setBluetoothScoOn(true);
                } else if (!scoRequested) {
                    scoRequested = true;
                    audio.startBluetoothSco();
                    main.removeCallbacks(scoTimeoutTask);
                    main.postDelayed(scoTimeoutTask, 8_000);
                }
            } catch (Exception e) {
                // A failure to start SCO is handled like a dropped link, so a fallback route is
                // applied.
                onScoState(-1);
            }
            // Speakerphone is turned off in every Bluetooth case so audio does not stay on the
            // speaker.
            audio.setSpeakerphoneOn(false);
            return;
        }
        // Earpiece and wired both mean speakerphone off; the system sends audio to the wired
        // headset when one is plugged in.
        stopBtSco(audio);
        audio.setSpeakerphoneOn(R_SPEAKER.equals(route));
    }

    private JSObject routeState(List<String> avail) {
        JSObject ret = new JSObject();
        ret.put("current", currentRoute);
        JSArray arr = new JSArray();
        for (String a : avail) arr.put(a);
        ret.put("available", arr);
        ret.put("active", active);
        // "user" is sent only while an explicit choice is in force; without it the JS side can
        // tell routing is automatic.
        if (userChoice != null) ret.put("user", userChoice);
        return ret;
    }

    private void emitRoute(List<String> avail) {
        JSObject data = routeState(avail);
        String json = data.toString();
        // Identical states are not re-sent, so the repeated reroutes after device changes do not
        // flood listeners.
        if (json.equals(lastEmitted)) return;
        lastEmitted = json;
        notifyListeners("route", data);
    }

    private synchronized void watchDevices(AudioManager audio) {
        // Any registered watcher means watching is already set up, so a repeated start does not
        // register twice.
        if (deviceCallback != null || scoReceiver != null || commListener != null) return;
        knownDevices.clear();
        try {
            // Devices present at start are recorded, so the added callback does not treat them as
            // newly connected headsets.
            for (AudioDeviceInfo d : audio.getDevices(AudioManager.GET_DEVICES_ALL)) knownDevices.add(d.getId());
        } catch (Exception ignored) {}

        deviceCallback = new AudioDeviceCallback() {
            @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
                synchronized (CallAudioPlugin.this) {
                    for (AudioDeviceInfo d : added) {
                        // Only outputs that have not been seen before count; duplicate reports and
                        // input-only devices are skipped.
                        if (!d.isSink() || !knownDevices.add(d.getId())) continue;
                        String r = routeOfDevice(d);
                        // A newly connected headset becomes the preferred route over built-in
                        // outputs.
                        if (R_BT.equals(r) || R_WIRED.equals(r)) lastHeadset = r;
                        // A new Bluetooth device clears earlier SCO failures, so it gets a full
                        // attempt.
                        if (R_BT.equals(r)) { scoFailed = false; scoRetried = false; }
                    }
                }
                // Rerouting is debounced outside the lock instead of running inline for each
                // callback.
                scheduleReroute();
            }

            @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
                synchronized (CallAudioPlugin.this) {
                    for (AudioDeviceInfo d : removed) knownDevices.remove(d.getId());
                }
                scheduleReroute();
            }
        };
        // Callbacks are delivered on the main handler; if registration fails, the field stays null
        // so unwatchDevices skips it.
        try { audio.registerAudioDeviceCallback(deviceCallback, main); }
        catch (Exception e) { deviceCallback = null; }

        if (Build.VERSION.SDK_INT >= 31) {
            watchCommDevice(audio);
            return;
        }

        scoReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // The stored sticky value is handled at registration below, so replaying it here
                // would look like a fresh SCO event.
                if (isInitialStickyBroadcast()) return;
                onScoState(i.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1));
            }
        };
        try {
            IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            Intent sticky = getContext().registerReceiver(scoReceiver, filter);
            // The sticky broadcast gives the SCO state at registration; only CONNECTED counts, and
            // a missing intent means not connected.
            scoConnected = sticky != null
                && sticky.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)
                    == AudioManager.SCO_AUDIO_STATE_CONNECTED;
        }
        catch (Exception e) { scoReceiver = null; }
    }

    private void watchCommDevice(AudioManager audio) {
        if (Build.VERSION.SDK_INT < 31) return;
        // Only updates and emits currentRoute when the system changes the communication device; it
        // does not reroute, so the system's choice is kept.
        AudioManager.OnCommunicationDeviceChangedListener listener = device -> {
            synchronized (CallAudioPlugin.this) {
                if (!active) return;
                List<String> avail = availableRoutes(audio);
                currentRoute = readCurrent(audio, avail);
                emitRoute(avail);
            }
        };
        try {
            // commListener stays null if registration fails, which unwatchDevices checks.
            audio.addOnCommunicationDeviceChangedListener(ContextCompat.getMainExecutor(getContext()), listener);
            commListener = listener;
        } catch (Exception ignored) {}
    }

    private synchronized void unwatchDevices(AudioManager audio) {
        // Pending reroutes, retries and SCO timeouts are cancelled first so none of them runs
        // after teardown.
        main.removeCallbacks(rerouteTask);
        main.removeCallbacks(scoRetryTask);
        main.removeCallbacks(scoTimeoutTask);
        if (deviceCallback != null) {
            try { audio.unregisterAudioDeviceCallback(deviceCallback); }
            catch (Exception ignored) {}
            deviceCallback = null;
        }
        if (scoReceiver != null) {
            try { getContext().unregisterReceiver(scoReceiver); }
            catch (Exception ignored) {}
            scoReceiver = null;
        }
        if (Build.VERSION.SDK_INT >= 31 && commListener != null) {
            try { audio.removeOnCommunicationDeviceChangedListener((AudioManager.OnCommunicationDeviceChangedListener) commListener); }
            catch (Exception ignored) {}
        }
        // Cleared on every version, since on older versions the field is never set.
        commListener = null;
    }

    // Debounces device changes and reroutes twice while devices settle.
    private void scheduleReroute() {
        // Example: each device change cancels pending runs and queues two new ones at 300 and 1500
        // ms; a burst of events within 300 ms therefore leads to one early reroute and one late
        // one after devices settle.
        main.removeCallbacks(rerouteTask);
        main.postDelayed(rerouteTask, 300);
        main.postDelayed(rerouteTask, 1500);
    }

    // Handles SCO state below API 31; -1 marks a timeout or a start error from this class.
    private void onScoState(int state) {
        synchronized (CallAudioPlugin.this) {
            if (!active || Build.VERSION.SDK_INT >= 31) return;
            AudioManager audio = am();
            if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED || state == -1) {
                // SCO failed or dropped: fall back to the best non-Bluetooth
                // route and retry once.
                if (!scoRequested && !scoConnected) return;
                // Marks SCO as failed so reroute keeps choosing non-Bluetooth routes until the
                // retry.
                scoFailed = true;
                stopBtSco(audio);
                List<String> avail = availableRoutes(audio);
                // If the Bluetooth device itself has gone, a normal reroute applies, since choose
                // will not pick it.
                if (!avail.contains(R_BT)) { reroute(audio, false); return; }
                List<String> usable = new ArrayList<>(avail);
                usable.remove(R_BT);
                // A Bluetooth choice or headset preference is left out for this fallback only,
                // without being cleared, so the retry can go back to Bluetooth.
                String fallbackChoice = R_BT.equals(userChoice)
                    ? null : userChoice;
                String headsetFallback = R_BT.equals(lastHeadset)
                    ? null : lastHeadset;
                applyRoute(audio, choose(usable,
                    fallbackChoice, headsetFallback, defaultSpeaker));
                currentRoute = readCurrent(audio, avail);
                emitRoute(avail);
                // Only one retry is scheduled; scoRetried stays set until a new route choice or a
                // new Bluetooth device resets it.
                if (!scoRetried) { scoRetried = true; main.removeCallbacks(scoRetryTask); main.postDelayed(scoRetryTask, 1500); }
            } else if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                // The link is up, so the pending request and its timeout are cleared.
                scoConnected = true;
                scoRequested = false;
                scoFailed = false;
                main.removeCallbacks(scoTimeoutTask);
                List<String> avail = availableRoutes(audio);
                // SCO is used only if Bluetooth is still the chosen route; if the choice moved on
                // while it connected, the link is closed.
                if (avail.contains(R_BT) && R_BT.equals(
                        choose(avail, userChoice, lastHeadset, defaultSpeaker))) {
                    try {
                        audio.setBluetoothScoOn(true);
                        audio.setSpeakerphoneOn(false);
                    } catch (Exception e) {
                        onScoState(-1);
                        return;
                    }
                } else {
                    stopBtSco(audio);
                }
                currentRoute = readCurrent(audio, avail);
                emitRoute(avail);
            }
        }
    }

    private void stopBtSco(AudioManager audio) {
        // stopBluetoothSco is sent when this class started SCO or on any version below 31; on API
        // 31+ without a request, only the SCO flag is turned off.
        boolean wasRequested = scoRequested;
        scoRequested = false;
        scoConnected = false;
        main.removeCallbacks(scoTimeoutTask);
        try {
            audio.setBluetoothScoOn(false);
            if (wasRequested || Build.VERSION.SDK_INT < 31) audio.stopBluetoothSco();
        } catch (Exception ignored) {}
    }

    // Sets or clears the keep-screen-on window flag on the UI thread; the last request wins.
    private synchronized void keepScreenOn(boolean on) {
        screenRequested = on;
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            synchronized (this) {
                // Skips a stale post, and never turns the flag on once the call has ended or the
                // plugin is destroyed.
                if (screenRequested != on || (on && (destroyed || !active))) return;
                if (on) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    private void callService(String action) { callService(action, null); }

    // Starts KeepAliveService as a foreground service with the given action; errors are swallowed,
    // so audio keeps working without the service.
    private void callService(String action, Boolean on) {
        try {
            Intent intent = new Intent(getContext(), KeepAliveService.class);
            intent.setAction(action);
            // "on" is added only when a value is given, as setCamera does; CALL_START and
            // CALL_STOP carry no extra.
            if (on != null) intent.putExtra("on", on.booleanValue());
            ContextCompat.startForegroundService(getContext(), intent);
        } catch (Exception ignored) {}
    }
}
