/*
 * Tests CallalorKeystore with root, intermediate and leaf certificates made by TestCertificate. A
 * CA can only be added once its issuer is stored. Chains run from the leaf through stored issuers
 * to the self-signed root. A certificate whose issuer name matches a stored CA but was signed by
 * another key is refused. Aliases get a kind suffix, a plain id is looked up first, and deleting a
 * private key also removes its certificate.
 */
package de.callalor.securelistener.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.callalor.securelistener.TestListener.TestCertificate;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;

class CallalorKeystoreTest {

    @Test
    void chainsAreBuiltFromStoredIssuersUpToASelfSignedRoot() throws Exception {
        TestCertificate root = TestCertificate.create("CN=Root", null);
        TestCertificate intermediate = TestCertificate.create("CN=Intermediate", root);
        TestCertificate leaf = TestCertificate.create("CN=Leaf", intermediate);
        CallalorKeystore keystore = new CallalorKeystore("changeit");

        // The intermediate's issuer, CN=Root, is not stored yet, so adding the intermediate fails
        // and the message names that issuer.
        CertificateException missing = assertThrows(CertificateException.class, () -> keystore.addCA(intermediate.certificate()));
        assertEquals("No certificate for CA 'CN=Root' found.", missing.getMessage());
        keystore.addCA(root.certificate());
        keystore.addCA(intermediate.certificate());
        assertArrayEquals(new X509Certificate[] { leaf.certificate(), intermediate.certificate(), root.certificate() },
                keystore.getCertificateChain(leaf.certificate()));

        // A second, self-signed CN=Intermediate with its own key signs a CN=Leaf. The issuer name
        // therefore matches the stored CA while the signature does not.
        TestCertificate forged = TestCertificate.create("CN=Leaf", TestCertificate.create("CN=Intermediate", null));
        CertificateException wrongIssuer = assertThrows(CertificateException.class,
                () -> keystore.addCertificate("forged", forged.certificate(), true));
        assertTrue(wrongIssuer.getMessage().startsWith("Signing CA 'CN=Intermediate' is not issuer"), wrongIssuer.getMessage());
    }

    @Test
    void aliasesCarryTheirKindAndAPlainIdTakesPrecedence() throws Exception {
        TestCertificate ca = TestCertificate.create("CN=Some CA", null);
        TestCertificate partner = TestCertificate.create("CN=partner", ca);
        CallalorKeystore keystore = new CallalorKeystore("changeit");

        // addCA returns the lower-cased subject name as the CA's alias.
        assertEquals("cn=some ca", keystore.addCA(ca.certificate()));
        keystore.addCertificate("partner", partner.certificate(), true);
        keystore.addPrivateKey("server", partner.keyPair().getPrivate(), "pw".toCharArray(), partner.certificate());
        keystore.addCertificate("server", partner.certificate(), false);

        assertEquals(List.of("cn=some ca"), keystore.getCACertificateAliases());
        // Certificates stored with addCertificate are listed under their id plus .cert, yet
        // getCertificate finds them by the plain id.
        assertTrue(keystore.getCertificateAliases().containsAll(List.of("partner.cert", "server.cert")));
        assertEquals(partner.certificate(), keystore.getCertificate("partner"));
        assertEquals(partner.certificate(), keystore.getCertificateForPrivateKey("server"));
        assertEquals(partner.keyPair().getPrivate(), keystore.getPrivateKey("server", "pw".toCharArray()));

        keystore.addCA(ca.certificate(), "plain");
        assertEquals(ca.certificate(), keystore.getCertificate("plain"), "an entry under the plain id wins over plain.cert");

        // Deleting the private key server also drops the certificate stored under server.
        keystore.deletePrivateKey("server");
        assertNull(keystore.getPrivateKey("server", "pw".toCharArray()));
        assertNull(keystore.getCertificate("server"));
    }
}
