/*
 * Adapts a servlet response to the websocket Response interface, passing the body stream, headers
 * and status code straight through to the wrapped HttpServletResponse.
 */
package de.callalor.securelistener.websocket.httpforwarding;

import de.callalor.securelistener.websocket.Response;

import java.io.IOException;
import java.io.OutputStream;

import jakarta.servlet.http.HttpServletResponse;

public class HttpResponse implements Response {
	private HttpServletResponse response;
	
	public HttpResponse (HttpServletResponse response) {
		this.response = response;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return response.getOutputStream();
	}

	@Override
	public void addHeader (String name, String value) {
		// addHeader appends rather than replaces, so a repeated name yields several header lines.
		response.addHeader(name, value);
	}
	
	@Override
	public void setMessage(int statusCode, String statusMessage) {
		// Servlet 6 sets no reason phrase, so only the code is taken over.
		response.setStatus(statusCode);
	}
}
