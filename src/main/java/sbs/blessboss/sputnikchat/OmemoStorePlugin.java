/*
 * Stores one JSON snapshot per account for the web layer and reads it back, in the app's no-backup
 * directory, under a folder named by the SHA-256 of the normalized account. Both JavaScript
 * methods run on one shared background thread, so loads and saves never overlap. Each call
 * resolves with an ok flag and either data or an OMEMO_ error code. A save validates the snapshot
 * and checks it against the stored high-water marker, then writes the marker before two identical
 * copies, each through AtomicFile with fsyncs. A load returns a copy whose digest matches the
 * marker.
 */
package sbs.blessboss.sputnikchat;

import android.system.Os;
import android.system.OsConstants;
import android.util.AtomicFile;
import android.util.Base64;

import com.getcapacitor.CapConfig;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "OmemoStore")
public class OmemoStorePlugin extends Plugin {
    /**
     * Marker holding format, hashed account, sequence, device id, identity digest and snapshot
     * digest; a save writes it before the copies, so it may be ahead of them but a copy should
     * never be ahead of it.
     */
    private static final String HIGH_WATER = "high-water.json";
    /**
     * Both copies get the same bytes in this order, so if one is torn or left mid-write the other
     * may still match the marker.
     */
    private static final String[] COPIES = {"state-a.json", "state-b.json"};
    /**
     * 64 MiB cap on the canonical UTF-8 bytes of a snapshot, applied on save and to each copy read
     * back.
     */
    private static final int MAX_SNAPSHOT_BYTES = 64 * 1024 * 1024;
    /**
     * 2^53 - 1, the largest integer a double holds exactly; integer() compares values as doubles,
     * so a larger bound could not be checked exactly.
     */
    private static final long MAX_SEQ = 9007199254740991L;
    /**
     * One static worker shared by every plugin instance; it serializes all store work, which the
     * read-check-write sequence of a save relies on.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /**
     * Plugin lifecycle hook run when the plugin is registered, distinct from the JavaScript load
     * method below.
     */
    @Override
    public void load() {
        // Disable Capacitor logging.
        Logger.init(new CapConfig.Builder(getContext()).setLoggingEnabled(false).create());
    }

    /**
     * Resolves with a null snapshot and ok true when no store folder exists for the account yet.
     */
    @PluginMethod
    public void load(PluginCall call) {
        dispatch(call, false);
    }

    /**
     * Expects account and a snapshot object; on success the result carries the number of bytes
     * written per copy.
     */
    @PluginMethod
    public void save(PluginCall call) {
        dispatch(call, true);
    }

    private void dispatch(PluginCall call, boolean save) {
        IO.execute(() -> {
            JSObject result = new JSObject();
            // Load results always carry a snapshot key, null unless a current copy is found, even
            // when an error is returned.
            if (!save) {
                result.put("snapshot", JSONObject.NULL);
            }
            try {
                String account = sha256(normalizeAccount(call.getString("account")).getBytes(StandardCharsets.UTF_8));
                File directory = accountDirectory(account);
                result.put("path", directory.getAbsolutePath());
                if (save) {
                    JSObject snapshotObject = call.getObject("snapshot");
                    SnapshotInfo info = snapshotInfo(snapshotObject);
                    // Canonical form sorts keys and drops whitespace, so the same content always
                    // yields the same bytes and digest, which the equal-seq comparison below
                    // depends on.
                    byte[] snapshotBytes = canonical(snapshotObject).getBytes(StandardCharsets.UTF_8);
                    if (snapshotBytes.length > MAX_SNAPSHOT_BYTES) {
                        throw failure("TOO_LARGE");
                    }
                    String digest = sha256(snapshotBytes);
                    State current = readState(directory, account, true);
                    if (current != null) {
                        long currentSeq = current.marker.getLong("__seq");
                        // Example with stored seq 7: incoming 6 gives STALE_SEQ, 7 with the same
                        // digest is an idempotent retry that rewrites identical files, 7 with
                        // other bytes gives SEQ_CONFLICT, 8 proceeds.
                        if (info.seq < currentSeq) {
                            throw failure("STALE_SEQ");
                        }
                        // Once a marker exists, the device id and identity-key digest for that
                        // account folder may not change.
                        if (info.deviceId != current.marker.getLong("deviceId") ||
                                !info.identity.equals(current.marker.getString("identity"))) {
                            throw failure("IDENTITY_MISMATCH");
                        }
                        if (info.seq == currentSeq && !digest.equals(current.marker.getString("sha256"))) {
                            throw failure("SEQ_CONFLICT");
                        }
                    }
                    // Creates omemo-v1 and then the account folder, parent first, since
                    // createDirectory does not make missing parents.
                    ensureDirectory(directory.getParentFile());
                    ensureDirectory(directory);
                    // Leftover AtomicFile side files from an interrupted write stop the save here,
                    // before the marker is touched.
                    for (String copyName : COPIES) {
                        checkSettled(new File(directory, copyName));
                    }
                    JSONObject marker = new JSONObject()
                            .put("format", 1)
                            .put("account", account)
                            .put("__seq", info.seq)
                            .put("deviceId", info.deviceId)
                            .put("identity", info.identity)
                            .put("sha256", digest);
                    // Marker first: if the process dies before the copies land, they no longer
                    // match its digest, load reports CURRENT_STATE_UNAVAILABLE instead of
                    // returning old state, and the next save is still allowed to finish.
                    atomicWrite(new File(directory, HIGH_WATER), canonical(marker).getBytes(StandardCharsets.UTF_8));
                    for (String copyName : COPIES) {
                        atomicWrite(new File(directory, copyName), snapshotBytes);
                    }
                    result.put("bytes", snapshotBytes.length);
                } else {
                    State current = readState(directory, account, false);
                    if (current != null) {
                        result.put("snapshot", current.snapshot);
                    }
                }
                result.put("ok", true);
            } catch (StoreException error) {
                result.put("ok", false);
                result.put("error", error.getMessage());
            } catch (Exception error) {
                result.put("ok", false);
                result.put("error", "OMEMO_IO_ERROR");
            }
            // Resolved on failure too, so callers must test ok rather than rely on rejection.
            call.resolve(result);
        });
    }

    /**
     * The no-backup directory must already exist as a real directory; omemo-v1 and the account
     * folder are only created by a save.
     */
    private File accountDirectory(String account) throws Exception {
        File noBackup = getContext().getApplicationContext().getNoBackupFilesDir();
        if (noBackup == null) {
            throw failure("IO_ERROR");
        }
        requireDirectory(noBackup);
        return new File(new File(noBackup, "omemo-v1"), account);
    }

    /**
     * For a save, a missing marker means no save got that far, and a marker without a matching
     * copy still holds the checks; the save then repairs an interrupted earlier one.
     */
    private static State readState(File directory, String account, boolean save) throws Exception {
        // A missing omemo-v1 or account folder means nothing was saved; each level that exists
        // must be a real directory, and symlinks fail because attributes() does not follow them.
        if (attributes(directory.getParentFile()) == null) {
            return null;
        }
        requireDirectory(directory.getParentFile());
        if (attributes(directory) == null) {
            return null;
        }
        requireDirectory(directory);
        if (save && attributes(new File(directory, HIGH_WATER)) == null) {
            return null;
        }

        JSONObject marker;
        try {
            // Marker capped at 4096 bytes; read errors here, including a missing marker on load
            // (INCOMPLETE_STORE), propagate, since the catch below only handles JSON parse errors.
            marker = parseCanonical(readSettled(new File(directory, HIGH_WATER), 4096));
            if (!account.equals(marker.getString("account")) || !isDigest(marker.getString("sha256")) ||
                    !isDigest(marker.getString("identity"))) {
                throw failure("CORRUPT");
            }
            // format must be exactly 1, __seq within 0..MAX_SEQ and deviceId within
            // 1..Integer.MAX_VALUE; a bad value surfaces as INVALID_SNAPSHOT.
            integer(marker.opt("format"), 1, 1);
            integer(marker.opt("__seq"), 0, MAX_SEQ);
            integer(marker.opt("deviceId"), 1, Integer.MAX_VALUE);
        } catch (JSONException error) {
            throw failure("CORRUPT");
        }

        JSONObject newest = null;
        for (String name : COPIES) {
            byte[] bytes;
            JSONObject snapshot;
            try {
                // Non-canonical bytes raise CORRUPT as a StoreException, which is an IOException,
                // so such a copy is skipped here just like a missing or half-written one.
                bytes = readSettled(new File(directory, name), MAX_SNAPSHOT_BYTES);
                snapshot = parseCanonical(bytes);
            } catch (IOException | JSONException ignored) {
                // An unreadable copy is skipped; the other one may still be current.
                continue;
            }
            Object seq = snapshot.opt("__seq");
            // A parseable copy ahead of the marker cannot come from a save, which writes the
            // marker first, so it is rejected whether or not its digest matches.
            if (seq instanceof Number && ((Number) seq).doubleValue() > marker.getLong("__seq")) {
                throw failure("SEQ_CONFLICT");
            }
            // A matching digest means the copy is byte-for-byte the marker's snapshot; its own
            // fields must then agree with the marker or the store is CORRUPT.
            if (sha256(bytes).equals(marker.getString("sha256"))) {
                SnapshotInfo info = snapshotInfo(snapshot);
                if (info.seq != marker.getLong("__seq") || info.deviceId != marker.getLong("deviceId") ||
                        !info.identity.equals(marker.getString("identity"))) {
                    throw failure("CORRUPT");
                }
                newest = snapshot;
            }
        }
        // On load at least one copy must match; on save a null snapshot is allowed so the marker
        // checks can still run.
        if (newest == null && !save) {
            throw failure("CURRENT_STATE_UNAVAILABLE");
        }
        return new State(marker, newest);
    }

    /**
     * Writes to AtomicFile's temporary file, fsyncs data and folder, commits, then reads the
     * target back and compares bytes, so a commit that did not land as written fails with
     * IO_ERROR.
     */
    private static void atomicWrite(File target, byte[] bytes) throws Exception {
        checkSettled(target);
        BasicFileAttributes existing = attributes(target);
        // A directory or symlink at the target is refused rather than replaced.
        if (existing != null && !existing.isRegularFile()) {
            throw failure("IO_ERROR");
        }
        AtomicFile atomicFile = new AtomicFile(target);
        FileOutputStream output = null;
        try {
            output = atomicFile.startWrite();
            syncDirectory(target.getParentFile());
            // Permissions are set to owner read/write before any data reaches the file.
            Os.fchmod(output.getFD(), 0600);
            output.write(bytes);
            output.getFD().sync();
            atomicFile.finishWrite(output);
            // Cleared so the catch does not call failWrite on a stream that finishWrite has
            // already handled.
            output = null;
            syncDirectory(target.getParentFile());
            if (!Arrays.equals(bytes, readSettled(target, bytes.length))) {
                throw failure("IO_ERROR");
            }
        } catch (Exception error) {
            if (output != null) {
                atomicFile.failWrite(output);
            }
            throw error;
        }
    }

    /**
     * Returns the whole file only if it is a regular file no larger than limit; size is checked
     * from attributes first and again while reading, in case the file grows.
     */
    private static byte[] readSettled(File file, int limit) throws IOException {
        checkSettled(file);
        BasicFileAttributes attributes = attributes(file);
        if (attributes == null) {
            throw failure("INCOMPLETE_STORE");
        }
        if (!attributes.isRegularFile()) {
            throw failure("IO_ERROR");
        }
        if (attributes.size() > limit) {
            throw failure("TOO_LARGE");
        }
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Written as size > limit - count so no sum can overflow; with limit 4096, 4000
                // bytes held and 200 more read gives 4000 > 3896, so TOO_LARGE.
                if (output.size() > limit - count) {
                    throw failure("TOO_LARGE");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * The .new and .bak names are the side files AtomicFile uses; either one present means a write
     * did not complete, and it is reported rather than resolved here.
     */
    private static void checkSettled(File file) throws IOException {
        if (attributes(new File(file.getPath() + ".new")) != null ||
                attributes(new File(file.getPath() + ".bak")) != null) {
            throw failure("INTERRUPTED_WRITE");
        }
    }

    /**
     * Returns null only for a missing path; with NOFOLLOW_LINKS a symlink is described as itself,
     * so it counts as neither a regular file nor a directory.
     */
    private static BasicFileAttributes attributes(File file) throws IOException {
        try {
            return Files.readAttributes(file.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException error) {
            return null;
        }
    }

    private static void requireDirectory(File directory) throws IOException {
        BasicFileAttributes attributes = attributes(directory);
        if (attributes == null || !attributes.isDirectory()) {
            throw failure("IO_ERROR");
        }
    }

    /**
     * A new folder gets mode 0700 and its parent is fsynced so the entry persists; an existing
     * path passes only if it is a real directory.
     */
    private static void ensureDirectory(File directory) throws Exception {
        if (attributes(directory) == null) {
            Files.createDirectory(directory.toPath());
            Os.chmod(directory.getAbsolutePath(), 0700);
            syncDirectory(directory.getParentFile());
        }
        requireDirectory(directory);
    }

    private static void syncDirectory(File directory) throws Exception {
        // The directory is opened read-only to get a descriptor fsync accepts; the S_ISDIR check
        // refuses anything else.
        FileDescriptor descriptor = Os.open(directory.getAbsolutePath(), OsConstants.O_RDONLY, 0);
        try {
            if (!OsConstants.S_ISDIR(Os.fstat(descriptor).st_mode)) {
                throw failure("IO_ERROR");
            }
            Os.fsync(descriptor);
        } finally {
            Os.close(descriptor);
        }
    }

    /**
     * Trims and lowercases with the root locale, then rejects an empty result, more than 3071
     * characters, a slash, or any inner whitespace or control character.
     */
    private static String normalizeAccount(String value) throws StoreException {
        if (value == null) {
            throw failure("INVALID_ACCOUNT");
        }
        String account = value.trim().toLowerCase(Locale.ROOT);
        if (account.isEmpty() || account.length() > 3071 || account.indexOf('/') >= 0) {
            throw failure("INVALID_ACCOUNT");
        }
        for (int index = 0; index < account.length(); index++) {
            if (Character.isWhitespace(account.charAt(index)) || Character.isISOControl(account.charAt(index))) {
                throw failure("INVALID_ACCOUNT");
            }
        }
        return account;
    }

    /**
     * Pulls out the fields the marker compares; the identity is a digest of "pubKey:privKey", so
     * the marker identifies the key pair without holding the keys.
     */
    private static SnapshotInfo snapshotInfo(JSONObject snapshot) throws Exception {
        if (snapshot == null) {
            throw failure("INVALID_SNAPSHOT");
        }
        long seq = integer(snapshot.opt("__seq"), 0, MAX_SEQ);
        long deviceId = integer(snapshot.opt("deviceId"), 1, Integer.MAX_VALUE);
        JSONObject identity = snapshot.optJSONObject("identityKeyPair");
        if (identity == null) {
            throw failure("INVALID_SNAPSHOT");
        }
        String publicKey = key(identity.opt("pubKey"), true);
        String privateKey = key(identity.opt("privKey"), false);
        String digest = sha256((publicKey + ":" + privateKey).getBytes(StandardCharsets.UTF_8));
        return new SnapshotInfo(seq, deviceId, digest);
    }

    /**
     * Accepts any JSON number type but only whole, finite values in range; 3.0 passes as 3, while
     * 3.5, NaN or a value past maximum give INVALID_SNAPSHOT.
     */
    private static long integer(Object value, long minimum, long maximum) throws StoreException {
        if (!(value instanceof Number)) {
            throw failure("INVALID_SNAPSHOT");
        }
        double number = ((Number) value).doubleValue();
        if (!Double.isFinite(number) || number < minimum || number > maximum || number != Math.floor(number)) {
            throw failure("INVALID_SNAPSHOT");
        }
        return ((Number) value).longValue();
    }

    /**
     * Requires Base64 that decodes to 32 bytes, or for a public key also 33 bytes starting with 5,
     * and re-encodes to exactly the input, so padding or whitespace variants fail.
     */
    private static String key(Object value, boolean allowCurveType) throws StoreException {
        if (!(value instanceof String)) {
            throw failure("INVALID_SNAPSHOT");
        }
        String encoded = (String) value;
        try {
            byte[] decoded = Base64.decode(encoded, Base64.NO_WRAP);
            if ((decoded.length != 32 && !(allowCurveType && decoded.length == 33 && decoded[0] == 5)) ||
                    !Base64.encodeToString(decoded, Base64.NO_WRAP).equals(encoded)) {
                throw failure("INVALID_SNAPSHOT");
            }
            return encoded;
        } catch (IllegalArgumentException error) {
            throw failure("INVALID_SNAPSHOT");
        }
    }

    /**
     * Parses, then requires the bytes to equal their canonical form, so a reformatted file with
     * extra spaces or reordered keys is reported as CORRUPT.
     */
    private static JSONObject parseCanonical(byte[] bytes) throws JSONException, StoreException {
        JSONObject object = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        if (!Arrays.equals(bytes, canonical(object).getBytes(StandardCharsets.UTF_8))) {
            throw failure("CORRUPT");
        }
        return object;
    }

    /**
     * Recursive serializer with sorted keys and no whitespace; {"b":1,"a":[true,null]} becomes
     * {"a":[true,null],"b":1}.
     */
    private static String canonical(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            object.keys().forEachRemaining(keys::add);
            Collections.sort(keys);
            StringBuilder builder = new StringBuilder("{");
            for (String key : keys) {
                if (builder.length() > 1) {
                    builder.append(',');
                }
                builder.append(JSONObject.quote(key)).append(':').append(canonical(object.get(key)));
            }
            return builder.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder builder = new StringBuilder("[");
            for (int index = 0; index < array.length(); index++) {
                if (index > 0) {
                    builder.append(',');
                }
                builder.append(canonical(array.get(index)));
            }
            return builder.append(']').toString();
        }
        if (value == null || value == JSONObject.NULL) {
            return "null";
        }
        if (value instanceof Number) {
            return JSONObject.numberToString((Number) value);
        }
        if (value instanceof Boolean) {
            return value.toString();
        }
        return JSONObject.quote((String) value);
    }

    /**
     * Lowercase hex, always 64 characters, the form isDigest expects.
     */
    private static String sha256(byte[] value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
        StringBuilder builder = new StringBuilder(64);
        for (byte item : digest) {
            builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return builder.toString();
    }

    private static boolean isDigest(String value) {
        return value.matches("[0-9a-f]{64}");
    }

    private static StoreException failure(String code) {
        return new StoreException("OMEMO_" + code);
    }

    /**
     * Extends IOException so store errors pass through the same throws clauses and catch blocks as
     * file errors.
     */
    private static final class StoreException extends IOException {
        StoreException(String message) {
            super(message);
        }
    }

    private static final class SnapshotInfo {
        final long seq;
        final long deviceId;
        final String identity;

        SnapshotInfo(long seq, long deviceId, String identity) {
            this.seq = seq;
            this.deviceId = deviceId;
            this.identity = identity;
        }
    }

    private static final class State {
        /**
         * Null on a save when no copy matches the marker.
         */
        final JSONObject marker;
        final JSONObject snapshot;

        State(JSONObject marker, JSONObject snapshot) {
            this.marker = marker;
            this.snapshot = snapshot;
        }
    }
}
