/*
 * Tests startup from the config file when one service cannot bind: the HTTPS port is occupied
 * before the listener starts, so only HTTPS is missing while HTTP, FTP, the proxy and
 * administration come up. A start command then reports the failure in X-Error, and shutdown must
 * close every port the listener had opened.
 */
package de.callalor.securelistener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.messenger.MessengerStandIn.Reply;

/**
 * The listener starts from its config, a service that cannot start is reported while
 * administration stays up, and shutdown stops every port.
 */
class StartStopTest {

    @Test
    void startsServicesReportsAFailedOneAndStopsAll() throws Exception {
        // Binds the HTTPS port on the same address first so the listener's HTTPS bind fails;
        // try-with-resources frees it only after shutdown.
        try (ServerSocket taken = new ServerSocket(TestListener.HTTPS, 1, InetAddress.getByName("127.0.0.1"))) {
            SecureListener listener = TestListener.start();
            assertNotNull(listener);

            Map<String, String> status = TestListener.admin("getStatus").headers();
            assertEquals("127.0.0.1:" + TestListener.HTTP, status.get("X-HTTP"));
            assertNull(status.get("X-HTTPS"));
            assertEquals("127.0.0.1:" + TestListener.PROXY, status.get("X-PROXY"));
            // FTP has no status header here, so it and the others are checked by connecting.
            for (int port : new int[] { TestListener.HTTP, TestListener.FTP, TestListener.PROXY }) {
                new Socket("127.0.0.1", port).close();
            }

            Reply start = TestListener.admin("start");
            // A new start still finds the HTTPS port taken and reports an error.
            assertFalse(start.headers().get("X-Error").isEmpty(), "the HTTPS port is taken");

            listener.shutdown();
        }
        // HTTPS is not checked, because that port belonged to the test's own ServerSocket, which
        // has just been closed.
        for (int port : new int[] { TestListener.WEBSOCKET, TestListener.HTTP, TestListener.FTP, TestListener.PROXY }) {
            assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close(), "port " + port);
        }
    }
}
