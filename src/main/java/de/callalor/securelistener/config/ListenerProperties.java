/*
 * Holds the listener's settings, reads them from properties text and writes them back as a
 * commented properties file. readConfig(Properties) looks up every key in turn, using built-in
 * defaults when it reads a whole file. updateConfig wraps its input in NoDefaultsProperties, so an
 * absent key yields null and leaves the current value alone. Passwords are stored as Base64 of a
 * fixed marker followed by PasswordCrypt ciphertext; values without the marker are kept as plain
 * text, and readConfig(File, File) rewrites the file when a plain private key password turns up.
 * createConfig builds escaped text that Properties.load reads back, and storeConfig writes it
 * through a temporary file.
 */
package de.callalor.securelistener.config;

import de.callalor.securelistener.security.PasswordCrypt;

import jakarta.inject.Singleton;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.DecoderException;

/**
 * A single instance holds every setting in mutable fields. Until a read fills them, the fields
 * keep the Java defaults or the initializers below, and each read overwrites them in place.
 */
@Singleton
public class ListenerProperties {
	/**
	 * Used when a full read finds no keystore password key. readConfig also falls back to the
	 * matching private key constant when the deprecated single password cannot be decrypted.
	 */
	public static final String DEFAULT_KEYSTORE_PASSWORD = "changeit";
	public static final String DEFAULT_PRIVATEKEY_PASSWORD = "changeit";
	/**
	 * Alias given to the key taken from the deprecated single password entry; that key is inserted
	 * at the front of the key list.
	 */
	public static final String DEFAULT_PRIVATEKEY_ALIAS = "jetty";

	/**
	 * Holds the alias and the clear-text password of one server key. Record equality compares both
	 * components, so removal needs a match on both.
	 */
	public record PrivateKeyInfo(String alias, String password) {
	}

	/**
	 * In seconds; readConfig multiplies the value by 1000 before storing it, and createConfig
	 * divides it back.
	 */
	private static final String DEFAULT_IDLE_CONNECTION_TIMEOUT = "360";

	/**
	 * The value is a comma-separated list with '*' wildcards. It is kept as raw text for writing
	 * and also turned into patterns by getRegExValues.
	 */
	private static final String SSL_DISABLED_CIPHERS = "SSLDisabledCiphers";

	private static final String SSL_DISABLED_PROTOCOLS = "SSLDisabledProtocols";

	//default log4j2 Listener config category
	private static final Logger _log = LogManager.getLogger("Listener.Config");
	private static final String ANY_IP = "*";

	public static final int MODE_CALLBACK        = 1;
	public static final int MODE_SECURELISTENER  = 2;
	public static final int MODE_SECURECALLBACK  = 3;

	private static final String LISTENER_INTERNAL_IP        = "InternalCommunication.IP";
	private static final String LISTENER_INTERNAL_PORT      = "InternalCommunication.Port";
	private static final String LISTENER_INTERNAL_TIMEOUT   = "InternalCommunication.Timeout";
	private static final String LISTENER_INTERNAL_SSL       = "InternalCommunication.UseSSL";
	// optional, empty or true/false
	private static final String LISTENER_INTERNAL_ACCEPT_FIRST_CLIENT = "InternalCommunication.AutomaticallyAcceptFirstClient";
	private static final String LISTENER_INTERNAL_AUTHORIZATION_STORE = "InternalCommunication.AuthorizationStore";
	private static final String LISTENER_HTTP_PORT          = "HttpPort";
	private static final String LISTENER_HTTP_ENABLED       = "HttpEnabled";
	private static final String LISTENER_HTTPS_PORT         = "HttpsPort";
	private static final String LISTENER_HTTPS_ENABLED      = "HttpsEnabled";
	private static final String LISTENER_SNI_ENABLED        = "SniEnabled";

	/**
	 * The value is a whole "host:port" address, not a bare port, and it is parsed by
	 * parseSocketAddress like the HTTP and HTTPS entries.
	 */
	private static final String METRICS_PORT                = "MetricsPort";
	private static final String METRICS_ENABLED             = "MetricsEnabled";
	public static final int 	DEFAULT_METRICS_PORT        = 9100;

	private static final String IGNORE_ID_EXCHANGE          = "IgnoreIdExchange";

	private static final String LISTENER_IDLE_CONNECTION_TIMEOUT = "SecureListener.IdleConnectionTimeout";

	private static final String HTTP_PROXY_PORT             = "HttpProxyPort";
	private static final String HTTP_PROXY_ENABLED          = "HttpProxyEnabled";
	private static final String HTTP_PROXY_TIMEOUT          = "HttpProxyTimeout";
	private static final String HTTP_PROXY_ACCESS           = "HttpProxyAccessList";
	private static final String HTTP_PROXY_DESTINATION_WHITE_LIST = "HttpProxyDestinationWhiteList";

	private static final String SENDER_CERTIFICATE_CHECK    = "SenderCertificateCheck";
	private static final String SENDER_CERTIFICATE_AUTH     = "SenderCertificateAuth";
	/**
	 * The limit is in bytes, as the comment written beside it in the file states.
	 */
	private static final String DESTINATION_MAX_DATASIZE    = "DestinationMaxDatasize";

	/**
	 * Matched with startsWith, so every key that begins with this prefix becomes a listener entry.
	 * The full key, such as "Listener.0", is kept and written back unchanged.
	 */
	private static final String LISTENER_TYPE               = "Listener.";
	private static final String TRUST_KEYSTORE_LOCATION     = "TrustKeystoreLocation";
	private static final String SERVER_KEYSTORE_LOCATION    = "ServerKeystoreLocation";
	private static final String KEYSTORE_PASSWORD           = "KeystorePassword";

	// deprecated, single private key password
	private static final String PRIVATE_KEY_PASSWORD        = "PrivateKeyPassword";
	// multiple private keys as ServerPrivateKey.<index>.Alias|.Password
	private static final String SERVER_PRIVATE_KEY_PREFIX        = "ServerPrivateKey.";

	private static final String SYNCHRONIZE_PARTNER_CERTIFICATES = "SynchronizePartnerCertificates";

	// FTP Settings
	private static final String FTP_LISTENER_ENABLED        = "FtpListenerEnabled";
	/**
	 * A bare address with no port; the port has its own key.
	 */
	private static final String FTP_LISTENER_ADDRESS        = "FtpListenerAddress";
	private static final String FTP_LISTENER_PORT           = "FtpListenerPort";

	private static final String FTP_DATA_CONNECTION_ADDRESS = "FtpListenerDataConnectionAddress";
	private static final String FTP_DATA_CONNECTION_PORTS   = "FtpListenerDataConnectionPorts";

	private static final String FTP_DATA_CONNECTION_ACTIVE_MODE_ALLOWED = "FtpListenerDataConnectionActiveModeAllowed";
	private static final String FTP_DATA_CONNECTION_ACTIVE_LOCAL_ADDRESS = "FtpListenerDataConnectionActiveLocalAddress";
	private static final String FTP_DATA_CONNECTION_ACTIVE_LOCAL_PORT = "FtpListenerDataConnectionActiveLocalPort";

	private static final String STARTUP_RETRIES 			= "StartupRetries";

	/**
	 * Keys are built as prefix, index and suffix, e.g. FtpInboundDir.0.Path with
	 * FtpInboundDir.0.Listener. Indexes start at 0, while private keys start at 1.
	 */
	private static final String FTP_INBOUND_DIR             = "FtpInboundDir.";
	private static final String FTP_PATH                    = ".Path";
	private static final String FTP_LISTENER                = ".Listener";

	// Config related
	private static final String EQUAL = " = ";
	/**
	 * An eight-byte marker that is placed before the ciphertext and Base64-encoded with it.
	 * Finding it at the start of a decoded value is the only test for an encrypted password.
	 */
	private static final byte[] CRYPTED_PW_IDENTIFIER = "PXPSLPWC".getBytes();
	private static final String COLON = ":";
	/**
	 * Line end for all written text; Properties.load accepts CRLF as well as LF.
	 */
	private static final String CRLF = "\r\n";
	private static final String SLASH = "/";

	private static final String HEADER_COMMENT;

	static {
		// Lines starting with '#' are skipped by Properties.load, so this header does not change
		// what is read back.
		StringBuilder comment = new StringBuilder();
		comment.append("#").append(CRLF);
		comment.append("# Callalor X/P Listener configuration").append(CRLF);
		comment.append("#").append(CRLF);
		comment.append("# use * instead of IP if Socket should be bound to all available IP Addresses").append(CRLF);
		comment.append("#").append(CRLF);
		comment.append(CRLF);
		HEADER_COMMENT = comment.toString();
	}


	private static PasswordCrypt _passwordCrypt;

	static {
		// The null check always passes in this static block. If construction throws, the trace is
		// printed and the field stays null, and getEncodedPassword then catches the failure and
		// writes the password in plain text.
		if (_passwordCrypt == null) {
			try {
				_passwordCrypt = new PasswordCrypt("IpIndependent");
			}
			catch (GeneralSecurityException e) {
				e.printStackTrace();
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	private String _internalCommunicationHost;
	private int _internalCommunicationPort;
	/**
	 * Stored exactly as read; the setter's parameter name gives the unit as seconds.
	 */
	private int _internalCommunicationTimeout;
	private boolean _internalCommunicationSSL;
	private String _internalCommunicationAuthorizationStore;
	/**
	 * In milliseconds, unlike the seconds value in the config text.
	 */
	private int _secureListenerIdleConnectionTimeout;

	private boolean _secureListenerHttpEnabled;
	private String  _secureListenerHttpAddress;
	private int     _secureListenerHttpPort;

	private boolean _secureListenerHttpsEnabled;
	private String  _secureListenerHttpsAddress;
	private int     _secureListenerHttpsPort;

	/**
	 * Starts true, but a full read without SniEnabled sets it to false through that key's default.
	 */
	private boolean sniEnabled = true;

	private boolean _metricsEnabled = true;
	/**
	 * These initializers apply only until the first full read, whose defaults match them.
	 */
	private String  _metricsAddress = ANY_IP;
	private int     _metricsPort = DEFAULT_METRICS_PORT;

	private boolean _senderCertificateCheck;
	private boolean _senderCertificateAuth;
	private String _serverKeystoreLocation;
	private String _trustKeystoreLocation;
	private String _keystorePassword;
	/**
	 * Ordered list of server keys. A key's position plus one is the index it is written under, and
	 * the deprecated single-password key is placed first when present.
	 */
	private final List<PrivateKeyInfo> _privateKeyInfos = new ArrayList<>();
	private boolean _synchronizePartnerCertificates;

	/**
	 * Maps full keys such as "Listener.0" to listener names. It stays null until a read or
	 * setListenerTypes.
	 */
	private Map<String, String> _listenerTypes;
	private long _forwardMaxDatasize;

	private boolean _proxyEnabled;
	private String _proxyAddress;
	private int _proxyPort;

	/**
	 * Produced by a plain split on commas with no trimming, so "a, b" yields "a" and " b".
	 */
	private String[] _proxyAccessList;
	private String[] _proxyDestinationWhiteList;
	private int _proxyTimeout;

	private boolean _ftpListenerEnabled;
	private String _ftpListenerAddress;
	private int _ftpListenerPort;

	private String _ftpDataConnectionAddress;
	/**
	 * Range text of the form "from-to". The from/to port getters split it each time they are
	 * called.
	 */
	private String _ftpDataConnectionPorts;

	private boolean _ftpDataConnectionActiveModeAllowed;
	private String _ftpDataConnectionActiveLocalAddress;
	private int _ftpDataConnectionActiveLocalPort;

	/**
	 * Maps an FTP path to a listener name. Later duplicates of a path overwrite earlier ones, and
	 * the entries are sorted by path when written.
	 */
	private Map<String, String> _ftpPathes;

	private int _startupRetries;

	private String[] _disabledSSLCiphers;
	/**
	 * Keeps the original text so createConfig writes back what was read rather than the derived
	 * patterns.
	 */
	private String _disabledSSLCiphersRegEx;
	private String[] _disabledSSLProtocols;
	private String _disabledSSLProtocolsRegEx;
	private boolean _internalCommunicationAutomaticallyAcceptFirstClient;
	private boolean ignoreIdExchange;

	/**
	 * Goes through the update path. A key missing from cfg therefore keeps the field's initial
	 * value (0, null, false or the initializer), not readConfig's default.
	 */
	public ListenerProperties(final byte[] cfg) {
		updateConfig(cfg);
	}

	/**
	 * Fields stay at their initial values until readConfig or updateConfig runs.
	 */
	public ListenerProperties() {
	}

	/**
	 * Accepts exactly one ':' with a numeric port, so "*:443" gives host "*" and port 443. Null
	 * input gives null with no log entry. More or fewer colons are logged and give null, which
	 * leaves the caller's fields unchanged. A non-numeric port throws NumberFormatException.
	 */
	private HostAndPort parseSocketAddress(final String value) {
		HostAndPort result = null;
		if (value != null) {
			String[] parts = value.split(COLON);
			if (parts.length == 2) {
				String ip = parts[0];
				int port = Integer.parseInt(parts[1]);
				result = new HostAndPort(ip, port);
			} else {
				_log.error("invalid Address: " + value +
						" it has to be formatted   'ip:port'");
			}
		}
		return result;
	}

	public void setSecureListenerSniEnabled(boolean sniEnabled) {
		this.sniEnabled = sniEnabled;
	}

	/**
	 * Inner holder for one parsed host and port. It exists only to return both values from
	 * parseSocketAddress.
	 */
	class HostAndPort {
		private final String host;
		private final int port;

		HostAndPort(String myHost, int myPort) {
			host = myHost;
			port = myPort;
		}

		String getHost() {
			return host;
		}

		int getPort() {
			return port;
		}
	}

	public String getInternalCommunicationHost() {
		return _internalCommunicationHost;
	}

	public void setInternalCommunicationHost(String internalCommunicationHost) {
		_internalCommunicationHost = internalCommunicationHost;
	}

	public int getInternalCommunicationPort() {
		return _internalCommunicationPort;
	}

	public void setInternalCommunicationPort(int internalCommunicationPort) {
		_internalCommunicationPort = internalCommunicationPort;
	}

	public int getInternalCommunicationTimeout() {
		return _internalCommunicationTimeout;
	}

	/**
	 * readConfig passes the config value through unchanged, without any unit conversion.
	 */
	public void setInternalCommunicationTimeout(int seconds) {
		_internalCommunicationTimeout = seconds;
	}

	public boolean isInternalCommunicationSSL() {
		return _internalCommunicationSSL;
	}

	public void setInternalCommunicationSSL(boolean internalCommunicationSSL) {
		_internalCommunicationSSL = internalCommunicationSSL;
	}

	public String getInternalCommunicationAuthorizationStore() {
		return _internalCommunicationAuthorizationStore;
	}

	public void setInternalCommunicationAuthorizationStore(
			final String authorizationFile) {
		_internalCommunicationAuthorizationStore = authorizationFile;
	}

	public boolean isAutomaticallyAcceptingFirstClient() {
		return _internalCommunicationAutomaticallyAcceptFirstClient;
	}

	public void setAutomaticallyAcceptingFirstClient(final boolean value) {
		this._internalCommunicationAutomaticallyAcceptFirstClient = value;
	}

	public boolean getSynchronizePartnerCertificates() {
		return _synchronizePartnerCertificates;
	}

	public void setSynchronizePartnerCertificates(boolean synchronizePartnerCertificates) {
		_synchronizePartnerCertificates = synchronizePartnerCertificates;
	}

	public long getForwardMaxDatasize() {
		return _forwardMaxDatasize;
	}

	public void setForwardMaxDatasize(long forwardMaxDatasize) {
		this._forwardMaxDatasize = forwardMaxDatasize;
	}

	public String getProxyAddress() {
		return _proxyAddress;
	}

	public void setProxyAddress(String proxyAddress) {
		this._proxyAddress = proxyAddress;
	}

	public boolean isProxyEnabled() {
		return _proxyEnabled;
	}

	public void setProxyEnabled(boolean proxyEnabled) {
		this._proxyEnabled = proxyEnabled;
	}

	public int getProxyPort() {
		return _proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this._proxyPort = proxyPort;
	}

	public int getSecureListenerIdleConnectionTimeout() {
		return _secureListenerIdleConnectionTimeout;
	}

	public void setSecureListenerIdleConnectionTimeout(
			int secureListenerIdleConnectionTimeout) {
		_secureListenerIdleConnectionTimeout = secureListenerIdleConnectionTimeout;
	}

	public String getSecureListenerHttpAddress() {
		return _secureListenerHttpAddress;
	}

	public void setSecureListenerHttpAddress(String secureListenerHttpAddress) {
		_secureListenerHttpAddress = secureListenerHttpAddress;
	}

	public boolean isSecureListenerHttpEnabled() {
		return _secureListenerHttpEnabled;
	}

	public void setSecureListenerHttpEnabled(boolean secureListenerHttpEnabled) {
		_secureListenerHttpEnabled = secureListenerHttpEnabled;
	}

	public int getSecureListenerHttpPort() {
		return _secureListenerHttpPort;
	}

	public void setSecureListenerHttpPort(int secureListenerHttpPort) {
		_secureListenerHttpPort = secureListenerHttpPort;
	}

	public String getSecureListenerHttpsAddress() {
		return _secureListenerHttpsAddress;
	}

	public void setSecureListenerHttpsAddress(String secureListenerHttpsAddress) {
		_secureListenerHttpsAddress = secureListenerHttpsAddress;
	}

	public boolean isSecureListenerHttpsEnabled() {
		return _secureListenerHttpsEnabled;
	}

	public void setSecureListenerHttpsEnabled(boolean secureListenerHttpsEnabled) {
		_secureListenerHttpsEnabled = secureListenerHttpsEnabled;
	}

	public int getSecureListenerHttpsPort() {
		return _secureListenerHttpsPort;
	}

	public void setSecureListenerHttpsPort(int secureListenerHttpsPort) {
		_secureListenerHttpsPort = secureListenerHttpsPort;
	}

	public boolean isSenderCertificateCheck() {
		return _senderCertificateCheck;
	}

	public void setSenderCertificateCheck(boolean senderCertificateCheck) {
		_senderCertificateCheck = senderCertificateCheck;
	}

	public boolean isSenderCertificateAuth() {
		return _senderCertificateAuth;
	}

	public void setSenderCertificateAuth(boolean senderCertificateAuth) {
		_senderCertificateAuth = senderCertificateAuth;
	}

	public String getServerKeystoreLocation() {
		return _serverKeystoreLocation;
	}

	public void setServerKeystoreLocation(String serverKeystoreLocation) {
		_serverKeystoreLocation = serverKeystoreLocation;
	}

	public String getTrustKeystoreLocation() {
		return _trustKeystoreLocation;
	}

	public void setTrustKeystoreLocation(String trustKeystoreLocation) {
		_trustKeystoreLocation = trustKeystoreLocation;
	}

	/**
	 * The password of the server and trust keystore files, written encrypted like the private key
	 * passwords.
	 */
	public String getKeystorePassword() {
		return _keystorePassword;
	}

	public void setKeystorePassword(String keystorePassword) {
		_keystorePassword = keystorePassword;
	}

	/**
	 * Replaces any entry with the same alias, then appends, so a replaced key moves to the end and
	 * changes its written index. An alias that differs only in case counts as new.
	 */
	public void addPrivateKeyInfo(final PrivateKeyInfo privateKeyInfo) {
		_privateKeyInfos.removeIf(existing -> existing.alias().equals(privateKeyInfo.alias()));
		_privateKeyInfos.add(privateKeyInfo);
	}

	public List<PrivateKeyInfo> getPrivateKeyInfos() {
		// Returns an unmodifiable snapshot; changes go through the add and remove methods.
		return List.copyOf(_privateKeyInfos);
	}

	/**
	 * Removes only an entry whose alias and password both match, because the record's equality
	 * compares both components.
	 */
	public void removePrivateKeyInfo(final PrivateKeyInfo privateKeyInfo) {
		_privateKeyInfos.remove(privateKeyInfo);
	}

	/**
	 * The wrapped properties become this object's defaults chain, so getProperty(key) still finds
	 * their values. Only the caller's fallback argument is dropped.
	 */
	class NoDefaultsProperties extends Properties {
		private static final long serialVersionUID = 1041542084071583333L;

		public NoDefaultsProperties(final Properties properties) {
			super(properties);
		}

		@Override
		public String getProperty(final String key, final String defaultValue) {
			return getProperty(key);
		}
	}

	/**
	 * Returns the input unchanged unless it is valid Base64 whose decoded bytes begin with the
	 * marker and run longer than it. For example, "changeit" decodes to 6 bytes, which is not more
	 * than 8, so it is returned as plain text. Decryption failures are thrown to the caller.
	 */
	private String getDecryptedPassword(final String password)
			throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
		byte[] decodedPw;
		try {
			decodedPw = Base64.decode(password.getBytes());
		} catch (DecoderException e) {
			return password;// wrong encoding - return original
		}
		boolean encryptedPwFound = true;
		// Equal length is rejected too, since that would leave no ciphertext after the marker.
		if (decodedPw.length > CRYPTED_PW_IDENTIFIER.length) {
			for (int i = 0; i < CRYPTED_PW_IDENTIFIER.length && encryptedPwFound; i++) {
				if (decodedPw[i] != CRYPTED_PW_IDENTIFIER[i]) {
					encryptedPwFound = false;
					break;
				}
			}
		} else {
			encryptedPwFound = false;
		}

		if (encryptedPwFound) {
			// Strips the marker; e.g. 24 decoded bytes leave 16 bytes of ciphertext to decrypt.
			byte[] encryptedPw = new byte[decodedPw.length - CRYPTED_PW_IDENTIFIER.length];
			System.arraycopy(decodedPw, CRYPTED_PW_IDENTIFIER.length, encryptedPw, 0, encryptedPw.length);
			return _passwordCrypt.decryptPassword(encryptedPw);
		} else {
			return password;
		}
	}

	/**
	 * Returns false when a private key password was stored in plain text or the deprecated single
	 * password is present, which tells the file reader to rewrite. Only the keystore password's
	 * decryption result does not affect the flag.
	 */
	private boolean readConfig(final Properties config) {
		// Set before any lookup so the listener and FTP path defaults are added for an empty
		// input. An update's values lie in the defaults chain, which isEmpty does not see.
		boolean createDefault = config.stringPropertyNames().isEmpty();
		// Stays true when there are no private keys at all, so an empty config triggers no
		// rewrite.
		boolean encryptedPwFound = true;
		String value;
		HostAndPort addr;

		//InternalCommunicationSettings
		value = config.getProperty(LISTENER_INTERNAL_IP, ANY_IP);
		// The value is null only under NoDefaultsProperties, and the check then keeps the current
		// value. The same pattern runs through the rest of this method.
		if (value != null) {
			setInternalCommunicationHost(value);
		}
		value = config.getProperty(LISTENER_INTERNAL_PORT, "9000");
		if (value != null) {
			// A non-numeric value throws NumberFormatException out of readConfig, leaving the
			// fields set so far already changed.
			setInternalCommunicationPort(Integer.parseInt(value));
		}
		value = config.getProperty(LISTENER_INTERNAL_TIMEOUT, "10");
		if (value != null) {
			setInternalCommunicationTimeout(Integer.parseInt(value));
		}
		value = config.getProperty(LISTENER_INTERNAL_SSL, "true");
		if (value != null) {
			setInternalCommunicationSSL(Boolean.parseBoolean(value));
		}
		value = config.getProperty(LISTENER_INTERNAL_AUTHORIZATION_STORE, "config/authorization.txt");
		if (value != null) {
			setInternalCommunicationAuthorizationStore(value);
		}
		value = config.getProperty(LISTENER_INTERNAL_ACCEPT_FIRST_CLIENT, "true");
		if (value != null) {
			setAutomaticallyAcceptingFirstClient(Boolean.parseBoolean(value));
		}

		//SecureListenerSettings
		value = config.getProperty(LISTENER_IDLE_CONNECTION_TIMEOUT, DEFAULT_IDLE_CONNECTION_TIMEOUT);
		// Values above 2147483 seconds overflow int when multiplied by 1000.
		if (value != null) {
			//config value is in seconds, stored in milliseconds
			setSecureListenerIdleConnectionTimeout(Integer.parseInt(value) * 1000);
		}

		value = config.getProperty(LISTENER_HTTP_ENABLED, "false");
		if (value != null) {
			setSecureListenerHttpEnabled(Boolean.parseBoolean(value));
		}

		value = config.getProperty(IGNORE_ID_EXCHANGE, "false");
		if (value != null) {
			setIgnoreIdExchange(Boolean.parseBoolean(value));
		}

		// With the default, the host becomes "*" and the port 80. An unparsable address is logged
		// and leaves both fields as they were.
		addr = parseSocketAddress(config.getProperty(LISTENER_HTTP_PORT, "*:80"));
		if (addr != null) {
			setSecureListenerHttpAddress(addr.getHost());
			setSecureListenerHttpPort(addr.getPort());
		}

		value = config.getProperty(LISTENER_HTTPS_ENABLED, "false");
		if (value != null) {
			setSecureListenerHttpsEnabled(Boolean.parseBoolean(value));
		}

		value = config.getProperty(LISTENER_SNI_ENABLED, "false");
		if (value != null) {
			setSecureListenerSniEnabled(Boolean.parseBoolean(value));
		}

		addr = parseSocketAddress(config.getProperty(LISTENER_HTTPS_PORT, "*:443"));
		if (addr != null) {
			setSecureListenerHttpsAddress(addr.getHost());
			setSecureListenerHttpsPort(addr.getPort());
		}

		value = config.getProperty(METRICS_ENABLED, "true");
		if (value != null) {
			setMetricsEnabled(Boolean.parseBoolean(value));
		}

		addr = parseSocketAddress(config.getProperty(METRICS_PORT, "*:" + DEFAULT_METRICS_PORT));
		if (addr != null) {
			setMetricsAddress(addr.getHost());
			setMetricsPort(addr.getPort());
		}

		//SSLCiphers
		value = config.getProperty(SSL_DISABLED_CIPHERS, "*EXPORT*,*anon*,*DES*,*_DH*,*NULL*,*SHA,TLS_RSA*,TLS_SHA*");
		// With the default, "*EXPORT*" becomes ".*EXPORT.*" and "TLS_RSA*" becomes "TLS_RSA.*".
		// The raw text is kept for writing back.
		if (value != null) {
			_disabledSSLCiphersRegEx = value;
			_disabledSSLCiphers = getRegExValues(value);
		}

		//SSLProtocol
		value = config.getProperty(SSL_DISABLED_PROTOCOLS, "SSL*,TLSv1,TLSv1.1");
		if (value != null) {
			_disabledSSLProtocolsRegEx = value;
			_disabledSSLProtocols = getRegExValues(value);
		}

		value = config.getProperty(SENDER_CERTIFICATE_CHECK, "true");
		if (value != null) {
			setSenderCertificateCheck(Boolean.parseBoolean(value));
		}

		value = config.getProperty(SENDER_CERTIFICATE_AUTH, "true");
		if (value != null) {
			setSenderCertificateAuth(Boolean.parseBoolean(value));
		}

		value = config.getProperty(SERVER_KEYSTORE_LOCATION, "config/serverKeystore");
		if (value != null) {
			setServerKeystoreLocation(value);
		}

		value = config.getProperty(TRUST_KEYSTORE_LOCATION, "config/trustKeystore");
		if (value != null) {
			setTrustKeystoreLocation(value);
		}

		value = config.getProperty(KEYSTORE_PASSWORD, DEFAULT_KEYSTORE_PASSWORD);
		if (value != null) {
			try {
				// A value with the marker is decrypted. On a crypto failure the stored text itself
				// becomes the password, which keeps the listener starting.
				setKeystorePassword(getDecryptedPassword(value));
			} catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException e) {
				setKeystorePassword(value);
			}
		}

		// The list is cleared so that its size equals the number of keys found, which the loop's
		// stop condition relies on.
		_privateKeyInfos.clear();
		String alias;
		String password;
		int index = 0;
		// The loop stops at the first index missing either the alias or the password. With .1 and
		// .2 present and .3 absent, the size is 1 after index 1 and 2 after index 2, but stays 2
		// at index 3, so the loop ends. Keys after a gap are never read.
		do {
			index++;
			alias = config.getProperty(SERVER_PRIVATE_KEY_PREFIX + index + ".Alias");
			password = config.getProperty(SERVER_PRIVATE_KEY_PREFIX + index + ".Password");
			if (alias != null && password != null) {
				String decryptedPassword;
				try {
					decryptedPassword = getDecryptedPassword(password);
				} catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException e) {
					decryptedPassword = password;
				}
				// Equality means the value was plain text or could not be decrypted, so the file
				// is rewritten with an encrypted value.
				if (decryptedPassword.equals(password)) {
					encryptedPwFound = false;
				}
				// Unlike addPrivateKeyInfo, duplicate aliases are kept here.
				_privateKeyInfos.add(new PrivateKeyInfo(alias, decryptedPassword));
			}
		} while (_privateKeyInfos.size() == index);

		// No fallback is given, so this branch runs only when the deprecated key is actually
		// present, in a file read as well as in an update.
		value = config.getProperty(PRIVATE_KEY_PASSWORD);
		if (value != null) {
			//deprecated: use the "jetty" certificate
			try {
				String decryptedPassword = getDecryptedPassword(value);
				// Inserted first, so it is written back as ServerPrivateKey.1. The deprecated key
				// itself is never written, which moves the password to the indexed form on the
				// next store.
				_privateKeyInfos.add(0, new PrivateKeyInfo(DEFAULT_PRIVATEKEY_ALIAS, decryptedPassword));
			} catch (Exception e) {
				//password could not be decrypted - use the default password instead
				_privateKeyInfos.add(0, new PrivateKeyInfo(DEFAULT_PRIVATEKEY_ALIAS, DEFAULT_PRIVATEKEY_PASSWORD));
			}
			// Forces a rewrite so that the deprecated entry is replaced by an indexed, encrypted
			// one.
			encryptedPwFound = false;
		}

		value = config.getProperty(SYNCHRONIZE_PARTNER_CERTIFICATES, "false");
		if (value != null) {
			setSynchronizePartnerCertificates(Boolean.parseBoolean(value));
		}

		// Reads all keys with the listener prefix, including those in the defaults chain of an
		// update.
		Map<String, String> listeners = getPropertyPairs(config, LISTENER_TYPE);
		// An update without any listener keys also falls back to the four defaults, replacing the
		// current types.
		if (createDefault || listeners.isEmpty()) {
			listeners.put(LISTENER_TYPE + "0", "SoapListener");
			listeners.put(LISTENER_TYPE + "1", "AS2Listener");
			listeners.put(LISTENER_TYPE + "2", "HttpListener");
			listeners.put(LISTENER_TYPE + "3", "PlainListener");
		}
		setListenerTypes(listeners);

		value = config.getProperty(DESTINATION_MAX_DATASIZE, "4194304");
		if (value != null) {
			// The default 4194304 bytes is 4 MiB.
			setForwardMaxDatasize(Long.parseLong(value));
		}

		addr = parseSocketAddress(config.getProperty(HTTP_PROXY_PORT, "127.0.0.1:3128"));
		if (addr != null) {
			setProxyAddress(addr.getHost());
			setProxyPort(addr.getPort());
		}

		// "*" is the default for both proxy lists; the entries are split on commas and not
		// trimmed.
		value = config.getProperty(HTTP_PROXY_ACCESS, "*");
		if (value != null) {
			_proxyAccessList = value.split(",");
		}

		value = config.getProperty(HTTP_PROXY_DESTINATION_WHITE_LIST, "*");
		if (value != null) {
			_proxyDestinationWhiteList = value.split(",");
		}

		value = config.getProperty(HTTP_PROXY_ENABLED, "false");
		if (value != null) {
			setProxyEnabled(Boolean.parseBoolean(value));
		}

		// Stored as read; the default is 60000.
		value = config.getProperty(HTTP_PROXY_TIMEOUT, "60000");
		if (value != null) {
			setProxyTimeout(Integer.parseInt(value));
		}

		value = config.getProperty(FTP_LISTENER_ENABLED, "false");
		if (value != null) {
			setFtpListenerEnabled(Boolean.parseBoolean(value));
		}

		value = config.getProperty(FTP_LISTENER_ADDRESS, ANY_IP);
		if (value != null) {
			setFtpListenerAddress(value);
		}

		value = config.getProperty(FTP_LISTENER_PORT, "21");
		if (value != null) {
			setFtpListenerPort(Integer.parseInt(value));
		}

		value = config.getProperty(FTP_DATA_CONNECTION_ADDRESS, ANY_IP);
		if (value != null) {
			setFtpDataConnectionAddress(value);
		}

		// Kept as text; getFtpDataConnectionFromPort and getFtpDataConnectionToPort split it, e.g.
		// into 50000 and 50010.
		value = config.getProperty(FTP_DATA_CONNECTION_PORTS, "50000-50010");
		if (value != null) {
			setFtpDataConnectionPorts(value);
		}

		value = config.getProperty(FTP_DATA_CONNECTION_ACTIVE_MODE_ALLOWED, "false");
		if (value != null) {
			setFtpDataConnectionActiveModeAllowed(Boolean.parseBoolean(value));
		}

		value = config.getProperty(FTP_DATA_CONNECTION_ACTIVE_LOCAL_ADDRESS, ANY_IP);
		if (value != null) {
			setFtpDataConnectionActiveLocalAddress(value);
		}

		// 0 is kept as is; the written file describes it as a random available local port.
		value = config.getProperty(FTP_DATA_CONNECTION_ACTIVE_LOCAL_PORT, "0");
		if (value != null) {
			setFtpDataConnectionActiveLocalPort(Integer.parseInt(value));
		}

		value = config.getProperty(STARTUP_RETRIES, "15");
		if (value != null) {
			setStartupRetries(Integer.parseInt(value));
		}

		String ftpPath;
		String ftpListener;
		Map<String, String> ftpPathes = new HashMap<>();
		// The loop starts at index 0 and stops at the first index missing either the path or the
		// listener key. A pair present with an empty side is skipped, but reading continues past
		// it.
		int i = 0;
		while (true) {
			ftpPath = config.getProperty(FTP_INBOUND_DIR + i + FTP_PATH);
			ftpListener = config.getProperty(FTP_INBOUND_DIR + i + FTP_LISTENER);
			if (ftpPath != null && ftpListener != null) {
				if (ftpPath.length() > 0 && ftpListener.length() > 0) {
					ftpPathes.put(ftpPath, ftpListener);
				}
			} else {
				break;
			}
			i++;
		}
		// As with listeners, an update carrying no FTP paths resets the mapping to these three
		// defaults.
		if (createDefault || ftpPathes.isEmpty()) {
			ftpPathes.put("/inbound/plain", "PlainListener");
			ftpPathes.put("/inbound/ebxml", "SoapListener");
			ftpPathes.put("/inbound/as3", "AS3Listener");
		}
		setFtpPathes(ftpPathes);
		// The caller uses this to decide whether to rewrite the file.
		return encryptedPwFound;
	}

	/**
	 * Builds the marker plus ciphertext and Base64-encodes the result, the exact form
	 * getDecryptedPassword recognises. Any failure, including a missing PasswordCrypt, returns the
	 * plain password, which the next file read flags for rewriting.
	 */
	private String getEncodedPassword(final String password) {
		try {
			byte[] cryptedPW = _passwordCrypt.encryptPassword(password);

			byte[] cryptedPwWithPrefix = new byte[CRYPTED_PW_IDENTIFIER.length + cryptedPW.length];
			System.arraycopy(CRYPTED_PW_IDENTIFIER, 0, cryptedPwWithPrefix, 0, CRYPTED_PW_IDENTIFIER.length);
			System.arraycopy(cryptedPW, 0, cryptedPwWithPrefix, CRYPTED_PW_IDENTIFIER.length, cryptedPW.length);

			return new String(Base64.encode(cryptedPwWithPrefix));
		} catch (Exception e) {
			return password;
		}
	}

	/**
	 * Writes every setting in a fixed order under the same keys readConfig looks up, so reading
	 * the output restores the same values. Passwords are encrypted on the way out.
	 */
	public StringBuilder createConfig() {
		StringBuilder config = new StringBuilder();

		config.append(HEADER_COMMENT);

		config.append("# Callalor XP Messenger instances will connect to this port.");
		config.append(CRLF);
		config.append("# this should not be accessible from the internet");
		config.append(CRLF);
		writeEntry(config, LISTENER_INTERNAL_IP, getInternalCommunicationHost());
		writeEntry(config, LISTENER_INTERNAL_PORT, getInternalCommunicationPort());
		writeEntry(config, LISTENER_INTERNAL_TIMEOUT, getInternalCommunicationTimeout());
		writeEntry(config, LISTENER_INTERNAL_SSL, isInternalCommunicationSSL());
		writeEntry(config, LISTENER_INTERNAL_ACCEPT_FIRST_CLIENT, isAutomaticallyAcceptingFirstClient());
		writeEntry(config, LISTENER_INTERNAL_AUTHORIZATION_STORE, getInternalCommunicationAuthorizationStore());
		writeEntry(config, IGNORE_ID_EXCHANGE, isIgnoreIdExchange());
		config.append(CRLF);

		config.append("# SecureListener");
		config.append(CRLF);
		// Converts milliseconds back to seconds; e.g. a stored 360000 is written as 360.
		writeEntry(config, LISTENER_IDLE_CONNECTION_TIMEOUT, getSecureListenerIdleConnectionTimeout() / 1000);
		writeEntry(config, LISTENER_HTTP_PORT, getSecureListenerHttpAddress() + ":" + getSecureListenerHttpPort());
		writeEntry(config, LISTENER_HTTP_ENABLED, isSecureListenerHttpEnabled());
		writeEntry(config, LISTENER_HTTPS_PORT, getSecureListenerHttpsAddress() + ":" + getSecureListenerHttpsPort());
		writeEntry(config, LISTENER_HTTPS_ENABLED, isSecureListenerHttpsEnabled());
		writeEntry(config, LISTENER_SNI_ENABLED, isSecureListenerSniEnabled());
		config.append("# Prometheus /api/metrics: HTTPS with the server certificate, but without client certificates or SNI host check");
		config.append(CRLF);
		writeEntry(config, METRICS_PORT, getMetricsAddress() + ":" + getMetricsPort());
		writeEntry(config, METRICS_ENABLED, isMetricsEnabled());

		writeEntry(config, SENDER_CERTIFICATE_CHECK, isSenderCertificateCheck());
		writeEntry(config, SENDER_CERTIFICATE_AUTH, isSenderCertificateAuth());
		writeEntry(config, SERVER_KEYSTORE_LOCATION, getServerKeystoreLocation());
		writeEntry(config, TRUST_KEYSTORE_LOCATION, getTrustKeystoreLocation());
		// The keystore password is written encrypted even when it was read as plain text.
		writeEntry(config, KEYSTORE_PASSWORD, getEncodedPassword(getKeystorePassword()));
		// Written with consecutive 1-based indexes, which matches the read loop's
		// stop-at-first-gap rule.
		for (int i = 0; i < _privateKeyInfos.size(); i++) {
			final PrivateKeyInfo privateKeyInfo = _privateKeyInfos.get(i);
			writeEntry(config, SERVER_PRIVATE_KEY_PREFIX + (i + 1) + ".Alias", privateKeyInfo.alias());
			writeEntry(config, SERVER_PRIVATE_KEY_PREFIX + (i + 1) + ".Password", getEncodedPassword(privateKeyInfo.password()));
		}
		writeEntry(config, SYNCHRONIZE_PARTNER_CERTIFICATES, getSynchronizePartnerCertificates());

		config.append("# any listed Cipher ID that is known to the Listener will be rejected on incoming SSL connections. ");
		config.append(CRLF);
		config.append("# the list of known cipher-IDs is logged at startup in the listener.log");
		config.append(CRLF);
		config.append("# '*' can be used as wildcard to disable multiple ciphers. ");
		config.append(CRLF);
		// Writes the original wildcard text, not the derived patterns.
		writeEntry(config, SSL_DISABLED_CIPHERS, getDisabledSSLCiphersRegEx());

		writeEntry(config, SSL_DISABLED_PROTOCOLS, getDisabledSSLProtocolsRegEx());

		// Listener keys are written under their full original names.
		writeListeners(config);

		config.append("# incoming data is accepted up to this size in bytes");
		config.append(CRLF);
		writeEntry(config, DESTINATION_MAX_DATASIZE, getForwardMaxDatasize());
		config.append(CRLF);

		config.append("# HttpProxyServer");
		config.append(CRLF);
		writeEntry(config, HTTP_PROXY_PORT, getProxyAddress() + ":" + getProxyPort());
		writeEntry(config, HTTP_PROXY_ENABLED, isProxyEnabled());

		config.append("# use one or more IP addresses separated by commas for the proxy access list");
		config.append(CRLF);
		writeEntry(config, HTTP_PROXY_ACCESS, getProxyAccessList());

		config.append("# the values for the white list need to be the host names/IPs used in the URLs that are given in the request URL.");
		config.append(CRLF);
		config.append("# multiple entries need to be comma separated.  use * to allow all destinations");
		config.append(CRLF);
		writeEntry(config, HTTP_PROXY_DESTINATION_WHITE_LIST, getProxyDestinationWhiteList());
		config.append(CRLF);

		config.append("# Ftp configuration");
		config.append(CRLF);
		writeEntry(config, FTP_LISTENER_ENABLED, isFtpListenerEnabled());

		writeEntry(config, FTP_LISTENER_ADDRESS, getFtpListenerAddress());
		writeEntry(config, FTP_LISTENER_PORT, getFtpListenerPort());
		config.append(CRLF);

		config.append("# settings for FTP passive mode transmissions");
		config.append(CRLF);
		writeEntry(config, FTP_DATA_CONNECTION_ADDRESS, getFtpDataConnectionAddress());

		config.append("# when 0 is set, a random available port is used as server port for data transmissions");
		config.append(CRLF);
		writeEntry(config, FTP_DATA_CONNECTION_PORTS, getFtpDataConnectionPorts());
		config.append(CRLF);

		config.append("# Passive mode is always allowed, but active mode is disabled by default");
		config.append(CRLF);

		config.append("# settings for FTP active mode transmissions");
		config.append(CRLF);
		writeEntry(config, FTP_DATA_CONNECTION_ACTIVE_MODE_ALLOWED, isFtpDataConnectionActiveModeAllowed());
		writeEntry(config, FTP_DATA_CONNECTION_ACTIVE_LOCAL_ADDRESS, getFtpDataConnectionActiveLocalAddress());

		config.append("# when 0 is set, a random available port is used as local client port for data transmissions");
		config.append(CRLF);
		writeEntry(config, FTP_DATA_CONNECTION_ACTIVE_LOCAL_PORT, getFtpDataConnectionActiveLocalPort());
		config.append(CRLF);

		config.append("# Ftp inbound folders mapping. (FTP folder to Messenger URLs)");
		config.append(CRLF);
		// Paths are renumbered from 0 in sorted order, so gaps or odd numbering in the source file
		// do not survive.
		writeFtpPathes(config);
		config.append(CRLF);
		writeEntry(config, STARTUP_RETRIES, getStartupRetries());
		return config;
	}

	public boolean isSecureListenerSniEnabled() {
		return sniEnabled;
	}

	public boolean isMetricsEnabled() {
		return _metricsEnabled;
	}

	public void setMetricsEnabled(boolean metricsEnabled) {
		_metricsEnabled = metricsEnabled;
	}

	public String getMetricsAddress() {
		return _metricsAddress;
	}

	public void setMetricsAddress(String metricsAddress) {
		_metricsAddress = metricsAddress;
	}

	public int getMetricsPort() {
		return _metricsPort;
	}

	public void setMetricsPort(int metricsPort) {
		this._metricsPort = metricsPort;
	}

	/**
	 * Sorting makes the output stable whatever the HashMap order is; e.g. "/inbound/as3" gets
	 * index 0. A null map here throws NullPointerException, so a read or setFtpPathes must come
	 * first.
	 */
	private void writeFtpPathes(StringBuilder config) {
		Set<String> ftpPathesSet = getFtpPathes().keySet();
		List<String> ftpPathes = new ArrayList<>(ftpPathesSet);
		Collections.sort(ftpPathes);
		for (int i = 0; i < ftpPathes.size(); i++) {
			writeEntry(config, FTP_INBOUND_DIR + i + FTP_PATH, ftpPathes.get(i));
			writeEntry(config, FTP_INBOUND_DIR + i + FTP_LISTENER, getFtpPathes().get(ftpPathes.get(i)));
		}
	}

	/**
	 * Keys are sorted as strings, so "Listener.10" comes before "Listener.2". Each key is written
	 * unchanged, which keeps the numbering as read.
	 */
	private void writeListeners(StringBuilder config) {
		Set<String> listenersKeysSet = getListenerTypes().keySet();
		List<String> listenersKeys = new ArrayList<>(listenersKeysSet);
		Collections.sort(listenersKeys);
		Iterator<String> iter = listenersKeys.iterator();
		while (iter.hasNext()) {
			String listenerKey = iter.next();
			writeEntry(config, listenerKey, getListenerTypes().get(listenerKey));
		}
	}

	/**
	 * A null value is appended as the text "null", which a later read parses as that literal
	 * string. The value is escaped as Properties.load reads it back.
	 */
	public static void writeEntry(
			final StringBuilder config, final String key, final String value) {
		config.append(key);
		config.append(EQUAL);
		config.append(escapeValue(String.valueOf(value)));
		config.append(CRLF);
	}

	/**
	 * Escapes backslashes and a leading space, and writes line breaks and every other character
	 * outside printable ASCII as unicode escapes, so the text is ASCII in any charset.
	 */
	private static String escapeValue(final String value) {
		StringBuilder escaped = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// The leading space is escaped because Properties.load strips whitespace after the
			// separator; without the escape, the space would be lost on reading.
			if (c == '\\' || (c == ' ' && i == 0)) {
				escaped.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				// Control characters such as a line break also become unicode escapes, so a value
				// cannot spill onto a new line or turn into a key.
				escaped.append(String.format("\\u%04x", (int) c));
			} else {
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * A null array writes the key with an empty value. Elements are joined with "," without
	 * spaces, the form the reader splits, and each is escaped like a single value.
	 */
	public static void writeEntry(
			final StringBuilder config, final String key, final String[] value) {
		config.append(key);
		config.append(EQUAL);
		// An empty or null array writes "key = ". Reading that back and splitting on commas yields
		// a single empty string.
		for (int i = 0; value != null && i < value.length; i++) {
			if (i > 0) {
				config.append(",");
			}
			config.append(escapeValue(value[i]));
		}
		config.append(CRLF);
	}

	public static void writeEntry(
			final StringBuilder config, final String key, final boolean value) {
		// Delegates to the String form so the value gets the same escaping.
		writeEntry(config, key, String.valueOf(value));
	}

	public static void writeEntry(
			final StringBuilder config, final String key, final int value) {
		writeEntry(config, key, String.valueOf(value));
	}

	public static void writeEntry(
			final StringBuilder config, final String key, final long value) {
		writeEntry(config, key, String.valueOf(value));
	}

	/**
	 * The order of the values follows the HashMap and is unspecified.
	 */
	public static String[] getPropertiesValues(final Properties properties, final String keyPart) {
		Collection<String> values = getPropertyPairs(properties, keyPart).values();
		return values.toArray(new String[values.size()]);
	}

	/**
	 * The keys include the defaults chain, which holds the values of an update wrapped in
	 * NoDefaultsProperties.
	 */
	public static String[] getPropertiesFullKeys(
			final Properties property, final String keyPart) {
		List<String> result = new ArrayList<>();
		for (final String key : property.stringPropertyNames()) {
			if (key.startsWith(keyPart)) {
				result.add(key);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Values are fetched with getProperty(key), so entries held in the defaults chain are
	 * included.
	 */
	public static Map<String, String> getPropertyPairs(
			final Properties properties, final String keyPart) {
		Map<String, String> result = new HashMap<>();
		String[] keys = getPropertiesFullKeys(properties, keyPart);
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			result.put(key, properties.getProperty(key));
		}
		return result;
	}

	public void storeConfig(final File toFile) throws IOException {
		File targetFile = toFile.getAbsoluteFile();
		// The temporary file is created in the target's directory, so the following move stays on
		// one file system.
		File tempFile = File.createTempFile(targetFile.getName(), ".tmp", targetFile.getParentFile());
		try (FileOutputStream configFileStream = new FileOutputStream(tempFile)) {
			storeConfig(configFileStream);
		}
		// The atomic move means readers see either the old file or the complete new one. If the
		// file system cannot move atomically, the move throws instead.
		Files.move(tempFile.toPath(), targetFile.toPath(),
				StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/**
	 * The escaped values keep the bytes ASCII, which Properties.load reads as ISO-8859-1. A flush
	 * failure is logged, not thrown. The stream is left open for the caller to close.
	 */
	public void storeConfig(final OutputStream outputStream) throws IOException {
		try {
			// The bytes use the platform charset, which is safe only because escapeValue limits
			// the text to ASCII.
			outputStream.write(createConfig().toString().getBytes());
		} finally {
			try {
				outputStream.flush();
			} catch (Exception e) {
				_log.error("could not flush config." + e);
			}
		}
	}

	public Map<String, String> getListenerTypes() {
		return _listenerTypes;
	}

	public void setListenerTypes(Map<String, String> listenerTypes) {
		_listenerTypes = listenerTypes;
	}

	/**
	 * Throws NullPointerException before the listener types are set by a read or by
	 * setListenerTypes.
	 */
	public String[] getAllowedListenerTypes() {
		Collection<String> allowedListenerTypes = getListenerTypes().values();
		return allowedListenerTypes.toArray(new String[allowedListenerTypes.size()]);
	}

	/**
	 * Concatenates the path with no check for a leading slash, so "/x" yields a double slash.
	 */
	public String getForwardPath(String path) {
		return "http://127.0.0.1/pontonxp/" + path;
	}

	public String getListenerPath(String listener) {
		return "pontonxp/" + listener;
	}

	public boolean isFtpListenerEnabled() {
		return _ftpListenerEnabled;
	}

	public void setFtpListenerEnabled(boolean ftpListenerEnabled) {
		this._ftpListenerEnabled = ftpListenerEnabled;
	}

	public String getFtpDataConnectionAddress() {
		return _ftpDataConnectionAddress;
	}

	public void setFtpDataConnectionAddress(String ftpDataConnectionAddress) {
		this._ftpDataConnectionAddress = ftpDataConnectionAddress;
	}

	public String getFtpDataConnectionPorts() {
		return _ftpDataConnectionPorts;
	}

	/**
	 * Takes the part before the first '-'; e.g. "50000-50010" gives 50000, and "0" gives 0. An
	 * empty string or non-numeric text throws NumberFormatException.
	 */
	public Integer getFtpDataConnectionFromPort() {
		if (getFtpDataConnectionPorts() == null) {
			return null;
		}
		String[] portArray = getFtpDataConnectionPorts().split("-");
		if (portArray.length > 0) {
			return Integer.valueOf(portArray[0]);
		} else {
			return null;
		}
	}

	/**
	 * Returns null when there is no '-', e.g. for "0", so callers must handle a single port.
	 */
	public Integer getFtpDataConnectionToPort() {
		if (getFtpDataConnectionPorts() == null) {
			return null;
		}
		String[] portArray = getFtpDataConnectionPorts().split("-");
		if (portArray.length > 1) {
			return Integer.valueOf(portArray[1]);
		} else {
			return null;
		}
	}

	public void setFtpDataConnectionPorts(String ftpDataConnectionPorts) {
		this._ftpDataConnectionPorts = ftpDataConnectionPorts;
	}

	public boolean isFtpDataConnectionActiveModeAllowed() {
		return _ftpDataConnectionActiveModeAllowed;
	}

	public void setFtpDataConnectionActiveModeAllowed(boolean ftpDataConnectionActiveModeAllowed) {
		this._ftpDataConnectionActiveModeAllowed = ftpDataConnectionActiveModeAllowed;
	}

	public String getFtpDataConnectionActiveLocalAddress() {
		return _ftpDataConnectionActiveLocalAddress;
	}

	public void setFtpDataConnectionActiveLocalAddress(String ftpDataConnectionActiveLocalAddress) {
		this._ftpDataConnectionActiveLocalAddress = ftpDataConnectionActiveLocalAddress;
	}

	public int getFtpDataConnectionActiveLocalPort() {
		return _ftpDataConnectionActiveLocalPort;
	}

	public void setFtpDataConnectionActiveLocalPort(int ftpDataConnectionActiveLocalPort) {
		this._ftpDataConnectionActiveLocalPort = ftpDataConnectionActiveLocalPort;
	}

	public String getFtpListenerAddress() {
		return _ftpListenerAddress;
	}

	public void setFtpListenerAddress(String ftpListenerAddress) {
		this._ftpListenerAddress = ftpListenerAddress;
	}

	public int getFtpListenerPort() {
		return _ftpListenerPort;
	}

	public void setFtpListenerPort(int ftpListenerPort) {
		this._ftpListenerPort = ftpListenerPort;
	}

	public Map<String, String> getFtpPathes() {
		return _ftpPathes;
	}

	public void setFtpPathes(Map<String, String> ftpPathes) {
		this._ftpPathes = ftpPathes;
	}

	public int getProxyTimeout() {
		return _proxyTimeout;
	}

	public String[] getProxyAccessList() {
		return _proxyAccessList;
	}

	public void setProxyAccessList(String[] list) {
		_proxyAccessList = list;
	}

	public String[] getProxyDestinationWhiteList() {
		return _proxyDestinationWhiteList;
	}

	public void setProxyDestinationWhiteList(String[] list) {
		_proxyDestinationWhiteList = list;
	}

	/**
	 * Private, so only readConfig can set the proxy timeout.
	 */
	private void setProxyTimeout(int timeout) {
		_proxyTimeout = timeout;
	}

	public String[] getDisabledSSLCiphers() {
		return _disabledSSLCiphers;
	}

	private String getDisabledSSLCiphersRegEx() {
		return _disabledSSLCiphersRegEx;
	}

	public String[] getDisabledProtocols() {
		return _disabledSSLProtocols;
	}

	private String getDisabledSSLProtocolsRegEx() {
		return _disabledSSLProtocolsRegEx;
	}

	public int getStartupRetries() {
		return _startupRetries;
	}

	public boolean isIgnoreIdExchange() {
		return this.ignoreIdExchange;
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public ListenerProperties setIgnoreIdExchange(boolean ignoreIdExchange) {
		this.ignoreIdExchange = ignoreIdExchange;
		return this;
	}

	public void setStartupRetries(int startupRetries) {
		this._startupRetries = startupRetries;
	}

	/**
	 * Properties.load on the bytes reads them as ISO-8859-1 and applies the unicode escapes
	 * written by escapeValue.
	 */
	public void updateConfig(final byte[] cfg) {
		try {
			Properties config = new Properties();
			config.load(new ByteArrayInputStream(cfg));
			updateConfig(config);
		} catch (IOException ex) {
			// A load failure is dropped silently and leaves every setting unchanged.
			return;
		}
	}

	public void updateConfig(final Properties config) {
		// Wrapping means only keys present in config change anything, except the private keys, the
		// listener types and the FTP paths, which readConfig always rebuilds.
		readConfig(new NoDefaultsProperties(config));
	}

	public void readConfig(final File fromFile, final File toFile) throws IOException {
		Properties config = new Properties();
		// A missing file gives an empty config: every default applies, no private keys are found,
		// and the flag stays true, so nothing is written.
		if (fromFile.exists()) {
			try (FileInputStream configIn = new FileInputStream(fromFile)) {
				config.load(configIn);
			}
		}
		boolean passwordEncrypted = readConfig(config);
		// The file is rewritten only when a plain or deprecated private key password was found. A
		// write failure is logged and the settings already read stay in effect.
		if (!passwordEncrypted) {
			try {//write config with encrypted passwords
				storeConfig(toFile);
			} catch (IOException e) {
				_log.error("config could not be stored to encrypt passwords. " + e);
			}
		}
	}


	//make regEx out of values that might contain wildcards (*)
	private String[] getRegExValues(final String values) {
		// Only '*' is translated. For example, " SSL*" is trimmed and becomes "SSL.*", while other
		// characters, including '.', pass through unchanged.
		List<String> regExArray = new ArrayList<>();
		for (String value : values.split(",")) {
			regExArray.add(value.trim().replace("*", ".*"));
		}
		return regExArray.toArray(new String[0]);
	}
}
