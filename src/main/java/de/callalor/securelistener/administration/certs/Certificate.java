/*
 * Holds one certificate's raw bytes, storing and returning the array reference itself without
 * copying.
 */
package de.callalor.securelistener.administration.certs;

public class Certificate {
	private byte[] _certificate;
	
	public Certificate(byte[] certificate) {
		_certificate = certificate;
	}
	
	public byte[] getCertificate() {
		return _certificate;
	}
	
	public void setCertificate(byte[] certificate) {
		_certificate = certificate;
	}
}
