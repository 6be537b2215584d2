package de.callalor.securelistener.websocket.httpforwarding;

import de.callalor.securelistener.websocket.Response;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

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
		response.addHeader(name, value);
	}
	
	@Override
	public void setMessage(int statusCode, String statusMessage) {
		// Any 2xx status is set without a message. For example, 204 / 100 == 2. All other codes
		// carry the given status message.
		if (statusCode / 100 == 2) {
			response.setStatus(statusCode);
		} else {
			response.setStatus(statusCode, statusMessage);
		}
	}
}
