package sbs.blessboss.sputnikchat;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * HTTPS on 127.0.0.1:443 for the names that src/test/resources/hosts maps to this machine, with a
 * certificate made for them and trusted by this JVM's HTTPS connections.
 */
final class LocalHttps implements AutoCloseable {
    /**
     * Cached across all instances; tls() is synchronized so concurrent first calls build the
     * context only once.
     */
    private static SSLContext tls;
    private final HttpsServer server;

    LocalHttps(HttpHandler handler) throws Exception {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", handler);
        server.start();
        // Replaces the JVM-wide default, so any later HttpsURLConnection, not only those to this
        // server, uses this context.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
    }

    private static synchronized SSLContext tls() throws Exception {
        if (tls != null) return tls;
        File dir = Files.createTempDirectory("local-https").toFile();
        File store = new File(dir, "hosts.p12");
        // Uses the keytool of the running JDK to make an RSA 2048 key pair valid for two days,
        // with the subject alternative names listing each host name the certificate must match;
        // inheritIO shows keytool's output in the test log.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit",
                "-alias", "local", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=local",
                "-ext", "SAN=dns:max.ru,dns:ya.ru,dns:gateway.example,dns:telemetry.example,dns:app-host.example")
                .inheritIO().start();
        // On failure tls stays null, so a later call tries the whole generation again.
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The keystore doubles as the trust store, so the single self-signed certificate is both
        // presented and trusted.
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // A null SecureRandom lets JSSE pick its default source.
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        tls = ctx;
        return ctx;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once without waiting for open exchanges to finish.
        server.stop(0);
    }
}
