/*
 * Receives administrative commands over an authenticated websocket: text frames carry request
 * headers and binary frames carry the request body. Headers and body accumulate in instance fields
 * until a final binary frame arrives. That frame hands both, with the session and the restart
 * debouncer, to the executor as a CommandTask, then starts empty buffers for the next request.
 */
package de.callalor.securelistener.websocket;

import de.callalor.securelistener.SecureListener;
import de.callalor.securelistener.administration.CommandTask;
import de.callalor.securelistener.administration.RestartDebouncer;
import de.callalor.securelistener.security.RandomGenerator;

import jakarta.inject.Inject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigEndpoint extends AbstractEndpoint {

	public static final String NAME = "Config";

	private static final Logger LOG = LogManager.getLogger("Listener.ConfigEndpoint");

	private static final int INIT_SIZE = 1024;

	private ByteArrayOutputStream data = new ByteArrayOutputStream(INIT_SIZE);

	private Map<String, String> headers = new HashMap<>();

	private final CommandExecutor executor;
	
	private final RestartDebouncer restartDebouncer;

	@Inject
	public ConfigEndpoint(final SessionPoolManager sessionPoolManager, final CommandExecutor executor,
			final RandomGenerator generator, final ClientWebsocketAuthorization authorization,
			final RestartDebouncer restartDebouncer) {
		super(sessionPoolManager.getSessionPool(NAME), generator, authorization);
		this.executor = executor;
		this.restartDebouncer = restartDebouncer;
	}

	@Override
	public void onMessage(String message) {
		LOG.debug("receiving Request Headers");
		BufferedReader reader = new BufferedReader(new StringReader(message));
		String headerLine = null;
		try {
			while ((headerLine = reader.readLine()) != null) {
				// Only lines containing ': ' are kept, and only the first two parts, so 'Key: a:
				// b' stores Key as 'a'. Repeated keys overwrite earlier values, and headers gather
				// across text frames until the request completes.
				String[] header = headerLine.split(": ");
				if (header.length > 1) {
					headers.put(header[0], header[1]);
				}
			}
		} catch (IOException e) {
			LOG.error("error while receiving request headers: {}", e.toString());
		}
	}

	@Override
	public void onMessage(byte[] partialMessage, boolean last) {
		if (!authenticated) {
			handleChallengeResponse(partialMessage);
		} else if (last) {
			LOG.debug("receiving Request Data complete trigger");
			executor.execute(new CommandTask(headers, data.toByteArray(), session, restartDebouncer, SecureListener.getInstance()));
			// Fresh objects instead of clearing, because the queued task keeps a reference to the
			// old headers map.
			data = new ByteArrayOutputStream(INIT_SIZE);
			headers = new HashMap<>();
		} else {
			LOG.debug("receiving Request Data {} bytes", partialMessage.length);
			try {
				data.write(partialMessage);
			} catch (IOException e) {
				LOG.error("error while receiving request data: {}", e.toString());
			}
		}
	}
	
	@Override
	protected Logger getLogger() {
		return LOG;
	}

}
