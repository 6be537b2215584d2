/*
 * Uploads files by FTP and FTPS into configured inbound folders and checks what the Messenger side
 * stored, then checks refused logins, read-only folders and the folder view. start() declares two
 * inbound folders in irregular forms, installs users and a server key, restarts and opens the data
 * side with serveData, which stores each forwarded message under STORE. stored() takes the file
 * name from the 226 reply. The expected text follows FtpToWebsocketAdapter: the header lines, a
 * blank line, then the body. PlainListener uploads also carry the receiver folder, partner id and
 * password in the forward URL, plus an inline filename and content type.
 */
package de.callalor.securelistener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.callalor.securelistener.TestListener.TestCertificate;
import de.callalor.securelistener.ftp.FtpUser;
import de.callalor.securelistener.ftp.filesystem.ListenerFileSystemFactory;
import de.callalor.securelistener.ftp.filesystem.ListenerFtpFile;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.usermanager.SaltedPasswordEncryptor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.messenger.MessengerConnection;

/**
 * Uploads by FTP and FTPS into the inbound folders, forwarded to the Messenger, whose answer
 * is the FTP reply.
 */
class InboundFtpTest {

    private static final Path STORE = TestListener.FOLDER.resolve("ftp");
    private static List<MessengerConnection> sessions;

    @BeforeAll
    static void start() throws Exception {
        // folders written with a trailing, a doubled and no leading slash
        TestListener.start("FtpInboundDir.0.Path = /inbound/ebxml/", "FtpInboundDir.0.Listener = SoapListener",
                "FtpInboundDir.1.Path = inbound//plain", "FtpInboundDir.1.Listener = PlainListener");
        // Bob's password is stored encrypted, so his login checks encrypted passwords. Carol has
        // no partner.localid and is refused below.
        String users = "user.0.name = alice\nuser.0.password = secret\nuser.0.partner.localid = PA\n"
                + "user.1.name = bob\nuser.1.encrypted.password = " + new SaltedPasswordEncryptor().encrypt("hunter2")
                + "\nuser.1.partner.localid = PB\nuser.2.name = carol\nuser.2.password = pw\n";
        TestListener.admin("updateFtpUsersConfig", Map.of(), users.getBytes(StandardCharsets.UTF_8));
        TestListener.admin("installServerCertificate", Map.of("X-Callalor-SecureListener-KeyPass", "pw"),
                TestCertificate.create("CN=localhost", null).installBody());
        // The restart is awaited before the data side is served and any client logs in.
        TestListener.admin("restart");
        TestListener.awaitRestart();
        sessions = TestListener.serveData(1, STORE);
    }

    @AfterAll
    static void stop() {
        sessions.forEach(MessengerConnection::close);
        SecureListener.getInstance().shutdown();
    }

    private static FTPClient login(final FTPClient client, final String user, final String password) throws Exception {
        client.connect("127.0.0.1", TestListener.FTP);
        // PBSZ 0 and PROT P ask for the data channel to be protected as well.
        if (client instanceof FTPSClient secure) {
            secure.execPBSZ(0);
            secure.execPROT("P");
        }
        assertTrue(client.login(user, password), client.getReplyString());
        // Passive mode makes the client open the data connection to the server.
        client.enterLocalPassiveMode();
        client.setFileType(FTP.BINARY_FILE_TYPE);
        return client;
    }

    /** The stored message named in the Messenger's reply, which became the FTP reply. */
    private static String stored(final FTPClient client) throws Exception {
        assertEquals(226, client.getReplyCode(), client.getReplyString());
        String reply = client.getReplyString().trim();
        // A reply such as "226 ... stored as msg1: ..." yields "msg1": the name runs from after "
        // stored as " (11 characters) up to ": ".
        return Files.readString(STORE.resolve(reply.substring(reply.indexOf(" stored as ") + 11, reply.indexOf(": "))));
    }

    @Test
    void ftpAndFtpsUploadsAreForwarded() throws Exception {
        FTPClient alice = login(new FTPClient(), "alice", "secret");
        assertTrue(alice.changeWorkingDirectory("/inbound/ebxml"));
        assertTrue(alice.storeFile("a.xml", new ByteArrayInputStream("<ftp/>".getBytes())));
        String message = stored(alice);
        // The SoapListener folder gets no inline header, so the body follows the blank line
        // directly.
        assertTrue(message.startsWith("POST\r\npontonxp/SoapListener\r\nhttp://127.0.0.1/pontonxp/SoapListener\r\n"
                + "X-inbound-protocol: FTP\r\nX-Forwarded-For: 127.0.0.1\r\n\r\n<ftp/>"), message);
        // With a server-chosen name, only the body is checked.
        assertTrue(alice.storeUniqueFile(new ByteArrayInputStream("unique".getBytes())));
        assertTrue(stored(alice).endsWith("\r\n\r\nunique"));
        alice.disconnect();

        // FTPSClient(false) uses explicit mode on the same port, and the forwarded protocol header
        // becomes FTPS.
        FTPClient bob = login(new FTPSClient(false), "bob", "hunter2");
        assertTrue(bob.changeWorkingDirectory("/inbound/plain/RECEIVER"));
        assertTrue(bob.storeFile("p.txt", new ByteArrayInputStream("plain".getBytes())));
        // The upload into RECEIVER below the plain folder puts RECEIVER, bob's partner id PB and
        // his login password into the forward URL. The .txt name maps to text/plain.
        assertEquals("POST\r\npontonxp/PlainListener\r\nhttp://127.0.0.1/pontonxp/PlainListener?cpa=RECEIVER$PB&pass=hunter2\r\n"
                + "X-inbound-protocol: FTPS\r\nX-Forwarded-For: 127.0.0.1\r\n\r\n"
                + "X-Original-Filename: p.txt\r\nContent-Type: text/plain\r\n\r\nplain", stored(bob));
        bob.disconnect();
    }

    @Test
    void usersWithoutPartnerOrWrongPasswordAndReadOnlyFoldersAreRefused() throws Exception {
        // Both a user without a partner and a wrong password get 530.
        for (String[] login : new String[][] { { "carol", "pw" }, { "alice", "wrong" } }) {
            FTPClient client = new FTPClient();
            client.connect("127.0.0.1", TestListener.FTP);
            assertFalse(client.login(login[0], login[1]));
            assertEquals(530, client.getReplyCode());
            client.disconnect();
        }
        FTPClient alice = login(new FTPClient(), "alice", "secret");
        // Neither the plain folder itself nor the root accepts uploads, and both answer 550.
        for (String folder : new String[] { "/inbound/plain", "/" }) {
            assertTrue(alice.changeWorkingDirectory(folder));
            assertFalse(alice.storeFile("x.txt", new ByteArrayInputStream("x".getBytes())));
            assertEquals(550, alice.getReplyCode(), folder);
        }
        alice.disconnect();
    }

    @Test
    void fileSystemViewResolvesPathsAndCreatesFoldersOnlyBelowPlainFolders() throws Exception {
        FtpUser user = new FtpUser();
        user.setName("alice");
        // The view is built directly from the factory, without a running FTP session.
        FileSystemView view = new ListenerFileSystemFactory().createFileSystemView(user);

        ListenerFtpFile file = (ListenerFtpFile) view.getFile("/inbound/ebxml/a.xml");
        assertEquals("SoapListener", file.getParent().getListener());
        assertTrue(file.isWritable());
        assertTrue(view.changeWorkingDirectory("/inbound"));
        assertTrue(view.getFile("ebxml").isDirectory());
        assertEquals("/inbound/ebxml/b.xml", view.getFile("ebxml/b.xml").getAbsolutePath());

        // Subfolders exist only below a PlainListener folder, and only one level can be entered
        // per step.
        assertFalse(view.changeWorkingDirectory("/inbound/ebxml/sub"), "no folders below other listeners");
        assertFalse(view.changeWorkingDirectory("/inbound/plain/a/b"), "one level at a time");
        assertFalse(view.getFile("/inbound/plain/x.txt").isWritable());
        // "plain/a" is resolved against the working directory /inbound.
        assertTrue(view.changeWorkingDirectory("plain/a"));
        assertEquals("/inbound/plain/a", view.getWorkingDirectory().getAbsolutePath());
        ListenerFtpFile created = (ListenerFtpFile) view.getFile("/inbound/plain/a/c.txt");
        assertEquals("a", created.getParent().getName());
        assertEquals("PlainListener", created.getParent().getListener());
        assertTrue(created.isWritable());

        assertTrue(view.changeWorkingDirectory("/"));
        // ".." at the root stays at "/".
        assertTrue(view.changeWorkingDirectory(".."));
        assertEquals("/", view.getWorkingDirectory().getAbsolutePath());
    }
}
