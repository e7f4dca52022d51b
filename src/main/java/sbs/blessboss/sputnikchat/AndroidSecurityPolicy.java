/*
 * Runs static checks that decide which web origins may use the camera and microphone, which update
 * URLs may be fetched, whether an update may replace the installed app, and where a verified APK
 * copy is kept. Origin and URL checks parse the text with java.net.URI and turn any parse failure
 * into false. Upgrade decisions compare package name, version code and a set of SHA-256 signer
 * digests. installSnapshot accepts only the canonical cached APK and gets the snapshot path from
 * snapshotFile. It copies the APK through a temporary file while hashing it, and rechecks an
 * existing snapshot with fileSha256.
 */
package sbs.blessboss.sputnikchat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class AndroidSecurityPolicy {
    /**
     * 32 MiB, or 33,554,432 bytes; installSnapshot checks it against the source length and again
     * against the running copy count, so a file that grows after its length was read is still cut
     * off.
     */
    static final long MAX_APK_BYTES = 32L * 1024L * 1024L;
    static final String APK_NAME = "sputnikchat-update.apk";
    static final String HANDOFF_DIR = "sputnik-update-handoff";
    /**
     * installSnapshot refuses a new snapshot once three hash-named APKs exist; returning an
     * already existing snapshot is not limited by this.
     */
    static final int MAX_HANDOFF_FILES = 3;
    static final String AUDIO_CAPTURE = "android.webkit.resource.AUDIO_CAPTURE";
    static final String VIDEO_CAPTURE = "android.webkit.resource.VIDEO_CAPTURE";

    private AndroidSecurityPolicy() {
    }

    static boolean validSha256(String value) {
        // String.matches must match the whole string, so 63 or 65 characters, or surrounding
        // whitespace, fail; either hex case passes.
        return value != null && value.matches("[a-fA-F0-9]{64}");
    }

    static boolean trustedWebOrigin(String value) {
        try {
            URI uri = new URI(value == null ? "" : value);
            return "https".equalsIgnoreCase(uri.getScheme()) &&
                    "localhost".equalsIgnoreCase(uri.getHost()) &&
                    uri.getRawUserInfo() == null &&
                    (uri.getPort() == -1 || uri.getPort() == 443) &&
                    (uri.getRawPath().isEmpty() || "/".equals(uri.getRawPath())) &&
                    uri.getRawQuery() == null &&
                    uri.getRawFragment() == null;
        } catch (URISyntaxException | IllegalArgumentException ex) {
            return false;
        }
    }

    static boolean trustedMediaRequest(String origin, String[] resources) {
        // A request must name at least one resource, and every entry must be audio or video
        // capture; repeated entries are allowed.
        if (!trustedWebOrigin(origin) || resources == null || resources.length == 0) {
            return false;
        }
        for (String resource : resources) {
            if (!AUDIO_CAPTURE.equals(resource) && !VIDEO_CAPTURE.equals(resource)) {
                return false;
            }
        }
        return true;
    }

    static boolean allowedUpdateUrl(String value, boolean manifest) {
        try {
            URI uri = new URI(value == null ? "" : value);
            // && binds tighter than ||, so the port clause rejects only an explicit port other
            // than 443; these rules apply to both manifest and APK URLs.
            if (!"https".equalsIgnoreCase(uri.getScheme()) ||
                    !"app-host.example".equalsIgnoreCase(uri.getHost()) ||
                    uri.getRawUserInfo() != null ||
                    uri.getPort() != -1 && uri.getPort() != 443 ||
                    uri.getRawFragment() != null) {
                return false;
            }
            if (manifest) {
                // The manifest may carry only a query like "?t=42", with 1 to 20 digits; any other
                // parameter or extra text fails.
                return "/android/latest.json".equals(uri.getRawPath()) &&
                        (uri.getRawQuery() == null || uri.getRawQuery().matches("t=[0-9]{1,20}"));
            }
            // For example "/android/SputnikChat-1.4.0-release.apk" passes; a two-part version or
            // any query string fails.
            return uri.getRawQuery() == null && uri.getRawPath() != null &&
                    uri.getRawPath().matches("/android/SputnikChat-[0-9]+\\.[0-9]+\\.[0-9]+-release\\.apk");
        } catch (URISyntaxException | IllegalArgumentException ex) {
            return false;
        }
    }

    static boolean allowedUpgrade(String currentPackage,
                                  long currentCode,
                                  String[] currentSigners,
                                  String candidatePackage,
                                  long candidateCode,
                                  String[] candidateSigners) {
        // The version code must be strictly greater, so reinstalling the same version or
        // downgrading is refused.
        return currentPackage != null && !currentPackage.isEmpty() &&
                currentPackage.equals(candidatePackage) &&
                currentCode >= 0 &&
                candidateCode > currentCode &&
                sameSigners(currentSigners, candidateSigners);
    }

    static boolean mayRemoveInstalledSnapshot(String currentPackage,
                                              long currentCode,
                                              String[] currentSigners,
                                              String candidatePackage,
                                              long candidateCode,
                                              String[] candidateSigners) {
        // For the same package and signers, this version test and the one in allowedUpgrade never
        // both hold: here the candidate's code lies between 0 and the current code, inclusive.
        return currentPackage != null && !currentPackage.isEmpty() &&
                currentPackage.equals(candidatePackage) &&
                candidateCode >= 0 &&
                candidateCode <= currentCode &&
                sameSigners(currentSigners, candidateSigners);
    }

    private static boolean sameSigners(String[] current, String[] candidate) {
        Set<String> currentSet = signerSet(current);
        Set<String> candidateSet = signerSet(candidate);
        // signerSet returns null for empty or invalid lists, so those never match. Set equality
        // ignores order and case.
        return currentSet != null && candidateSet != null && currentSet.equals(candidateSet);
    }

    static boolean allowedCacheFile(File cacheDir, File file) {
        if (cacheDir == null || file == null) {
            return false;
        }
        try {
            // Both sides are canonical, so a path through ".." or a symlink that resolves to the
            // cached APK is accepted; any other name, even in the same directory, is rejected.
            File expected = new File(cacheDir.getCanonicalFile(), APK_NAME);
            return expected.equals(file.getCanonicalFile());
        } catch (IOException ex) {
            return false;
        }
    }

    static File snapshotFile(File cacheDir, String sha256) throws IOException {
        if (cacheDir == null || !validSha256(sha256)) {
            throw new IOException("неверные параметры снимка APK");
        }
        File root = new File(cacheDir.getCanonicalFile(), HANDOFF_DIR);
        // If the handoff directory is a symlink or resolves elsewhere, its canonical form differs
        // and the path is refused.
        if (!root.equals(root.getCanonicalFile())) {
            throw new IOException("неверный каталог снимка APK");
        }
        // Lowercasing maps mixed-case hashes to one file name, which also fits the lowercase
        // pattern installSnapshot counts.
        File file = new File(root, sha256.toLowerCase(Locale.ROOT) + ".apk");
        if (!file.equals(file.getCanonicalFile())) {
            throw new IOException("неверный путь снимка APK");
        }
        return file;
    }

    // Copies the downloaded APK into a hash-named snapshot, verifying size and SHA-256 on the way.
    static File installSnapshot(File cacheDir,
                                File source,
                                String expectedSha256) throws IOException, NoSuchAlgorithmException {
        if (!allowedCacheFile(cacheDir, source) || !source.isFile() || source.length() <= 0 ||
                source.length() > MAX_APK_BYTES) {
            throw new IOException("неверный файл обновления");
        }
        File snapshot = snapshotFile(cacheDir, expectedSha256);
        File directory = snapshot.getParentFile();
        // mkdir, not mkdirs, so the cache directory itself must already exist.
        if (!directory.isDirectory() && !directory.mkdir()) {
            throw new IOException("не удалось создать каталог снимка APK");
        }
        if (snapshot.exists()) {
            // An existing snapshot is rehashed rather than trusted by name; a mismatch throws
            // instead of overwriting it.
            if (!snapshot.isFile() || snapshot.length() > MAX_APK_BYTES ||
                    !expectedSha256.equalsIgnoreCase(fileSha256(snapshot))) {
                throw new IOException("снимок APK повреждён");
            }
            return snapshot;
        }
        // Only lowercase hash names are counted, so copy.part and other files are ignored; a null
        // listing is treated as a full cache.
        File[] existing = directory.listFiles((dir, name) -> name.matches("[a-f0-9]{64}\\.apk"));
        if (existing == null || existing.length >= MAX_HANDOFF_FILES) {
            throw new IOException("кеш установщика заполнен");
        }
        File temporary = new File(directory, "copy.part");
        // CREATE_NEW below fails if the file exists, so a leftover from an earlier failed copy
        // must be removed first.
        if (temporary.exists() && !temporary.delete()) {
            throw new IOException("не удалось очистить временный снимок");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long copied = 0L;
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = Files.newOutputStream(temporary.toPath(),
                         StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    copied += read;
                    // The count is checked before writing, so at most MAX_APK_BYTES ever reach the
                    // temporary file.
                    if (copied > MAX_APK_BYTES) {
                        throw new IOException("APK слишком большой");
                    }
                    out.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                }
            }
            if (!expectedSha256.equalsIgnoreCase(hex(digest.digest()))) {
                throw new IOException("контрольная сумма снимка не сошлась");
            }
            // Without REPLACE_EXISTING the move throws if the snapshot appeared meanwhile, and the
            // finally block then removes the temporary copy.
            Files.move(temporary.toPath(), snapshot.toPath());
            return snapshot;
        } finally {
            // This removes a partial copy after any failure; after a successful move the temporary
            // file no longer exists.
            if (temporary.exists()) {
                temporary.delete();
            }
        }
    }

    static String fileSha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Reads the whole file with no size limit; callers bound the size beforehand.
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Formatter adds 256 to a negative byte for %x, so -1 gives "ff" and 10 gives "0a";
            // the output is always two lowercase digits per byte.
            builder.append(String.format(Locale.ROOT, "%02x", value));
        }
        return builder.toString();
    }

    private static Set<String> signerSet(String[] values) {
        if (values == null || values.length == 0) {
            return null;
        }
        Set<String> result = new HashSet<>();
        for (String value : values) {
            // An invalid entry, or the same digest listed twice in any case mix, makes the whole
            // list null, so sameSigners fails.
            if (!validSha256(value) || !result.add(value.toLowerCase(Locale.ROOT))) {
                return null;
            }
        }
        return result;
    }
}
