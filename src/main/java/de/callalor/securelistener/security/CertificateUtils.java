/*
 * Generates RSA or named-curve EC key pairs, signs X.509 certificates with the signature algorithm
 * matching the signer's key type, and converts certificates, requests and private keys between
 * byte, PEM-style text and JCA object forms. Key generation runs through the lazily created
 * singleton, whose constructor sets the shared static SecureRandom. Certificate creation also goes
 * through that singleton to pick the signature algorithm. Every factory and generator is requested
 * from the provider named "BC", so that provider must be registered or the lookups throw
 * NoSuchProviderException.
 */
package de.callalor.securelistener.security;

import de.callalor.securelistener.encoding.Base64Encoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Helper Class 'Handling' Certificates
 **/
public class CertificateUtils {

	private static final String     SHA_256_WITH_RSA = "SHA256WithRSA";
	private static final String     SHA_256_WITH_ECDSA = "SHA256withECDSA";
	/**
	 * Static but assigned only by the constructor, so key generation depends on getInstance having
	 * run first.
	 */
	private static SecureRandom     _random;
	private static CertificateUtils _cert;


	/**
	 * Creates the single instance on first call and returns that same instance on later calls.
	 */
	public static CertificateUtils getInstance() {
		if (_cert == null) {
			_cert = new CertificateUtils();
		}
		return _cert;
	}

	private CertificateUtils(){
        _random = new SecureRandom();

        // draw once so the generator is seeded up front
        _random.nextInt();
	}
	
	/**
	 * Generates a Keypair of the given Algorithm and Keysize
	 * @param algorithm
	 * @param keySize
	 * @return the keypair
	 * @throws GeneralSecurityException
	 */
	public final KeyPair generateKeyPair(final String algorithm, final Integer keySize) throws GeneralSecurityException {
		// Only the exact string "RSA" selects RSA; any other value is treated as a named curve and
		// keySize is ignored, e.g. ("RSA", 2048) gives a 2048-bit RSA pair, while ("secp256r1",
		// null) gives an EC pair on that curve.
		if (algorithm.equals("RSA")) {
			return generateRSAKeyPair(algorithm, keySize);
		}
		else {
			return generateECKeypair(algorithm);
		}
	}
	
	/**
	 * Maps the signer's key type to a SHA-256 signature name for JcaContentSignerBuilder; keys
	 * that are neither EC nor RSA are rejected.
	 */
	public String getAlgorithm(PrivateKey privateKey) {
		if (privateKey instanceof ECPrivateKey) {
			return SHA_256_WITH_ECDSA;
		}
		else if (privateKey instanceof RSAPrivateKey) {
			return SHA_256_WITH_RSA;
		}
		else {
			throw new IllegalArgumentException("Private Key type is not supported.");
		}
	}
	
	private KeyPair generateRSAKeyPair(String algorithm, Integer keySize) throws GeneralSecurityException {
		// The algorithm string is "RSA" here because generateKeyPair routes only that value to
		// this method.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm, "BC");
		
		synchronized(kpg) {
			kpg.initialize(keySize, _random);
		}
		
		return kpg.generateKeyPair();
	}
	
	private KeyPair generateECKeypair(String curveId) throws GeneralSecurityException {
		// Resolves the curve name to its domain parameters, which then fix the key size.
		ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec(curveId); 
        KeyPairGenerator kpGen = KeyPairGenerator.getInstance("ECDSA", "BC");
        synchronized(kpGen) {
        	kpGen.initialize(spec, _random);
        }

        return kpGen.generateKeyPair();
	}
	
    public static final String REQUEST_HEADER = "-----BEGIN CERTIFICATE REQUEST-----\n";
    public static final String REQUEST_FOOTER = "\n-----END CERTIFICATE REQUEST-----\n";
    public static final String CERT_HEADER = "-----BEGIN CERTIFICATE-----\n";
    public static final String CERT_FOOTER = "\n-----END CERTIFICATE-----\n";
	

    /**
     * Takes the Subject Line out of the Certificate and extracts the Common Name
     * @param cert
     * @return
     */
    public static final String retrieveCN(X509Certificate cert) throws CertificateException {
        // Passed in lowercase because the search below lowercases the subject DN before matching.
        return retrieveCertificateAttribute("cn", cert);
    }


    /**
     * Retrieves a named Attribut out of the subject DN if such is available
     * @param attribute
     * @param cert
     * @return
     * @throws CertificateException
     */
    private static String retrieveCertificateAttribute(String attribute , X509Certificate cert) throws CertificateException {
        // Value is the text after "attribute=" up to the next comma or the end of the DN, trimmed;
        // e.g. "CN=host1, O=Org" lowercases to "cn=host1, o=org", from becomes 0+3=3, to becomes
        // 8, giving "host1".
        String subjectDN = cert.getSubjectDN().getName();

        // extract searched Attribute
        int from = subjectDN.toLowerCase().indexOf(attribute+"=");
        if (from == -1) {
            throw new CertificateException("Certificate attribute '" + attribute + "' not found in certificate.");
        }
        from += (attribute+"=").length();
        int to = subjectDN.toLowerCase().indexOf(',', from);
        if (to == -1) {
            // With no comma left, a match ending exactly at the end of the DN (as in "O=Org, CN=")
            // has no value and is reported as empty.
            if (from == subjectDN.length()) {
                throw new CertificateException("Certificate attribute '" + attribute + "' is empty.");
            } else {
                to = subjectDN.length();
            }
        }
        return subjectDN.substring(from,to).trim();
    }


    public static final X509Certificate readCertificateFromBytes(byte [] bytes) throws CertificateException, NoSuchProviderException {
        return readCertificateFromInputStream(new ByteArrayInputStream(bytes));
    }

    private static X509Certificate readCertificateFromInputStream(InputStream inputStream) throws CertificateException, NoSuchProviderException {
        // The cast holds because an "X.509" factory yields X509Certificate instances.
        CertificateFactory factory = CertificateFactory.getInstance("X.509", "BC");
        return (X509Certificate) factory.generateCertificate(inputStream);
    }



    /**
     * Expects PKCS#8-encoded key bytes and a key algorithm name such as "RSA" or "EC"; any
     * failure, from an unknown algorithm to malformed bytes, surfaces as a CertificateException
     * carrying only the original exception's text.
     */
    public static final PrivateKey readPrivateKeyFromBytes(final byte [] bytes, final String algorithm) throws CertificateException {
        PrivateKey privKey = null;
            try {
                PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(bytes);
                KeyFactory fact = KeyFactory.getInstance(algorithm, "BC");
                privKey = fact.generatePrivate(spec);
            }
            catch(Exception e) {
                throw new CertificateException(e.toString());
            }

        return privKey;
    }


    /**
     * Encodes a X.509 Certificate as BASE64-encoded plain text with PEM header and footer.
     */
    public static final String certificateBase64Encoded(X509Certificate certificate) throws Exception {
        final StringBuilder sb = new StringBuilder();
        // The header ends and the footer starts with a newline, so the Base64 body sits on its own
        // lines between them.
        sb.append(CERT_HEADER);
        sb.append(Base64Encoder.encode(certificate.getEncoded()));
        sb.append(CERT_FOOTER);
        return sb.toString();
    }


    public static final String certRequestBase64Encoded(PKCS10CertificationRequest certRequest) throws Exception {
        StringBuilder result = new StringBuilder();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Serialises the request's ASN.1 structure into the in-memory buffer.
        ASN1OutputStream dos = ASN1OutputStream.create(baos);
        ASN1Object content = certRequest.toASN1Structure(); 

        dos.writeObject(content);
        // Closing before toByteArray ensures every encoded byte has been written to the buffer.
        dos.close();
        baos.close();

        result.append(REQUEST_HEADER);
        result.append(Base64Encoder.encode(baos.toByteArray()));
        result.append(REQUEST_FOOTER);

        return result.toString();
    }


    /**
     * Creates a Signed Certificate for the given PublicKey
     *
     * @param subject Subject DN of the certificate to be created
     * @param publicKey Public Key for the certificate to be created
     * @param issuer Issuer DN
     * @param privateKey Private Key of the issuer
     * @return the created certificate
     * @throws GeneralSecurityException
     */
    public static final X509Certificate createCertificate(String subject, PublicKey publicKey, String issuer, PrivateKey privateKey) throws GeneralSecurityException {
        GregorianCalendar date = new GregorianCalendar();
        // Backdating by one hour and then adding eleven months gives the validity window; e.g. a
        // call at 10:00 yields notBefore 09:00 today and notAfter 09:00 eleven months later.
        date.add(Calendar.HOUR, -1);
        Date notBefore = date.getTime();
        date.add(Calendar.MONTH, 11);
        Date notAfter = date.getTime();
        // Draws a random non-negative serial of up to 20 bits, i.e. 0 to 1048575.
        BigInteger serialNumber = new BigInteger(20, new SecureRandom());

        // Both names are parsed from DN strings such as "CN=host1,O=Org".
        X500Name subjectName = new X500Name(subject);
        X500Name issuerName = new X500Name(issuer);

        X509v3CertificateBuilder certBuilder = new X509v3CertificateBuilder(issuerName, serialNumber, notBefore, notAfter, subjectName, SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));

        // The signature algorithm follows the issuer's private key type, so an unsupported key
        // fails here with IllegalArgumentException before signing.
        JcaContentSignerBuilder builder = new JcaContentSignerBuilder(getInstance().getAlgorithm(privateKey));
        
        try {
        	 ContentSigner signer = builder.build(privateKey);
             byte[] certBytes = certBuilder.build(signer).getEncoded();
             CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", "BC");

             // Re-parsing the encoded bytes turns the builder's output into a JCA X509Certificate.
             return (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certBytes));
        }
        catch (Exception e) {
        	// Signer, encoding and parsing failures are rethrown as GeneralSecurityException with
        	// the original as cause.
        	throw new GeneralSecurityException(e.getMessage(), e);
        }
    }

    /**
     * Creates a Self-Signed Certificate for the given PublicKey
     * @param dn Distinguished Name String, used as subject and issuer
     * @param publicKey Issuers Public Key
     * @param privateKey Issuers Private Key
     * @return the created certificate
     * @throws GeneralSecurityException
     */
    public static final X509Certificate createSelfSignedCertificate(String dn, PublicKey publicKey, PrivateKey privateKey) throws GeneralSecurityException {
    	// Using dn as both subject and issuer makes the certificate verify against its own public
    	// key only if privateKey belongs to the same pair as publicKey.
    	return createCertificate(dn, publicKey, dn, privateKey);
    }

}
