/*
 * Writes a file received in base64 pieces to disk through three steps. open creates the target and
 * returns a stream id, write decodes and appends each piece, and finish closes the stream, checks
 * the byte count and publishes the file, while abort or an error deletes the partial output. On
 * Android Q and later the target is a pending MediaStore Downloads row under SputnikChat that
 * finish reveals by clearing IS_PENDING. On older versions it is a uniquely named .part file in
 * the app's Downloads folder, renamed at the end. Every call hands its work to one shared
 * single-thread executor, so operations on all streams run one at a time in queue order. The
 * active map is the only state they share, and results always come back through resolve with an ok
 * flag.
 */
package sbs.blessboss.sputnikchat;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Запись входящих файлов на диск потоком из кусков в base64.
 */
@CapacitorPlugin(name = "P2pFileStream")
public class P2pFileStreamPlugin extends Plugin {

    /**
     * One thread shared by all plugin instances serializes the open, write, finish and abort jobs,
     * so a stream's chunks are appended in call order and the Entry fields need no locking.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Limit on streams open at once; open checks it on the IO thread, so the check and the put
     * cannot interleave with another open.
     */
    private static final int MAX_ACTIVE = 6;
    // Предел размера одного декодированного куска.
    private static final int MAX_CHUNK_BYTES = 512 * 1024;

    /**
     * State of one open stream: either mediaUri is set (Q and later) or legacyPart and legacyFinal
     * are set, and displayPath is the text reported back to JavaScript.
     */
    private static final class Entry {
        final OutputStream out;
        final Uri mediaUri;
        final File legacyPart;
        final File legacyFinal;
        final String displayPath;
        /**
         * Count of decoded bytes appended so far, compared with expectedBytes in finish.
         */
        long written = 0;
        /**
         * Set once the stream is finished or cleaned up, so a later write for it is refused.
         */
        boolean closed = false;

        Entry(OutputStream out, Uri mediaUri, File legacyPart, File legacyFinal, String displayPath) {
            this.out = out;
            this.mediaUri = mediaUri;
            this.legacyPart = legacyPart;
            this.legacyFinal = legacyFinal;
            this.displayPath = displayPath;
        }
    }

    /**
     * Maps a stream id to its Entry; ids are random UUIDs created in open and removed by finish,
     * abort, cleanupEntry or destroy.
     */
    private final Map<String, Entry> active = new ConcurrentHashMap<>();

    /**
     * Keeps only the last path segment, replaces control, reserved and bidi-control characters
     * with underscores, strips leading and trailing dots and spaces, and caps the length at 140.
     * Example: " ..a/..evil?.txt. " trims, is cut to "..evil?.txt.", becomes "..evil_.txt." and
     * ends as "evil_.txt". A null name, or one reduced to nothing, gives "sputnik-file".
     */
    private static String sanitizeName(String raw) {
        String n = raw == null ? "" : raw.trim();
        int slash = Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\'));
        if (slash >= 0) n = n.substring(slash + 1);
        n = n.replaceAll("[\\x00-\\x1F\\x7F<>:\"/\\\\|?*\\u202A-\\u202E\\u2066-\\u2069]", "_")
                .replaceAll("^[. ]+|[. ]+$", "");
        if (n.isEmpty()) n = "sputnik-file";
        if (n.length() > 140) n = n.substring(0, 140);
        return n;
    }

    /**
     * Failure result shape shared by every method: ok false plus a message.
     */
    private static JSObject err(String message) {
        JSObject o = new JSObject();
        o.put("ok", false);
        o.put("error", message);
        return o;
    }

    @PluginMethod
    public void open(final PluginCall call) {
        String name = call.getString("fileName", "sputnik-file");
        String mimeIn = call.getString("mime", "application/octet-stream");
        // An empty or blank mime falls back to the generic binary type.
        final String mime = mimeIn != null && !mimeIn.trim().isEmpty()
                ? mimeIn : "application/octet-stream";
        final String safeName = sanitizeName(name);

        IO.execute(() -> {
            if (active.size() >= MAX_ACTIVE) {
                call.resolve(err("Слишком много одновременных приёмов файлов"));
                return;
            }
            try {
                Entry entry;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = getContext().getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Downloads.DISPLAY_NAME, safeName);
                    values.put(MediaStore.Downloads.MIME_TYPE, mime);
                    values.put(MediaStore.Downloads.RELATIVE_PATH,
                            Environment.DIRECTORY_DOWNLOADS + "/SputnikChat");
                    // The row stays hidden from other apps until finish clears IS_PENDING.
                    values.put(MediaStore.Downloads.IS_PENDING, 1);
                    Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) {
                        call.resolve(err("Не удалось создать файл в Загрузках"));
                        return;
                    }
                    OutputStream out;
                    try {
                        out = resolver.openOutputStream(uri, "w");
                    } catch (Throwable t) {
                        // A throwing open removes the row just as a null one does below.
                        resolver.delete(uri, null, null);
                        throw t;
                    }
                    if (out == null) {
                        // Removes the just-inserted row, so a failed open leaves no empty entry in
                        // Downloads.
                        resolver.delete(uri, null, null);
                        call.resolve(err("Не удалось открыть поток записи"));
                        return;
                    }
                    entry = new Entry(new BufferedOutputStream(out, 64 * 1024),
                            uri, null, null, "Загрузки/SputnikChat/" + safeName);
                } else {
                    File baseExternal = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    // Falls back to internal storage when the external Downloads folder is
                    // unavailable.
                    File base = baseExternal != null
                            ? baseExternal
                            : getContext().getFilesDir();
                    File dir = new File(base, "SputnikChat");
                    dir.mkdirs();
                    File finalFile = new File(dir, safeName);
                    // A random 8-character suffix keeps two receives of the same name from writing
                    // into one part file; the clean name is applied only by the rename in finish.
                    File part = new File(dir, safeName + "." + UUID.randomUUID().toString().substring(0, 8) + ".part");
                    OutputStream out = new FileOutputStream(part);
                    entry = new Entry(new BufferedOutputStream(out, 64 * 1024),
                            null, part, finalFile, finalFile.getAbsolutePath());
                }

                // The entry is registered only after its stream opened, so every id in the map has
                // a live output stream.
                String id = UUID.randomUUID().toString();
                active.put(id, entry);
                JSObject o = new JSObject();
                o.put("ok", true);
                o.put("streamId", id);
                o.put("path", entry.displayPath);
                call.resolve(o);
            } catch (Throwable t) {
                // Any failure still resolves with ok false, and a null exception message is
                // replaced by a fixed text.
                call.resolve(err(t.getMessage() != null ? t.getMessage() : "Ошибка открытия файла"));
            }
        });
    }

    @PluginMethod
    public void write(final PluginCall call) {
        final String id = call.getString("streamId");
        final String base64 = call.getString("chunkBase64");
        // Missing arguments are rejected on the caller thread before anything is queued.
        if (id == null || base64 == null) {
            call.resolve(err("Неверные параметры записи"));
            return;
        }
        IO.execute(() -> {
            Entry e = active.get(id);
            if (e == null || e.closed) {
                call.resolve(err("Поток записи закрыт"));
                return;
            }
            try {
                byte[] data = Base64.decode(base64, Base64.DEFAULT);
                // The limit applies to the decoded size, roughly three quarters of the base64
                // length; an oversized piece is refused and the stream stays open.
                if (data.length > MAX_CHUNK_BYTES) {
                    call.resolve(err("Слишком большой фрагмент файла"));
                    return;
                }
                e.out.write(data);
                // written counts decoded bytes, so finish can compare it directly with the byte
                // count the sender announced.
                e.written += data.length;
                JSObject o = new JSObject();
                o.put("ok", true);
                o.put("written", e.written);
                call.resolve(o);
            } catch (Throwable t) {
                // A failed write abandons the whole stream: the entry is removed and its partial
                // output deleted, so later writes get the closed error.
                cleanupEntry(id, e);
                call.resolve(err(t.getMessage() != null ? t.getMessage() : "Ошибка записи на диск"));
            }
        });
    }

    @PluginMethod
    public void finish(final PluginCall call) {
        final String id = call.getString("streamId");
        Double exp = call.getDouble("expectedBytes");
        // expectedBytes arrives as a JavaScript number; when it is absent, -1 disables the size
        // check below.
        final long expected = exp != null ? exp.longValue() : -1L;
        if (id == null) {
            call.resolve(err("Поток записи не найден"));
            return;
        }
        IO.execute(() -> {
            // Removing first means a second finish or a late abort for the same id finds nothing.
            Entry e = active.remove(id);
            if (e == null) {
                call.resolve(err("Поток записи не найден"));
                return;
            }
            try {
                e.closed = true;
                e.out.flush();
                e.out.close();
                // Example: 1000 bytes written against 1024 expected deletes the output and reports
                // "Получено 1000 из 1024".
                if (expected >= 0 && e.written != expected) {
                    deleteArtifact(e);
                    call.resolve(err("Получено " + e.written + " из " + expected
                            + " байт – файл неполный"));
                    return;
                }
                if (e.mediaUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Downloads.IS_PENDING, 0);
                    getContext().getContentResolver().update(e.mediaUri, values, null, null);
                } else if (e.legacyPart != null && e.legacyFinal != null) {
                    // An earlier file with the same name is deleted so the rename can take its
                    // place.
                    if (e.legacyFinal.exists()) e.legacyFinal.delete();
                    if (!e.legacyPart.renameTo(e.legacyFinal)) {
                        throw new IOException("Не удалось переименовать файл");
                    }
                }
                JSObject o = new JSObject();
                o.put("ok", true);
                o.put("path", e.displayPath);
                o.put("bytes", e.written);
                call.resolve(o);
            } catch (Throwable t) {
                // Any failure, including a failed flush, rename or MediaStore update, closes and
                // deletes the output.
                cleanupEntry(id, e);
                call.resolve(err(t.getMessage() != null ? t.getMessage() : "Ошибка завершения файла"));
            }
        });
    }

    @PluginMethod
    public void abort(final PluginCall call) {
        final String id = call.getString("streamId");
        IO.execute(() -> {
            if (id != null) {
                // Unknown or already finished ids are ignored, and the call always reports ok.
                Entry e = active.remove(id);
                if (e != null) cleanupEntry(id, e);
            }
            JSObject o = new JSObject();
            o.put("ok", true);
            call.resolve(o);
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Queued behind pending jobs on the same thread, so cleanup runs after them and closes
        // every still-open stream and deletes its output.
        IO.execute(() -> {
            for (Map.Entry<String, Entry> item : active.entrySet()) {
                cleanupEntry(item.getKey(), item.getValue());
            }
            active.clear();
        });
    }

    /**
     * Shared by failed writes, abort and destroy; close errors are ignored because the output is
     * deleted right after.
     */
    private void cleanupEntry(String id, Entry e) {
        active.remove(id);
        e.closed = true;
        try { e.out.close(); } catch (Throwable ignore) {}
        deleteArtifact(e);
    }

    /**
     * Deletes the MediaStore row on Q and later, or the part file otherwise; a renamed final file
     * is never touched, and errors are swallowed so cleanup cannot fail in turn.
     */
    private void deleteArtifact(Entry e) {
        try {
            if (e.mediaUri != null) {
                getContext().getContentResolver().delete(e.mediaUri, null, null);
            } else if (e.legacyPart != null && e.legacyPart.exists()) {
                e.legacyPart.delete();
            }
        } catch (Throwable ignore) {}
    }
}
