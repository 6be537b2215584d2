/*
 * Runs a challenge-response login on each new websocket connection before its traffic is accepted.
 * onOpen stores the session, registers this object for text and binary frames, and sends random
 * bytes. The peer answers with a CMS signed-data message over them, which handleChallengeResponse
 * verifies before checking the signing certificate and its authorization. Only then does the
 * session enter the shared pool; any failure closes it with a policy-violation code. Subclasses
 * route binary frames here while authenticated is false.
 */
package de.callalor.securelistener.websocket;

import de.callalor.securelistener.security.RandomGenerator;

import jakarta.websocket.CloseReason;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import org.apache.logging.log4j.Logger;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.StoreException;

public abstract class AbstractEndpoint extends Endpoint
		implements MessageHandler.Whole<String>, MessageHandler.Partial<byte[]> {

	protected Session session;

	protected final SessionPool sessionPool;

	/**
	 * Last challenge sent; handleChallengeResponse uses it as the detached signed content, so it
	 * must be set before a response is checked.
	 */
	private byte[] challenge;

	/**
	 * Becomes true only when the CMS signature over the challenge verifies; subclasses use it to
	 * decide whether a binary frame is a challenge response or payload.
	 */
	protected boolean authenticated;

	private final RandomGenerator randomGenerator;

	private final ClientWebsocketAuthorization authorization;

	protected abstract Logger getLogger();

	public AbstractEndpoint(final SessionPool sessionPool, final RandomGenerator random,
			final ClientWebsocketAuthorization authorization) {
		this.sessionPool = sessionPool;
		this.randomGenerator = random;
		this.authorization = authorization;
		getLogger().trace("init Endpoint");
	}

	/**
	 * Each call draws a fresh 16-byte value and replaces the stored one, so only the latest
	 * challenge can be answered. A send failure is only logged and the session stays open.
	 */
	protected void sendChallenge() {
		try {
			challenge = new byte[16];
			randomGenerator.nextBytes(challenge);
			ByteBuffer buffer = ByteBuffer.wrap(challenge); // TODO check if wrapping a referenced byte array is ok, or if we need to copy the contents
			session.getBasicRemote().sendBinary(buffer);
			getLogger().debug("sendChallenge done");
		} catch (IOException e) {
			getLogger().error("could not sendChallenge: {}", e);
		}
	}

	/**
	 * The frame is parsed as CMS signed data whose content is not embedded, and the stored
	 * challenge is supplied as that content. Only the first signer and the first certificate in
	 * the message matching its signer id are used.
	 */
	protected void handleChallengeResponse(byte[] partialMessage) {
		InputStream sigStream = new ByteArrayInputStream(partialMessage);
		InputStream dataStream = new ByteArrayInputStream(challenge);
		CMSTypedStream cmsDataStream = new CMSTypedStream(dataStream);
		try {
			CMSSignedDataParser dataParser = new CMSSignedDataParser(
					new JcaDigestCalculatorProviderBuilder().build(), cmsDataStream, sigStream);
			// The streaming parser computes digests while the content is read, so the content must
			// be drained before the signer infos can be verified.
			dataParser.getSignedContent().drain();
			Store<X509CertificateHolder> certStore = dataParser.getCertificates();
			SignerInformationStore signerInfos = dataParser.getSignerInfos();
			Collection<SignerInformation> signers = signerInfos.getSigners();
			Iterator<SignerInformation> it = signers.iterator();
			SignerInformation signer = it.next();
			SignerId id = signer.getSID();
			Collection<X509CertificateHolder> certs = certStore.getMatches(id);
			X509CertificateHolder cert = certs.iterator().next();
			authenticated = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
			if (authenticated) {
				// now check certificate signature and if it's valid for the Messenger:
				X509Certificate cer = getX509Certificate(cert);
				// Verifying against its own public key succeeds only for a self-signed
				// certificate; any other makes verify throw, which ends in the not-authorized
				// close below.
				cer.verify(cer.getPublicKey());
				authorization.verifyClientCertificate(cer);
				// if these checks pass, then we know that the messenger instance is authorized to connect. Consider it to be authenticated
				// only then we should allow input from the Messenger, hence we add the session to the session pool:
				sessionPool.addSession(session);
			} else {
				getLogger().error("signature of challenge response is invalid");
				closeSessionQuietly(CloseReason.CloseCodes.VIOLATED_POLICY, "Challenge response invalid");
			}
		} catch (OperatorCreationException | StoreException | CertificateException | CMSException e) {
			getLogger().error("signature validation failed: {}", e.toString());
			closeSessionQuietly(CloseReason.CloseCodes.VIOLATED_POLICY, "Challenge response invalid");
		} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException | IOException e) {
			getLogger().error("client certificate validation failed: {}", e.toString());
			closeSessionQuietly(CloseReason.CloseCodes.VIOLATED_POLICY, "Messenger instance not authorized");
		} catch (AuthorizationException e) {
			getLogger().error(e.getMessage());
			closeSessionQuietly(CloseReason.CloseCodes.VIOLATED_POLICY, "Messenger instance not authorized");
		} catch (ConnectionLimitException e) {
			getLogger().error(e.getMessage());
			closeSessionQuietly(CloseReason.CloseCodes.VIOLATED_POLICY, "Listener connection limit exceeded");
		}
	}

	private void closeSessionQuietly(CloseReason.CloseCodes code, String comment) {
		try {
			session.close(new CloseReason(code, comment));
		} catch (IOException e) {
			// ignore if we can't close
		}
	}
	
	/**
	 * Re-encodes the parsed certificate and reads it back through the BC provider to get a JCA
	 * X509Certificate for the self-signature and authorization checks. Without a registered BC
	 * provider this throws NoSuchProviderException.
	 */
	private X509Certificate getX509Certificate(X509CertificateHolder cert) throws IOException, CertificateException,
			NoSuchProviderException {
		byte[] certData = cert.getEncoded();
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509", "BC");
		InputStream in = new ByteArrayInputStream(certData);
		return (X509Certificate) certFactory.generateCertificate(in);
	}

	public void onClose(Session session, CloseReason close) {
		this.session = null;
		String remoteHost = getRemoteHost(session);
		getLogger().info("WebSocket Close: sessionId:{}, using SSL:{}, remote:{}: {} - {}", session.getId(), session.isSecure(),
				remoteHost, close.getCloseCode(), close.getReasonPhrase());
		sessionPool.removeSession(session);
	}
	
	/**
	 * The session field must be set before sendChallenge, which sends through it.
	 */
	public void onOpen(Session session, EndpointConfig config) {
		this.session = session;
		String remoteHost = getRemoteHost(session);
		getLogger().info("WebSocket Connect: sessionId:{}, using SSL:{}, remote:{}", session.getId(), session.isSecure(), remoteHost);
		session.addMessageHandler(this); // message handlers must be added in onOpen(), irrespective of the interfaces that may or may not be implemented
		sendChallenge();
	}

	public void onError(Session session, Throwable cause) {
		this.session = session;
		String remoteHost = getRemoteHost(session);
		if (cause.getCause() != null) {
			getLogger().error("WebSocket Error: session: {}, remote:{} : {} {}", session, remoteHost, cause.toString(), cause.getCause().toString());
		} else {
			getLogger().error("WebSocket Error: session: {}, remote:{} : {}", session, remoteHost, cause.toString());
		}
	}
	
	/**
	 * Reads the remote address from the session's user properties; when the key is absent, get
	 * returns null and toString throws, which yields unknown.
	 */
	private String getRemoteHost(Session session) {
		try {
			return session.getUserProperties().get("jakarta.websocket.endpoint.remoteAddress").toString();
		} catch (Exception e) {
			return "unknown";
		}
	}
}
