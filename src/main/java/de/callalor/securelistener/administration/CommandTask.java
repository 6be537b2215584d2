/*
 * Runs one administrative command received over a WebSocket session and streams the answer back on
 * that same session. The constructor packs the request headers and body into a request object. run
 * passes it to executeCommand, which picks a handler by the command header. Handlers read or
 * change the listener configuration, FTP users, trust and server keystores, status values or
 * service state. The handlers that change keystores, configuration, FTP users or service state
 * hold the SecureListener monitor, and several then ask the restart debouncer to schedule a
 * restart. The response goes out as one text message of headers, then binary fragments that end
 * with a completion marker.
 */
package de.callalor.securelistener.administration;

import de.callalor.securelistener.SecureListener;
import de.callalor.securelistener.StatusSingleton;
import de.callalor.securelistener.administration.certs.InstallCertException;
import de.callalor.securelistener.config.ListenerProperties;
import de.callalor.securelistener.config.ListenerProperties.PrivateKeyInfo;
import de.callalor.securelistener.ftp.FtpExchangeUserProperties;
import de.callalor.securelistener.ftp.PropertiesUserManager;
import de.callalor.securelistener.security.CertificateUtils;
import de.callalor.securelistener.security.CallalorKeystore;

import jakarta.websocket.CloseReason;
import jakarta.websocket.RemoteEndpoint;
import jakarta.websocket.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.ftpserver.ftplet.FtpException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

/**
 * A single-use task that carries one request from construction to one response. run is meant to be
 * called once per instance, typically by an executor.
 */
public class CommandTask implements Runnable {

    /**
     * The IPv4 loopback address. getIps leaves it out of the list and returns it alone only when
     * no other IPv4 address is found.
     */
    private static final String LOCALHOST_IP4 = "127.0.0.1";
    private static final String TEXT_PLAIN = "text/plain";
    /**
     * Uses the logger named "admin", so command activity can be routed apart from other listener
     * logging.
     */
    private final static Logger LOG = LogManager.getLogger("admin");
    /**
     * Built once in the constructor and read by run; it is never replaced, so the task always
     * answers the request it was created for.
     */
    private final CommandRequest commandRequest;
    /**
     * The session that the response headers and data are written back to, and the one closed with
     * VIOLATED_POLICY when sending fails.
     */
    private final Session webSocketSession;
    /**
     * Receives scheduleRestart calls after commands that change trust or server material, and
     * reports hasPendingRestart for the status command.
     */
    private final RestartDebouncer restartDebouncer;
    /**
     * Serves both as the target of service and keystore calls and as the monitor that serializes
     * the state-changing commands across concurrent tasks.
     */
    private final SecureListener secureListener;

    /**
     * Wraps the raw headers and body into a CommandRequest right away, so later code reads headers
     * only through getHeader.
     */
    public CommandTask(Map<String, String> requestHeaders, byte[] requestData, Session webSocketSession, RestartDebouncer restartDebouncer, SecureListener listener) {

        commandRequest = new CommandRequest(requestHeaders, requestData);

        this.webSocketSession = webSocketSession;
        this.restartDebouncer = restartDebouncer;
        this.secureListener = listener;
    }

    /**
     * Runs in two phases. Building the response never lets an exception escape, because any
     * failure becomes an error response. Only a failure while sending closes the session. A
     * command that throws still produces a reply with an X_ERROR header rather than a silent drop.
     */
    @Override
    public void run() {
        CommandResponse commandResponse;
        try {
            commandResponse = executeCommand(commandRequest);
        } catch (Exception e) {
            // The exception is passed both as the placeholder argument and as the final throwable,
            // so Log4j prints its text and its stack trace.
            LOG.error("Could not execute command. Reason: {}", e ,e);
            commandResponse = createErrorCommandResponse("Could not execute command. Reason: " + e);
        }
        try {
            RemoteEndpoint.Basic basicRemoteEndpoint = webSocketSession.getBasicRemote();
            // send headers first
            String headersString = commandResponse.getHeadersAsString();
            // The headers go out as a complete text message before any binary data, so the peer
            // can read Content-Length or X_ERROR before the body fragments arrive.
            basicRemoteEndpoint.sendText(headersString);
            // send data
            byte[] responseData = commandResponse.getData();
            if (responseData == null) {
                // A null body is replaced by an empty array so that sendData still runs and still
                // emits the completion marker; otherwise the peer would get headers with no
                // terminating binary message.
                responseData = new byte[0];
            }
            ByteArrayInputStream in = new ByteArrayInputStream(responseData);
            sendData(in, basicRemoteEndpoint);

        } catch (IOException e) {
            LOG.error("Could not execute admin command. {}", e.getMessage());
            try {
                // A send failure is reported by closing with VIOLATED_POLICY and the exception
                // text as the close reason.
                webSocketSession.close(new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, "Could not execute admin command. " + e));
            } catch (IOException ioe) {
                //connection may already be lost.
            }
        }


    }

    /**
     * Streams the body as one fragmented binary message. Each chunk of up to 1024 bytes is a
     * partial frame (last=false), and the TRANSMISSION_OK marker is the final frame (last=true).
     * For example, 2500 bytes go out as 1024, 1024 and 452 partial bytes, then the marker; an
     * empty body sends only the marker.
     */
    private void sendData(InputStream in, RemoteEndpoint.Basic basicRemoteEndpoint) throws IOException {
        final byte[] buffer = new byte[1024];
        // Starts at 0 rather than -1 so the loop body runs at least once; the value -1 from read
        // is what ends the loop, after the marker has been sent.
        int len = 0;

        while (len > -1) {
            len = in.read(buffer);
            switch (len) {
                case -1: {
                    LOG.debug("sending transmission complete trigger");
                    // The marker is the only frame sent with last=true, so it both closes the
                    // fragmented message and signals the end of the data to the peer.
                    basicRemoteEndpoint.sendBinary(ByteBuffer.wrap(Constants.TRANSMISSION_OK), true);
                    break;
                }
                case 0: {
                    // A zero-length read sends nothing and simply reads again.
                    break;
                }
                default: {
                    LOG.debug("sending {} bytes", len);
                    // The frame is wrapped over the first len bytes of the shared buffer and sent
                    // before the next read refills it. Sending through the blocking Basic endpoint
                    // keeps the reuse of the buffer from overwriting data still in flight.
                    basicRemoteEndpoint.sendBinary(ByteBuffer.wrap(buffer, 0, len), false);
                    break;
                }
            }
        }

    }

    /**
     * Error responses always have an empty body and Content-Length 0; the reason travels only in
     * the X_ERROR header. run still sends the completion marker after it.
     */
    private CommandResponse createErrorCommandResponse(String errorText) {
        Map<String, String> responseHeaders = new HashMap<String, String>();
        responseHeaders.put("Content-Length", "0");
        responseHeaders.put(Constants.X_ERROR, errorText);
        return new CommandResponse(responseHeaders, new byte[0]);
    }

    /**
     * Dispatches on the COMMAND header and always returns a response. Most handlers catch their
     * expected checked exceptions and turn them into error responses with a command-specific text;
     * anything they let through is caught by run. A return inside a synchronized block releases
     * the monitor once the response object exists.
     */
    protected CommandResponse executeCommand(CommandRequest commandRequest) {
        Map<String, String> responseHeaders = new HashMap<String, String>();
        String command = commandRequest.getHeader(Constants.COMMAND);

        if (command == null) {
            // A request without a COMMAND header is answered with an error response instead of
            // falling into the switch, where switching on a null String would throw.
            return createErrorCommandResponse("No command was sent.");
        }

        LOG.info("executing command {}", command);

        switch (command) {
            case Constants.CMD_GET_CONFIG:
                try {
                    return getConfig(commandRequest);
                } catch (NoSuchAlgorithmException | NoSuchProviderException | IOException e) {
                    LOG.error("Unable to get the listener configuration. Reason: {}", e.toString());
                    return createErrorCommandResponse("Unable to get the listener configuration. Reason: " + e);
                }
            case Constants.CMD_UPDATE_CONFIG:
                try {
                	// The configuration is replaced and written to disk under the listener
                	// monitor, so it cannot interleave with a start, a restart or another update.
                	synchronized (secureListener) {
                		return updateConfig(commandRequest);
                	}
                } catch (NoSuchAlgorithmException | NoSuchProviderException | IOException e) {
                    LOG.error("Unable to update the listener configuration. Reason: {}", e.toString());
                    return createErrorCommandResponse("Unable to update the listener configuration. Reason: " + e);
                }
            case Constants.CMD_GET_FTP_USERS_CONFIG:
                try {
					// The listing is recorded on the listener before the configuration is built.
					// This call is outside any synchronized block.
					secureListener.noteFtpUsersListed();
                    return getFtpUsersConfig();
                } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                    LOG.error("Unable to get ftp users configuration. Reason: {}", e.toString());
                    return createErrorCommandResponse("Unable to get ftp users configuration. Reason: " + e);
                }
            case Constants.CMD_UPDATE_FTP_USERS_CONFIG:
                try {
                	synchronized (secureListener) {
                		return updateFtpUsersConfig(commandRequest);
                	}
                } catch (NoSuchAlgorithmException | NoSuchProviderException | FtpException | IOException e) {
                    LOG.error("Unable to update ftp users configuration. Reason: {}", e.toString());
                    return createErrorCommandResponse("Unable to update ftp users configuration. Reason: " + e);
                }
            case Constants.CMD_GET_IP_ADRESSES:
                try {
                    return getIps();
                } catch (IOException e) {
                    LOG.error("Unable to get IP addresses. Reason: {}", e.toString());
                    return createErrorCommandResponse("Unable to get IP addresses. Reason: " + e);
                }
            case Constants.CMD_SHUTDOWN:
            	// Shutdown has no catch of its own, so any exception from shutdownServices reaches
            	// run and becomes the generic error response.
            	synchronized (secureListener) {
                	secureListener.shutdownServices();
            	}
                responseHeaders.put("Content-Length", "0");
                return new CommandResponse(responseHeaders, null);
            case Constants.CMD_START:
                try {
                	synchronized (secureListener) {
                    	secureListener.startServices();
                	}
                    responseHeaders.put("Content-Length", "0");
                    return new CommandResponse(responseHeaders, null);
                } catch (Exception e) {
                    LOG.error("Unable to start the services. Reason: {}", e.toString());
                    return createErrorCommandResponse("Unable to start the services. Reason: " + e);
                }
            case Constants.CMD_RESTART:
                try {
                	synchronized (secureListener) {
                		// The restart is only scheduled here, not performed, and the reply comes
                		// right away. The GET_STATUS command exposes whether a restart is still
                		// pending.
                		restartDebouncer.scheduleRestart(secureListener);
                	}
                    responseHeaders.put("Content-Length", "0");
                    return new CommandResponse(responseHeaders, null);
                } catch (Exception e) {
                    LOG.error("Unable to start the services. Reason: {}", e.toString());
                    // Line breaks are removed from the exception text before it is placed in the
                    // X_ERROR header value.
                    return createErrorCommandResponse("Unable to restart the services. Reason: " + e.toString().replace("\n",""));
                }
            case Constants.CMD_GET_STATUS:
            	// Reads all status values under the listener monitor, so they come from one
            	// consistent moment and not from a half-finished start, stop or reconfiguration.
            	synchronized (secureListener) {
                    String status = StatusSingleton.getInstance().getHttps();
                    // The HTTPS and HTTP status headers are added only when a value exists. The
                    // proxy, last-IP and version headers below are put even if their value is
                    // null, which the HashMap accepts.
                    if (status != null) {
                        responseHeaders.put(Constants.X_HTTPS, status);
                    }
                    status = StatusSingleton.getInstance().getHttp();
                    if (status != null) {
                        responseHeaders.put(Constants.X_HTTP, status);
                    }
                    // Numeric and boolean values are turned into strings by concatenating with an
                    // empty string; the uptime header carries the start time as given, not an
                    // elapsed duration.
                    responseHeaders.put(Constants.X_HTTP_CALLBACK, "" + StatusSingleton.getInstance().getCallbackHttp());
                    responseHeaders.put(Constants.X_HTTPS_CALLBACK, "" + StatusSingleton.getInstance().getCallbackHttps());
                    responseHeaders.put(Constants.X_PROXY, StatusSingleton.getInstance().getProxy());
                    responseHeaders.put(Constants.X_HTTPS_CLIENTCERTCHECK, "" + StatusSingleton.getInstance().isHttpsClientCertCheck());
                    responseHeaders.put(Constants.X_HTTPS_CLIENTCERTAUTH, "" + StatusSingleton.getInstance().isHttpsClientCertAuth());
                    responseHeaders.put(Constants.X_UPTIME, "" + StatusSingleton.getInstance().getStartTime());
                    responseHeaders.put(Constants.X_MESSAGECOUNT, "" + StatusSingleton.getInstance().getMessageCount());
                    responseHeaders.put(Constants.X_LASTMESSAGE, "" + StatusSingleton.getInstance().getLastMessageReceivedTime());
                    responseHeaders.put(Constants.X_LASTIP, StatusSingleton.getInstance().getLastMessageIP());
                    responseHeaders.put(Constants.X_LISTENER_VERSION, SecureListener.getVERSION());
                    // This header name is written as a literal here, while the other status
                    // headers use Constants.
                    responseHeaders.put("X-LISTENER-HAS-PENDING-RESTARTS", ""+restartDebouncer.hasPendingRestart());
                    responseHeaders.put("Content-Length", "0");
            	}
                return new CommandResponse(responseHeaders, null);
            case Constants.CMD_ADD_CLIENT_CERTIFICATE:
                try {
                	synchronized (secureListener) {
                		return installClientCertificate(commandRequest);
                	}
                } catch (CertificateException | NoSuchProviderException | InstallCertException | KeyStoreException e) {
                    LOG.error("Unable to install client certificate. Reason: {}", e.getMessage());
                    return createErrorCommandResponse("Unable to install the client certificate. Reason: " + e.getMessage());
                } catch (Exception e) {
                    LOG.error("Unable to install client certificate.", e);
                    return createErrorCommandResponse("Unable to install the client certificate. Reason: " + e);
                }
            case Constants.CMD_GET_CLIENT_CERTIFICATE: {
                String alias = null;
                try {
                    // The alias is assigned before the null check so that the catch block below
                    // can include it in the "not installed" message.
                    alias = commandRequest.getHeader(Constants.X_CALLALOR_SECURE_LISTENER_CERT_ALIAS);
                    if (alias == null) {
                        LOG.error("Could not get certificate. Reason: Alias was not sent.");
                        return createErrorCommandResponse("Could not get certificate. Reason: Alias was not sent.");
                    }
                    return getCertificate(secureListener.getTrustKeystore(), alias);
                } catch (IllegalArgumentException ia) {
                    StringBuilder sb = new StringBuilder("client certificate with alias '");
                    sb.append(alias);
                    sb.append("' is not installed.");
                    LOG.error(sb.toString());
                    return createErrorCommandResponse(sb.toString());
                }
                catch (Exception e) {
                    LOG.error("Unable to get client certificate. Reason: {}", e.toString());
                    return createErrorCommandResponse("Unable to get the client certificate. Reason: " + e);
                }
            }
            case Constants.CMD_DELETE_CLIENT_CERTIFICATE:
                try {
                	synchronized (secureListener) {
                		// The alias header is passed on to the trust keystore unchecked; a missing
                		// header leads to whatever deleteCertificate does with null, and any
                		// exception becomes an error response.
                		String cnAlias = commandRequest.getHeader(Constants.X_CALLALOR_SECURE_LISTENER_CERT_ALIAS);
                		secureListener.getTrustKeystore().deleteCertificate(cnAlias);
                		// The restart is scheduled under the same monitor hold as the deletion, so
                		// no other state-changing command can run between the two.
                		restartDebouncer.scheduleRestart(secureListener);
                	}
                    responseHeaders.put("Content-Length", "0");
                    return new CommandResponse(responseHeaders, null);
                } catch (Exception e) {
                    LOG.error("Unable to delete client certificate. Reason: {}", e.toString());
                    return createErrorCommandResponse("Unable to delete the client certificate. Reason: " + e);
                }
            case Constants.CMD_LIST_CLIENT_CERTIFICATES:
				// Not synchronized; the alias list is whatever the trust keystore reports at that
				// moment.
				secureListener.noteClientCertificatesListed();
                return listCertificates(secureListener.getTrustKeystore().getCertificateAliases());
            case Constants.CMD_ADD_CLIENT_CA_CERTIFICATE:
            	try {
                	synchronized (secureListener) {
                		// Parses the request body as one certificate. A null result from the
                		// parser becomes an InstallCertException, which is reported with its
                		// message only.
                		X509Certificate caCert = CertificateUtils.readCertificateFromBytes(commandRequest.getData());
                		if (caCert == null) {
                			throw new InstallCertException("CA certificate format is invald");
                		}
                		// Client CA certificates are added without an explicit alias, unlike
                		// server CAs below, which take theirs from the alias header.
                		secureListener.getTrustKeystore().addCA(caCert);
                		restartDebouncer.scheduleRestart(secureListener);
                	}
                    responseHeaders.put("Content-Length", "0");
                	return new CommandResponse(responseHeaders, null);
                } catch (InstallCertException e) {
                    LOG.error("Unable to install the client ca certificate. : {}", e.getMessage());
                    return createErrorCommandResponse("Unable to install the client ca certificate. Reason: " + e.getMessage());
                } catch (Exception e) {
                    LOG.error("Unable to install the client ca certificate.", e);
                    return createErrorCommandResponse("Unable to install the client ca certificate. Reason: " + e);
                }
            case Constants.CMD_GET_CLIENT_CA_CERTIFICATE:
                try {
                	String alias = commandRequest.getHeader(Constants.X_CALLALOR_SECURE_LISTENER_CERT_ALIAS);
					// The alias may be null if the header is missing; the keystore's getCA decides
					// the outcome, and any exception becomes an error response.
					return getCACertificate(secureListener.getTrustKeystore(), alias);
                } catch (Exception e) {
                    LOG.error("Unable to get the client ca certificate. Reason: {}", e.toString());
                    return createErrorCommandResponse("Unable to get the client ca certificate. Reason: " + e);
                }
            case Constants.CMD_DELETE_CLIENT_CA_CERTIFICATE:
            	try {
                	synchronized (secureListener) {
                		String cnAlias = commandRequest.getHeader(Constants.X_CALLALOR_SECURE_LISTENER_CERT_ALIAS);
                		// Client CA deletion uses the same deleteCertificate call as client
                		// certificate deletion; the two commands differ only in error text.
                		secureListener.getTrustKeystore().deleteCertificate(cnAlias);
                		restartDebouncer.scheduleRestart(secureListener);
                	}
                    responseHeaders.put("Content-Length", "0");
                    return new CommandResponse(responseHeaders, null);
                } catch (Exception e) {
                    LOG.error("Unable to delete the client ca certificate. Reason: {}", e.toString());
                    return createErrorCommandResponse("Unable to delete the client ca certificate. Reason: " + e);
                }
            case Constants.CMD_LIST_CLIENT_CA_CERTIFICATES:
				secureListener.noteClientCaCertificatesListed();
                // CA aliases come from getCACertificateAliases, a different list from the client
                // certificate aliases above, although both live in the trust keystore.
                return listCertificates(secureListener.getTrustKeystore().getCACertificateAliases());
            case Constants.CMD_GET_CLIENT_CERTIFICATE_ALIAS:
            // Both alias lookups share one handler and search the trust keystore; the request body
            // holds the certificate to look up.
            case Constants.CMD_GET_CLIENT_CA_CERTIFICATE_ALIAS:
                try {
                    return getAliasForCertificate(secureListener.getTrustKeystore(), commandRequest);
                } catch (Exception e) {
                    LOG.error("Unable to get client certificate alias. Reason: {}", e.toString());
                    return createErrorCommandResponse("Unable to get the client certificate alias. Reason: " + e);
                }
            case Constants.CMD_ADD_SERVER_CA_CERTIFICATE:
                try {
                	synchronized (secureListener) {
                		X509Certificate caCert = CertificateUtils.readCertificateFromBytes(commandRequest.getData());
                		if (caCert == null) {
                			throw new InstallCertException("CA certificate format is invald");
                		}

        				CallalorKeystore serverKeystore = secureListener.getServerKeystore();
        				// The CA is stored under the alias from the
        				// X-Callalor-SecureListener-CertAlias header.
        				serverKeystore.addCA(caCert, commandRequest.getHeader(Constants.X_CALLALOR_SECURE_LISTENER_CERT_ALIAS));
                		try {
                			// After a new server CA is added, the chains of the configured private
                			// keys are rebuilt so they can include it. A failure here is only
                			// logged as a warning, the CA stays installed and the command still
                			// succeeds.
                			updateCAsForStoredKeyEntry(secureListener, serverKeystore);
                		} catch (GeneralSecurityException|InstallCertException e ) {
                			LOG.warn("could not update certificate chain of current server key. {}", e.toString());
                		}
                		// The restart is scheduled even when the chain update above failed, since
                		// the CA itself is already in the keystore.
                		restartDebouncer.scheduleRestart(secureListener);
                	}
                    responseHeaders.put("Content-Length", "0");
                	return new CommandResponse(responseHeaders, null);
                } catch (InstallCertException e) {
                    LOG.error("Unable to install server ca certificate. Reason: {}", e.getMessage());
                    return createErrorCommandResponse("Unable to install the server ca certificate. Reason: " + e.getMessage());
                } catch (Exception e) {
                    LOG.error("Unable to install server ca certificate.", e);
                    return createErrorCommandResponse("Unable to install the server ca certificate. Reason: " + e);
                }
            case Constants.CMD_GET_SERVER_CA_CERTIFICATE:
                try {
                	String alias = commandRequest.getHeader(Constants.X_CALLALOR_SECURE_LISTENER_CERT_ALIAS);
					return getCACertificate(secureListener.getServerKeystore(), alias);
                } catch (Exception e) {
                    LOG.error("Unable to get server ca certificate. Reason: {}", e.toString());
                    return createErrorCommandResponse("Unable to get the server ca certificate. Reason: " + e);
                }
            case Constants.CMD_GET_SERVER_CA_CERTIFICATE_ALIAS:
                try {
                    return getAliasForCertificate(secureListener.getServerKeystore(), commandRequest);
                } catch (Exception e) {
                    LOG.error("Unable to get server certificate alias. Reason: {}", e.toString());
                    return createErrorCommandResponse("Unable to get the server certificate alias. Reason: " + e);
                }
            case Constants.CMD_DELETE_SERVER_CA_CERTIFICATE:
            	try {
                	synchronized (secureListener) {
                		String alias = commandRequest.getHeader(Constants.X_CALLALOR_SECURE_LISTENER_CERT_ALIAS);
                		// The server CA is removed without scheduling a restart and without
                		// rebuilding private-key chains, unlike the add path above.
                		secureListener.getServerKeystore().deleteCertificate(alias);
                	}
                    responseHeaders.put("Content-Length", "0");
                    return new CommandResponse(responseHeaders, null);
                } catch (Exception e) {
                    LOG.error("Unable to delete server ca certificate. Reason: {}", e.toString());
                    return createErrorCommandResponse("Unable to delete the server ca certificate. Reason: " + e);
                }
            case Constants.CMD_LIST_SERVER_CA_CERTIFICATES:
				secureListener.noteServerCaCertificatesListed();
                return listCertificates(secureListener.getServerKeystore().getCACertificateAliases());
            case Constants.CMD_LIST_SERVER_CERTIFICATES:
            	secureListener.noteServerCertificatesListed();
            	// Server certificate aliases come from the private-key entries in the listener
            	// configuration, not from the keystore. A key in the keystore without a
            	// configuration entry is not listed.
            	List<String> aliases = new ArrayList<String>();
            	secureListener.getConfig().getPrivateKeyInfos().forEach(privateKeyInfo -> aliases.add(privateKeyInfo.alias()));
            	return listCertificates(aliases);
            case Constants.CMD_GET_SERVER_CERTIFICATE:
            	try {
					// Looks up the certificate stored with the private key under the header alias.
					return getCertificateForPrivateKey(secureListener.getServerKeystore(), commandRequest.getHeader(Constants.X_CALLALOR_SECURE_LISTENER_CERT_ALIAS));
            	} catch (Exception e) {
                    LOG.error("Unable to get server certificate. Reason: {}", e.toString());
                    return createErrorCommandResponse("Unable to get the server certificate. Reason: " + e);
                }
            case Constants.CMD_EXPORT_SERVER_CERTIFICATE:
            	try {
            		// Export is not synchronized; it only reads the server keystore.
            		return exportServerCertificate(commandRequest);
            	} catch (GeneralSecurityException|IOException e) {
                    LOG.error("Unable to export server certificate. Reason: {}", e.toString());
                    return createErrorCommandResponse("Unable to export the server certificate. Reason: " + e);
                }
            case Constants.CMD_INSTALL_SERVER_CERTIFICATE:
            	try {
                	synchronized (secureListener) {
            			// Installation changes both the server keystore and the stored
            			// configuration, so the whole sequence runs under the listener monitor.
            			return installServerCertificate(secureListener, commandRequest);
                	}
            	} catch (Exception e) {
            		LOG.error("Unable to install server certificate.", e);
            		// Error text uses only getMessage here, while the log line keeps the full
            		// stack trace.
            		return createErrorCommandResponse("Unable to install the server certificate. Reason: " + e.getMessage());
            	}
            case Constants.CMD_DELETE_SERVER_CERTIFICATE:
            	try {
                	synchronized (secureListener) {
            			return deleteServerCertificate(secureListener, commandRequest);
                	}
            	} catch (Exception e) {
            		LOG.error("Unable to delete server certificate.", e);
            		return createErrorCommandResponse("Unable to delete the server certificate. Reason: " + e.getMessage());
            	}
            default:
                LOG.warn("command not implemented: {}", command);
                return createErrorCommandResponse("The following command is not implemented:" + command);
        }
    }

	/**
	 * Rewrites each configured private-key entry with a chain recomputed from the server
	 * keystore's current contents, keeping its alias, key and password. Entries are handled in
	 * configuration order, and the first failure stops the loop, leaving earlier entries already
	 * rewritten.
	 */
	private void updateCAsForStoredKeyEntry(SecureListener instance,
			CallalorKeystore serverKeystore)
			throws GeneralSecurityException, InstallCertException {
		for (PrivateKeyInfo privateKeyInfo : instance.getConfig().getPrivateKeyInfos()) {
			CallalorKeystore keystore = instance.getServerKeystore();
			// The key is read with the password kept in the configuration; a wrong stored password
			// throws a GeneralSecurityException, which the caller logs as a warning.
			PrivateKey privateKey = serverKeystore.getPrivateKey(privateKeyInfo.alias(), privateKeyInfo.password().toCharArray());
			X509Certificate certificate = serverKeystore.getCertificateForPrivateKey(privateKeyInfo.alias());
			X509Certificate[] certChain = serverKeystore.getCertificateChain(certificate);
			// Storing the key again under the same alias replaces the entry with the recomputed
			// chain.
			keystore.addPrivateKey(privateKeyInfo.alias(), privateKey, privateKeyInfo.password().toCharArray(), certChain);
		}
	}

	private CommandResponse getIps() throws IOException {
        ArrayList<String> ips = new ArrayList<String>();

        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface iface = interfaces.nextElement();
            Enumeration<InetAddress> addresses = iface.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();
                // The instanceof check keeps only IPv4 addresses; the contains check keeps an
                // address seen on more than one interface to one entry.
                if (!ips.contains(address.getHostAddress()) && address instanceof Inet4Address && !LOCALHOST_IP4.equals(address.getHostAddress())) {
                    ips.add(address.getHostAddress());
                }
            }
        }

        if (ips.isEmpty()) {
            ips.add(LOCALHOST_IP4); // add loopback device per default
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Map<String, String> responseHeaders = new HashMap<String, String>();
        responseHeaders.put(Constants.X_CALLALOR_SECURE_LISTENER_IP_COUNT, "" + ips.size());

        PrintWriter out = new PrintWriter(baos);

        for (String ip : ips) {
            out.print(ip);
            out.print("\r\n");
        }
        // The PrintWriter buffers, so it must be flushed before baos.size() is read; otherwise
        // Content-Length would be 0 and the body empty.
        out.flush();
        responseHeaders.put("Content-Length", String.valueOf(baos.size()));
        return new CommandResponse(responseHeaders, baos.toByteArray());

    }

    /**
     * Reads the configuration through the SecureListener singleton, not the secureListener field
     * passed to the constructor.
     */
    private ListenerProperties getConfig() {
        return SecureListener.getInstance().getConfig();
    }

    /**
     * Serializes the current configuration in memory and returns it Base64-encoded, with the
     * Base64 MD5 of the raw bytes in a digest header. A 10-byte configuration gives a 16-byte
     * body, and the 16-byte MD5 always encodes to 24 characters.
     */
    private CommandResponse getConfig(CommandRequest commandRequest) throws
            IOException, NoSuchAlgorithmException, NoSuchProviderException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        getConfig().storeConfig(out);
        byte[] cfg = out.toByteArray();

        // The digest is requested from the "BC" provider by name, so NoSuchProviderException is
        // thrown if Bouncy Castle is not registered.
        MessageDigest md5 = MessageDigest.getInstance("MD5", "BC");
        md5.update(cfg);
        String digest = new String(Base64.encode(md5.digest()));
        byte[] enc = Base64.encode(cfg);

        Map<String, String> header = new HashMap<String, String>();
        header.put(Constants.X_CALLALOR_SECURE_LISTENER_CFG_DIGEST, digest);
        // The timestamp is the last-modified time of the configuration file in epoch milliseconds;
        // File.lastModified returns 0 if the file does not exist.
        header.put("X-Callalor-SecureListener-CfgTimestamp", String.valueOf(new File(SecureListener.CONFIG_LISTENER_PROPERTIES).lastModified()));
        // Content-Length counts the Base64 bytes actually sent, not the length of the raw
        // configuration.
        header.put("Content-Length", String.valueOf(enc.length));
        header.put("Content-Type", TEXT_PLAIN);
        return new CommandResponse(header, enc);
    }

    /**
     * All FTP user reads and writes go through the listener's user manager, so changes made here
     * affect the running FTP server's user store.
     */
    private PropertiesUserManager getUserManager() {
        return secureListener.getFtpUserManager();
    }

    /**
     * Builds the FTP user configuration from the current users and returns it in the same form as
     * getConfig: a Base64 body with a Base64 MD5 digest of the raw bytes in a header.
     */
    private CommandResponse getFtpUsersConfig() throws NoSuchAlgorithmException, NoSuchProviderException {
        Map<String, String> responseHeaders = new HashMap<String, String>();
        PropertiesUserManager userManager = getUserManager();

        FtpExchangeUserProperties properties = new FtpExchangeUserProperties(userManager.getFtpExchangeUsers());

        // getBytes() uses the platform default charset, and the digest is computed over those
        // exact bytes.
        byte[] cfg = properties.createConfig().toString().getBytes();

        MessageDigest md5 = MessageDigest.getInstance("MD5", "BC");
        md5.update(cfg);
        String digest = new String(Base64.encode(md5.digest()));
        byte[] enc = Base64.encode(cfg);

        responseHeaders.put(Constants.X_CALLALOR_SECURE_LISTENER_FTP_USERS_CFG_DIGEST, digest);
        responseHeaders.put("Content-Length", String.valueOf(enc.length));
        responseHeaders.put("Content-Type", TEXT_PLAIN);
        return new CommandResponse(responseHeaders, enc);
    }

    /**
     * The MD5 digest is taken over the decoded bytes and compared with the Base64 value in
     * X-Callalor-SecureListener-CfgDigest. A missing header counts as a mismatch. The
     * SecurityException is not in the caller's catch list, so it reaches run() and becomes the
     * generic "Could not execute command" error.
     */
    private CommandResponse updateConfig(CommandRequest commandRequest) throws
            IOException, NoSuchAlgorithmException, NoSuchProviderException {
        Map<String, String> responseHeaders = new HashMap<String, String>();
        // The body is expected to be Base64 text; the digest is computed over the decoded bytes,
        // matching how getConfig produced it.
        byte[] cfg = Base64.decode(commandRequest.getData());
        MessageDigest md5 = MessageDigest.getInstance("MD5", "BC");
        md5.update(cfg);
        String digestLocal = new String(Base64.encode(md5.digest()));
        String digestRemote = commandRequest.getHeader(Constants.X_CALLALOR_SECURE_LISTENER_CFG_DIGEST);

        if (!digestLocal.equals(digestRemote)) {
            throw new SecurityException("Unable to update the configuration. Digest mismatch.");
        }

        // The in-memory configuration is updated before the file is written; if the store call
        // throws, the running configuration has already changed but the file has not.
        SecureListener.getInstance().getConfig().updateConfig(cfg);
        SecureListener.getInstance().getConfig().storeConfig(new File(SecureListener.CONFIG_LISTENER_PROPERTIES));

        responseHeaders.put("Content-Length", "0");
        return new CommandResponse(responseHeaders, null);
    }

    /**
     * Uses the same digest check as updateConfig, against
     * X-Callalor-SecureListener-FtpUsersCfgDigest.
     */
    private CommandResponse updateFtpUsersConfig(CommandRequest commandRequest) throws
            NoSuchAlgorithmException, NoSuchProviderException, FtpException, IOException {
        Map<String, String> responseHeaders = new HashMap<String, String>();
        // Decodes the body and verifies its digest before anything is parsed, so a body that fails
        // the check never reaches the user manager.
        byte[] cfg = Base64.decode(commandRequest.getData());
        MessageDigest md5 = MessageDigest.getInstance("MD5", "BC");
        md5.update(cfg);
        String digestLocal = new String(Base64.encode(md5.digest()));
        String digestRemote = commandRequest.getHeader(Constants.X_CALLALOR_SECURE_LISTENER_FTP_USERS_CFG_DIGEST);

        if (!digestLocal.equals(digestRemote)) {
            throw new SecurityException("Unable to update the configuration of ftp users. Digest mismatch.");
        }

        FtpExchangeUserProperties properties = new FtpExchangeUserProperties(new ByteArrayInputStream(cfg));
        PropertiesUserManager userManager = getUserManager();
        // Users are replaced through overwriteUsers with the parsed set, not merged with the
        // current users.
        userManager.overwriteUsers(properties.getFtpExchangeUsers());

        responseHeaders.put("Content-Length", "0");
        return new CommandResponse(responseHeaders, null);
    }

    /**
     * Writes one alias per line with CRLF endings and always sets the count header. Content-Length
     * is set only for a non-empty list; an empty list gives count 0, an empty body and no
     * Content-Length header.
     */
    private CommandResponse listCertificates(List<String> aliases) {
        Map<String, String> responseHeaders = new HashMap<String, String>();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        responseHeaders.put(Constants.X_CALLALOR_SECURE_LISTENER_CERT_COUNT, "" + aliases.size());

        if (!aliases.isEmpty()) {
            PrintWriter out = new PrintWriter(baos);
            for (String alias : aliases) {
                out.print(alias);
                out.print("\r\n");
            }
            out.flush();
            responseHeaders.put("Content-Length", String.valueOf(baos.size()));
        }
        return new CommandResponse(responseHeaders, baos.toByteArray());
    }

    /**
     * A null lookup result is turned into a bare IllegalArgumentException, which the
     * GET_CLIENT_CERTIFICATE handler reports as "certificate not installed".
     */
    private CommandResponse getCertificate(CallalorKeystore keystore, String alias) throws Exception {
        X509Certificate cert = keystore.getCertificate(alias);
		if (cert == null) {
			throw new IllegalArgumentException();
		}
		return sendCertificate(cert);
    }

	/**
	 * Unlike getCertificate, there is no null check here; a missing entry is handled by whatever
	 * sendCertificate and CertificateUtils do with null.
	 */
	private CommandResponse getCertificateForPrivateKey(CallalorKeystore keystore, String alias) throws Exception {
		return sendCertificate(keystore.getCertificateForPrivateKey(alias));
	}

    private CommandResponse getCACertificate(CallalorKeystore keystore, String alias) throws Exception {
		return sendCertificate(keystore.getCA(alias));
    }

	/**
	 * The body is the Base64 text form produced by CertificateUtils, encoded with the platform
	 * default charset. Content-Length is its byte count.
	 */
	private CommandResponse sendCertificate(final X509Certificate cert) throws Exception {
		byte[] data = CertificateUtils.certificateBase64Encoded(cert).getBytes();
		Map<String, String> responseHeaders = new HashMap<>();
		responseHeaders.put("Content-Length", String.valueOf(data.length));
		return new CommandResponse(responseHeaders, data);
	}

    /**
     * Parses one certificate from the request body and adds it to the trust keystore under an
     * alias built from its CN and serial number. The check flag comes from a header, and
     * Boolean.parseBoolean gives false when that header is absent or not "true".
     */
    private CommandResponse installClientCertificate(CommandRequest commandRequest) throws CertificateException, NoSuchProviderException, InstallCertException, KeyStoreException {
        Map<String, String> responseHeaders = new HashMap<String, String>();
        X509Certificate cert = CertificateUtils.readCertificateFromBytes(commandRequest.getData());
        if (cert == null) {
            throw new InstallCertException("certificate format is invalid");
        }

        // The serial number is written in decimal: a certificate with CN alpha and serial 255 gets
        // the alias alpha_255. Two certificates with the same CN but different serials therefore
        // get separate aliases.
        String alias = CertificateUtils.retrieveCN(cert) + "_" + cert.getSerialNumber().toString();

        // Writes to the trust keystore of the SecureListener singleton; the caller holds the
        // monitor of the instance passed to the constructor.
        SecureListener.getInstance().getTrustKeystore().addCertificate(
                alias,
                cert,
                Boolean.parseBoolean(commandRequest.getHeader(Constants.X_CALLALOR_SECURE_LISTENER_CHECK_CERTIFICATE))
        );
        responseHeaders.put("Content-Length", "0");
        return new CommandResponse(responseHeaders, null);
    }

	/**
	 * The body holds Base64 certificate lines, then a line reading exactly "---CERT SEPARATOR---",
	 * then Base64 private-key lines. Line breaks are dropped before decoding, and without the
	 * separator every line counts as certificate data and the key bytes stay empty. The key is
	 * parsed with the algorithm of the certificate's public key. A missing
	 * X-Callalor-SecureListener-KeyPass header fails in password.toCharArray, after which no
	 * keystore change has been made.
	 */
	private CommandResponse installServerCertificate(SecureListener secureListener, CommandRequest commandRequest) throws IOException, GeneralSecurityException, InstallCertException {
		Map<String, String> responseHeaders = new HashMap<String, String>();
		String password = commandRequest.getHeader(Constants.X_CALLALOR_SECURE_LISTENER_KEYPASS);
		ByteArrayOutputStream certBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream keyBytes = new ByteArrayOutputStream();
		String line;
		boolean separatorFound = false;
        // readLine removes both LF and CRLF line endings, so the Base64 text is concatenated
        // without breaks before decoding.
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(new ByteArrayInputStream(commandRequest.getData())));
        while ((line = reader.readLine()) != null) {
        	if (Constants.CERT_SEPARATOR.equals(line)) {
        		separatorFound = true;
        	} else if (!separatorFound) {
        		certBytes.write(line.getBytes());
        	} else {
        		keyBytes.write(line.getBytes());
        	}
        }
		X509Certificate cert = CertificateUtils.readCertificateFromBytes(Base64.decode(certBytes.toByteArray()));
		// The key algorithm name is taken from the certificate's public key, so an RSA certificate
		// makes the key bytes be read as an RSA key.
		PrivateKey privateKey = CertificateUtils.readPrivateKeyFromBytes(Base64.decode(keyBytes.toByteArray()), cert.getPublicKey().getAlgorithm());
		PrivateKeyInfo privateKeyInfo = installServerCertificate(secureListener, cert, privateKey, password);
		// The new key entry is recorded in the configuration and persisted only after the keystore
		// write succeeded. If storing the file fails, the keystore and in-memory configuration
		// already hold the new entry.
		secureListener.getConfig().addPrivateKeyInfo(privateKeyInfo);
		secureListener.getConfig().storeConfig(new File(SecureListener.CONFIG_LISTENER_PROPERTIES));
		// The alias chosen by the keystore is returned in a header, since the client cannot know
		// it in advance.
		responseHeaders.put(Constants.X_CALLALOR_SECURE_LISTENER_CERT_ALIAS, privateKeyInfo.alias());
		responseHeaders.put("Content-Length", "0");
		return new CommandResponse(responseHeaders, null);
	}

	/**
	 * Finds the configured private key by exact alias match. It deletes the keystore entry, then
	 * the configuration entry, then writes the file. A null or unknown alias matches nothing and
	 * throws "No private key found".
	 */
	private CommandResponse deleteServerCertificate(SecureListener secureListener, CommandRequest commandRequest) throws GeneralSecurityException, IOException {
		Map<String, String> responseHeaders = new HashMap<String, String>();
		String alias = commandRequest.getHeader(Constants.X_CALLALOR_SECURE_LISTENER_CERT_ALIAS);
		Optional<PrivateKeyInfo> privateKeyInfo = secureListener.getConfig().getPrivateKeyInfos().stream().filter(keyInfo -> keyInfo.alias().equals(alias)).findFirst();
		if (privateKeyInfo.isPresent()) {
			// The size check comes before any deletion, so refusing to remove the last key leaves
			// both the keystore and the configuration untouched.
			if (secureListener.getConfig().getPrivateKeyInfos().size() == 1) {  // if this is the only one, don't delete.
				throw new IllegalArgumentException("Cannot delete the last private key.");
			}
			secureListener.getServerKeystore().deletePrivateKey(privateKeyInfo.get().alias());
			secureListener.getConfig().removePrivateKeyInfo(privateKeyInfo.get());
			secureListener.getConfig().storeConfig(new File(SecureListener.CONFIG_LISTENER_PROPERTIES));
			responseHeaders.put("Content-Length", "0");
			return new CommandResponse(responseHeaders, null);
		} else {
			throw new IllegalArgumentException("No private key found for alias " + alias);
		}
	}

	/**
	 * Adds the key with a chain built from the server keystore's CAs, under an alias the keystore
	 * derives from the certificate. The certificate is also stored under that same alias with the
	 * flag set to true. Keystore and certificate failures are rethrown as InstallCertException
	 * with the original message.
	 */
	private PrivateKeyInfo installServerCertificate(SecureListener secureListener, X509Certificate cert,
			PrivateKey privateKey, String password) throws InstallCertException {
		try {
			CallalorKeystore keystore = secureListener.getServerKeystore();
			X509Certificate[] certChain = keystore.getCertificateChain(cert);
			String alias = keystore.buildAliasForCertificate(cert);
			keystore.addPrivateKey(alias, privateKey, password.toCharArray(), certChain);
			keystore.addCertificate(alias, cert, true);
			// The returned info pairs the alias with the key password; the caller stores it in the
			// configuration, which is how later loops such as updateCAsForStoredKeyEntry find and
			// unlock the key.
			return new PrivateKeyInfo(alias, password);
		} catch (KeyStoreException | CertificateException e) {
			throw new InstallCertException("Unable to install the private key and certificate. " + e.getMessage());
		}
	}

	private CommandResponse getAliasForCertificate(CallalorKeystore keystore, CommandRequest commandRequest) throws CertificateException, NoSuchProviderException,
			KeyStoreException {
		Map<String, String> responseHeaders = new HashMap<String, String>();
        X509Certificate caCert = CertificateUtils.readCertificateFromBytes(commandRequest.getData());
		// The alias header is added only when the lookup gives a non-empty alias. A reply without
		// it means the certificate is not in the keystore, and the reply still succeeds.
		String alias = keystore.getCertificateAlias(caCert);
		if (alias != null && !alias.isEmpty()) {
			responseHeaders.put(Constants.X_CALLALOR_SECURE_LISTENER_CERT_ALIAS, alias);
		}
		responseHeaders.put("Content-Length", Integer.toString(0));
		return new CommandResponse(responseHeaders, null);
	}

	/**
	 * Packs the private key and its chain under the requested alias into a new in-memory PKCS12
	 * store. The same password protects the entry and the store, and the store is returned
	 * Base64-encoded. A missing password header throws NullPointerException, which is not in the
	 * caller's catch list, so run reports it.
	 */
	private CommandResponse exportServerCertificate(CommandRequest commandRequest) throws GeneralSecurityException, IOException{
        final CallalorKeystore keystore = SecureListener.getInstance().getServerKeystore();
		String alias = commandRequest.getHeader(Constants.X_CALLALOR_SECURE_LISTENER_CERT_ALIAS);
		String password = commandRequest.getHeader(Constants.X_CALLALOR_SECURE_LISTENER_KEYPASS);
		PrivateKey pk = keystore.getPrivateKey(alias, password.toCharArray());
		Certificate[] chain = keystore.getCertificateChainForPrivateKey(alias);
		// The PKCS12 store comes from the "BC" provider; loading it with a null stream creates an
		// empty store.
		KeyStore p12store = KeyStore.getInstance("PKCS12", "BC");
        p12store.load(null, password.toCharArray());
        p12store.setKeyEntry(alias, pk, password.toCharArray(), chain);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        p12store.store(out, password.toCharArray());
        // The PKCS12 bytes are Base64-encoded for the body, and Content-Length counts the encoded
        // bytes.
        byte[] encoded = Base64.encode(out.toByteArray());
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Length", Integer.toString(encoded.length));
        return new CommandResponse(headers, encoded);
	}


}
