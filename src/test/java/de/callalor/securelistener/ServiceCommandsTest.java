/*
 * Tests the listener's service commands and probes. The liveness and health probes are served on
 * the WebSocket port and report the number of /data sessions; getStatus reports bound ports, last
 * sender, message count and pending restarts. The start, shutdown and restart commands are checked
 * by connecting to the HTTP port, and getIpAdresses is compared with the machine's own
 * non-loopback IPv4 addresses. Each test closes the data sessions it opens.
 */
package de.callalor.securelistener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.messenger.MessengerConnection;
import stubs.messenger.MessengerStandIn.Reply;

/**
 * Probes, getStatus, start/shutdown/restart and getIpAdresses.
 */
class ServiceCommandsTest {

    @BeforeAll
    static void start() throws Exception {
        TestListener.start();
    }

    @AfterAll
    static void stop() {
        SecureListener.getInstance().shutdown();
    }

    @Test
    void probesCountTheDataSessions() throws Exception {
        // The probe client talks HTTP/1.1 over TLS to the WebSocket port and trusts any server
        // certificate.
        HttpClient client = TestListener.probes();
        assertEquals(200, TestListener.get(client, "/api/liveness").statusCode());
        HttpResponse<String> health = TestListener.get(client, "/api/health");
        // Health is 503 while no data session is open, and the body still gives both counts.
        assertEquals(503, health.statusCode());
        assertEquals("{\"totalDataConnections\":0,\"usedDataConnections\":0}", health.body());

        // Two sessions make the health probe answer 200 with a total of 2, none in use.
        List<MessengerConnection> sessions = TestListener.serveData(2, TestListener.FOLDER.resolve("probes"));
        health = TestListener.get(client, "/api/health");
        assertEquals(200, health.statusCode());
        assertEquals("{\"totalDataConnections\":2,\"usedDataConnections\":0}", health.body());
        // Other paths on the probe port get 404.
        assertEquals(404, TestListener.get(client, "/other").statusCode());
        sessions.forEach(MessengerConnection::close);
    }

    @Test
    void statusCountsMessagesAndNamesThePorts() throws Exception {
        Path store = TestListener.FOLDER.resolve("status");
        List<MessengerConnection> sessions = TestListener.serveData(1, store);
        // One message through the plain HTTP port gives the status a message count and a last
        // sender address.
        HttpResponse<String> sent = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestListener.HTTP + "/pontonxp/AS2Listener"))
                        .POST(HttpRequest.BodyPublishers.ofString("status")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, sent.statusCode());

        Map<String, String> status = TestListener.admin("getStatus").headers();
        assertEquals("127.0.0.1:" + TestListener.HTTP, status.get("X-HTTP"));
        assertEquals("127.0.0.1:" + TestListener.HTTPS, status.get("X-HTTPS"));
        assertEquals("127.0.0.1:" + TestListener.PROXY, status.get("X-PROXY"));
        assertEquals("127.0.0.1", status.get("X-LASTIP"));
        // At least one, since other tests in the class may also have sent messages.
        assertTrue(Integer.parseInt(status.get("X-MESSAGECOUNT")) >= 1, status.toString());
        assertEquals(SecureListener.getVERSION(), status.get("X-LISTENER-VERSION"));
        assertEquals("false", status.get("X-LISTENER-HAS-PENDING-RESTARTS"));
        sessions.forEach(MessengerConnection::close);
    }

    @Test
    void shutdownStartAndRestartTheServices() throws Exception {
        // Shutdown stops the services, but the admin connection on the WebSocket port keeps
        // answering, which the calls below rely on.
        assertTrue(TestListener.admin("shutdown").headers().get("X-Error") == null);
        // Nothing listens on the HTTP port now, so the connection is refused.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", TestListener.HTTP).close());
        // A stopped service has no address header in the status.
        assertNull(TestListener.admin("getStatus").headers().get("X-HTTP"));

        assertNull(TestListener.admin("start").headers().get("X-Error"));
        // Throws unless the HTTP port is listening again.
        new Socket("127.0.0.1", TestListener.HTTP).close();

        TestListener.admin("restart");
        // The restart reply comes back while the restart is still pending.
        assertEquals("true", TestListener.admin("getStatus").headers().get("X-LISTENER-HAS-PENDING-RESTARTS"));
        TestListener.awaitRestart();
        Map<String, String> status = TestListener.admin("getStatus").headers();
        assertEquals("false", status.get("X-LISTENER-HAS-PENDING-RESTARTS"));
        assertEquals("127.0.0.1:" + TestListener.HTTP, status.get("X-HTTP"));
    }

    @Test
    void ipAddressesAreTheMachinesIpv4Addresses() throws Exception {
        // A TreeSet makes the comparison independent of order and duplicates.
        Set<String> expected = new TreeSet<>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    expected.add(address.getHostAddress());
                }
            }
        }
        // With no other IPv4 address the listener is expected to report 127.0.0.1.
        if (expected.isEmpty()) {
            expected.add("127.0.0.1");
        }
        Reply reply = TestListener.admin("getIpAdresses");
        assertEquals(String.valueOf(expected.size()), reply.headers().get("X-Callalor-SecureListener-IPCount"));
        // The body lists one address per CRLF-separated line in ASCII.
        assertEquals(expected, new TreeSet<>(List.of(new String(reply.body(), StandardCharsets.US_ASCII).split("\r\n"))));
    }
}
