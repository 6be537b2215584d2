/*
 * Tests the Messenger login on the WebSocket port, where the listener sends a binary challenge and
 * the connecting side must answer with a signature made by its identity's key. The "messenger"
 * identity is the one TestListener.admin connects with, and authorization.txt in the test folder
 * holds the stored Messenger. A second identity and a signature over the wrong bytes are both
 * closed with code 1008 and a reason text.
 */
package de.callalor.securelistener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.messenger.MessengerConnection;
import stubs.messenger.MessengerConnection.Closed;
import stubs.messenger.MessengerConnection.Identity;

/**
 * The Messenger answers the 16-byte challenge with a CMS signature; the first Messenger is
 * stored and accepted, others and bad answers are refused with 1008.
 */
class MessengerLoginTest {

    @BeforeAll
    static void start() throws Exception {
        TestListener.start();
    }

    @AfterAll
    static void stop() {
        SecureListener.getInstance().shutdown();
    }

    @Test
    void firstMessengerIsStoredAndAnotherRefused() throws Exception {
        // The admin command connects as "messenger", so after it that identity is stored in
        // authorization.txt.
        assertEquals(SecureListener.getVERSION(), TestListener.admin("getStatus").headers().get("X-LISTENER-VERSION"));
        String stored = Files.readString(TestListener.FOLDER.resolve("authorization.txt"));
        assertTrue(stored.contains("=true"), stored);

        // "other" has its own key pair, loaded or created under the test folder.
        MessengerConnection other = TestListener.connect("/config", TestListener.identity("other"));
        // The refused connection's next event is its close, received within 10 seconds.
        Closed closed = (Closed) other.receive(10, TimeUnit.SECONDS);
        assertEquals(1008, closed.code());
        assertEquals("Messenger instance not authorized", closed.reason());
        // A refused login leaves the store exactly as it was.
        assertEquals(stored, Files.readString(TestListener.FOLDER.resolve("authorization.txt")));
    }

    @Test
    void signatureOverOtherBytesIsRefused() throws Exception {
        Identity messenger = TestListener.identity("messenger");
        CompletableFuture<String> closed = new CompletableFuture<>();
        // A raw JDK WebSocket is used here instead of MessengerConnection, so the test can answer
        // the challenge with a wrong signature.
        HttpClient.newBuilder().sslContext(MessengerConnection.trustAll()).build().newWebSocketBuilder()
                .buildAsync(URI.create("wss://localhost:" + TestListener.WEBSOCKET + "/data"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onBinary(WebSocket socket, ByteBuffer challenge, boolean last) {
                        try {
                            // Signs zeros of the challenge's length instead of the challenge
                            // itself, so the signature is made by the right key over other bytes.
                            socket.sendBinary(ByteBuffer.wrap(messenger.sign(new byte[challenge.remaining()])), true);
                        } catch (Exception e) {
                            closed.completeExceptionally(e);
                        }
                        // Asks for one more incoming message after the challenge.
                        socket.request(1);
                        return null;
                    }

                    @Override
                    public CompletionStage<?> onClose(WebSocket socket, int code, String reason) {
                        // Code and reason are joined into one string so one assertion compares
                        // both.
                        closed.complete(code + " " + reason);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        assertEquals("1008 Challenge response invalid", closed.get(10, TimeUnit.SECONDS));
    }
}
