package de.callalor.securelistener.administration;

import java.util.Map;

/**
 * Headers and body of one administration command or of its response.
 */
public class CommandModel {
	private final Map<String, String> _headers;
	private final byte[] _data;

	public CommandModel(Map<String, String> headers, byte[] data) {
		_headers = headers;
		_data = data;
	}

	public String getHeader(String name) {
		return _headers.get(name);
	}

	public byte[] getData() {
		return _data;
	}

	/**
	 * One "Name: value" line per header, each ended by CRLF, the form ConfigEndpoint reads.
	 * Headers without a value are left out.
	 */
	public String getHeadersAsString() {
		StringBuilder headers = new StringBuilder();
		_headers.forEach((name, value) -> {
			if (value != null) {
				headers.append(name).append(": ").append(value).append("\r\n");
			}
		});
		return headers.toString();
	}
}
