/*
 * Builds an in-memory PKCS12 keystore holding a newly generated 2048-bit RSA key and a self-signed
 * certificate for it, under the alias websocket. Each call creates a new key pair and certificate.
 * Any generation or keystore error is logged and the method returns null, so callers must handle a
 * missing keystore.
 */
package de.callalor.securelistener.websocket;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class SSLCertificateFactory {
	
	Logger LOG = LogManager.getLogger("SecureListener."+ SSLCertificateFactory.class.getName());

	public KeyStore generateCertificate() {
	
	try {
		X500NameBuilder nameBuilder = new X500NameBuilder(RFC4519Style.INSTANCE);
		// create subject key pair:
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
		keyPairGenerator.initialize(2048);
		KeyPair kp = keyPairGenerator.generateKeyPair();

		// determine subject name with:
		nameBuilder.addRDN(RFC4519Style.c, "DE");
		nameBuilder.addRDN(RFC4519Style.o, "Example Org");
		nameBuilder.addRDN(RFC4519Style.cn, "XP Listener");
		X500Name newCertName = nameBuilder.build();
		
		// determine validity dates with:
		Instant validFrom = OffsetDateTime.of(2000, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC).toInstant();
		// The validity window is fixed and does not depend on the current time.
		Instant validTo = OffsetDateTime.of(4000, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC).toInstant();

		// build self-signed certificate:
		X509v3CertificateBuilder v3Bldr = new JcaX509v3CertificateBuilder(
				newCertName, // issuer
				BigInteger.valueOf(System.currentTimeMillis()), // certificate serial number
				Date.from(validFrom),
				Date.from(validTo),
				nameBuilder.build(), // subject
				kp.getPublic()); // subject public key

		// Signs with the subject's own private key; because the issuer and subject names are built
		// from the same RDNs, the certificate is self-signed. Its serial is the current time in
		// milliseconds.
		ContentSigner signer = new JcaContentSignerBuilder("SHA256WithRSAEncryption") .build(kp .getPrivate());
		// create X509Certificate from the builder:
		Certificate certificate = new JcaX509CertificateConverter() .getCertificate(v3Bldr.build(signer));

		// Requires the BC provider to be registered; otherwise NoSuchProviderException, a
		// GeneralSecurityException, leads to the null return.
		KeyStore keystore = KeyStore.getInstance("PKCS12", "BC");
	    // Loading with a null stream initialises an empty keystore; setEntry on an uninitialised
	    // one throws KeyStoreException.
	    keystore.load(null);
	    keystore.setEntry("websocket", new KeyStore.PrivateKeyEntry(kp.getPrivate(), new Certificate[] { certificate }), 
	    		new KeyStore.PasswordProtection("changeit".toCharArray()));

		return keystore;

	} catch (OperatorCreationException | GeneralSecurityException | IOException e) {
		LOG.error("Error generating SSL certificate: {}", e);
		return null;
	}
}
}
