/*
 * Exercises the OmemoStore plugin's per-account save and load of OMEMO snapshots, including its
 * sequence rules, error codes and recovery from damaged files. The helpers build a snapshot JSON
 * with a sequence number, a device id, a free sessions string and a fixed identity key pair, then
 * send it through the bridge. Replies carry ok, error, snapshot and the account directory's path.
 * Later tests use that path to edit the two state copies and the high-water marker directly on
 * disk.
 */
package sbs.blessboss.sputnikchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class OmemoStoreTest extends AppHarness {
    private static String key(int length, int first) {
        // Produces length bytes, with the first set to first and each later byte set to its index,
        // so key(33, 5) starts 5, 1, 2, 3.
        byte[] b = new byte[length];
        b[0] = (byte) first;
        for (int i = 1; i < length; i++) b[i] = (byte) i;
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    private static String snapshot(long seq, int deviceId, String extra) {
        // extra is pasted into the JSON unescaped, so it must contain no quote or backslash.
        return "{\"__seq\":" + seq + ",\"deviceId\":" + deviceId + ",\"sessions\":\"" + extra + "\","
                + "\"identityKeyPair\":{\"pubKey\":\"" + key(33, 5) + "\",\"privKey\":\"" + key(32, 9) + "\"}}";
    }

    private JSONObject save(String account, String snapshot) {
        return call("OmemoStore", "save", "{\"account\":\"" + account + "\",\"snapshot\":" + snapshot + "}");
    }

    private JSONObject load(String account) {
        return call("OmemoStore", "load", "{\"account\":\"" + account + "\"}");
    }

    @Test
    public void saveThenLoadPerAccount() throws Exception {
        launch(launcherIntent());
        JSONObject saved = save("Alice@Example.org", snapshot(1, 7, "a"));
        assertTrue(saved.toString(), saved.getBoolean("ok"));
        // The save used a mixed-case account and the load a padded lowercase one, so accounts are
        // expected to be matched after trimming and case folding.
        JSONObject loaded = load(" alice@example.org ");
        assertTrue(loaded.getBoolean("ok"));
        assertEquals("a", loaded.getJSONObject("snapshot").getString("sessions"));
        // An account with nothing saved yields a JSON null snapshot rather than an error.
        assertEquals(JSONObject.NULL, load("bob@example.org").get("snapshot"));
    }

    private static String error(JSONObject answer) {
        // Reduces a reply to "ok" or its error code, so each rule reads as a single assertion.
        return answer.optBoolean("ok") ? "ok" : answer.optString("error");
    }

    @Test
    public void saveRulesAndErrorCodes() throws Exception {
        launch(launcherIntent());
        save("a@x", snapshot(5, 7, "five"));
        // With seq 5 stored: an identical retry is accepted, a lower seq is stale, the same seq
        // with different sessions conflicts, and a new device id is refused even at a higher seq.
        assertEquals("retried save is idempotent", "ok", error(save("a@x", snapshot(5, 7, "five"))));
        assertEquals("OMEMO_STALE_SEQ", error(save("a@x", snapshot(4, 7, "four"))));
        assertEquals("OMEMO_SEQ_CONFLICT", error(save("a@x", snapshot(5, 7, "other"))));
        assertEquals("OMEMO_IDENTITY_MISMATCH", error(save("a@x", snapshot(6, 8, "six"))));
        assertEquals("OMEMO_INVALID_ACCOUNT", error(save("a b", snapshot(1, 7, "x"))));
        assertEquals("OMEMO_INVALID_ACCOUNT", error(call("OmemoStore", "load", "{}")));
        // Snapshots lacking the sessions and identity fields, or carrying a fractional seq, are
        // rejected as invalid.
        assertEquals("OMEMO_INVALID_SNAPSHOT", error(save("a@x", "{\"__seq\":7,\"deviceId\":7}")));
        assertEquals("OMEMO_INVALID_SNAPSHOT", error(save("a@x", snapshot(7, 7, "x").replace("\"__seq\":7", "\"__seq\":7.5"))));
        // None of the rejected saves altered the stored seq-5 state.
        assertEquals("five", load("a@x").getJSONObject("snapshot").getString("sessions"));
    }

    @Test
    public void tamperedCopiesAndInterruptedWrite() throws Exception {
        launch(launcherIntent());
        File dir = new File(save("c@x", snapshot(1, 7, "one")).getString("path"));
        File a = new File(dir, "state-a.json");
        File b = new File(dir, "state-b.json");
        // Copy a is overwritten with b's text altered, so it no longer matches; load is expected
        // to fall back to copy b.
        Files.write(a.toPath(), Files.readString(b.toPath()).replace("one", "two").getBytes(StandardCharsets.UTF_8));
        assertEquals("the intact copy still loads", "one", load("c@x").getJSONObject("snapshot").getString("sessions"));
        // With both copies now equal to the altered one, no copy is accepted, and load reports an
        // error instead of returning either.
        Files.write(b.toPath(), Files.readAllBytes(a.toPath()));
        assertEquals("OMEMO_CURRENT_STATE_UNAVAILABLE", error(load("c@x")));
        // A leftover high-water.json.new marks an unfinished write; both load and save refuse
        // while it exists.
        assertTrue(new File(dir, "high-water.json.new").createNewFile());
        assertEquals("OMEMO_INTERRUPTED_WRITE", error(load("c@x")));
        assertEquals("OMEMO_INTERRUPTED_WRITE", error(save("c@x", snapshot(2, 7, "two"))));
    }

    @Test
    public void saveRetriedAfterAFailedOneRepairsTheStore() throws Exception {
        launch(launcherIntent());
        // A load of an unknown account still reports the directory path; creating that directory
        // by hand leaves it without a marker, and the next save must still succeed.
        File dir = new File(load("d@x").getString("path"));
        assertTrue("a first save stopped before its marker", dir.mkdirs());
        assertEquals("ok", error(save("d@x", snapshot(1, 7, "one"))));
        byte[] one = Files.readAllBytes(new File(dir, "state-a.json").toPath());
        save("d@x", snapshot(2, 7, "two"));
        // Both copies are rolled back to save 1's bytes after save 2 was recorded, so the recorded
        // high-water mark is now ahead of the files.
        for (String copy : new String[] {"state-a.json", "state-b.json"}) {
            Files.write(new File(dir, copy).toPath(), one);
        }
        assertEquals("the copies of save 2 never landed", "OMEMO_CURRENT_STATE_UNAVAILABLE", error(load("d@x")));
        // Re-sending seq 1 is stale against the recorded mark, but re-sending save 2 rewrites the
        // copies and makes load work again.
        assertEquals("OMEMO_STALE_SEQ", error(save("d@x", snapshot(1, 7, "one"))));
        assertEquals("ok", error(save("d@x", snapshot(2, 7, "two"))));
        assertEquals("two", load("d@x").getJSONObject("snapshot").getString("sessions"));
    }
}
