package de.callalor.securelistener.websocket;

import jakarta.inject.Singleton;
import jakarta.websocket.Session;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Hands completion of a Messenger response from the websocket thread to the thread waiting on the
 * HTTP request. Each session's Condition and Response are kept in its user properties.
 */
@Singleton
public class ResponseSynchronizer {

	private static final String RESPONSE = "response";

	private static final String RESPONSE_COMPLETE_CONDITION = "responseCompleteCondition";

	private static final Logger LOG = LogManager.getLogger("Listener.ResponseSynchronizer");

	/**
	 * One fair lock is shared by all sessions. Conditions are created from it and must be awaited
	 * and signalled while holding it, and await releases it while waiting.
	 */
	private final ReentrantLock lock = new ReentrantLock(true);

	/**
	 * Sets up a session so that it's ready for receiving a response in waitForResponse()
	 *
	 * @param session - the session for which the given response will be performed
	 * @param r       - the response to use in the coming request procedure
	 */
	public void prepareSession(final Session session, final Response r) {
		// Synchronizing on the properties map makes the two puts atomic for the readers below.
		// Each request gets a new condition.
		synchronized (session.getUserProperties()) {
			session.getUserProperties().put(RESPONSE_COMPLETE_CONDITION, lock.newCondition());
			session.getUserProperties().put(RESPONSE, r);
		}
	}

	/**
	 * Notifies the condition about the completion of the response used in the
	 * request procedure
	 *
	 * @param session - the session for which the response was used
	 */
	public void notify(final Session session) {
		lock.lock();
		try {
			// Removing the condition under the lock means a signal that arrives before the waiter
			// awaits is not lost. waitForResponse then finds no condition and returns at once.
			Condition responseCompleteCondition = getResponseAndRemoveCompleteCondition(session);
			if (responseCompleteCondition != null) { // the condition may already have been removed by an earlier
													// notification, e.g. from
				// DataEndpoint.onClose(Session, CloseReason)
				LOG.debug("notify about complete response on session {}", session.getId());
				// Wakes a single waiter, so only one thread may wait per session.
				responseCompleteCondition.signal();
			} else {
				LOG.warn("no response condition for notification on session {}", session.getId());
			}
		} finally {
			lock.unlock();
		}
	}

	private Condition getResponseAndRemoveCompleteCondition(final Session session) {
		Condition condition;
		synchronized (session.getUserProperties()) {
			// get and remove responseCompleteCondition
			condition = (Condition) session.getUserProperties().remove(RESPONSE_COMPLETE_CONDITION);
		}
		return condition;
	}

	private Condition getResponseCompleteCondition(final Session session) {
		Condition condition;
		synchronized (session.getUserProperties()) {
			condition = (Condition) session.getUserProperties().get(RESPONSE_COMPLETE_CONDITION);
		}
		return condition;
	}

	/**
	 * Waits for the notification of the condition about completion of the response
	 * used in the request procedure This is done on the assumption that the method
	 * prepareSession has been called before
	 *
	 * @param session - the session for which the response will be performed
	 */
	public void waitForResponse(final Session session) throws InterruptedIOException {
		// Waits at most one hour.
		waitForResponse(session, 1, TimeUnit.HOURS);
	}

	void waitForResponse(final Session session, final long timeout, final TimeUnit unit) throws InterruptedIOException {
		lock.lock();
		try {
			Condition responseCompleteCondition = getResponseCompleteCondition(session);
			if (responseCompleteCondition == null) { // response has already been notified
				LOG.debug("Response already received on session {}.", session.getId());
			} else {
				LOG.debug("Waiting for response on session {}.", session.getId());
				// await returns false when the time runs out, and that becomes a
				// SocketTimeoutException, itself an InterruptedIOException.
				if (!responseCompleteCondition.await(timeout, unit)) {
					LOG.error("did not receive response within {} {} on session {}.", timeout, unit, session.getId());
					throw new SocketTimeoutException(
							"no response from the Messenger within " + timeout + " " + unit);
				}
				LOG.debug("Received response on session {}.", session.getId());
			}
		} catch (InterruptedException e) {
			LOG.warn("interrupted while waiting for the response on session {}.", session.getId());
			// Rethrown as an IO exception so callers need to handle only InterruptedIOException.
			throw new InterruptedIOException("interrupted while waiting for the response from the Messenger");
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Return response instance for the subject session
	 *
	 * @param session - the session for which the response should be returned
	 * @return the response instance for session
	 */
	public Response getResponseForSession(final Session session) {
		Response response;
		synchronized (session.getUserProperties()) {
			response = (Response) session.getUserProperties().get(RESPONSE);
		}
		return response;
	}
}
