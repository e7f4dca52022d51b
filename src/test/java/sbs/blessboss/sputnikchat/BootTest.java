package sbs.blessboss.sputnikchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

public class BootTest extends AppHarness {
    @Test
    public void bootWithKeepAliveStartsAppInBackground() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        launch(launcherIntent());
        call("KeepAlive", "start", "{}");
        controller.pause().stop().destroy();
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("from_boot", false));
        shadowOf(app).clearStartedServices();
        launch(started);
        assertTrue("moved to the background", shadowOf(activity).isTaskMovedToBack());
        assertEquals(KeepAliveService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void bootWithoutKeepAliveStartsNothing() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
