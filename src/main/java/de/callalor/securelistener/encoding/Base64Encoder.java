package de.callalor.securelistener.encoding;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 for PEM bodies: lines of 64 characters separated by a line feed.
 */
public class Base64Encoder {

	private static final Base64.Encoder PEM_ENCODER = Base64.getMimeEncoder(64, new byte[] {'\n'});

	private Base64Encoder() {
	}

	public static String encode(byte[] data) {
		return new String(PEM_ENCODER.encode(data), StandardCharsets.US_ASCII);
	}
}
