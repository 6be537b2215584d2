/*
 * Bundles certificate bytes with an optional private key and a password, storing the array
 * references as passed without copying. The two-argument constructor delegates with a null private
 * key, so getPrivateKey returns null unless a key was given or set later.
 */
package de.callalor.securelistener.administration.certs;

public class ServerCertificate {
	private byte[] _certificate;
	private byte[] _privateKey;
	private String _password;
	
	public ServerCertificate(byte[] certificate, String password) {
		this(certificate, null, password);
	}
	
	public ServerCertificate(byte[] certificate, byte[] privateKey, String password) {
		_certificate = certificate;
		_privateKey = privateKey;
		_password = password;
	}
	
	public byte[] getCertificate() {
		return _certificate;
	}
	
	public void setCertificate(byte[] certificate) {
		_certificate = certificate;
	}
	
	public byte[] getPrivateKey() {
		return _privateKey;
	}
	
	public void setPrivateKey(byte[] privateKey) {
		_privateKey = privateKey;
	}
	
	public String getPassword() {
		return _password;
	}
	
	public void setPassword(String password) {
		_password = password;
	}
}
