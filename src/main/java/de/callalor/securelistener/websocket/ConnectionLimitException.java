/*
 * Checked exception for a connection refused because of a limit; the message is optional.
 */
package de.callalor.securelistener.websocket;

public class ConnectionLimitException extends Exception {

    private static final long serialVersionUID = 7911292568494012102L;

	public ConnectionLimitException() {
	}

    public ConnectionLimitException(String message) {
        super(message);
    }
}
