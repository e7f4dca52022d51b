package sbs.blessboss.sputnikchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.PluginHandle;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppHarness {
    @Test
    public void launchRegistersPluginsAndStartsKeepAlive() {
        launch(launcherIntent());
        for (String id : new String[]{"ApkInstaller", "KeepAlive", "CallAudio", "AppPlaybackCapture",
                "ScreenCapture", "OmemoStore", "Radar", "Share", "P2pFileStream", "PushNotifications"}) {
            PluginHandle handle = activity.getBridge().getPlugin(id);
            assertNotNull(id + " is registered", handle);
        }
        assertTrue(shadowOf(webView()).getWebChromeClient() instanceof SputnikChromeClient);
        assertEquals("https://localhost", shadowOf(webView()).getLastLoadedUrl());
        // This takes the oldest service intent queued during launch, which must be the keep-alive
        // start.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.ACTION_START, started.getAction());
        // The service does not run by itself here, so it is created and started by hand with the
        // captured intent.
        Robolectric.buildService(KeepAliveService.class, started).create().startCommand(0, 1);
        assertTrue(KeepAliveService.isAlive());
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler());
    }
}
