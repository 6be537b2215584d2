/*
 * Holds the fixed names and values shared by the administration side of the listener: a one-byte
 * transmission result, the header and parameter keys exchanged with commands, the command names
 * and a certificate separator for payloads. Every member is public static final, and the class
 * keeps no state of its own. Java string comparison is case-sensitive, so a key or command must
 * match exactly the spelling and casing given here.
 */
package de.callalor.securelistener.administration;

public class Constants {
	/**
	 * Zero signals a completed transmission. TRANSMISSION_OK wraps it in a one-byte array for
	 * places that need a byte array rather than a single byte.
	 */
	public final static byte TRANSMISSION_OK_VALUE = 0;
	/**
	 * One signals an aborted transmission, so the outcome can be read from a single byte.
	 */
	public final static byte TRANSMISSION_ABORT_VALUE = 1;
	/**
	 * Each array has length one and holds the matching value above, so TRANSMISSION_OK[0] is 0 and
	 * TRANSMISSION_ABORT[0] is 1.
	 */
	public final static byte[] TRANSMISSION_OK = {TRANSMISSION_OK_VALUE};
	public final static byte[] TRANSMISSION_ABORT = {TRANSMISSION_ABORT_VALUE};
	
	public final static String PROTOCOL_HEADER = "X-inbound-protocol";

	//----------------------------
	// getStatus response headers
	//----------------------------
	public final static String X_LISTENER_VERSION = "X-LISTENER-VERSION";
	/**
	 * These keys sit beside X-LISTENER-VERSION among the getStatus response headers. Response
	 * headers are a String-to-String map, so numbers such as the message count or uptime travel as
	 * text.
	 */
	public final static String X_LASTIP = "X-LASTIP";
	public final static String X_LASTMESSAGE = "X-LASTMESSAGE";
	public final static String X_MESSAGECOUNT = "X-MESSAGECOUNT";
	public final static String X_UPTIME = "X-UPTIME";

	public final static String X_HTTPS_CLIENTCERTCHECK = "X-HTTPS-CLIENTCERTCHECK";

	public final static String X_HTTPS_CLIENTCERTAUTH  = "X-HTTPS-CLIENTCERTAUTH";
	public final static String X_PROXY                  = "X-PROXY";
	public final static String X_HTTPS_CALLBACK         = "X-HTTPS-CALLBACK";
	public final static String X_HTTP_CALLBACK          = "X-HTTP-CALLBACK";
	public final static String X_HTTP	                 = "X-HTTP";
	public final static String X_HTTPS	                 = "X-HTTPS";
	
	public final static String COMMAND = "command";
	
	public final static String X_ERROR = "X-Error";
	
	/**
	 * X-Forwarded-For is the common proxy header that carries the originating client address ahead
	 * of any proxy hops.
	 */
	public final static String X_FORWARDED_FOR = "X-Forwarded-For";
	
	/**
	 * These are the HTTP method tokens, written in upper case because HTTP method names are
	 * case-sensitive.
	 */
	public final static String HTTP_METHOD_GET = "GET";
	public final static String HTTP_METHOD_POST = "POST";
	
	//-----------------------------
	// updateConfig parameter keys
	//-----------------------------
	
	public final static String X_CALLALOR_SECURE_LISTENER_CFG_DIGEST = "X-Callalor-SecureListener-CfgDigest";
	/**
	 * This is the digest key for the FTP users configuration, the counterpart of the main
	 * configuration digest key declared just above.
	 */
	public final static String X_CALLALOR_SECURE_LISTENER_FTP_USERS_CFG_DIGEST = "X-Callalor-SecureListener-FtpUsersCfgDigest";
	
	public final static String X_CALLALOR_SECURE_LISTENER_IP_COUNT       = "X-Callalor-SecureListener-IPCount";
	/**
	 * CN, OU, O, L, ST and C are the standard X.500 distinguished-name attributes: common name,
	 * organizational unit, organization, locality, state and country. CertRequest holds the same
	 * fields.
	 */
	public final static String X_CALLALOR_SECURE_LISTENER_CN             = "X-Callalor-SecureListener-CN";
	public final static String X_CALLALOR_SECURE_LISTENER_OU             = "X-Callalor-SecureListener-OU";
	public final static String X_CALLALOR_SECURE_LISTENER_O              = "X-Callalor-SecureListener-O";
	public final static String X_CALLALOR_SECURE_LISTENER_L              = "X-Callalor-SecureListener-L";
	public final static String X_CALLALOR_SECURE_LISTENER_ST             = "X-Callalor-SecureListener-ST";
	public final static String X_CALLALOR_SECURE_LISTENER_C              = "X-Callalor-SecureListener-C";
	public final static String X_CALLALOR_SECURE_LISTENER_EMAIL          = "X-Callalor-SecureListener-EMAIL";
	public final static String X_CALLALOR_SECURE_LISTENER_PHONE          = "X-Callalor-SecureListener-PHONE";
	/**
	 * SAN is the usual abbreviation for the X.509 subject alternative name, which CertRequest
	 * keeps as a single string.
	 */
	public final static String X_CALLALOR_SECURE_LISTENER_SAN            = "X-Callalor-SecureListener-SAN";
	public final static String X_CALLALOR_SECURE_LISTENER_FAX            = "X-Callalor-SecureListener-FAX";
	public final static String X_CALLALOR_SECURE_LISTENER_KEYPASS        = "X-Callalor-SecureListener-KeyPass";
	
	/**
	 * Key length and key pair are plain strings here and in CertRequest, so neither is checked as
	 * a number at this point.
	 */
	public final static String X_CALLALOR_SECURE_LISTENER_KEYLENGTH      = "X-Callalor-SecureListener-Keylength";
	public final static String X_CALLALOR_SECURE_LISTENER_KEYPAIR        = "X-Callalor-SecureListener-KeyPair";

	public final static String X_CALLALOR_SECURE_LISTENER_CERT_COUNT     = "X-Callalor-SecureListener-CertCount";
	public final static String X_CALLALOR_SECURE_LISTENER_CERT_ALIAS     = "X-Callalor-SecureListener-CertAlias";
	public final static String X_CALLALOR_SECURE_LISTENER_CHECK_CERTIFICATE     = "X-Callalor-SecureListener-Check-Certificate";
	public final static String X_CALLALOR_SECURE_LISTENER_PRIVKEY_INCLUDED     = "X-Callalor-SecureListener-Privkey-Included";
	
	//---------------------------
	// administration commands
	//---------------------------
	
	//---------------------------------
	// certificate handling commands
	//---------------------------------
	public final static String CMD_ADD_CLIENT_CERTIFICATE = "addClientCertificate";
	public final static String CMD_GET_CLIENT_CERTIFICATE = "getClientCertificate";
	public final static String CMD_GET_CLIENT_CERTIFICATE_ALIAS = "getClientCertificateAlias";
	public final static String CMD_DELETE_CLIENT_CERTIFICATE = "deleteClientCertificate";
	public final static String CMD_LIST_CLIENT_CERTIFICATES = "listClientCertificates";
	/**
	 * The casing inside these values varies: the client and server CA add commands use "Ca", while
	 * the matching get, delete and list commands use "CA". Each must therefore be matched exactly
	 * as written.
	 */
	public final static String CMD_ADD_CLIENT_CA_CERTIFICATE = "addClientCaCertificate";
	public final static String CMD_GET_CLIENT_CA_CERTIFICATE = "getClientCaCertificate";
	public final static String CMD_GET_CLIENT_CA_CERTIFICATE_ALIAS = "getClientCACertificateAlias";
	public final static String CMD_DELETE_CLIENT_CA_CERTIFICATE = "deleteClientCACertificate";
	public final static String CMD_LIST_CLIENT_CA_CERTIFICATES = "listClientCACertificates";
	public final static String CMD_GET_SERVER_CERTIFICATE_REQUEST = "getServerCertificateRequest";
	public final static String CMD_GET_SERVER_CERTIFICATE = "getServerCertificate";
	/**
	 * The value is listServerCertificate, in the singular, while the constant's name is plural.
	 */
	public final static String CMD_LIST_SERVER_CERTIFICATES = "listServerCertificate";
	public final static String CMD_EXPORT_SERVER_CERTIFICATE = "exportServerCertificate";
	public final static String CMD_INSTALL_SERVER_CERTIFICATE = "installServerCertificate";
	public final static String CMD_DELETE_SERVER_CERTIFICATE = "deleteServerCertificate";
	public final static String CMD_ADD_SERVER_CA_CERTIFICATE = "addServerCaCertificate";
	public final static String CMD_GET_SERVER_CA_CERTIFICATE = "getServerCACertificate";
	public final static String CMD_GET_SERVER_CA_CERTIFICATE_ALIAS = "getServerCACertificateAlias";
	public final static String CMD_DELETE_SERVER_CA_CERTIFICATE = "deleteServerCACertificate";
	public final static String CMD_LIST_SERVER_CA_CERTIFICATES = "listServerCACertificates";

	//----------------------------------
	// operations handling commands
	//----------------------------------
	public final static String CMD_GET_STATUS    = "getStatus";
	public final static String CMD_RESTART       = "restart";
	public final static String CMD_START         = "start";
	public final static String CMD_SHUTDOWN      = "shutdown";
	public final static String CMD_GET_IP_ADRESSES = "getIpAdresses";

	//-----------------------------------
	// configuration handling commands
	//-----------------------------------
	public final static String CMD_UPDATE_CONFIG = "updateConfig";
	/**
	 * The configuration commands come in get and update pairs, one pair for the main configuration
	 * and one for the FTP users configuration.
	 */
	public final static String CMD_GET_CONFIG = "getConfig";
	public final static String CMD_UPDATE_FTP_USERS_CONFIG = "updateFtpUsersConfig";
	public final static String CMD_GET_FTP_USERS_CONFIG = "getFtpUsersConfig";
	
	
	// -----------------	
	// Payload separator
	// -----------------
	
	public final static String CERT_SEPARATOR = "---CERT SEPARATOR---";
}
