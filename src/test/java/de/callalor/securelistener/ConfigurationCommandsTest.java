/*
 * Tests the admin commands that read and replace the listener configuration and the FTP user
 * configuration, on one listener started per class. getConfig returns the settings as ISO-8859-1
 * text with CRLF lines. updateConfig accepts edited text back, applies it to the running listener
 * and writes Listener.properties, but refuses text whose digest header does not match. An
 * ftpuser.properties file is written before start: getFtpUsersConfig must return its users in CRLF
 * form and then delete the file, and updateFtpUsersConfig replaces them afterwards.
 */
package de.callalor.securelistener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.callalor.securelistener.TestListener.TestCertificate;
import de.callalor.securelistener.config.ListenerProperties;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.messenger.MessengerStandIn.Reply;

/**
 * The commands getConfig/updateConfig and getFtpUsersConfig/updateFtpUsersConfig.
 */
class ConfigurationCommandsTest {

    /**
     * The users file mixes a plain password with an encrypted one, and both must be returned
     * unchanged.
     */
    private static final Path LEGACY_USERS = TestListener.CONFIG.resolve("ftpuser.properties");

    @BeforeAll
    static void start() throws Exception {
        // The lines are written with \n only; the reply is expected with CRLF and a blank line
        // between users.
        Files.writeString(LEGACY_USERS, "user.0.name = legacy\nuser.0.password = pw0\nuser.0.partner.localid = P0\n"
                + "user.1.name = other\nuser.1.encrypted.password = 1:ABC\n");
        TestListener.start();
    }

    @AfterAll
    static void stop() {
        SecureListener.getInstance().shutdown();
    }

    private static String config() throws Exception {
        // ISO-8859-1 is used for reading here and for sending in the update, so the bytes survive
        // the round trip.
        return new String(TestListener.admin("getConfig").body(), StandardCharsets.ISO_8859_1);
    }

    @Test
    void updatedConfigIsReturnedAndStoredWithEncryptedKeyPasswords() throws Exception {
        String config = config();
        assertTrue(config.contains("HttpPort = 127.0.0.1:" + TestListener.HTTP + "\r\n"), config);
        TestCertificate server = TestCertificate.create("CN=localhost", null);
        // Installing a key protected by "k-secret" gives the stored config a ServerPrivateKey
        // entry, whose password must not appear in clear.
        assertNull(TestListener.admin("installServerCertificate", Map.of("X-Callalor-SecureListener-KeyPass", "k-secret"),
                server.installBody()).headers().get("X-Error"));

        // Changes one value in the returned text and appends a listener entry. The update is sent
        // without a digest header and is accepted.
        String update = config().replace("DestinationMaxDatasize = 4194304", "DestinationMaxDatasize = 1234")
                + "Listener.4 = EdifactListener\r\n";
        Reply reply = TestListener.admin("updateConfig", Map.of(), update.getBytes(StandardCharsets.ISO_8859_1));
        assertNull(reply.headers().get("X-Error"));

        config = config();
        assertTrue(config.contains("DestinationMaxDatasize = 1234\r\n"), config);
        assertTrue(config.contains("Listener.4 = EdifactListener\r\n"), config);
        // The edited DestinationMaxDatasize takes effect at once as getForwardMaxDatasize, the
        // limit the FTP forwarding uses.
        assertEquals(1234, SecureListener.getInstance().getConfig().getForwardMaxDatasize());

        String stored = Files.readString(TestListener.CONFIG.resolve("Listener.properties"), StandardCharsets.ISO_8859_1);
        assertTrue(stored.contains("DestinationMaxDatasize = 1234"));
        // The key password entry exists but the file does not contain "k-secret". Reading the file
        // back through ListenerProperties restores it.
        assertTrue(stored.contains("ServerPrivateKey.1.Password = "));
        assertFalse(stored.contains("k-secret"));
        ListenerProperties reread = new ListenerProperties(stored.getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("k-secret", reread.getPrivateKeyInfos().get(0).password());
    }

    @Test
    void updateWithWrongDigestIsRefused() throws Exception {
        String update = config().replace("StartupRetries = 1", "StartupRetries = 7");
        // A digest that doesn't match the sent text must be refused.
        Reply reply = TestListener.admin("updateConfig", Map.of("X-Callalor-SecureListener-CfgDigest", "AAAAAAAAAAAAAAAAAAAAAA=="),
                update.getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(reply.headers().get("X-Error").contains("Digest mismatch"), reply.headers().toString());
        // StartupRetries keeps its value of 1, so nothing from the refused update was applied.
        assertEquals(1, SecureListener.getInstance().getConfig().getStartupRetries());
    }

    @Test
    void ftpUsersComeFromTheLegacyFileThenFromTheMessenger() throws Exception {
        String users = new String(TestListener.admin("getFtpUsersConfig").body(), StandardCharsets.UTF_8);
        assertEquals("# FTP Exchange User Configuration\r\n"
                + "user.0.name = legacy\r\nuser.0.password = pw0\r\nuser.0.partner.localid = P0\r\n\r\n"
                + "user.1.name = other\r\nuser.1.encrypted.password = 1:ABC\r\n", users);
        // Listing the users once is enough for the file to be removed; the following update shows
        // the users kept by the listener.
        assertFalse(Files.exists(LEGACY_USERS), "the legacy file is deleted once listed");

        String update = "user.0.name = alice\nuser.0.password = secret\nuser.0.partner.localid = PA\n"
                + "user.1.name = bob\nuser.1.password = \\ p\\\\w\nuser.1.partner.localid = PB\n";
        assertNull(TestListener.admin("updateFtpUsersConfig", Map.of(), update.getBytes(StandardCharsets.UTF_8)).headers().get("X-Error"));
        users = new String(TestListener.admin("getFtpUsersConfig").body(), StandardCharsets.UTF_8);
        assertEquals("# FTP Exchange User Configuration\r\n"
                + "user.0.name = alice\r\nuser.0.password = secret\r\nuser.0.partner.localid = PA\r\n\r\n"
                + "user.1.name = bob\r\nuser.1.password = \\ p\\\\w\r\nuser.1.partner.localid = PB\r\n", users);
    }
}
