/*
 * Exposes an "ApkInstaller" plugin to the web layer for self-updating the app. It fetches a
 * manifest as text, downloads an APK into the cache dir while hashing it against a caller-supplied
 * SHA-256, and hands a snapshot of the verified file to the system installer. download records the
 * verified digest in verifiedSha256, and install proceeds only while the file still hashes to it,
 * so a successful download must precede install on the same plugin instance. The apkBusy flag
 * keeps download and install from overlapping, and URL, path, snapshot and upgrade rules are
 * delegated to AndroidSecurityPolicy.
 */
package sbs.blessboss.sputnikchat;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "ApkInstaller")
public class ApkInstallerPlugin extends Plugin {
    /**
     * Final name in the cache dir: download writes APK_NAME + ".part" first and renames it, and
     * install falls back to this name when no path is given.
     */
    private static final String APK_NAME = "sputnikchat-update.apk";
    /**
     * Applied separately as connect timeout and read timeout on every connection opened by open.
     */
    private static final int TIMEOUT_MS = 30_000;
    // 32 MiB upper bound for a downloaded or cached APK.
    private static final long MAX_APK_BYTES = AndroidSecurityPolicy.MAX_APK_BYTES;
    /**
     * Held by download for the whole background thread and by install for its synchronous run;
     * compareAndSet admits one at a time, and each holder clears it in a finally block.
     */
    private final AtomicBoolean apkBusy = new AtomicBoolean();
    /**
     * Lowercase hex digest of the last APK that passed verification; null before any success and
     * reset at the start of each download. It is volatile because the download thread writes it
     * and install reads it on another thread.
     */
    private volatile String verifiedSha256;

    @PluginMethod
    public void canRequestPackageInstalls(PluginCall call) {
        JSObject out = new JSObject();
        out.put("allowed", getContext().getPackageManager().canRequestPackageInstalls());
        call.resolve(out);
    }

    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        intent.setData(Uri.parse("package:" + getContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }


    @PluginMethod
    public void httpGet(PluginCall call) {
        String url = call.getString("url");
        if (!AndroidSecurityPolicy.allowedUpdateUrl(url, true)) {
            call.reject("недопустимый адрес манифеста");
            return;
        }
        // Blocking network I/O runs on its own thread so the calling thread is not held for up to
        // two 30 s timeouts.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = open(url, true);
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) {
                    call.reject("HTTP " + code);
                    return;
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int read;
                while ((read = in.read(buf)) > 0) out.write(buf, 0, read);
                in.close();
                JSObject result = new JSObject();
                result.put("body", out.toString("UTF-8"));
                call.resolve(result);
            } catch (Exception err) {
                call.reject(msg(err));
            } finally {
                // The finally block runs on the early reject return too, so the connection is
                // always released.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url");
        String expectedSha = call.getString("sha256");
        if (!AndroidSecurityPolicy.allowedUpdateUrl(url, false)
                || !AndroidSecurityPolicy.validSha256(expectedSha)) {
            call.reject("недопустимый адрес APK или SHA256");
            return;
        }
        // A second download or an install started while this one runs is rejected instead of
        // queued.
        if (!apkBusy.compareAndSet(false, true)) {
            call.reject("обновление уже выполняется");
            return;
        }
        // Cleared before starting, so install refuses the previously verified file until this
        // download finishes verifying.
        verifiedSha256 = null;
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                File finalFile = new File(getContext().getCacheDir(), APK_NAME);
                File partFile = new File(getContext().getCacheDir(), APK_NAME + ".part");
                conn = open(url, false);
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) {
                    call.reject("HTTP " + code);
                    return;
                }
                // Returns -1 when the server sends no Content-Length; the size check is then
                // skipped here and percent is reported as 0.
                long total = conn.getContentLengthLong();
                if (total > MAX_APK_BYTES) {
                    throw new IOException("APK слишком большой");
                }
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                long received = 0;
                long lastEmit = 0;
                byte[] buf = new byte[64 * 1024];
                InputStream in = conn.getInputStream();
                try (OutputStream out = new FileOutputStream(partFile)) {
                    int read;
                    while ((read = in.read(buf)) > 0) {
                        received += read;
                        // The running count enforces the cap even when the header is absent or
                        // understates the size.
                        if (received > MAX_APK_BYTES) {
                            throw new IOException("APK слишком большой");
                        }
                        out.write(buf, 0, read);
                        sha.update(buf, 0, read);
                        long now = System.currentTimeMillis();
                        // Progress events are throttled to roughly one per 250 ms; for example, 10
                        // MiB received of 20 MiB gives percent 50, and the value is capped at 99
                        // so that 100 is only sent after verification.
                        if (now - lastEmit > 250) {
                            JSObject progress = new JSObject();
                            progress.put("percent", total > 0 ? (int) Math.min(99, received * 100 / total) : 0);
                            progress.put("received", received);
                            progress.put("total", total);
                            notifyListeners("downloadProgress", progress);
                            lastEmit = now;
                        }
                    }
                } finally {
                    in.close();
                }
                // Catches a body that ended early when the length was known, e.g. 5 000 000 of 8
                // 000 000 bytes.
                if (total > 0 && received != total) {
                    partFile.delete();
                    call.reject("оборвалась загрузка: " + received + " из " + total);
                    return;
                }
                String actualSha = hex(sha.digest());
                // hex produces lowercase, so the comparison ignores case to accept an uppercase
                // expected digest.
                if (!actualSha.equalsIgnoreCase(expectedSha)) {
                    partFile.delete();
                    call.reject("контрольная сумма не сошлась");
                    return;
                }
                // The existing file is removed first because File.renameTo may fail when the
                // target already exists.
                if (finalFile.exists()) {
                    finalFile.delete();
                }
                if (!partFile.renameTo(finalFile)) {
                    partFile.delete();
                    call.reject("не удалось сохранить файл");
                    return;
                }
                // Set only after the rename succeeds, so install never sees a digest without a
                // matching file in place.
                verifiedSha256 = actualSha;
                JSObject progress = new JSObject();
                progress.put("percent", 100);
                progress.put("received", received);
                progress.put("total", total);
                notifyListeners("downloadProgress", progress);
                JSObject out = new JSObject();
                out.put("path", finalFile.getAbsolutePath());
                out.put("bytes", received);
                out.put("sha256", actualSha);
                call.resolve(out);
            } catch (Exception err) {
                // The .part file is rebuilt from the cache dir because the local variables are out
                // of scope here; the final file from an earlier download is left alone.
                new File(getContext().getCacheDir(), APK_NAME + ".part").delete();
                call.reject(msg(err));
            } finally {
                if (conn != null) conn.disconnect();
                // A return inside the try still runs this, so the busy flag is released on every
                // outcome.
                apkBusy.set(false);
            }
        }).start();
    }

    @PluginMethod
    public void install(PluginCall call) {
        if (!apkBusy.compareAndSet(false, true)) {
            call.reject("обновление уже выполняется");
            return;
        }
        String path = call.getString("path");
        if (path == null || path.isEmpty()) {
            path = new File(getContext().getCacheDir(), APK_NAME).getAbsolutePath();
        }
        try {
            File file = new File(path);
            // The policy checks the path as given, before canonicalization, against the cache dir.
            if (!AndroidSecurityPolicy.allowedCacheFile(getContext().getCacheDir(), file)) {
                call.reject("допускается только APK обновления из кеша приложения");
                return;
            }
            file = file.getCanonicalFile();
            // Rehashing here rejects a file changed after download; the
            // "update_download_unverified" code tells the caller to download again.
            if (!file.isFile()
                    || !AndroidSecurityPolicy.validSha256(verifiedSha256)
                    || !verifiedSha256.equalsIgnoreCase(AndroidSecurityPolicy.fileSha256(file))) {
                call.reject("Файл обновления необходимо скачать заново", "update_download_unverified");
                return;
            }
            PackageManager pm = getContext().getPackageManager();
            // API 28+ reads signing certificates through signingInfo, while older versions use the
            // signatures field; signerDigests follows the same split.
            int signatureFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES
                    : PackageManager.GET_SIGNATURES;
            PackageInfo installedPackage = pm.getPackageInfo(getContext().getPackageName(), signatureFlags);
            // Deletes leftover handoff snapshots that the policy reports as removable given the
            // currently installed package.
            pruneInstalledSnapshots(installedPackage, signatureFlags);

            // Install from a cache snapshot of the verified file rather than the download path.
            File immutableFile = AndroidSecurityPolicy.installSnapshot(
                    getContext().getCacheDir(), file, verifiedSha256);
            // Returns null when the snapshot cannot be parsed as an APK, which is rejected below.
            PackageInfo candidate = pm.getPackageArchiveInfo(immutableFile.getAbsolutePath(), signatureFlags);
            if (candidate == null || !AndroidSecurityPolicy.allowedUpgrade(
                    installedPackage.packageName, versionCode(installedPackage), signerDigests(installedPackage),
                    candidate.packageName, versionCode(candidate), signerDigests(candidate))) {
                call.reject("APK не является более новым обновлением этого приложения с прежней подписью");
                return;
            }
            // The permission is checked only after every validation has passed; the caller gets
            // "need_install_permission" and can call install again after the user grants it.
            if (!getContext().getPackageManager().canRequestPackageInstalls()) {
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                settings.setData(Uri.parse("package:" + getContext().getPackageName()));
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(settings);
                call.reject("need_install_permission");
                return;
            }
            Uri uri = FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider", immutableFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Lets the package installer read the content URI without holding storage permissions.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(intent);
            JSObject out = new JSObject();
            out.put("ok", true);
            call.resolve(out);
        } catch (Exception err) {
            call.reject(msg(err));
        } finally {
            apkBusy.set(false);
        }
    }

    /**
     * Rechecks the URL so that every connection goes through the policy. Redirects are disabled,
     * so a 3xx arrives as a non-2xx code and is rejected rather than followed to an unchecked
     * location.
     */
    private HttpURLConnection open(String url, boolean manifest) throws Exception {
        if (!AndroidSecurityPolicy.allowedUpdateUrl(url, manifest)) {
            throw new SecurityException("недопустимый адрес обновления");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("User-Agent", "SputnikChat-Android");
        return conn;
    }


    private static long versionCode(PackageInfo info) {
        // On API 28+ the long version code also includes the major version; older versions only
        // have the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
    }

    /**
     * Returns the lowercase hex SHA-256 of each signer certificate in the order given, or null
     * when there are no signers or any entry is null, leaving the null case to
     * AndroidSecurityPolicy.
     */
    private static String[] signerDigests(PackageInfo info) throws Exception {
        Signature[] signers;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            signers = info.signingInfo == null
                    ? null
                    : info.signingInfo.getApkContentsSigners();
        } else {
            signers = info.signatures;
        }
        if (signers == null || signers.length == 0) return null;
        String[] digests = new String[signers.length];
        for (int i = 0; i < signers.length; i++) {
            if (signers[i] == null) return null;
            digests[i] = hex(MessageDigest.getInstance("SHA-256").digest(signers[i].toByteArray()));
        }
        return digests;
    }

    private void pruneInstalledSnapshots(PackageInfo installedPackage, int signatureFlags) throws Exception {
        // Scans the handoff snapshot directory and deletes only files that pass every check below;
        // anything else is skipped, not removed.
        File directory = new File(getContext().getCacheDir().getCanonicalFile(), "sputnik-update-handoff");
        // Returns early when the directory is missing or its path differs from its canonical form,
        // for example when it is reached through a symbolic link.
        if (!directory.equals(directory.getCanonicalFile()) || !directory.isDirectory()) return;
        File[] files = directory.listFiles();
        if (files == null) return;
        String[] installedSigners = signerDigests(installedPackage);
        for (File candidate : files) {
            String sha = candidate.getName();
            // A name must be exactly 64 lowercase hex characters plus ".apk", the entry must be a
            // regular file, and its size must be within the cap before it is hashed.
            if (!sha.matches("[a-f0-9]{64}\\.apk")
                    || !candidate.isFile()
                    || candidate.length() > MAX_APK_BYTES) continue;
            // For "<64 hex chars>.apk", keeps just the 64-character digest.
            sha = sha.substring(0, 64);
            File expected = AndroidSecurityPolicy.snapshotFile(getContext().getCacheDir(), sha);
            // The file must sit at the exact path the policy derives for that digest, and its
            // content must still hash to its own name.
            if (!expected.equals(candidate.getCanonicalFile())
                    || !sha.equals(AndroidSecurityPolicy.fileSha256(candidate))) continue;
            PackageInfo archive = getContext().getPackageManager()
                    .getPackageArchiveInfo(candidate.getAbsolutePath(), signatureFlags);
            // Unparseable archives, and those the policy does not allow removing relative to the
            // installed package, are kept.
            if (archive == null || !AndroidSecurityPolicy.mayRemoveInstalledSnapshot(
                    installedPackage.packageName, versionCode(installedPackage), installedSigners,
                    archive.packageName, versionCode(archive), signerDigests(archive))) continue;
            candidate.delete();
        }
    }

    /**
     * Formatter treats a negative byte as unsigned, so -1 becomes "ff" and each byte yields
     * exactly two lowercase digits.
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) out.append(String.format("%02x", value));
        return out.toString();
    }

    private static String msg(Exception err) {
        // Falls back to toString, which gives at least the exception class name, when the message
        // is null.
        return err.getMessage() != null ? err.getMessage() : err.toString();
    }
}
