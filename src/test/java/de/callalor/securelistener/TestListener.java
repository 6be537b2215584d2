package de.callalor.securelistener;

import de.callalor.securelistener.security.CertificateUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.messenger.MessengerConnection;
import stubs.messenger.MessengerConnection.Identity;
import stubs.messenger.MessengerStandIn;
import stubs.messenger.MessengerStandIn.Reply;

/**
 * Starts the listener as SecureListener.main does, on free ports, from a config written to a
 * temporary folder; the Messenger's part is played by the stand-in of stubs/. Surefire runs each
 * test class in a JVM of its own, so each class has its own listener.
 */
public final class TestListener {

    public static final Path FOLDER;
    public static final Path CONFIG;
    public static final int WEBSOCKET = freePort();
    public static final int HTTP = freePort();
    public static final int HTTPS = freePort();
    public static final int METRICS = freePort();
    public static final int FTP = freePort();
    public static final int PROXY = freePort();

    static {
        try {
            FOLDER = Files.createTempDirectory("listener");
            CONFIG = Files.createDirectories(FOLDER.resolve("config"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // read by SecureListener's static initializer, so it must be set before the class is used
        System.setProperty("CONFIG_FOLDER", CONFIG.toString());
    }

    private TestListener() {
    }

    /** Sets the config folder first, then lets SecureListener's static initializer register BC. */
    public static void providers() {
        SecureListener.getVERSION();
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every service enabled on its free port; later lines of the given config override these.
     */
    public static SecureListener start(final String... config) throws IOException {
        List<String> lines = new ArrayList<>(List.of(
                "InternalCommunication.Port = " + WEBSOCKET,
                "InternalCommunication.AuthorizationStore = " + FOLDER.resolve("authorization.txt"),
                "HttpEnabled = true", "HttpPort = 127.0.0.1:" + HTTP,
                "HttpsEnabled = true", "HttpsPort = 127.0.0.1:" + HTTPS,
                "MetricsPort = 127.0.0.1:" + METRICS,
                "FtpListenerEnabled = true", "FtpListenerAddress = 127.0.0.1", "FtpListenerPort = " + FTP,
                "FtpListenerDataConnectionPorts = 0",
                "HttpProxyEnabled = true", "HttpProxyPort = 127.0.0.1:" + PROXY,
                "StartupRetries = 1"));
        lines.addAll(List.of(config));
        Files.write(CONFIG.resolve("Listener.properties"), lines);
        SecureListener.main(new String[0]);
        return SecureListener.getInstance();
    }

    private static final Map<String, Identity> IDENTITIES = new java.util.concurrent.ConcurrentHashMap<>();

    public static Identity identity(final String name) throws Exception {
        if (!IDENTITIES.containsKey(name)) {
            IDENTITIES.put(name, Identity.loadOrCreate(FOLDER.resolve(name + ".p12")));
        }
        return IDENTITIES.get(name);
    }

    public static MessengerConnection connect(final String path, final Identity identity) throws Exception {
        return MessengerConnection.open(URI.create("wss://localhost:" + WEBSOCKET + path), identity);
    }

    /**
     * One administration command, sent by the first Messenger on a connection of its own.
     */
    public static Reply admin(final String command, final Map<String, String> headers, final byte[] body) throws Exception {
        MessengerConnection connection = connect("/config", identity("messenger"));
        try {
            return MessengerStandIn.admin(connection, command, headers, body);
        } finally {
            connection.close();
        }
    }

    public static Reply admin(final String command, final String... headers) throws Exception {
        Map<String, String> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i < headers.length; i += 2) {
            map.put(headers[i], headers[i + 1]);
        }
        return admin(command, map, new byte[0]);
    }

    /**
     * Waits until no restart is pending; getStatus waits for one that is running.
     */
    public static void awaitRestart() throws Exception {
        while ("true".equals(admin("getStatus").headers().get("X-LISTENER-HAS-PENDING-RESTARTS"))) {
            Thread.sleep(200);
        }
    }

    /**
     * Opens /data sessions answered by the stand-in, which stores each message in the folder, and
     * waits until the health probe counts them.
     */
    public static List<MessengerConnection> serveData(final int sessions, final Path store) throws Exception {
        List<MessengerConnection> connections = new ArrayList<>();
        for (int i = 0; i < sessions; i++) {
            MessengerConnection connection = connect("/data", identity("messenger"));
            connections.add(connection);
            Thread.startVirtualThread(() -> {
                try {
                    MessengerStandIn.answerRequests(connection, store);
                } catch (Exception e) {
                    // the connection ended with the test
                }
            });
        }
        awaitDataSessions(sessions);
        return connections;
    }

    /** Waits (5 seconds at most) until the health probe counts this many /data sessions. */
    public static void awaitDataSessions(final int sessions) throws Exception {
        for (int i = 0; i < 100 && !get(probes(), "/api/health").body().contains("\"totalDataConnections\":" + sessions + ","); i++) {
            Thread.sleep(50);
        }
    }

    public static HttpClient probes() throws Exception {
        return HttpClient.newBuilder().sslContext(MessengerConnection.trustAll()).version(HttpClient.Version.HTTP_1_1).build();
    }

    public static HttpResponse<String> get(final HttpClient client, final String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("https://localhost:" + WEBSOCKET + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** A key pair and a certificate for it, issued by the issuer's key (self-signed without one). */
    public record TestCertificate(KeyPair keyPair, X509Certificate certificate) {

        public static TestCertificate create(final String dn, final TestCertificate issuer) throws Exception {
            providers();
            KeyPair keyPair = CertificateUtils.getInstance().generateKeyPair("RSA", 2048);
            return new TestCertificate(keyPair, issuer == null
                    ? CertificateUtils.createSelfSignedCertificate(dn, keyPair.getPublic(), keyPair.getPrivate())
                    : CertificateUtils.createCertificate(dn, keyPair.getPublic(),
                            issuer.certificate().getSubjectX500Principal().getName(), issuer.keyPair().getPrivate()));
        }

        public byte[] pem() throws Exception {
            return CertificateUtils.certificateBase64Encoded(certificate).getBytes(StandardCharsets.US_ASCII);
        }

        /** The body of installServerCertificate. */
        public byte[] installBody() throws Exception {
            return MessengerStandIn.serverCertificateBody(certificate.getEncoded(), keyPair.getPrivate());
        }

        /** A TLS context that trusts every server and shows this certificate as client certificate. */
        public SSLContext clientContext() throws Exception {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setKeyEntry("client", (PrivateKey) keyPair.getPrivate(), "changeit".toCharArray(), new Certificate[] { certificate });
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
            keyManagers.init(store, "changeit".toCharArray());
            return MessengerConnection.trustAll(keyManagers.getKeyManagers());
        }
    }
}
