/*
 * Tests that send ACTION_SEND intents to MainActivity and read the result back through the Share
 * plugin. They check that the page hears of the shared URL, that the pending share can be taken
 * only once, that a share survives a destroyed and relaunched activity, and that non-text shares
 * are dropped.
 */
package sbs.blessboss.sputnikchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

public class SharePluginTest extends AppHarness {
    /**
     * The subject is fixed to "link" so the pending share can be checked for it.
     */
    private static Intent share(String type, String text) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text)
                .putExtra(Intent.EXTRA_SUBJECT, "link");
    }

    @Test
    public void sharedTextReachesPageAndIsTakenOnce() throws Exception {
        launch(share("text/plain", "look https://example.org/a?b=1 here").setClass(app, MainActivity.class));
        // The listener is added only after launch, so the share event must still reach a listener
        // that arrives late.
        String listener = post("Share", "addListener", "{\"eventName\":\"shareReceived\"}");
        JSONObject event = await(listener).getJSONObject("data");
        // Only the URL is cut out of "look ... here", and its query string stays.
        assertEquals("https://example.org/a?b=1", event.getString("url"));
        JSONObject pending = call("Share", "takePending", "{}");
        assertEquals("look https://example.org/a?b=1 here", pending.getString("text"));
        assertEquals("link", pending.getString("subject"));
        // A second take finds no text because the first take cleared the pending share.
        assertFalse(call("Share", "takePending", "{}").has("text"));
    }

    @Test
    public void textSharedIntoReattachedAppReachesTheKeptBridge() throws Exception {
        launch(launcherIntent());
        // The first activity is fully destroyed before the share arrives in a new launch.
        controller.pause().stop().destroy();
        launch(share("text/plain", "https://example.org/kept").setClass(app, MainActivity.class));
        assertEquals("https://example.org/kept", call("Share", "takePending", "{}").getString("text"));
    }

    @Test
    public void nonTextShareIsIgnored() throws Exception {
        launch(launcherIntent());
        controller.newIntent(share("image/png", "https://example.org/x.png").setClass(app, MainActivity.class));
        // Lets queued work run so that a wrongly stored share would show up.
        settle();
        assertFalse(call("Share", "takePending", "{}").has("text"));
    }
}
