package sbs.blessboss.sputnikchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Test;

public class MainActivityTest extends AppHarness {
    @Test
    public void destroyedActivityParksWebViewAndNextOneReattachesIt() {
        launch(launcherIntent());
        WebView first = webView();
        Bridge bridge = activity.getBridge();
        controller.pause().stop().destroy();
        assertTrue(KeepAliveService.hasParked());
        assertSame(bridge, KeepAliveService.liveBridge());
        launch(launcherIntent());
        assertSame(first, webView());
        assertSame(bridge, activity.getBridge());
        assertSame(activity, bridge.getContext());
    }
}
