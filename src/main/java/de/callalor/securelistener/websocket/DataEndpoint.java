/*
 * Relays a peer's answers back to waiting HTTP responses. Each session carries a Response
 * registered through ResponseSynchronizer. A text frame supplies the status and headers, and
 * binary fragments are written to that response's output stream. The final fragment flushes it and
 * notifies the synchronizer so the waiting request thread can finish. Errors set a 500 status and
 * notify early, and a closed connection sets 503 and notifies so no waiter stays blocked.
 */
package de.callalor.securelistener.websocket;

import de.callalor.securelistener.security.RandomGenerator;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.websocket.CloseReason;
import jakarta.websocket.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataEndpoint extends AbstractEndpoint {

	public static final String NAME = "Data";

	private static final Logger LOG = LogManager.getLogger("Listener.DataEndpoint");
	
	private final ResponseSynchronizer synchronizer;

	@Inject
	public DataEndpoint(final SessionPoolManager sessionPoolManager, final RandomGenerator generator,
			final ClientWebsocketAuthorization authorization, ResponseSynchronizer synchronizer) {
		super(sessionPoolManager.getSessionPool(NAME), generator, authorization);
		this.synchronizer = synchronizer;
	}

	@Override
	public void onMessage(String message) {
		LOG.debug("receiving Response Headers");
		BufferedReader reader = new BufferedReader(new StringReader(message));
		Response response = getResponse(session);
		if (response == null) {
			LOG.error("received response from Messenger but sender already disconnected. {}", session.getId());
			return;
		}
		String line = null;
		try {
			String statusCode = reader.readLine();
			String statusMessage = reader.readLine();
			int code = Integer.parseInt(statusCode);
			while ((line = reader.readLine()) != null) {
				String[] text = line.split(": ");
				if (!text[0].startsWith("X-Result-")) { // result headers are not forwarded
					response.addHeader(text[0], text[1]);
				}
			}
			LOG.debug("result:{} {}", statusCode, statusMessage);
			// No notification on success; the request completes only when the final binary
			// fragment arrives.
			response.setMessage(code, statusMessage);
		} catch (IOException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
			LOG.error("error while receiving response headers: {}", e.toString());
			response.setMessage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "error while forwarding data");
			sendNotification(session);
		}
	}

	@Override
	public void onMessage(byte[] partialMessage, boolean last) {
		if (!authenticated) {
			handleChallengeResponse(partialMessage);
		} else {
			handleDataPacket(partialMessage, last);
		}
	}

	private void handleDataPacket(byte[] partialMessage, boolean last) {
		LOG.debug("receiving Response Data: {} bytes, last={}", partialMessage.length, last);
		Response response = getResponse(session);
		if (response == null) {
			LOG.error("received response from Messenger but sender already disconnected.");
			return;
		}
		if (last) {
			try {
				response.getOutputStream().flush();
			} catch (IOException e) {
				LOG.error("error while forwarding response data: {}", e.toString());
			}
			// Signals the waiting request thread; the synchronizer removes the condition, so a
			// second notification for the same request only logs a warning.
			sendNotification(session);
		} else {
			try {
				response.getOutputStream().write(partialMessage);
			} catch (IOException e) {
				LOG.error("error while forwarding response data: {}", e.toString());
				response.setMessage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "error while forwarding data");
				sendNotification(session);
			}
		}
	}

	private void sendNotification(Session session) {
		synchronizer.notify(session);
	}

	@Override
	public void onClose(Session session, CloseReason close) {
		Response response = getResponse(session);
		// if disconnection occurs and response is still available -> tell the caller that no service is available:
		if (response != null) {
			LOG.error("network connection to Messenger disconnected. {}", session);
			response.setMessage(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Service is unavailable");
		}
		// close session (which takes care of session removal from the pool):
		super.onClose(session, close);
		// do not hazard a deadlock while waiting for notification of a disconnected session:
		synchronizer.notify(session);
	}

	/**
	 * Reads the Response that prepareSession stored in the session's user properties; null means
	 * no request was prepared for this session.
	 */
	private Response getResponse(Session session) {
		return synchronizer.getResponseForSession(session);
	}
	
	@Override
	protected Logger getLogger() {
		return LOG;
	}

}
