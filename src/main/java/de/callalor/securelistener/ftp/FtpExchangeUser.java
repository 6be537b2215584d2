package de.callalor.securelistener.ftp;

/**
 * One FTP user as exchanged with the Messenger: name, plain or encrypted password and the local id
 * of the partner the user is linked to.
 */
public class FtpExchangeUser {
	private String _userName;
	private String _password;
	private String _encryptedPassword;
	private String _partnerLocalId;

	public String getUserName() {
		return _userName;
	}

	public void setUserName(String userName) {
		_userName = userName;
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(String password) {
		_password = password;
	}

	public String getEncryptedPassword() {
		return _encryptedPassword;
	}

	public void setEncryptedPassword(String encryptedPassword) {
		_encryptedPassword = encryptedPassword;
	}

	public String getPartnerLocalId() {
		return _partnerLocalId;
	}

	public void setPartnerLocalId(String partnerLocalId) {
		_partnerLocalId = partnerLocalId;
	}
}
