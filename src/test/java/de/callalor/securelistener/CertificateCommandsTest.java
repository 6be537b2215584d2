/*
 * Drives the admin certificate commands against one listener started for the whole class, so keys
 * and certificates added by one test are still there in the next. Before start, a JKS trust
 * keystore is written into the config folder and its password is passed as KeystorePassword,
 * giving the listener a pre-existing client CA. Each command returns a Reply whose X-Error header
 * is null on success and holds the refusal text otherwise. List commands answer with aliases
 * separated by CRLF, which lines() splits.
 */
package de.callalor.securelistener;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.callalor.securelistener.TestListener.TestCertificate;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.messenger.MessengerStandIn.Reply;

/**
 * Client certificates, client CAs, server CAs and server keys.
 */
class CertificateCommandsTest {

    /**
     * One header name serves both ways: it passes an alias into get and delete commands and
     * carries the alias back in replies to install and alias-lookup commands.
     */
    private static final String ALIAS = "X-Callalor-SecureListener-CertAlias";
    /**
     * The trust keystore file in the config folder; its presence is checked in start() and again
     * after both client lists have been requested.
     */
    private static final Path LEGACY_TRUST = TestListener.CONFIG.resolve("trustKeystore");
    private static TestCertificate legacyCa;

    @BeforeAll
    static void start() throws Exception {
        legacyCa = TestCertificate.create("CN=Legacy CA", null);
        // Builds a JKS store with a single trusted entry "legacyca", saved under the same password
        // that start() hands to the listener as KeystorePassword, so the listener can open it.
        KeyStore legacy = KeyStore.getInstance("JKS");
        legacy.load(null, null);
        legacy.setCertificateEntry("legacyca", legacyCa.certificate());
        try (OutputStream out = Files.newOutputStream(LEGACY_TRUST)) {
            legacy.store(out, "legacy-secret".toCharArray());
        }
        TestListener.start("KeystorePassword = legacy-secret");
        // Startup must leave the file in place. It disappears only after both
        // listClientCACertificates and listClientCertificates have been called, as the client CA
        // test checks.
        assertTrue(Files.exists(LEGACY_TRUST), "kept until both client lists were asked for");
    }

    @AfterAll
    static void stop() {
        SecureListener.getInstance().shutdown();
    }

    private static Reply admin(final String command, final byte[] body, final String... headers) throws Exception {
        // Only the first header pair is used, and no pairs give an empty map. For example
        // admin("getClientCertificate", new byte[0], ALIAS, alias) sends the single header
        // ALIAS=alias.
        return TestListener.admin(command, headers.length == 0 ? Map.of() : Map.of(headers[0], headers[1]), body);
    }

    private static List<String> lines(final Reply reply) {
        // Splits on CRLF, so an empty body yields [""] rather than an empty list; the server CA
        // test relies on this after its last delete.
        return List.of(new String(reply.body(), StandardCharsets.US_ASCII).split("\r\n"));
    }

    private static Certificate certificate(final byte[] pem) throws Exception {
        // Parses the returned bytes as X.509, so they can be compared with the generated
        // certificate via equals.
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem));
    }

    @Test
    void clientCertificatesAreStoredUnderCnAndSerial() throws Exception {
        TestCertificate ca = TestCertificate.create("CN=Partner CA", null);
        TestCertificate client = TestCertificate.create("CN=partner", ca);
        // The issuing CA goes in first, because the client certificate is added with the check
        // header set to true.
        assertNull(admin("addClientCaCertificate", ca.pem()).headers().get("X-Error"));
        assertNull(admin("addClientCertificate", client.pem(), "X-Callalor-SecureListener-Check-Certificate", "true")
                .headers().get("X-Error"));

        // The expected alias is the CN, an underscore and the decimal serial. The list and
        // getClientCertificateAlias show it with ".cert", while get and delete take it without.
        String alias = "partner_" + client.certificate().getSerialNumber();
        assertTrue(lines(admin("listClientCertificates", new byte[0])).contains(alias + ".cert"));
        assertEquals(client.certificate(), certificate(admin("getClientCertificate", new byte[0], ALIAS, alias).body()));
        assertEquals(alias + ".cert", admin("getClientCertificateAlias", client.pem()).headers().get(ALIAS));

        assertNull(admin("deleteClientCertificate", new byte[0], ALIAS, alias).headers().get("X-Error"));
        // After a deletion the status reply reports a pending restart.
        assertEquals("true", TestListener.admin("getStatus").headers().get("X-LISTENER-HAS-PENDING-RESTARTS"));
        assertFalse(lines(admin("listClientCertificates", new byte[0])).contains(alias + ".cert"));
        assertTrue(admin("getClientCertificate", new byte[0], ALIAS, alias).headers().get("X-Error").contains("is not installed"));
    }

    @Test
    void clientCasAreCheckedAndTheLegacyTrustFileIsDroppedOnceListed() throws Exception {
        // The entry from the keystore file shows up as an ordinary client CA.
        assertTrue(lines(admin("listClientCACertificates", new byte[0])).contains("legacyca"));
        admin("listClientCertificates", new byte[0]);
        assertFalse(Files.exists(LEGACY_TRUST), "deleted once both client lists were asked for");

        TestCertificate root = TestCertificate.create("CN=Root CA", null);
        TestCertificate intermediate = TestCertificate.create("CN=Intermediate CA", root);
        // An intermediate is refused while its issuer is missing, and the message names the issuer
        // DN. After the root is added, the same intermediate is accepted.
        assertTrue(admin("addClientCaCertificate", intermediate.pem()).headers().get("X-Error").contains("No certificate for CA 'CN=Root CA'"));
        assertNull(admin("addClientCaCertificate", root.pem()).headers().get("X-Error"));
        assertNull(admin("addClientCaCertificate", intermediate.pem()).headers().get("X-Error"));

        // Client CA aliases are the lower-cased subject DN, so "CN=Intermediate CA" becomes
        // "cn=intermediate ca".
        assertEquals("cn=intermediate ca", admin("getClientCACertificateAlias", intermediate.pem()).headers().get(ALIAS));
        assertEquals(intermediate.certificate(), certificate(admin("getClientCaCertificate", new byte[0], ALIAS, "cn=intermediate ca").body()));
        // "legacyca" is still listed although the keystore file was deleted above.
        assertTrue(lines(admin("listClientCACertificates", new byte[0])).containsAll(List.of("legacyca", "cn=root ca", "cn=intermediate ca")));
        assertNull(admin("deleteClientCACertificate", new byte[0], ALIAS, "cn=intermediate ca").headers().get("X-Error"));
        assertFalse(lines(admin("listClientCACertificates", new byte[0])).contains("cn=intermediate ca"));
    }

    @Test
    void serverCasCompleteTheChainsOfServerKeys() throws Exception {
        TestCertificate ca = TestCertificate.create("CN=Server CA", null);
        TestCertificate server = TestCertificate.create("CN=chained.localhost", ca);
        // A server key whose issuer is unknown cannot be installed until its CA is added.
        assertTrue(admin("installServerCertificate", server.installBody(), "X-Callalor-SecureListener-KeyPass", "pw")
                .headers().get("X-Error").contains("No certificate for CA"));

        // Unlike client CAs, a server CA gets the alias given by the caller in the ALIAS header.
        assertNull(admin("addServerCaCertificate", ca.pem(), ALIAS, "serverca").headers().get("X-Error"));
        assertEquals(List.of("serverca"), lines(admin("listServerCACertificates", new byte[0])));
        assertEquals("serverca", admin("getServerCACertificateAlias", ca.pem()).headers().get(ALIAS));
        assertEquals(ca.certificate(), certificate(admin("getServerCACertificate", new byte[0], ALIAS, "serverca").body()));

        String alias = admin("installServerCertificate", server.installBody(), "X-Callalor-SecureListener-KeyPass", "pw").headers().get(ALIAS);
        // Once the CA is present, the installed key's chain runs from leaf to CA.
        assertArrayEquals(new Certificate[] { server.certificate(), ca.certificate() },
                SecureListener.getInstance().getServerKeystore().getCertificateChainForPrivateKey(alias));

        assertNull(admin("deleteServerCACertificate", new byte[0], ALIAS, "serverca").headers().get("X-Error"));
        // An empty list body comes back as [""].
        assertEquals(List.of(""), lines(admin("listServerCACertificates", new byte[0])));
    }

    @Test
    void serverKeysAreInstalledExportedAndTheLastOneKept() throws Exception {
        TestCertificate first = TestCertificate.create("CN=localhost", null);
        TestCertificate second = TestCertificate.create("CN=second.localhost", null);
        // Each key is installed under its own password, and the reply carries the alias the
        // listener chose.
        String firstAlias = admin("installServerCertificate", first.installBody(), "X-Callalor-SecureListener-KeyPass", "pw1").headers().get(ALIAS);
        String secondAlias = admin("installServerCertificate", second.installBody(), "X-Callalor-SecureListener-KeyPass", "pw2").headers().get(ALIAS);
        assertTrue(lines(admin("listServerCertificate", new byte[0])).containsAll(List.of(firstAlias, secondAlias)));
        assertEquals(second.certificate(), certificate(admin("getServerCertificate", new byte[0], ALIAS, secondAlias).body()));

        // The export body is Base64 of a PKCS12 store protected by the key password, with the
        // entry under the same alias.
        Reply export = TestListener.admin("exportServerCertificate", Map.of(ALIAS, firstAlias, "X-Callalor-SecureListener-KeyPass", "pw1"), new byte[0]);
        KeyStore exported = KeyStore.getInstance("PKCS12");
        exported.load(new ByteArrayInputStream(Base64.getDecoder().decode(export.body())), "pw1".toCharArray());
        assertEquals(first.certificate(), exported.getCertificate(firstAlias));
        assertArrayEquals(first.keyPair().getPrivate().getEncoded(), exported.getKey(firstAlias, "pw1".toCharArray()).getEncoded());

        // Deletes every other key, including keys that other tests installed in the shared
        // listener, leaving only the second one.
        for (String alias : lines(admin("listServerCertificate", new byte[0]))) {
            if (!alias.equals(secondAlias)) {
                assertNull(admin("deleteServerCertificate", new byte[0], ALIAS, alias).headers().get("X-Error"));
            }
        }
        assertEquals(List.of(secondAlias), lines(admin("listServerCertificate", new byte[0])));
        // The last private key cannot be deleted.
        assertTrue(admin("deleteServerCertificate", new byte[0], ALIAS, secondAlias).headers().get("X-Error")
                .contains("Cannot delete the last private key."));
    }
}
