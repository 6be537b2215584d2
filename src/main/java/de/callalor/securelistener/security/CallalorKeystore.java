/*
 * Keeps certificates and private keys in an in-memory JKS KeyStore, optionally seeded from an
 * existing keystore file. Entries are found by alias: a local id plus ".cert" for certificates, a
 * local id plus ".key" for private keys, and the canonical subject name for CAs. Before a
 * certificate or key is stored, a chain is built by walking issuer names through the stored
 * certificate entries up to a self-signed one, and every link is checked for validity dates and
 * signature. Reads take the read lock and writes take the write lock of one reentrant lock.
 * Private helpers take that lock again, which is allowed because it is reentrant and a writer may
 * also take the read lock.
 */
package de.callalor.securelistener.security;

import java.io.File;
import java.io.FileInputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.security.auth.x500.X500Principal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The keystore is used to store certificates and private keys.
 *
 */
public class CallalorKeystore {

	private static final Logger LOG = LogManager.getLogger("admin");

	/**
	 * Every access to this KeyStore goes through _lock, except in the constructor.
	 */
	private final KeyStore _keystore;
	/**
	 * May be null. It is only read at construction and deleted by forgetLegacyFile.
	 */
	private final File _legacyFile;
	private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();

	/**
	 * Creates a new, empty keystore without a legacy file.
	 */
	public CallalorKeystore(String password) throws GeneralSecurityException {
		// With a null file the constructor takes the load(null, ...) branch, so the store starts
		// empty.
		this(null, password);
	}

	/**
	 * The KeyStore instance is created before the password check, but a null or empty password
	 * still aborts construction with a KeyStoreException.
	 */
	public CallalorKeystore(final File legacyFile, final String password)
			throws GeneralSecurityException {
		this._keystore = KeyStore.getInstance("JKS");
		this._legacyFile = legacyFile;
		if (password == null || password.length() == 0) {
			throw new KeyStoreException("Password for keystore required.");
		}

		// Any load failure, such as a wrong password, a bad format or an I/O error, is rethrown as
		// a KeyStoreException. It keeps the original message and stack trace but not the cause.
		try {
			if (legacyFile != null && legacyFile.exists()) {
				try (final FileInputStream fis = new FileInputStream(legacyFile)) {
					this._keystore.load(fis, password.toCharArray());
				}
			} else {
				// A JKS KeyStore must be loaded before any other call; loading from null creates
				// an empty store.
				this._keystore.load(null, password.toCharArray());
			}
		} catch (Exception e) {
			final String message = legacyFile != null && legacyFile.exists()
					? "Unable to load legacy keystore " + legacyFile
					: "Unable to initialize keystore";
			KeyStoreException ke = new KeyStoreException(message + ": " + e.getMessage());
			ke.setStackTrace(e.getStackTrace());
			throw ke;
		}
	}

	/**
	 * Synchronizes on the instance rather than _lock. A failed delete is only logged, so the
	 * caller never sees an error.
	 */
	public synchronized void forgetLegacyFile() {
		if (_legacyFile != null && _legacyFile.exists()) {
			if (!_legacyFile.delete()) {
				LOG.warn("Could not delete now-unused legacy keystore file {} - safe to remove manually", _legacyFile);
			}
		}
	}

	/**
	 * If the store was never initialized, the KeyStoreException is swallowed and 0 is returned.
	 */
	public int size() {
		this._lock.readLock().lock();
		try {
			return this._keystore.size();
		} catch (KeyStoreException e) {
			return 0;
		} finally {
			this._lock.readLock().unlock();
		}
	}

	/**
	 * Only trusted-certificate entries are collected; certificates inside key entries are skipped.
	 * getIssuerCertificate relies on this list, so only these entries can serve as issuers when
	 * chains are built.
	 */
	public ArrayList<X509Certificate> getAllCertificates() {
		_lock.readLock().lock();
		try {
			try {
				ArrayList<X509Certificate> certs = new ArrayList<>(this._keystore.size());
				Enumeration<String> aliases = this._keystore.aliases();
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					if (this._keystore.isCertificateEntry(alias)) {
						certs.add((X509Certificate) this._keystore.getCertificate(alias));
					}
				}
				return certs;
			} catch (KeyStoreException e) {
				return new ArrayList<>();
			}
		} finally {
			_lock.readLock().unlock();
		}
	}

	/**
	 * Uses the same filter as getAllCertificates but returns aliases, and returns an empty list on
	 * KeyStoreException.
	 */
	public ArrayList<String> getAllCertificateAliases() {
		_lock.readLock().lock();
		try {
			try {
				ArrayList<String> certs = new ArrayList<>(this._keystore.size());
				Enumeration<String> aliases = this._keystore.aliases();
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					if (this._keystore.isCertificateEntry(alias)) {
						certs.add(alias);
					}
				}
				return certs;
			} catch (KeyStoreException e) {
				return new ArrayList<>();
			}
		} finally {
			_lock.readLock().unlock();
		}
	}

	/**
	 * A CA alias is any certificate alias ending in neither suffix, so "cn=root,o=x" is kept and
	 * "host1.cert" is dropped. A certificate stored under a plain local id is also listed here.
	 */
	public ArrayList<String> getCACertificateAliases() {
		ArrayList<String> caIds = new ArrayList<>();
		for (String certId : getAllCertificateAliases()) {
			if (!certId.endsWith(CallalorKeystore.SUFFIX_CERT) && !certId.endsWith(CallalorKeystore.SUFFIX_PRIVATE_KEY)) {
				caIds.add(certId);
			}
		}
		return caIds;
	}

	/**
	 * Lists only aliases ending in ".cert", not certificates found through the plain-id rule in
	 * buildAliasForCertificate.
	 */
	public ArrayList<String> getCertificateAliases() {
		ArrayList<String> certIds = new ArrayList<>();
		for (String certId : getAllCertificateAliases()) {
			if (certId.endsWith(CallalorKeystore.SUFFIX_CERT)) {
				certIds.add(certId);
			}
		}
		return certIds;
	}

	/**
	 * The alias resolves to the plain localID if that alias exists, otherwise to localID plus
	 * ".cert". Returns null when neither exists.
	 */
	public X509Certificate getCertificate(String localID) throws KeyStoreException {
		this._lock.readLock().lock();
		try {
			return (X509Certificate) this._keystore.getCertificate(buildAliasForCertificate(localID));
		} finally {
			_lock.readLock().unlock();
		}
	}

	/**
	 * For a key entry, KeyStore.getCertificate returns the first certificate of the stored chain,
	 * which is the leaf.
	 */
	public X509Certificate getCertificateForPrivateKey(String localID) throws KeyStoreException {
		this._lock.readLock().lock();
		try {
			return (X509Certificate) this._keystore.getCertificate(buildAliasForPrivateKey(localID));
		} finally {
			_lock.readLock().unlock();
		}
	}

	/**
	 * id is a raw alias, for example the one returned by addCA.
	 */
	public X509Certificate getCA(String id) throws KeyStoreException {
		this._lock.readLock().lock();
		try {
			return (X509Certificate) this._keystore.getCertificate(id);
		} finally {
			_lock.readLock().unlock();
		}
	}

	/**
	 * password is the per-entry key password given to addPrivateKey, not the store password. A
	 * wrong one raises UnrecoverableKeyException.
	 */
	public PrivateKey getPrivateKey(String localID, char[] password) throws GeneralSecurityException {
		this._lock.readLock().lock();
		try {
			String id = buildAliasForPrivateKey(localID);
			return (PrivateKey) this._keystore.getKey(id, password);
		} finally {
			_lock.readLock().unlock();
		}
	}

	/**
	 * The chain is returned as stored, leaf first.
	 */
	public Certificate[] getCertificateChainForPrivateKey(String localID) throws KeyStoreException {
		this._lock.readLock().lock();
		try {
			return this._keystore.getCertificateChain(buildAliasForPrivateKey(localID));
		} finally {
			_lock.readLock().unlock();
		}
	}

	public String addCA(X509Certificate caCert) throws KeyStoreException, CertificateException {
		return addCA(caCert, null);
	}

	/**
	 * The CA is checked through the stored chain, so an intermediate CA's issuer must already be
	 * stored. A self-signed root forms a chain of one and is verified against itself. Two CAs with
	 * the same canonical subject get the same alias, and the later one replaces the earlier.
	 */
	public String addCA(X509Certificate caCert, String alias) throws KeyStoreException, CertificateException {
		this._lock.writeLock().lock();
		try {
			try {
				checkCertificate(caCert);
			} catch (GeneralSecurityException e) {
				CertificateException ce = new CertificateException(e.getMessage());
				ce.setStackTrace(e.getStackTrace());
				throw ce;
			}
			if (alias == null) {
				alias = buildAliasForCA(caCert);
			}
			this._keystore.setCertificateEntry(alias, caCert);
			return alias;
		} finally {
			_lock.writeLock().unlock();
		}
	}

	/**
	 * With checkCertificate false, the certificate is stored even if its issuers are not in the
	 * store.
	 */
	public void addCertificate(String localID, X509Certificate cert, boolean checkCertificate) throws KeyStoreException, CertificateException {
		this._lock.writeLock().lock();
		try {
			String alias = buildAliasForCertificate(localID);
			addCertificateWithAlias(alias, cert, checkCertificate);
		} finally {
			_lock.writeLock().unlock();
		}
	}

	private void addCertificateWithAlias(String alias, X509Certificate cert, boolean checkCertificate) throws CertificateException, KeyStoreException {
		this._lock.writeLock().lock();
		try {
			try {
				if (checkCertificate) {
					checkCertificate(cert);
				}
			} catch (GeneralSecurityException e) {
				CertificateException ce = new CertificateException(e.getMessage());
				ce.setStackTrace(e.getStackTrace());
				throw ce;
			}
			this._keystore.setCertificateEntry(alias, cert);
		} finally {
			_lock.writeLock().unlock();
		}
	}

	/**
	 * Both failure types are rethrown as a CertificateException naming the subject, with ": " plus
	 * the original message, or "." if there is no message.
	 */
	public void checkValidity(X509Certificate certificate) throws CertificateException {
		try {
			certificate.checkValidity();
		} catch (CertificateExpiredException e) {
			String msg = e.getMessage();
			msg = msg != null && msg.length() != 0 ? ": " + msg : ".";
			msg = "Certificate '" + certificate.getSubjectX500Principal().getName() + "' is out of date"
					+ msg;
			CertificateException ce = new CertificateException(msg);
			ce.setStackTrace(e.getStackTrace());
			throw ce;
		} catch (CertificateNotYetValidException e) {
			String msg = e.getMessage();
			msg = msg != null && msg.length() != 0 ? ": " + msg : ".";
			msg = "Certificate '" + certificate.getSubjectX500Principal().getName() + "' is not valid"
					+ msg;
			CertificateException ce = new CertificateException(msg);
			ce.setStackTrace(e.getStackTrace());
			throw ce;
		}
	}

	/**
	 * The key entry is removed before the certificate entry. If the first delete throws, the
	 * certificate stays.
	 */
	public void deletePrivateKey(String localID) throws KeyStoreException {
		this._lock.writeLock().lock();
		try {
			deleteEntry(buildAliasForPrivateKey(localID));
			deleteCertificate(localID);
		} finally {
			_lock.writeLock().unlock();
		}
	}

	/**
	 * The chain is not supplied by the caller; it is built from stored certificate entries
	 * starting at certificate.
	 */
	public void addPrivateKey(String localID, PrivateKey privateKey, char[] password, X509Certificate certificate) throws KeyStoreException, CertificateException {
		this._lock.writeLock().lock();
		try {
			String alias = buildAliasForPrivateKey(localID);
			storePrivateKey(privateKey, password, certificate, alias);
		} finally {
			_lock.writeLock().unlock();
		}
	}

	/**
	 * A caller-supplied chain is still checked link by link before it is stored.
	 */
	public void addPrivateKey(String localID, PrivateKey privateKey, char[] password, X509Certificate[] certificateChain) throws KeyStoreException, CertificateException {
		this._lock.writeLock().lock();
		try {
			String alias = buildAliasForPrivateKey(localID);
			storePrivateKey(privateKey, password, certificateChain, alias);
		} finally {
			_lock.writeLock().unlock();
		}
	}

	private void storePrivateKey(PrivateKey privateKey, char[] password, X509Certificate certificate, String alias) throws KeyStoreException, CertificateException {
		this._lock.writeLock().lock();
		try {
			X509Certificate[] certChain = getCertificateChain(certificate);
			storePrivateKey(privateKey, password, certChain, alias);
		} finally {
			this._lock.writeLock().unlock();
		}
	}

	/**
	 * setKeyEntry replaces any existing entry under the same alias.
	 */
	private void storePrivateKey(PrivateKey privateKey, char[] password, X509Certificate[] certChain, String alias) throws CertificateException, KeyStoreException {
		this._lock.writeLock().lock();
		try {
			try {
				checkCertificate(certChain);
			} catch (GeneralSecurityException e) {
				CertificateException ce = new CertificateException(e.getMessage());
				ce.setStackTrace(e.getStackTrace());
				throw ce;
			}
			this._keystore.setKeyEntry(alias, privateKey, password, certChain);
		} finally {
			this._lock.writeLock().unlock();
		}
	}

	public void deleteCertificate(String localID) throws KeyStoreException {
		this._lock.writeLock().lock();
		try {
			deleteEntry(buildAliasForCertificate(localID));
		} finally {
			this._lock.writeLock().unlock();
		}
	}

	private void deleteEntry(String alias) throws KeyStoreException {
		this._lock.writeLock().lock();
		try {
			this._keystore.deleteEntry(alias);
		} finally {
			this._lock.writeLock().unlock();
		}
	}

	private boolean containsAlias(String alias) throws KeyStoreException {
		this._lock.readLock().lock();
		try {
			return this._keystore.containsAlias(alias);
		} finally {
			this._lock.readLock().unlock();
		}
	}

	/**
	 * Returns the first alias whose certificate matches cert; for key entries the first chain
	 * element is compared. Returns null if there is no match.
	 */
	public String getCertificateAlias(X509Certificate cert) throws KeyStoreException {
		this._lock.readLock().lock();
		try {
			return this._keystore.getCertificateAlias(cert);
		} finally {
			this._lock.readLock().unlock();
		}
	}

	public X509Certificate[] getCertificateChain(X509Certificate cert) throws KeyStoreException, CertificateException {
		this._lock.readLock().lock();
		try {
			ArrayList<X509Certificate> chain = new ArrayList<>();
			chain.add(cert);

			// Walk up the issuers until a self-signed certificate is reached
			X500Principal subject = cert.getSubjectX500Principal();
			X500Principal issuer = cert.getIssuerX500Principal();
			while (!issuer.equals(subject)) {
				// Issuers are matched by subject name only, so the first stored certificate with
				// that name is used.
				X509Certificate issuerCert = getIssuerCertificate(cert);
				if (issuerCert == null) {
					throw new CertificateException("No certificate for CA '" + issuer.getName() + "' found.");
				}
				try {
					issuerCert.checkValidity();
				} catch (GeneralSecurityException e) {
					String msg = e.getMessage();
					msg = msg != null && msg.length() != 0 ? ": " + msg : ".";
					msg = "Certificate for '" + issuerCert.getIssuerX500Principal().getName() + "' is out of date"
							+ msg;
					CertificateException ce = new CertificateException(msg);
					ce.setStackTrace(e.getStackTrace());
					throw ce;
				}
				chain.add(issuerCert);
				subject = issuerCert.getSubjectX500Principal();
				issuer = issuerCert.getIssuerX500Principal();
				cert = issuerCert;
			}

			// Copies the list into an array, keeping the leaf-first order.
			X509Certificate[] certChain = new X509Certificate[chain.size()];
			for (int i = 0; i < chain.size(); i++) {
				certChain[i] = chain.get(i);
			}
			return certChain;
		} finally {
			this._lock.readLock().unlock();
		}
	}

	/**
	 * Scans every trusted entry at each step and returns the first one whose subject equals cert's
	 * issuer, or null.
	 */
	private X509Certificate getIssuerCertificate(X509Certificate cert) {
		X500Principal issuer = cert.getIssuerX500Principal();
		for (final X509Certificate aCert : getAllCertificates()) {
			if (aCert.getSubjectX500Principal().equals(issuer)) {
				return aCert;
			}
		}
		return null;
	}

	/**
	 * Verifies through the "BC" provider, which must be registered. Only InvalidKeyException and
	 * SignatureException are rewritten; other failures, such as a missing provider, propagate
	 * unchanged.
	 */
	public void checkCertificate(X509Certificate certificate, X509Certificate caCertificate) throws GeneralSecurityException {
		try {
			certificate.verify(caCertificate.getPublicKey(), "BC");
		} catch (InvalidKeyException e) {
			String msg = e.getMessage();
			msg = msg != null && msg.length() != 0 ? ": " + msg : ".";
			msg = "Signing CA '" + caCertificate.getSubjectX500Principal().getName()
					+ "' is not issuer of certificate '" + certificate.getSubjectX500Principal().getName()
					+ "'" + msg;
			CertificateException ce = new CertificateException(msg);
			ce.setStackTrace(e.getStackTrace());
			throw ce;
		} catch (SignatureException e) {
			String msg = e.getMessage();
			msg = msg != null && msg.length() != 0 ? ": " + msg : ".";
			msg = "Signing CA '" + caCertificate.getSubjectX500Principal().getName()
					+ "' is not issuer of certificate '" + certificate.getSubjectX500Principal().getName()
					+ "'" + msg;
			CertificateException ce = new CertificateException(msg);
			ce.setStackTrace(e.getStackTrace());
			throw ce;
		}
	}

	public void checkCertificate(X509Certificate certificate) throws GeneralSecurityException {
		checkCertificate(getCertificateChain(certificate));
	}

	public void checkCertificate(X509Certificate[] certChain) throws GeneralSecurityException {
		for (int i = 0; i < certChain.length; i++) {
			X509Certificate certificate = certChain[i];
			checkValidity(certificate);
			if (i + 1 < certChain.length) {
				checkCertificate(certificate, certChain[i + 1]);
			} else {
				// the last certificate in the chain is verified against itself
				checkCertificate(certificate, certChain[i]);
			}
		}
	}

	/**
	 * For example, "host1" becomes "host1.key".
	 */
	private String buildAliasForPrivateKey(String localID) {
		return localID + CallalorKeystore.SUFFIX_PRIVATE_KEY;
	}

	/**
	 * The CANONICAL form normalizes case and spacing, so equal names written differently map to
	 * the same alias.
	 */
	public String buildAliasForCA(X509Certificate caCertificate) {
		return caCertificate.getSubjectX500Principal().getName("CANONICAL");
	}

	/**
	 * Called under a read or write lock. containsAlias takes the read lock again, which the
	 * reentrant lock allows.
	 */
	private String buildAliasForCertificate(String localID) throws KeyStoreException {
		// an existing entry stored under the plain id takes precedence
		if (containsAlias(localID)) {
			return localID;
		}
		return localID + SUFFIX_CERT;
	}

	/**
	 * Derives a name-based UUID from the DER encoding, so the same certificate always gets the
	 * same id.
	 */
	public String buildAliasForCertificate(final X509Certificate certificate) throws CertificateEncodingException {
		return UUID.nameUUIDFromBytes(certificate.getEncoded()).toString().toLowerCase();
	}

	/**
	 * Aliases whose lookup throws are skipped silently. The result is a fresh list wrapped for
	 * synchronized access.
	 */
	public List<X509Certificate> getAllCACertificates() {
		List<X509Certificate> certificates = Collections.synchronizedList(new ArrayList<>());
		ArrayList<String> caCertificateAliases = getCACertificateAliases();
		for (String caCertificateAlias : caCertificateAliases) {
			X509Certificate caCertificate;
			try {
				caCertificate = getCA(caCertificateAlias);
				certificates.add(caCertificate);
			} catch (KeyStoreException e) {
			}

		}
		return certificates;
	}

	public final static String SUFFIX_CERT = ".cert";
	public final static String SUFFIX_PRIVATE_KEY = ".key";
}
