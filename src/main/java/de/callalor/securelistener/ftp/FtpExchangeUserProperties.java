/*
 * Converts FTP exchange users to and from properties, where user i has the keys user.i.name,
 * user.i.password, user.i.encrypted.password and user.i.partner.localid. Loading reads indices
 * upward from 0, stops at the first missing name and maps empty values to null. Writing emits a
 * header comment and then, for each user, only the non-null values through
 * ListenerProperties.writeEntry.
 */
package de.callalor.securelistener.ftp;

import de.callalor.securelistener.config.ListenerProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class FtpExchangeUserProperties {
	private static final String CRLF = "\r\n";
	private static final String PREFIX = "user.";
	private static final String NAME = ".name";
	private static final String PASSWORD = ".password";
	private static final String ENCRYPTED_PASSWORD = ".encrypted.password";
	private static final String PARTNER_LOCALID = ".partner.localid";
	
	private List<FtpExchangeUser> _exchangeUsers;
	
	public FtpExchangeUserProperties(InputStream inputStream) throws IOException {
		Properties config = new Properties();
		config.load(inputStream);
		readConfig(config);
	}
	
	public FtpExchangeUserProperties(List<FtpExchangeUser> exchangeUsers) {
		// A null list becomes an empty one, so createConfig can iterate without a null check.
		_exchangeUsers = exchangeUsers == null ? new ArrayList<FtpExchangeUser>() : exchangeUsers;
	}
	
	private void readConfig(Properties config) {
		_exchangeUsers = new ArrayList<FtpExchangeUser>();
		
		// With user.0.name and user.2.name present but user.1.name absent, only user 0 is loaded,
		// because the loop ends at the first gap.
		for (int i=0;;i++) {
			String userName = config.getProperty(PREFIX + i + NAME);
			
			if (userName == null)
				break;
			
			FtpExchangeUser user = new FtpExchangeUser();
			user.setUserName(userName);
			
			String temp = config.getProperty(PREFIX + i + PASSWORD);
			// An empty string counts as absent, so a line such as user.0.password= loads as null
			// rather than as an empty password.
			if ((temp != null) && (temp.length() != 0))
				user.setPassword(temp);
			else
				user.setPassword(null);
			
			temp = config.getProperty(PREFIX + i + ENCRYPTED_PASSWORD);
			if ((temp != null) && (temp.length() != 0))
				user.setEncryptedPassword(temp);
			else
				user.setEncryptedPassword(null);
			
			temp = config.getProperty(PREFIX + i + PARTNER_LOCALID);
			if ((temp != null) && (temp.length() != 0))
				user.setPartnerLocalId(temp);
			else
				user.setPartnerLocalId(null);
			
			_exchangeUsers.add(user);
		} // for
	}
	
	public StringBuilder createConfig() {
		StringBuilder config = new StringBuilder();
		
		config.append("# FTP Exchange User Configuration");
		
		for (int i=0; i<_exchangeUsers.size(); i++) {
			FtpExchangeUser user = _exchangeUsers.get(i);
			
			// The CRLF comes before each user's entries, so with an empty list the output is only
			// the header comment with no trailing CRLF.
			config.append(CRLF);
			
			// Keys use the list position, so the written indices run 0, 1, 2 without gaps, which
			// readConfig needs in order to see every user.
			writeEntry(config, PREFIX + i + NAME, user.getUserName());
			writeEntry(config, PREFIX + i + PASSWORD, user.getPassword());
			writeEntry(config, PREFIX + i + ENCRYPTED_PASSWORD, user.getEncryptedPassword());
			writeEntry(config, PREFIX + i + PARTNER_LOCALID, user.getPartnerLocalId());
		}
		
		return config;
	}
	
	private void writeEntry(StringBuilder config, String key, String value) {
		if (value != null) {
			// the same "key = value" line, escaped, as the listener configuration
			ListenerProperties.writeEntry(config, key, value);
		}
	}
	
	public void store(OutputStream outputStream) throws IOException {
		// The escaped values are ASCII, the same in the platform default charset.
		outputStream.write(createConfig().toString().getBytes());
	}

	/**
	 * Returns the stored list itself, so a caller's changes affect what createConfig writes.
	 */
	public List<FtpExchangeUser> getFtpExchangeUsers() {
		return _exchangeUsers;
	}
}
