/*
 * Builds a key pair and a PKCS#10 certificate signing request from the fields of a CertRequest,
 * with all the work done inside the constructor. Key type and size come from the request, or
 * default to RSA and 2048 bits. The subject is built as a quoted X.500 string, and the request is
 * signed with the new private key. The private key is stored in the temporary server keystore
 * together with a self-signed certificate for the same subject. The Base64 text of the request is
 * then written back into the CertRequest, which getCertRequest returns.
 */
package de.callalor.securelistener.administration.certs;

import de.callalor.securelistener.SecureListener;
import de.callalor.securelistener.security.CertificateUtils;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * generates new key pair and requests for certificates
 * 
 */
public class GenerateCertificateRequest 
{
    private static final String ALGORITHM = "SHA1WithRSA";

    /**
     * The caller's object, which gets the encoded request added during construction.
     */
    private CertRequest _csr;
    /**
     * Kept as a field so storeRequest can reuse the exact subject string for the self-signed
     * certificate.
     */
    private StringBuffer _subject;
    /**
     * Shared with storeRequest, which needs both halves after generateRequest has set them.
     */
    private KeyPair _keyPair;

    /**
     * init
     * 
     * @param csr
     * @throws Exception
     */
    public GenerateCertificateRequest(CertRequest csr)
        throws Exception
    {
        // The whole generation runs here, so a finished object already has the request set; if any
        // step fails, the constructor throws.
        _csr = csr;
        generateRequest();
    }

    /**
     * gets a cert request
     * 
     * @return _csr
     */
    public CertRequest getCertRequest()
    {
        // Returns the same instance that was passed in, now carrying the request bytes.
        return _csr;
    }

    /**
     * generates request
     */
    private void generateRequest()
            throws Exception
    {
        int keysize = 2048;
        String keyPair = "RSA";
        if (_csr.getKeyLength() != null && _csr.getKeyLength().length() > 0)
        {
            // A non-numeric length such as "2k" makes parseInt throw NumberFormatException, which
            // aborts construction. A null or empty length keeps 2048.
            keysize = Integer.parseInt(_csr.getKeyLength());
        }
        if (_csr.getKeyPair() != null && _csr.getKeyPair().length() > 0)
        {
            keyPair = _csr.getKeyPair();
        }
        _keyPair = CertificateUtils.getInstance().generateKeyPair(keyPair, keysize);

        // generate subject
        _subject = new StringBuffer();
        // Attributes are appended in the order CN, OU, O, optional L and ST, then C and E. For
        // example, CN "Srv", OU "IT", O "Org", C "DE" and E "mail" with no L or ST give CN="Srv",
        // OU="IT", O="Org", C="DE", E="mail".
        _subject.append("CN=\"" + _csr.getCn() + "\", ");
        _subject.append("OU=\"" + _csr.getOu() + "\", ");
        _subject.append("O=\"" + _csr.getO() + "\", ");
        if (_csr.getL() != null && _csr.getL().length() > 0)
        {
            _subject.append("L=\"" + _csr.getL() + "\", ");
        }
        if (_csr.getSt() != null && _csr.getSt().length() > 0)
        {
            _subject.append("ST=\"" + _csr.getSt() + "\", ");
        }
        _subject.append("C=\"" + _csr.getC() + "\", ");
        // E is always last, so it is the only attribute without a trailing separator.
        _subject.append("E=\"" + _csr.getEmail() + "\"");
            
        // builds request
        X500Name name = new X500Name(_subject.toString());
        final PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(name, _keyPair.getPublic());
        // The signature algorithm is chosen by CertificateUtils from the generated private key.
        final JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder(CertificateUtils.getInstance().getAlgorithm(_keyPair.getPrivate()));
        final ContentSigner signer = csBuilder.build(_keyPair.getPrivate());
        final PKCS10CertificationRequest certRequest = p10Builder.build(signer);

        // store request
        storeRequest();

        // store converted request
        _csr.setRequest(CertificateUtils.certRequestBase64Encoded(certRequest).getBytes());
    }

    /**
     * stores a cert request
     * 
     * @throws Exception 
     */
    private void storeRequest()
        throws Exception
    {
        // Relies on _subject and _keyPair having been set earlier in generateRequest. The key is
        // stored under CERT_ALIAS, protected by the request's password.
        X509Certificate selfCert = CertificateUtils.createSelfSignedCertificate(_subject.toString(), 
                _keyPair.getPublic(), _keyPair.getPrivate());
        SecureListener.getInstance().getTempServerKeystore().addTempPrivateKey(SecureListener.CERT_ALIAS, 
                _keyPair.getPrivate(), _csr.getPassword().toCharArray(), selfCert);
    }
}
