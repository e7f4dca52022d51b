package sbs.blessboss.sputnikchat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: MainActivity launched from the manifest's launcher intent, Android's
 * part played for the service it starts, and what came up printed. Not part of the test run.
 */
public class Launch extends AppHarness {
    @Test
    public void start() throws Exception {
        launch(launcherIntent());
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("activity: " + activity.getComponentName().getClassName());
        System.out.println("plugins: " + new TreeSet<>(((Map<?, ?>) plugins.get(activity.getBridge())).keySet()));
        System.out.println("url: " + shadowOf(webView()).getLastLoadedUrl());
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) Robolectric.buildService(KeepAliveService.class, service).create().startCommand(0, 1);
        System.out.println("KeepAliveService running: " + KeepAliveService.isAlive());
    }
}
