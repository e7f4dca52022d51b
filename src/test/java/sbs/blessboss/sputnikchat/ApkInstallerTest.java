package sbs.blessboss.sputnikchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

public class ApkInstallerTest extends AppHarness {
    private static final String HOST = "https://app-host.example";
    private static final String APK_PATH = "/android/SputnikChat-0.10.48-release.apk";
    private final Map<String, byte[]> files = new HashMap<>();
    /** Served length may differ from the body (a cut body); -1 means the body's own length. */
    private volatile long declaredLength = -1;
    private volatile CountDownLatch hold;
    private LocalHttps https;
    private File work;

    @Before
    public void server() throws Exception {
        work = Files.createTempDirectory("apk").toFile();
        https = new LocalHttps(this::serve);
        launch(launcherIntent());
    }

    @After
    public void stop() {
        https.close();
    }

    private void serve(HttpExchange ex) throws java.io.IOException {
        try {
            if (hold != null) hold.await();
        } catch (InterruptedException ignored) {
        }
        byte[] body = files.get(ex.getRequestURI().getPath());
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, declaredLength >= 0 ? declaredLength : body.length);
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    private String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).directory(work).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + ": " + out);
        return out;
    }

    /** A real update archive: this package at a version code, linked by aapt and signed by a key. */
    private byte[] apk(String pkg, int versionCode, String key) throws Exception {
        File manifest = new File(work, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkg + "\" android:versionCode=\"" + versionCode + "\"><application/></manifest>");
        String name = pkg + versionCode + key + ".apk";
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", name);
        keystore(key);
        run(System.getProperty("java.home") + "/bin/jarsigner", "-keystore", key + ".p12", "-storepass", "changeit",
                name, key);
        return Files.readAllBytes(new File(work, name).toPath());
    }

    private File keystore(String key) throws Exception {
        File ks = new File(work, key + ".p12");
        if (!ks.exists()) {
            run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.getName(),
                    "-storetype", "PKCS12", "-storepass", "changeit", "-alias", key, "-keyalg", "RSA",
                    "-validity", "2", "-dname", "CN=" + key);
        }
        return ks;
    }

    /** The installed app's signer, as Android reports it. */
    private void installedSignedBy(String key) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore(key))) {
            ks.load(in, "changeit".toCharArray());
        }
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info).setSignatures(new Signature[]{new Signature(ks.getCertificate(key).getEncoded())});
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.signingInfo = info;
    }

    private static String sha(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
        return s.toString();
    }

    /**
     * Robolectric's PackageManager.getPackageArchiveInfo can't read an archive (it answers null for
     * these real, aapt-linked and jar-signed APKs). So the test plays Android's part: it reads the
     * archive that the app will snapshot with aapt (package, versionCode) and JarFile (signer), and
     * registers that for the snapshot's path.
     */
    private void androidReads(byte[] apk) throws Exception {
        File file = new File(work, "read.apk");
        Files.write(file.toPath(), apk);
        String badging = run("aapt", "dump", "badging", file.getPath());
        PackageInfo info = new PackageInfo();
        info.packageName = badging.replaceAll("(?s)^package: name='([^']*)'.*", "$1");
        info.setLongVersionCode(Long.parseLong(badging.replaceAll("(?s)^package: name='[^']*' versionCode='([0-9]*)'.*", "$1")));
        try (JarFile jar = new JarFile(file, true)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            jar.getInputStream(manifest).readAllBytes();
            SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
            shadowOf(signing).setSignatures(new Signature[]{
                    new Signature(manifest.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0).getEncoded())});
            info.signingInfo = signing;
        }
        File snapshot = new File(new File(app.getCacheDir().getCanonicalFile(), "sputnik-update-handoff"), sha(apk) + ".apk");
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(snapshot.getAbsolutePath(), info);
    }

    private JSONObject download(byte[] apk) throws Exception {
        androidReads(apk);
        files.put(APK_PATH, apk);
        JSONObject out = call("ApkInstaller", "download", "{\"url\":\"" + HOST + APK_PATH + "\",\"sha256\":\"" + sha(apk) + "\"}");
        awaitDownloadEnd();
        return out;
    }

    /** A download answers before its finally block frees the plugin for the next call. */
    private void awaitDownloadEnd() {
        AtomicBoolean busy = ReflectionHelpers.getField(
                activity.getBridge().getPlugin("ApkInstaller").getInstance(), "apkBusy");
        waitFor(() -> busy.get() ? null : true);
    }

    @Test
    public void manifestDownloadAndInstall() throws Exception {
        installedSignedBy("release");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(call("ApkInstaller", "canRequestPackageInstalls", "{}").getBoolean("allowed"));
        files.put("/android/latest.json", "{\"versionCode\":155}".getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"versionCode\":155}",
                call("ApkInstaller", "httpGet", "{\"url\":\"" + HOST + "/android/latest.json?t=1\"}").getString("body"));
        byte[] apk = apk(app.getPackageName(), 155, "release");
        String progress = post("ApkInstaller", "addListener", "{\"eventName\":\"downloadProgress\"}");
        JSONObject done = download(apk);
        assertEquals(apk.length, done.getInt("bytes"));
        List<JSONObject> events = answers(progress);
        assertEquals(100, events.get(events.size() - 1).getJSONObject("data").getInt("percent"));
        call("ApkInstaller", "install", "{}");
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://sbs.blessboss.sputnikchat.fileprovider/update_handoff/" + sha(apk) + ".apk",
                installer.getDataString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        call("ApkInstaller", "openInstallSettings", "{}");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
    }

    private String error(String method, String options) {
        return reject("ApkInstaller", method, options).optString("message");
    }

    @Test
    public void downloadChecks() throws Exception {
        assertEquals("недопустимый адрес манифеста",
                error("httpGet", "{\"url\":\"http://app-host.example/android/latest.json\"}"));
        assertEquals("HTTP 404", error("httpGet", "{\"url\":\"" + HOST + "/android/latest.json\"}"));
        assertEquals("недопустимый адрес APK или SHA256",
                error("download", "{\"url\":\"" + HOST + "/android/other.apk\",\"sha256\":\"" + sha(new byte[1]) + "\"}"));
        byte[] body = "not really an apk".getBytes(StandardCharsets.UTF_8);
        files.put(APK_PATH, body);
        String url = "{\"url\":\"" + HOST + APK_PATH + "\",\"sha256\":\"";
        assertEquals("контрольная сумма не сошлась", error("download", url + sha(new byte[2]) + "\"}"));
        awaitDownloadEnd();
        declaredLength = body.length + 100;
        reject("ApkInstaller", "download", url + sha(body) + "\"}");
        awaitDownloadEnd();
        declaredLength = -1;
        assertFalse("nothing kept", new File(app.getCacheDir(), "sputnikchat-update.apk.part").exists());
        assertEquals("update_download_unverified", reject("ApkInstaller", "install", "{}").getString("code"));

        hold = new CountDownLatch(1);
        String slow = post("ApkInstaller", "download", url + sha(body) + "\"}");
        Thread.sleep(200);
        assertEquals("обновление уже выполняется", error("install", "{}"));
        hold.countDown();
        assertTrue(await(slow).getBoolean("success"));
    }

    @Test
    public void installRefusesSameOlderOrForeignBuild() throws Exception {
        installedSignedBy("release");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        String refused = "APK не является более новым обновлением этого приложения с прежней подписью";
        download(apk(app.getPackageName(), 154, "release"));
        assertEquals("same version", refused, error("install", "{}"));
        download(apk(app.getPackageName(), 155, "other"));
        assertEquals("another signer", refused, error("install", "{}"));
        download(apk("com.example.other", 156, "release"));
        assertEquals("another package", refused, error("install", "{}"));
    }
}
