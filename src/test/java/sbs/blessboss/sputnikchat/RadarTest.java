/*
 * Runs the Radar probe against servers on the loopback interface. System properties named
 * sputnikchat.radar.<address> redirect each fixed address either to a listening socket or to a
 * port known to be closed. A local HTTPS server answers every other request with a chosen status
 * and records /report bodies. Tests change reachability and statuses between probes, then check
 * verdict codes, status fields, history, report reasons and the queue of failed reports. Setup
 * creates both ports and sets the properties before launch, and teardown clears them so they do
 * not leak into other tests.
 */
package sbs.blessboss.sputnikchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.sun.net.httpserver.HttpExchange;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class RadarTest extends AppHarness {
    /**
     * The first four entries can be pointed at the open port; the last one always maps to the
     * closed port.
     */
    private static final String[] FIXED = {"203.0.113.10", "203.0.113.20", "203.0.113.30", "203.0.113.40", "8.8.8.8"};
    private LocalHttps https;
    private ServerSocket open;
    private int closedPort;
    /**
     * aStatus answers every path but /report, and reportStatus answers /report; both are volatile
     * because the server thread reads what the test thread sets.
     */
    private volatile int aStatus = 200;
    private volatile int reportStatus = 200;
    /** Reports the local /report accepted, in arrival order. */
    private final List<JSONObject> reports = new CopyOnWriteArrayList<>();

    @Before
    public void servers() throws Exception {
        open = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The port is taken from a socket that closes at once, so connections to it are normally
        // refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        foreignOpen(false);
        https = new LocalHttps(this::serve);
        launch(launcherIntent());
    }

    @After
    public void stopServers() throws Exception {
        for (String a : FIXED) System.clearProperty("sputnikchat.radar." + a);
        https.close();
        open.close();
    }

    private void serve(HttpExchange ex) throws java.io.IOException {
        // A non-200 report status discards the body, and an unparsable body turns a 200 into 400
        // without being recorded.
        int status = aStatus;
        if (ex.getRequestURI().getPath().equals("/report")) {
            status = reportStatus;
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                if (status == 200) reports.add(new JSONObject(body));
            } catch (org.json.JSONException e) {
                status = 400;
            }
        }
        // Length -1 sends the status with no response body.
        ex.sendResponseHeaders(status, -1);
        ex.close();
    }

    /** Points the fixed addresses at a listening or a closed port on this machine. */
    private void foreignOpen(boolean reachable) {
        for (String a : FIXED) {
            int port = reachable && a.startsWith("203.0.113.") ? open.getLocalPort() : closedPort;
            System.setProperty("sputnikchat.radar." + a, "127.0.0.1:" + port);
        }
    }

    private String probe() throws Exception {
        return call("Radar", "probe", "{}").getString("verdictCode");
    }

    @Test
    public void probeVerdictsFollowReachability() throws Exception {
        // Unreachable at 200 gives BS_ON, reachable gives BS_OFF, reachable with 503 gives
        // STRANGE, and unreachable with 503 gives NO_NET, whose raw report shows the A check
        // failing.
        assertEquals("BS_ON", probe());
        foreignOpen(true);
        assertEquals("BS_OFF", probe());
        aStatus = 503;
        assertEquals("STRANGE", probe());
        foreignOpen(false);
        JSONObject result = call("Radar", "probe", "{}");
        assertEquals("NO_NET", result.getString("verdictCode"));
        assertTrue(result.getString("rawReport").contains("A max.ru     FAIL"));
        // Marking the active network as a VPN takes precedence over the reachability result.
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        assertEquals("VPN_ACTIVE", probe());

        JSONObject status = call("Radar", "getStatus", "{}");
        assertEquals("VPN_ACTIVE", status.getString("lastVerdict"));
        assertEquals(result.getString("operator"), status.getString("lastOperator"));
        assertTrue(status.getString("lastReport").contains("vpn=true"));
        // History holds one line per probe, newest first: five probes, from VPN_ACTIVE back to the
        // first BS_ON.
        String[] history = status.getString("history").split("\n");
        assertEquals(5, history.length);
        assertTrue(history[0].endsWith("-> VPN_ACTIVE") && history[4].endsWith("-> BS_ON"));
    }

    @Test
    public void reportsCarryReasonAndAccount() throws Exception {
        // probeNow with false sends its first report with reason "first", while a probe through
        // the plugin reports as "manual".
        RadarEngine.probeNow(app, false);
        assertEquals("first", reports.get(0).getString("reason"));
        call("Radar", "setAccount", "{\"account\":\" alice \"}");
        probe();
        assertEquals("manual", reports.get(1).getString("reason"));
        // The account is trimmed, and the report's user field begins with radar-alice_(; the rest
        // of that field is not checked.
        assertTrue(reports.get(1).getString("user").startsWith("radar-alice_("));
        assertEquals("alice", call("Radar", "getStatus", "{}").getString("account"));
        RadarEngine.probeNow(app, false);
        // An automatic probe with an unchanged verdict sends nothing while the heartbeat is not
        // due, but a changed verdict does send.
        assertEquals("same verdict, heartbeat not due: nothing sent", 2, reports.size());
        foreignOpen(true);
        RadarEngine.probeNow(app, false);
        assertEquals("changed", reports.get(2).getString("reason"));
        // Setting the last heartbeat 13 hours back (13 × 3,600,000 ms) makes the next unchanged
        // probe send a heartbeat report.
        app.getSharedPreferences(RadarEngine.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong(RadarEngine.KEY_LAST_HEARTBEAT, System.currentTimeMillis() - 13L * 3600_000L).commit();
        RadarEngine.probeNow(app, false);
        assertEquals("heartbeat", reports.get(3).getString("reason"));
    }

    @Test
    public void failedReportsQueueAndFlushOldestFirst() throws Exception {
        // While /report fails, both manual reports are queued; once it succeeds, the next probe
        // sends the queued reports first, marked delayed, then its own.
        reportStatus = 500;
        probe();
        foreignOpen(true);
        probe();
        assertEquals(2, call("Radar", "getStatus", "{}").getInt("queued"));
        reportStatus = 200;
        foreignOpen(false);
        probe();
        assertEquals(3, reports.size());
        assertTrue(reports.get(0).getBoolean("delayed"));
        assertEquals("Radar: BS_ON (manual)", reports.get(0).getString("title"));
        assertEquals("Radar: BS_OFF (manual)", reports.get(1).getString("title"));
        assertFalse(reports.get(2).has("delayed"));
        assertEquals(0, call("Radar", "getStatus", "{}").getInt("queued"));
    }

    @Test
    public void serviceStartsPeriodicProbeAndSetEnabledFalseStopsIt() throws Exception {
        // Creating the keep-alive service with ACTION_START sets RadarEngine's private static
        // scheduler, which the test reads by reflection.
        Robolectric.buildService(KeepAliveService.class,
                new Intent(app, KeepAliveService.class).setAction(KeepAliveService.ACTION_START)).create();
        Field scheduler = RadarEngine.class.getDeclaredField("scheduler");
        scheduler.setAccessible(true);
        assertNotNull(scheduler.get(null));
        // Disabling clears the scheduler, and a later start does not recreate it while Radar is
        // disabled.
        JSONObject off = call("Radar", "setEnabled", "{\"enabled\":false}");
        assertFalse(off.getBoolean("enabled"));
        assertNull(scheduler.get(null));
        assertFalse(call("Radar", "getStatus", "{}").getBoolean("enabled"));
        RadarEngine.start(app);
        assertNull("stays off while disabled", scheduler.get(null));
    }
}
