/*
 * Sink for a reply: a body stream, headers, and a status code with its message.
 */
package de.callalor.securelistener.websocket;

import java.io.IOException;
import java.io.OutputStream;

public interface Response {

    public abstract OutputStream getOutputStream() throws IOException;

    public abstract void addHeader(String name, String value);

    public abstract void setMessage(final int statusCode, final String message);

}
