/*
 * Tests the listener's HTTP forward proxy: CLIENT sends every request through the proxy port, and
 * the destination is the listener's own HTTP port serving webroot/index.html. configure rewrites
 * the sender access list and destination white list with getConfig and updateConfig, then restarts
 * the services and waits for the restart. The refusal test ends by setting both lists back to "*",
 * so both tests run against open lists as long as that test's assertions pass.
 */
package de.callalor.securelistener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The HTTP forward proxy with its sender access list and destination white list.
 */
class ProxyTest {

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", TestListener.PROXY))).build();

    @BeforeAll
    static void start() throws Exception {
        TestListener.start();
    }

    @AfterAll
    static void stop() {
        SecureListener.getInstance().shutdown();
    }

    private static int get(final String url) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(url)).build(), BodyHandlers.ofString()).statusCode();
    }

    private static void configure(final String accessList, final String whiteList) throws Exception {
        // The config travels as ISO-8859-1 so its bytes come back unchanged; each pattern replaces
        // a whole value up to its CRLF, and a setting that is absent is left absent.
        String config = new String(TestListener.admin("getConfig").body(), StandardCharsets.ISO_8859_1)
                .replaceAll("HttpProxyAccessList = .*\r\n", "HttpProxyAccessList = " + accessList + "\r\n")
                .replaceAll("HttpProxyDestinationWhiteList = .*\r\n", "HttpProxyDestinationWhiteList = " + whiteList + "\r\n");
        TestListener.admin("updateConfig", Map.of(), config.getBytes(StandardCharsets.ISO_8859_1));
        // Restarts the services so the changed lists take effect, then waits until no restart is
        // pending.
        TestListener.admin("restart");
        TestListener.awaitRestart();
    }

    @Test
    void proxyForwardsToTheDestination() throws Exception {
        String page = CLIENT.send(HttpRequest.newBuilder(URI.create("http://localhost:" + TestListener.HTTP + "/index.html")).build(),
                BodyHandlers.ofString()).body();
        assertEquals(Files.readString(Path.of("webroot/index.html")), page);
        // getStatus reports the proxy's bound address.
        assertEquals("127.0.0.1:" + TestListener.PROXY, TestListener.admin("getStatus").headers().get("X-PROXY"));
    }

    @Test
    void sendersOutsideTheAccessListAndDestinationsOutsideTheWhiteListAreRefused() throws Exception {
        String allowed = "http://localhost:" + TestListener.HTTP + "/index.html";
        configure("10.9.9.9", "*");
        assertEquals(403, get(allowed));

        // The sender is now on the access list, but only localhost on the HTTP port is an allowed
        // destination.
        configure("10.9.9.9,127.0.0.1", "localhost:" + TestListener.HTTP);
        assertEquals(200, get(allowed));
        assertEquals(403, get("http://127.0.0.1:" + TestListener.HTTP + "/index.html"));
        configure("*", "*");
    }
}
