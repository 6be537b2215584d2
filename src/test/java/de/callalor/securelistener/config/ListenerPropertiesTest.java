/*
 * Exercises ListenerProperties through files written into the test folder and through its
 * byte-array constructor. An empty or missing file must yield the defaults and leave the file
 * untouched. Plain private-key passwords must be rewritten encrypted and read back unchanged. A
 * supplied config replaces the listed listener types and FTP folders. updateConfig keeps values it
 * is not given, and backslashes in paths survive a createConfig round trip.
 */
package de.callalor.securelistener.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.callalor.securelistener.TestListener;
import de.callalor.securelistener.config.ListenerProperties.PrivateKeyInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ListenerPropertiesTest {

    /**
     * Writes the content into TestListener.FOLDER under the given name, replacing any earlier
     * file, and returns that file.
     */
    private static File write(final String name, final String content) throws Exception {
        TestListener.providers();
        return Files.writeString(TestListener.FOLDER.resolve(name), content).toFile();
    }

    @Test
    void emptyConfigTakesTheDefaults() throws Exception {
        File file = write("empty.properties", "");
        ListenerProperties config = new ListenerProperties();
        config.readConfig(file, file);

        String[] types = config.getAllowedListenerTypes();
        // Sorted so the comparison does not depend on the order the getter returns.
        Arrays.sort(types);
        assertArrayEquals(new String[] { "AS2Listener", "HttpListener", "PlainListener", "SoapListener" }, types);
        assertEquals(Map.of("/inbound/plain", "PlainListener", "/inbound/ebxml", "SoapListener", "/inbound/as3", "AS3Listener"),
                config.getFtpPathes());
        assertEquals(9000, config.getInternalCommunicationPort());
        assertTrue(config.isInternalCommunicationSSL());
        assertEquals(80, config.getSecureListenerHttpPort());
        assertFalse(config.isSecureListenerHttpEnabled());
        assertTrue(config.isSenderCertificateAuth());
        assertEquals(4194304, config.getForwardMaxDatasize());
        assertArrayEquals(new String[] { "*" }, config.getProxyAccessList());
        assertEquals("", Files.readString(file.toPath()), "nothing to encrypt, so the file is not rewritten");

        File missing = TestListener.FOLDER.resolve("missing.properties").toFile();
        ListenerProperties fromMissing = new ListenerProperties();
        fromMissing.readConfig(missing, missing);
        assertEquals(config.getFtpPathes(), fromMissing.getFtpPathes(), "a missing file means the defaults too");
        assertEquals(9000, fromMissing.getInternalCommunicationPort());
    }

    @Test
    void plainPrivateKeyPasswordsAreRewrittenEncrypted() throws Exception {
        File file = write("keys.properties", "PrivateKeyPassword = pw-old\nServerPrivateKey.1.Alias = a\nServerPrivateKey.1.Password = pw-1\n"
                + "ServerPrivateKey.2.Alias = b\nServerPrivateKey.2.Password = pw-2\n"
                + "ServerPrivateKey.4.Alias = d\nServerPrivateKey.4.Password = pw-4\n");
        ListenerProperties config = new ListenerProperties();
        config.readConfig(file, file);
        // The expected order is the PrivateKeyPassword value first under alias jetty, then entries
        // 1 and 2. Entry 4 comes after the missing number 3 and is not in the list.
        List<PrivateKeyInfo> expected = List.of(new PrivateKeyInfo("jetty", "pw-old"), new PrivateKeyInfo("a", "pw-1"),
                new PrivateKeyInfo("b", "pw-2"));
        assertEquals(expected, config.getPrivateKeyInfos());

        // The rewritten file is read as ISO-8859-1 and its lines end in CRLF. The old key became
        // entry 1 with alias jetty, and no plain pw- value is left.
        String rewritten = Files.readString(file.toPath(), StandardCharsets.ISO_8859_1);
        assertTrue(rewritten.contains("ServerPrivateKey.1.Alias = jetty\r\n"), rewritten);
        assertFalse(rewritten.contains("PrivateKeyPassword"));
        assertFalse(rewritten.contains("pw-"));

        // Reading the rewritten file again must return the same passwords and leave every byte of
        // the file as it was.
        ListenerProperties reread = new ListenerProperties();
        reread.readConfig(file, file);
        assertEquals(expected, reread.getPrivateKeyInfos());
        assertEquals(rewritten, Files.readString(file.toPath(), StandardCharsets.ISO_8859_1), "encrypted passwords are kept");
    }

    @Test
    void anUpdateReplacesListenerTypesAndFtpFolders() throws Exception {
        File file = write("update.properties", "");
        ListenerProperties defaults = new ListenerProperties();
        defaults.readConfig(file, file);
        // Takes the defaults' createConfig text, removes every Listener.<digit> line and every
        // FtpInboundDir line, and adds one listener type and one FTP folder. The result goes to
        // the byte-array constructor as ISO-8859-1 bytes.
        ListenerProperties config = new ListenerProperties(defaults.createConfig().toString()
                .replaceAll("Listener\\.\\d = .*\r\n", "").replaceAll("FtpInboundDir.*\r\n", "")
                .concat("Listener.0 = EdifactListener\r\nFtpInboundDir.0.Path = /in\r\nFtpInboundDir.0.Listener = EdifactListener\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        // Only the supplied entries remain: none of the default listener types or default folders
        // are added back.
        assertArrayEquals(new String[] { "EdifactListener" }, config.getAllowedListenerTypes());
        assertEquals(Map.of("/in", "EdifactListener"), config.getFtpPathes());
    }

    @Test
    void anUpdateKeepsTheValuesOfMissingKeysAndPathsSurviveARewrite() throws Exception {
        // The Java literal puts C:\\listener\\trust into the file, which properties escaping reads
        // as C:\listener\trust.
        File file = write("keep.properties", "InternalCommunication.Port = 9443\nInternalCommunication.UseSSL = true\n"
                + "SSLDisabledProtocols = SSL*\nTrustKeystoreLocation = C:\\\\listener\\\\trust\n");
        ListenerProperties config = new ListenerProperties();
        config.readConfig(file, file);
        assertEquals("C:\\listener\\trust", config.getTrustKeystoreLocation());

        // The update carries only HttpEnabled, so the port, the SSL flag and the disabled
        // protocols must keep the file's values.
        config.updateConfig("HttpEnabled = true\n".getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(config.isSecureListenerHttpEnabled());
        assertEquals(9443, config.getInternalCommunicationPort());
        assertTrue(config.isInternalCommunicationSSL());
        // The file's SSL* comes back as the regular expression SSL.*.
        assertArrayEquals(new String[] { "SSL.*" }, config.getDisabledProtocols());

        // The createConfig output, fed back to the byte-array constructor, must still give single
        // backslashes, so the written text escapes them again.
        ListenerProperties reread = new ListenerProperties(config.createConfig().toString().getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("C:\\listener\\trust", reread.getTrustKeystoreLocation());
    }
}
