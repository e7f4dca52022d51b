package sbs.blessboss.sputnikchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Parcel;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

public class PlaybackCaptureTest extends AppHarness {
    /**
     * The system's side of a granted projection: answers every call on the token with success
     * (and true where a boolean is asked, e.g. canProjectAudio). Counts the calls.
     */
    static final class ProjectionToken extends Binder {
        final AtomicInteger calls = new AtomicInteger();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            calls.incrementAndGet();
            if (reply != null) {
                reply.writeNoException();
                reply.writeInt(1);
            }
            return true;
        }
    }

    /** Answers the consent screen that the plugin opened. */
    private Intent consentRequest() {
        ShadowActivity.IntentForResult req = waitFor(() -> shadowOf(activity).getNextStartedActivityForResult());
        Intent expected = app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        assertEquals(expected.getComponent(), req.intent.getComponent());
        return req.intent;
    }

    /** Gives the consent with the token, as the system does; returns the service the plugin started. */
    private Intent consentWith(ProjectionToken token) {
        Intent data = new Intent();
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        shadowOf(activity).receiveResult(consentRequest(), Activity.RESULT_OK, data);
        settle();
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Permission and consent given: the projection is taken under the mediaProjection foreground
     * type and the playback-capture recorder is built. Robolectric can hand out the projection (from
     * the consent result's token) but not the recorder: AudioRecord.Builder registers an audio
     * policy through AudioManager.registerAudioPolicyStatic, which has no audio service behind it
     * here and answers an error. So the test goes up to that answer, then checks the release.
     */
    @Test
    public void grantedCaptureTakesProjectionThenRecorder() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch(launcherIntent());
        String start = post("AppPlaybackCapture", "start", "{}");
        ProjectionToken token = new ProjectionToken();
        // Android's part: the foreground service the plugin started with the mediaProjection type.
        Intent service = consentWith(token);
        assertTrue(KeepAliveService.projecting);
        assertEquals("nothing projected before the service is promoted", 0, token.calls.get());
        KeepAliveService fgs = Robolectric.buildService(KeepAliveService.class, service).create().startCommand(0, 1).get();
        assertTrue((fgs.getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION) != 0);
        JSONObject answer = await(start);
        assertTrue("projection started and asked for audio", token.calls.get() >= 2);
        assertEquals("Error: could not register audio policy",
                answer.getJSONObject("error").getString("message"));
        assertFalse("released after the failure", KeepAliveService.projecting);
        assertTrue(call("AppPlaybackCapture", "stop", "{}").getBoolean("ok"));
    }

    @Test
    public void refusedPromotionRejectsStartAndLeavesNothingPending() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch(launcherIntent());
        String start = post("AppPlaybackCapture", "start", "{}");
        ProjectionToken token = new ProjectionToken();
        Intent service = consentWith(token);
        ServiceController<KeepAliveService> refused = Robolectric.buildService(KeepAliveService.class, service);
        shadowOf(refused.get()).setThrowInStartForeground(new IllegalStateException("refused"));
        refused.create().startCommand(0, 1);
        assertEquals("unavailable", await(start).getJSONObject("error").getString("code"));
        assertFalse(KeepAliveService.projecting);
        KeepAliveService later = Robolectric.buildService(KeepAliveService.class, service).create().startCommand(0, 2).get();
        assertEquals("no capture from the old consent", 0, token.calls.get());
        assertEquals(0, later.getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }

    @Test
    public void deniedPermissionOrConsentRecordsNothing() throws Exception {
        launch(launcherIntent());
        shadowOf(app).clearStartedServices();
        String start = post("AppPlaybackCapture", "start", "{}");
        answerPermission(Manifest.permission.RECORD_AUDIO, false);
        assertEquals("denied", await(start).getJSONObject("error").getString("code"));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String again = post("AppPlaybackCapture", "start", "{}");
        shadowOf(activity).receiveResult(consentRequest(), Activity.RESULT_CANCELED, null);
        assertEquals("denied", await(again).getJSONObject("error").getString("code"));
        assertFalse(KeepAliveService.projecting);
        assertEquals("no projection service asked for", null, shadowOf(app).getNextStartedService());
    }
}
