/*
 * Checked exception signalling that a client certificate is not authorized to connect.
 */
package de.callalor.securelistener.websocket;

public class AuthorizationException extends Exception {
    private static final long serialVersionUID = 7911292568494012102L;

    public AuthorizationException(String message) {
        super(message);
    }
}
