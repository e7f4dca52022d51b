/*
 * Checks the P2pFileStream plugin, which receives a file as base64 pieces and writes it into
 * MediaStore's Downloads collection. It runs against an in-memory provider registered under the
 * MediaStore authority. Each test opens a stream by file name, writes pieces, then calls finish
 * with the expected byte count, or abort. The provider records each inserted row's values and
 * keeps the row's bytes in a cache file named after the row id. The tests read those rows and
 * files to check the pending flag, display name, content and removals.
 */
package sbs.blessboss.sputnikchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class P2pFileStreamTest extends AppHarness {
    /** The host's part: MediaStore's Downloads table, each row backed by a file. */
    public static class Downloads extends ContentProvider {
        /**
         * Kept in insertion order, so the first key is the row of the first file opened.
         */
        final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
        File dir;

        @Override public boolean onCreate() {
            dir = new File(getContext().getCacheDir(), "media");
            // Reports success whether the directory was just created or already existed.
            return dir.mkdirs() || dir.isDirectory();
        }

        File file(Uri row) {
            // Row URIs end in a numeric id, so the bytes of row 1 live in media/1.
            return new File(dir, row.getLastPathSegment());
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // Ids are the current row count plus one, which gives 1, 2, 3 while nothing is
            // deleted.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, new ContentValues(values));
            return row;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public int update(Uri uri, ContentValues values, String s, String[] a) {
            // Merges the new values into the stored row, so clearing IS_PENDING keeps the display
            // name set at insert.
            rows.get(uri).putAll(values);
            return 1;
        }

        @Override public int delete(Uri uri, String s, String[] a) {
            // Removes both the backing file and the row; returns 0 when the row was already gone.
            file(uri).delete();
            return rows.remove(uri) != null ? 1 : 0;
        }

        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
    }

    private Downloads media;

    @Before
    public void mediaStore() {
        // The provider is registered before the app launches, so it is in place for every plugin
        // call in the tests.
        media = Robolectric.buildContentProvider(Downloads.class).create(MediaStore.AUTHORITY).get();
        launch(launcherIntent());
    }

    private String open(String name) throws Exception {
        // Fails the test unless the open succeeded, then returns the stream id that later calls
        // address.
        JSONObject o = call("P2pFileStream", "open", "{\"fileName\":\"" + name + "\",\"mime\":\"text/plain\"}");
        assertTrue(o.toString(), o.getBoolean("ok"));
        return o.getString("streamId");
    }

    private JSONObject write(String id, byte[] piece) {
        return call("P2pFileStream", "write", "{\"streamId\":\"" + id + "\",\"chunkBase64\":\""
                + Base64.encodeToString(piece, Base64.NO_WRAP) + "\"}");
    }

    private JSONObject finish(String id, long expected) {
        return call("P2pFileStream", "finish", "{\"streamId\":\"" + id + "\",\"expectedBytes\":" + expected + "}");
    }

    @Test
    public void piecesLandInDownloads() throws Exception {
        // The name is cut to its last segment and the question mark is replaced, giving
        // notes_.txt; written is the running total, 6 + 5 = 11.
        String id = open("../notes?.txt");
        write(id, "hello ".getBytes());
        assertEquals(11, write(id, "world".getBytes()).getInt("written"));
        JSONObject done = finish(id, 11);
        // The reported path is the Downloads folder label followed by SputnikChat/notes_.txt.
        assertEquals("Загрузки/SputnikChat/notes_.txt", done.getString("path"));
        assertEquals(11, done.getInt("bytes"));
        Uri row = media.rows.keySet().iterator().next();
        // Finishing sets IS_PENDING back to 0, which publishes the file.
        assertEquals(0, (int) media.rows.get(row).getAsInteger(MediaStore.Downloads.IS_PENDING));
        assertEquals("notes_.txt", media.rows.get(row).getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertArrayEquals("hello world".getBytes(), Files.readAllBytes(media.file(row).toPath()));
        // finish closes the stream, so a later write is refused.
        assertFalse("no write after finish", write(id, new byte[]{1}).getBoolean("ok"));
    }

    @Test
    public void mismatchAbortAndLimits() throws Exception {
        String short1 = open("a.bin");
        write(short1, new byte[10]);
        // 10 bytes written against 12 expected fails finish with an incomplete-file message;
        // together with the aborted stream, this row is expected to be deleted.
        JSONObject bad = finish(short1, 12);
        assertEquals("Получено 10 из 12 байт – файл неполный", bad.getString("error"));
        String aborted = open("b.bin");
        assertTrue(call("P2pFileStream", "abort", "{\"streamId\":\"" + aborted + "\"}").getBoolean("ok"));
        assertTrue("failed and aborted files removed", media.rows.isEmpty());

        String big = open("c.bin");
        // A piece one byte over 512 KiB (524289 bytes) is refused, but the stream stays usable.
        assertEquals("Слишком большой фрагмент файла", write(big, new byte[512 * 1024 + 1]).getString("error"));
        assertTrue("stream stays open", write(big, new byte[3]).getBoolean("ok"));
        // With c.bin still open, five more opens make six open streams, and the next open is
        // refused; the failed and aborted streams no longer count.
        for (int i = 0; i < 5; i++) open("n" + i);
        JSONObject seventh = call("P2pFileStream", "open", "{\"fileName\":\"x\"}");
        assertEquals("Слишком много одновременных приёмов файлов", seventh.getString("error"));
    }
}
