package de.callalor.securelistener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.callalor.securelistener.TestListener.TestCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.messenger.MessengerConnection;

/**
 * Inbound HTTP and HTTPS forwarded to the Messenger, and the metrics port.
 */
class InboundHttpTest {

    /**
     * Pinned to HTTP/1.1 so that plain-text requests go out without the HTTP/2 upgrade attempt the
     * JDK client otherwise makes.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /**
     * partnerCa issues partner; both are registered with the listener, and partnerCa also issues
     * the unregistered stranger certificate in httpsRefusesMissingAndUnknownClientCertificates.
     */
    private static TestCertificate partnerCa;
    private static TestCertificate partner;

    @BeforeAll
    static void start() throws Exception {
        // The extra line is written after the default settings, so it overrides them; the
        // 1001-byte refusals and the 1000-byte acceptance in
        // unknownTypesLargeBodiesAndTraceAreRefused rest on this limit.
        TestListener.start("DestinationMaxDatasize = 1000");
        // Self-signed for CN=localhost, which is why the HTTPS URLs name localhost rather than
        // 127.0.0.1.
        TestCertificate server = TestCertificate.create("CN=localhost", null);
        partnerCa = TestCertificate.create("CN=Partner CA", null);
        partner = TestCertificate.create("CN=partner", partnerCa);
        TestListener.admin("installServerCertificate", Map.of("X-Callalor-SecureListener-KeyPass", "pw"), server.installBody());
        TestListener.admin("addClientCaCertificate", Map.of(), partnerCa.pem());
        TestListener.admin("addClientCertificate", Map.of(), partner.pem());
        // The admin commands leave a restart pending; waiting for it ensures HTTPS serves the new
        // certificate and client lists before any test runs.
        TestListener.awaitRestart();
    }

    @AfterAll
    static void stop() {
        SecureListener.getInstance().shutdown();
    }

    /**
     * Every POST carries X-Test: one, which httpMessageIsForwardedAndTheReplyReturned looks for
     * among the stored headers.
     */
    private static HttpResponse<String> post(final HttpClient client, final String url, final HttpRequest.BodyPublisher body)
            throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(url)).header("X-Test", "one").POST(body).build(), BodyHandlers.ofString());
    }

    private static String http(final String path) {
        return "http://127.0.0.1:" + TestListener.HTTP + path;
    }

    @Test
    void httpMessageIsForwardedAndTheReplyReturned() throws Exception {
        Path store = TestListener.FOLDER.resolve("http");
        List<MessengerConnection> sessions = TestListener.serveData(1, store);
        HttpResponse<String> response = post(HTTP, http("/pontonxp/SoapListener?cpa=x"), BodyPublishers.ofString("<a/>"));

        assertEquals(200, response.statusCode());
        String file = response.headers().firstValue("X-Stored-As").orElseThrow();
        // Expected hash of the 4-byte body "<a/>", hex-encoded in lower case as in the reply.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("<a/>".getBytes(StandardCharsets.UTF_8)));
        // The reply repeats the URL without the port, then the file name, the byte count and the
        // hash.
        assertEquals("POST http://127.0.0.1/pontonxp/SoapListener?cpa=x stored as " + file + ": 4 bytes, sha-256 " + sha + "\n",
                response.body());
        String stored = Files.readString(store.resolve(file));
        // The stored message begins with the method, the path without its leading slash and the
        // full URL, each ended by CRLF, before the sender's headers.
        assertTrue(stored.startsWith("POST\r\npontonxp/SoapListener\r\nhttp://127.0.0.1/pontonxp/SoapListener?cpa=x\r\n"), stored);
        assertTrue(stored.contains("\r\nX-Test: one\r\n"), stored);
        // The listener adds the inbound protocol and the sender address as the last headers, then
        // a blank line and the unchanged body.
        assertTrue(stored.endsWith("X-inbound-protocol: HTTP\r\nX-Forwarded-For: 127.0.0.1\r\n\r\n<a/>"), stored);

        // Paths outside /pontonxp are served from the webroot folder on the same port.
        HttpResponse<String> page = HTTP.send(HttpRequest.newBuilder(URI.create(http("/index.html"))).build(), BodyHandlers.ofString());
        assertEquals(Files.readString(Path.of("webroot/index.html")), page.body());
        sessions.forEach(MessengerConnection::close);
    }

    @Test
    void unknownTypesLargeBodiesAndTraceAreRefused() throws Exception {
        List<MessengerConnection> sessions = TestListener.serveData(1, TestListener.FOLDER.resolve("refused"));
        assertEquals(404, HTTP.send(HttpRequest.newBuilder(URI.create(http("/pontonxp/NoListener"))).build(), BodyHandlers.ofString()).statusCode());
        // ofByteArray sends a Content-Length of 1001, while ofInputStream has no known length and
        // goes out chunked, so the limit is checked for both framings; the 1000-byte chunked body
        // just below it is accepted.
        assertEquals(413, post(HTTP, http("/pontonxp/SoapListener"), BodyPublishers.ofByteArray(new byte[1001])).statusCode());
        assertEquals(413, post(HTTP, http("/pontonxp/SoapListener"),
                BodyPublishers.ofInputStream(() -> new ByteArrayInputStream(new byte[1001]))).statusCode());
        assertEquals(200, post(HTTP, http("/pontonxp/SoapListener"),
                BodyPublishers.ofInputStream(() -> new ByteArrayInputStream(new byte[1000]))).statusCode());
        // Both methods are refused with 403 even on a known listener path.
        for (String method : new String[] { "TRACE", "OPTIONS" }) {
            assertEquals(403, HTTP.send(HttpRequest.newBuilder(URI.create(http("/pontonxp/SoapListener")))
                    .method(method, BodyPublishers.noBody()).build(), BodyHandlers.ofString()).statusCode());
        }
        sessions.forEach(MessengerConnection::close);
    }

    @Test
    void withoutMessengerTheSenderGets503() throws Exception {
        // Waits until the health probe reports zero sessions after earlier tests closed theirs;
        // the wait ends after about 5 seconds without failing.
        TestListener.awaitDataSessions(0);
        assertEquals(503, post(HTTP, http("/pontonxp/SoapListener"), BodyPublishers.ofString("x")).statusCode());
    }

    @Test
    void httpsWithClientCertificateOverHttp2AndHttp11() throws Exception {
        Path store = TestListener.FOLDER.resolve("https");
        List<MessengerConnection> sessions = TestListener.serveData(1, store);
        // No version is set, so the client defaults to HTTP/2, which is negotiated during the TLS
        // handshake.
        HttpClient client = HttpClient.newBuilder().sslContext(partner.clientContext()).build();
        String url = "https://localhost:" + TestListener.HTTPS + "/pontonxp/AS2Listener";

        HttpResponse<String> h2 = post(client, url, BodyPublishers.ofString("over h2"));
        assertEquals(HttpClient.Version.HTTP_2, h2.version());
        assertEquals(200, h2.statusCode());
        // Same stored layout as over plain HTTP, but the protocol header now says HTTPS.
        assertTrue(Files.readString(store.resolve(h2.headers().firstValue("X-Stored-As").orElseThrow()))
                .endsWith("X-inbound-protocol: HTTPS\r\nX-Forwarded-For: 127.0.0.1\r\n\r\nover h2"));

        // A second client forced to HTTP/1.1 checks the same URL with the older protocol.
        HttpResponse<String> h1 = post(HttpClient.newBuilder().sslContext(partner.clientContext())
                .version(HttpClient.Version.HTTP_1_1).build(), url, BodyPublishers.ofString("over http/1.1"));
        assertEquals(HttpClient.Version.HTTP_1_1, h1.version());
        // "over http/1.1" is 13 bytes.
        assertTrue(h1.body().contains(": 13 bytes"), h1.body());
        sessions.forEach(MessengerConnection::close);
    }

    @Test
    void httpsRefusesMissingAndUnknownClientCertificates() throws Exception {
        String url = "https://localhost:" + TestListener.HTTPS + "/pontonxp/AS2Listener";
        // This context presents no client certificate, so the connection fails and send throws
        // instead of returning a status.
        HttpClient anonymous = HttpClient.newBuilder().sslContext(MessengerConnection.trustAll()).build();
        assertThrows(IOException.class, () -> post(anonymous, url, BodyPublishers.ofString("x")));

        // Issued by the registered CA but not registered itself: the handshake completes, and the
        // refusal comes as an HTTP 403 with a reason in the body.
        TestCertificate stranger = TestCertificate.create("CN=stranger", partnerCa);
        HttpResponse<String> response = post(HttpClient.newBuilder().sslContext(stranger.clientContext()).build(), url,
                BodyPublishers.ofString("x"));
        assertEquals(403, response.statusCode());
        assertTrue(response.body().contains("untrusted client Certificate"), response.body());
    }

    @Test
    void withoutSenderCertificateAuthAClientCertificateIsAskedForAndChecked() throws Exception {
        List<MessengerConnection> sessions = TestListener.serveData(1, TestListener.FOLDER.resolve("asked"));
        Path config = TestListener.CONFIG.resolve("Listener.properties");
        String before = Files.readString(config);
        // Appended as the last line, so it overrides any earlier value of the setting.
        Files.writeString(config, before + "\nSenderCertificateAuth = false\n");
        try {
            SecureListener.getInstance().restartServices();
            String url = "https://localhost:" + TestListener.HTTPS + "/pontonxp/AS2Listener";
            assertEquals(200, post(HttpClient.newBuilder().sslContext(partner.clientContext()).build(), url,
                    BodyPublishers.ofString("x")).statusCode());
            // With the setting off, a connection without a certificate is no longer dropped during
            // the handshake; it gets a 403 naming the missing certificate.
            HttpResponse<String> anonymous = post(HttpClient.newBuilder().sslContext(MessengerConnection.trustAll()).build(), url,
                    BodyPublishers.ofString("x"));
            assertEquals(403, anonymous.statusCode());
            assertTrue(anonymous.body().contains("no certificate supplied"), anonymous.body());
        } finally {
            sessions.forEach(MessengerConnection::close);
            Files.writeString(config, before);
            SecureListener.getInstance().restartServices();
        }
    }

    @Test
    void metricsCountTheDataSessions() throws Exception {
        List<MessengerConnection> sessions = TestListener.serveData(1, TestListener.FOLDER.resolve("metrics"));
        // The metrics port speaks HTTPS with the listener's server certificate, hence the
        // trust-all context.
        HttpResponse<String> metrics = HttpClient.newBuilder().sslContext(MessengerConnection.trustAll()).build().send(
                HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + TestListener.METRICS + "/api/metrics")).build(),
                BodyHandlers.ofString());
        assertEquals(200, metrics.statusCode());
        // Prometheus text lines: one data session open and none in use; the newline on each side
        // pins the exact line, so listener_sessions_used cannot match the first check.
        assertTrue(metrics.body().contains("\nlistener_sessions 1.0\n"), metrics.body());
        assertTrue(metrics.body().contains("\nlistener_sessions_used 0.0\n"), metrics.body());
        // JVM metrics are exported on the same endpoint.
        assertTrue(metrics.body().contains("\njvm_threads_live_threads "), metrics.body());
        sessions.forEach(MessengerConnection::close);
    }
}
