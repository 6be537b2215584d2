/*
 * Decides whether a client certificate may connect by looking up a short hash of its public key in
 * a properties file of accepted keys. The constructor loads that file once.
 * verifyClientCertificate checks against the in-memory copy, and addAcceptedCertificate adds a key
 * and rewrites the whole file. One configuration flag skips the check entirely, and another admits
 * the first client while the store is empty.
 */
package de.callalor.securelistener.websocket;

import de.callalor.securelistener.config.ListenerProperties;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Singleton
public class ClientWebsocketAuthorization {
	
	private static final Logger LOG = LogManager.getLogger("Listener.ClientWebsocketAuthorization"); 

	/**
	 * Path of the properties file; it is read once at construction and rewritten each time a
	 * certificate is added.
	 */
	private final File storage;

	/**
	 * Maps lookup keys to "true" or "false"; only the exact value "true" grants access.
	 */
	private Properties certificateStorage;
	private boolean automaticallyAcceptFirstClient;
	private boolean ignoreIdExchange;
	
	@Inject
	public ClientWebsocketAuthorization(final ListenerProperties config) throws IOException {
		this.storage = new File(config.getInternalCommunicationAuthorizationStore());
		this.automaticallyAcceptFirstClient = config.isAutomaticallyAcceptingFirstClient();
		this.ignoreIdExchange = config.isIgnoreIdExchange();
		readStorage(this.storage);
	}

	/**
	 * A missing file is not an error: the store stays empty, and the first storeStorage call
	 * creates the file. Other read errors propagate out of the constructor.
	 */
	private void readStorage(final File storage) throws IOException {
		this.certificateStorage = new Properties();
		try(FileReader reader = new FileReader(storage)) {
			certificateStorage.load(reader);
		} catch(FileNotFoundException e) {
			LOG.warn("certificate store not found. creating a new one at " + storage.getAbsolutePath());
		}	
	}
	
	/**
	 * Writes every entry back, replacing the file's contents, under a header comment that
	 * describes the format.
	 */
	private void storeStorage() throws IOException {
		try(FileWriter writer = new FileWriter(storage)) {
			certificateStorage.store(writer, "authorized Messenger instance ID = true/false");
		}	
	}

	/**
	 * Returns normally when the key is authorized and throws otherwise; with ignoreIdExchange set,
	 * every certificate passes without a key being computed.
	 */
	public void verifyClientCertificate(X509Certificate cer) throws AuthorizationException {
		if(ignoreIdExchange){
			LOG.info("Ignoring Messenger Id Exchange");
			return;
		}
		final String keyHash = createLookupKey(cer);
		synchronized (this) {
			// Auto-accept applies only while the store holds no entries, so once any key is
			// stored, later unknown clients are rejected.
			if (certificateStorage.isEmpty() && automaticallyAcceptFirstClient) {
				try {
					LOG.info("automatically accepted first connection");
					addAcceptedCertificate(cer);
				} catch (IOException e) {
					LOG.warn("could not store first received certificate: " + e.toString());
				}
			}
		}
		// Unknown keys default to "false", so they are rejected just like explicitly denied ones.
		final String isAuthorized = certificateStorage.getProperty(keyHash, "false");
		if(!isAuthorized.equals("true")) {
			throw new AuthorizationException("unauthorized Messenger instance: " + keyHash);
		}
		LOG.info("authorized Messenger instance: {}", keyHash);
	}

	/**
	 * SHA-256 yields 32 bytes, which Base64 turns into 44 characters; keeping the first 16
	 * characters retains 96 bits of the hash as the property key.
	 */
	private String createLookupKey(X509Certificate cer) {
		byte[] publicKey = cer.getPublicKey().getEncoded();
		final byte[] keyhash = digestPublicKey(publicKey);
		return Base64.getUrlEncoder().encodeToString(keyhash).substring(0, 16);
	}

	/**
	 * Uses the same monitor as the auto-accept block in verifyClientCertificate, which calls this
	 * while already holding it; Java monitors are reentrant, so this does not deadlock.
	 */
	public synchronized void addAcceptedCertificate(X509Certificate cert) throws IOException {
		String keyHash = createLookupKey(cert);
		certificateStorage.setProperty(keyHash, "true");
		storeStorage();
	}

	private byte[] digestPublicKey(final byte[] publicKey) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
		
			digest.update(publicKey);
			return digest.digest();
		} catch (NoSuchAlgorithmException e) {
			LOG.error("could not digest public key", e);
			throw new RuntimeException(e);
		}
	}
	
}
