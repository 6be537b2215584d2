/*
 * Records the status code, message and headers passed in through the Response interface, while any
 * body written to its output stream is discarded; a byte count is set and read separately.
 */
package de.callalor.securelistener.websocket.ftpforwarding;

import de.callalor.securelistener.websocket.Response;

import java.io.IOException;
import java.io.OutputStream;
import java.util.TreeMap;

public class FtpResponse implements Response {
	class DummyOutputStream extends OutputStream
	{

		@Override
		public void write(final int b) throws IOException
		{
			// discards all output
		}

	}
	/**
	 * Not updated by writes to the output stream; only setTransmittedBytes changes it.
	 */
	long transmittedBytes = 0;
	private int code;
	private String message;

	private TreeMap<String, String> headers = new TreeMap<>();


	@Override
	public OutputStream getOutputStream() throws IOException {
		return new DummyOutputStream();

	}

	@Override
	public void addHeader(final String header, final String value) {
		// A repeated header name replaces its earlier value.
		headers.put(header, value);
	}

	@Override
	public void setMessage(final int code, final String statusMessage) {
		this.code = code;
		this.message = statusMessage;
	}

	public long getTransmittedBytes() {
		return transmittedBytes;
	}

	public void setTransmittedBytes(final long transmittedBytes) {
		this.transmittedBytes = transmittedBytes;
	}

	public int getResponseCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
