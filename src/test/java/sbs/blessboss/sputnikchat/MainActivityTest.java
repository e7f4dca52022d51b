/*
 * Checks MainActivity through the harness. A destroyed activity parks its WebView and Capacitor
 * Bridge in KeepAliveService for the next activity to reuse. Launch and new-intent extras reach
 * the page as events, with take-methods handing each value out once. Back presses ask the page
 * first, and the crash handler saves a report that lastCrash returns. The WebChromeClient tests
 * drive file choosing, camera capture into a FileProvider file, and WebView media permission
 * requests with hand-made FileChooserParams and PermissionRequest stubs.
 */
package sbs.blessboss.sputnikchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class MainActivityTest extends AppHarness {
    @Test
    public void destroyedActivityParksWebViewAndNextOneReattachesIt() {
        launch(launcherIntent());
        WebView first = webView();
        Bridge bridge = activity.getBridge();
        // After a full pause, stop and destroy, the bridge is kept by KeepAliveService; the next
        // launch must reuse the very same WebView and bridge, with the bridge's context moved to
        // the new activity.
        controller.pause().stop().destroy();
        assertTrue(KeepAliveService.hasParked());
        assertSame(bridge, KeepAliveService.liveBridge());
        launch(launcherIntent());
        assertSame(first, webView());
        assertSame(bridge, activity.getBridge());
        assertSame(activity, bridge.getContext());
    }

    @Test
    public void callAndOpenChatExtrasReachThePage() throws Exception {
        // An extra present at launch fires the page event with detail 'open', and takeCallAction
        // then returns it.
        launch(launcherIntent().putExtra("sputnik_call", "open"));
        assertTrue(events("sputnik-call-intent").get(0).contains("detail:'open'"));
        assertEquals("open", call("KeepAlive", "takeCallAction", "{}").getString("action"));

        // A hangup action is not forwarded, so the event count stays at one.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("sputnik_call", "hangup"));
        settle();
        assertEquals("other call actions are ignored", 1, events("sputnik-call-intent").size());

        // The peer value loses its quote, semicolon and parentheses on the way to the page: the
        // address with ');alert(1)// appended arrives as the address followed by alert1//, both in
        // the event detail and from takeOpenChat.
        controller.newIntent(new Intent(app, MainActivity.class)
                .putExtra("sputnik_open_peer", "bob@example.org');alert(1)//"));
        settle();
        assertTrue(events("sputnik-open-chat").get(0).contains("detail:'bob@example.orgalert1//'"));
        assertEquals("bob@example.orgalert1//", call("KeepAlive", "takeOpenChat", "{}").getString("peer"));
        // A second take returns an empty peer.
        assertEquals("taken once", "", call("KeepAlive", "takeOpenChat", "{}").getString("peer"));
    }

    @Test
    public void reattachedLaunchHandsEachExtraToThePageOnce() throws Exception {
        launch(launcherIntent());
        controller.pause().stop().destroy();
        // Relaunching onto the parked WebView with both extras must fire each event exactly once.
        launch(launcherIntent().putExtra("sputnik_open_peer", "oscar@orbit.example")
                .putExtra("sputnik_call", "accept"));
        assertEquals(1, events("sputnik-open-chat").size());
        assertEquals(1, events("sputnik-call-intent").size());
    }

    @Test
    public void backAsksThePageThenMovesTaskBack() {
        launch(launcherIntent());
        // Back runs page JavaScript mentioning sputnikback. A callback answer of "true" means the
        // page handled it and the task stays. "false" moves the task to the back.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("sputnikback"));
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse("the page handled back", shadowOf(activity).isTaskMovedToBack());
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void uncaughtExceptionLeavesReportForLastCrashOnce() throws Exception {
        launch(launcherIntent());
        // The handler installed by the first launch must still be the default after a relaunch,
        // not replaced by a new one.
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        controller.pause().stop().destroy();
        launch(launcherIntent());
        assertSame("a recreated activity keeps the handler", h, Thread.getDefaultUncaughtExceptionHandler());
        // The default is cleared before the handler is invoked by hand, and whatever its chained
        // call throws is swallowed.
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            h.uncaughtException(new Thread("worker-7"), new IllegalStateException("boom"));
        } catch (Throwable chained) {
            // the previous handler runs after the report is saved
        }
        // The report holds the thread name and the exception with its message; reading it clears
        // it, so the next read is empty.
        String text = call("KeepAlive", "lastCrash", "{}").getString("text");
        assertTrue(text, text.contains("worker-7") && text.contains("IllegalStateException: boom"));
        assertEquals("", call("KeepAlive", "lastCrash", "{}").getString("text"));
    }

    /**
     * Stub chooser parameters in multiple-open mode; createIntent uses only the first accept type,
     * so an empty types array would throw.
     */
    private static WebChromeClient.FileChooserParams params(boolean capture, String... types) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType(types[0]);
            }
        };
    }

    @Test
    public void fileInputOpensPickerAndHandsBackChosenUris() {
        launch(launcherIntent());
        AtomicReference<Uri[]> got = new AtomicReference<>();
        WebChromeClient client = shadowOf(webView()).getWebChromeClient();
        // Returning true means the client will call back; the picker's result URI comes back as
        // the only element.
        assertTrue(client.onShowFileChooser(webView(), got::set, params(false, "*/*")));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        Uri chosen = Uri.parse("content://docs/1");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        assertEquals(chosen, got.get()[0]);
    }

    @Test
    public void captureAsksCameraThenHandsBackFileProviderUri() throws Exception {
        // Registering a resolver for IMAGE_CAPTURE makes a camera app available to the capture
        // path.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        launch(launcherIntent());
        // Starts with an empty array so a later null shows that a cancel was reported as null.
        AtomicReference<Uri[]> got = new AtomicReference<>(new Uri[0]);
        WebChromeClient client = shadowOf(webView()).getWebChromeClient();
        client.onShowFileChooser(webView(), got::set, params(true, "image/*"));
        // The camera permission prompt is answered first; only then is the capture activity
        // started, with EXTRA_OUTPUT under the app's fileprovider authority.
        answerPermission(Manifest.permission.CAMERA, true);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("sbs.blessboss.sputnikchat.fileprovider", out.getAuthority());
        // The output file already exists in the link-capture cache folder. The test writes a JPEG
        // start marker and two bytes into it as camera output. RESULT_OK with no data then hands
        // back the output URI.
        File[] files = new File(app.getCacheDir(), "link-capture").listFiles();
        try (FileOutputStream jpeg = new FileOutputStream(files[0])) {
            jpeg.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2});
        }
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(out, got.get()[0]);

        // This time no prompt is answered before the capture intent is read. Cancelling must
        // report null and leave the link-capture folder empty.
        client.onShowFileChooser(webView(), got::set, params(true, "image/*"));
        capture = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertNull("cancelled", got.get());
        assertEquals("cancelled capture file removed", 0, new File(app.getCacheDir(), "link-capture").listFiles().length);
    }

    /**
     * Stub request that only records what the client grants or denies.
     */
    private static final class Request extends PermissionRequest {
        final Uri origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        Request(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void mediaRequestsGrantedOnlyForLocalhostAudioVideo() {
        // Both Android permissions are granted, so only origin and requested resources decide each
        // answer.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        launch(launcherIntent());
        WebChromeClient client = shadowOf(webView()).getWebChromeClient();
        Request local = new Request("https://localhost/", PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        Request other = new Request("https://evil.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        Request midi = new Request("https://localhost/", PermissionRequest.RESOURCE_MIDI_SYSEX);
        // Localhost asking for audio and video is granted both. Another origin asking for audio is
        // denied with nothing granted. A MIDI sysex request from localhost is denied. settle runs
        // pending work before the stubs are read.
        client.onPermissionRequest(local);
        client.onPermissionRequest(other);
        client.onPermissionRequest(midi);
        settle();
        assertNotNull(local.granted);
        assertEquals(2, local.granted.length);
        assertTrue(other.denied && other.granted == null);
        assertTrue(midi.denied);
    }
}
