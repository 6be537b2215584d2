/*
 * Runs the embedded Jetty endpoints that hand requests to the injected Listener servlet. Each
 * start method builds and starts its own Server through prepareServer, then adds one connector,
 * starts it and publishes its host:port name both in fields and to StatusSingleton; the servers
 * list keeps each server so shutdown can stop them. The HTTPS path assembles TLS from
 * configuration: a key store, a trust store of CA certificates only, regex-filtered protocols and
 * ciphers, optional client certificates, and ALPN choosing between HTTP/2 and HTTP/1.1. shutdown
 * stops connectors first, clearing the active flag whose name matches, then stops and joins each
 * server.
 */
package de.callalor.securelistener.listener;

import de.callalor.securelistener.SecureListener;
import de.callalor.securelistener.StatusSingleton;
import de.callalor.securelistener.config.ListenerProperties;
import de.callalor.securelistener.listener.servlet.Listener;
import de.callalor.securelistener.security.CallalorKeystore;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.http2.HTTP2Cipher;
import org.eclipse.jetty.http2.server.HTTP2CServerConnectionFactory;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * One injected instance, so both ports and shutdown share the same servers list and state fields.
 */
@Singleton
public class HTTPServer {

	private static final Log _log = LogFactory.getLog("Listener.HTTPServer");
	/**
	 * One Server per started port, appended by the start methods and emptied by shutdown.
	 */
	private List<Server> servers;
	private final Listener listener;
	/**
	 * Atomic so status getters can read the flags from threads other than the one starting or
	 * stopping the ports.
	 */
	private AtomicBoolean httpActive;
	private AtomicBoolean httpsActive;
	/**
	 * Connector names, reused as port identity: shutdown compares connector names against them.
	 */
	private String HTTPAddressPort;
	private String HTTPSAddressPort;

	@Inject
	public HTTPServer(Listener listener) {
		this.listener = listener;
		this.httpActive = new AtomicBoolean(false);
		this.httpsActive = new AtomicBoolean(false);
		this.servers = new ArrayList<>();
	}

	/**
	 * The server is started before any connector is added; the caller adds and starts its
	 * connector afterwards.
	 */
	private Server prepareServer() throws Exception {
		// do not reveal the server version to peers
		System.setProperty("org.mortbay.http.Version.paranoid", "true");

		// Daemon worker threads do not keep the JVM alive on their own.
		var tp = new QueuedThreadPool();
		tp.setDaemon(true);
		tp.setName("MessagePort");

		var server = new Server(tp);
		// Shutdown waits up to 1000 ms for graceful stop; stop-at-shutdown also stops it from a
		// JVM shutdown hook.
		server.setStopTimeout(1000);
		server.setStopAtShutdown(true);
		//create the servlet context; the servlet context deals with the request target
		var context = new ServletContextHandler();
		context.setContextPath("/");
		var paranoidErrorHandler = new ParanoidErrorHandler();
		context.setErrorHandler(paranoidErrorHandler);

		// A type "t" is served at "/pontonxp/t"; the one holder is shared, so a single servlet
		// instance answers every such path.
		var listeners = getConfig().getAllowedListenerTypes();
		var holder = new ServletHolder(this.listener);
		for (int i = 0; i < listeners.length; i++) {
			context.addServlet(holder, "/pontonxp/" + listeners[i]);
		}

		// Files come from the relative directory "webroot", resolved against the working
		// directory, with directory listings off.
		var resource = new ResourceHandler();
		resource.setDirectoriesListed(false);
		resource.setResourceBase("webroot");

		// Requests not handled by the servlet context fall through to the static resource handler.
		var handlers = new HandlerList();
		handlers.setHandlers(new Handler[] { context, resource });

		// Statistics wrap the whole chain, and the security wrapper sits outermost so its
		// constraints apply first.
		var stats = new StatisticsHandler();
		stats.setHandler(handlers);
		server.setHandler(wrapWithSecurityHandler(stats));

		// Exposes the server's components to the platform JMX MBean server.
		MBeanContainer mbeanContainer = new MBeanContainer(ManagementFactory.getPlatformMBeanServer());
		server.addBean(mbeanContainer);

		server.start();
		return server;
	}

	private ListenerProperties getConfig() {
		return SecureListener.getInstance().getConfig();
	}

	public void startHttpsPort() throws Exception {
		_log.debug("starting HTTPS server");
		var server = prepareServer();
		this.servers.add(server);

		var instance = SecureListener.getInstance();
		var sslContextFactory = new SslContextFactory.Server();
		// Made absolute so the key store is found relative to the process working directory.
		File keystorePath = new File(instance.getConfig().getServerKeystoreLocation());
		sslContextFactory.setKeyStorePath(keystorePath.getAbsolutePath());
		sslContextFactory.setKeyManagerPassword(instance.getConfig().getPrivateKeyPassword());
		sslContextFactory.setKeyStorePassword(instance.getConfig().getKeystorePassword());
		// Only CA certificates are trusted for client authentication, not the raw trust key store.
		sslContextFactory.setTrustStore(buildTrustCAKeyStore(instance.getTrustKeystore()));
		sslContextFactory.setKeyManagerFactoryAlgorithm(instance.getConfig().getKeystoreAlgorithm());
		sslContextFactory.setTrustManagerFactoryAlgorithm(instance.getConfig().getKeystoreAlgorithm());
		sslContextFactory.setRenegotiationAllowed(false);
		// Orders ciphers so those acceptable for HTTP/2 are preferred.
		sslContextFactory.setCipherComparator(HTTP2Cipher.COMPARATOR);
		initProtocols(sslContextFactory, instance.getConfig());
		initCiphers(sslContextFactory, instance.getConfig());
		sslContextFactory.setNeedClientAuth(false);
		// When the sender check is on, a client certificate is requested but not required, so
		// handshakes without one still succeed.
		sslContextFactory.setWantClientAuth(instance.getConfig().isSenderCertificateCheck());
		var httpConfig = new HttpConfiguration();
		httpConfig.setSendServerVersion(false);
		// HTTP/1.1 over TLS needs the customizer too, so the request is secure and carries the
		// client certificate; the copy below takes it over for HTTP/2.
		httpConfig.addCustomizer(new SecureRequestCustomizer());
		HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory(httpConfig);

		HttpConfiguration httpsConfig = new HttpConfiguration(httpConfig);
		HTTP2ServerConnectionFactory http2ServerConnectionFactory = new HTTP2ServerConnectionFactory(httpsConfig);

		ALPNServerConnectionFactory alpn = new ALPNServerConnectionFactory();
		// Clients that do not negotiate ALPN fall back to HTTP/1.1.
		alpn.setDefaultProtocol(httpConnectionFactory.getProtocol());

		SslConnectionFactory sslConnectionFactory = new SslConnectionFactory(sslContextFactory, alpn.getProtocol());
		// Connection factories run in this order: TLS, then ALPN, which selects HTTP/2 or
		// HTTP/1.1.
		ServerConnector httpsSocket = new ServerConnector(server, sslConnectionFactory, alpn, http2ServerConnectionFactory,
				httpConnectionFactory);
		httpsSocket.setReuseAddress(true);

		// for the sake of consistency this is the name and thus the server ID for HTTP and HTTPS
		String host = instance.getConfig().getSecureListenerHttpsAddress();
		int port = instance.getConfig().getSecureListenerHttpsPort();
		httpsSocket.setName(host + ":" + port);
		httpsSocket.setPort(port);
		// "*" leaves the host unset, binding every interface.
		if (!("*".equals(host))) {
			httpsSocket.setHost(host);
		}
		// Idle timeout comes from the same config value for both ports.
		httpsSocket.setIdleTimeout(getConfig().getSecureListenerIdleConnectionTimeout());
		server.addConnector(httpsSocket);
		try {
			// Only logs trusted certificate entries that are not self-issued; a KeyStoreException
			// is logged and startup continues.
			Enumeration<String> aliases = instance.getTrustKeystore().getRawKeystore().aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (instance.getTrustKeystore().getRawKeystore().isCertificateEntry(alias)) {
					X509Certificate cert = (X509Certificate) instance.getTrustKeystore().getRawKeystore().getCertificate(alias);
					if (!cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) {
						_log.debug("trusted certificate: " + cert.getSubjectDN().getName());
					}
				}
			}
		} catch (KeyStoreException e) {
			_log.error("error during HTTPS server startup: " + e);
		}

		// Starting the connector opens the port; the server itself was already started in
		// prepareServer.
		httpsSocket.start();
		httpsActive.set(true);
		// The published value is the configured name, e.g. "*:8443", not the resolved bound
		// address.
		HTTPSAddressPort = getAddressAndPort(httpsSocket);
		StatusSingleton.getInstance().setHttps(HTTPSAddressPort);
		StatusSingleton.getInstance().setHttpsClientCertCheck(instance.getConfig().isSenderCertificateCheck());
		_log.info("HTTPS server started on " + (HTTPSAddressPort));
	}

	private KeyStore buildTrustCAKeyStore(CallalorKeystore trustKeyStore) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		var caKeyStore = KeyStore.getInstance("JKS");
		// Loading with null creates an empty store to fill.
		caKeyStore.load(null);
		var caCertificateAliases = trustKeyStore.getCACertificateAliases();
		for (String caCertificateAlias : caCertificateAliases) {
			X509Certificate caCertificate = trustKeyStore.getCA(caCertificateAlias);
			caKeyStore.setCertificateEntry(caCertificateAlias, caCertificate);
			_log.debug("found trusted CA Certificate: " + caCertificate.getSubjectDN().getName());
		}
		return caKeyStore;
	}

	private void initProtocols(SslContextFactory sslContextFactory, ListenerProperties config) throws NoSuchAlgorithmException {
		// Starts from the protocols the default JVM SSL engine supports.
		String[] allProtocols = SSLContext.getDefault().createSSLEngine().getSupportedProtocols();
		String[] disabledProtocols = config.getDisabledProtocols();

		ArrayList<String> includedProtocols = new ArrayList<>();
		ArrayList<String> excludedProtocols = new ArrayList<>();
		for (int i = 0; i < allProtocols.length; i++) {
			boolean exclude = false;
			for (int j = 0; j < disabledProtocols.length; j++) {
				// Each disabled entry is a full-match regex, e.g. "TLSv1(\\.1)?" excludes "TLSv1"
				// and "TLSv1.1" but not "TLSv1.2"; an empty list excludes nothing.
				if (allProtocols[i].matches(disabledProtocols[j])) {
					exclude = true;
				}
			}

			if (exclude) {
				excludedProtocols.add(allProtocols[i]);
			} else {
				includedProtocols.add(allProtocols[i]);
			}
		}

		_log.info("Included SSL Protocols:");
		sslContextFactory.setIncludeProtocols(includedProtocols.toArray(new String[0]));
		// Sorting after the include list is handed over only affects log order, not what the
		// factory received.
		Collections.sort(includedProtocols);
		for (String included: includedProtocols) {
			_log.info("  " + included);
		}

		_log.info("Excluded SSL Protocols:");
		sslContextFactory.setExcludeProtocols(excludedProtocols.toArray(new String[0]));
		Collections.sort(excludedProtocols);
		for (String excluded: excludedProtocols) {
			_log.info("  " + excluded);
		}
	}

	/**
	 * Works like initProtocols, applying the disabled-cipher regexes to the engine's supported
	 * cipher suites.
	 */
	private void initCiphers(SslContextFactory sslContextFactory, ListenerProperties config) throws NoSuchAlgorithmException {
		String[] allCiphers = SSLContext.getDefault().createSSLEngine().getSupportedCipherSuites();
		String[] disabledCiphers = config.getDisabledSSLCiphers();

		ArrayList<String> includedCiphers = new ArrayList<>();
		ArrayList<String> excludedCiphers = new ArrayList<>();
		for (int i = 0; i < allCiphers.length; i++) {
			boolean exclude = false;
			for (int j = 0; j < disabledCiphers.length; j++) {
				if (allCiphers[i].matches(disabledCiphers[j])) {
					exclude = true;
				}
			}

			if (exclude) {
				excludedCiphers.add(allCiphers[i]);
			} else {
				includedCiphers.add(allCiphers[i]);
			}
		}

		_log.info("Included SSL Ciphers:");
		sslContextFactory.setIncludeCipherSuites(includedCiphers.toArray(new String[0]));
		Collections.sort(includedCiphers);
		for (String included: includedCiphers) {
			_log.info("  " + included);
		}

		_log.info("Excluded SSL Ciphers:");
		sslContextFactory.setExcludeCipherSuites(excludedCiphers.toArray(new String[0]));
		Collections.sort(excludedCiphers);
		for (String excluded: excludedCiphers) {
			_log.info("  " + excluded);
		}
	}

	private String getAddressAndPort(ServerConnector connector) {
		// Returns the configured host:port name given to the connector.
		return connector.getName();
	}

	public void startHttpPort() throws Exception {
		_log.debug("starting HTTP server");

		var server = prepareServer();
		this.servers.add(server);

		var instance = SecureListener.getInstance();

		var httpConfig = new HttpConfiguration();
		httpConfig.setSendServerVersion(false);
		// The cleartext port serves HTTP/1.1 and HTTP/2 without TLS through the same connection.
		var httpSocket = new ServerConnector(server, new HttpConnectionFactory(httpConfig), new HTTP2CServerConnectionFactory(httpConfig));
		httpSocket.setReuseAddress(true);
		// for the sake of consistency this is the name and thus the server ID for HTTP and HTTPS
		String host = instance.getConfig().getSecureListenerHttpAddress();
		int port = instance.getConfig().getSecureListenerHttpPort();
		httpSocket.setName(host + ":" + port);
		httpSocket.setPort(port);
		if (!("*".equals(host))) {
			httpSocket.setHost(host);
		}
		httpSocket.setIdleTimeout(getConfig().getSecureListenerIdleConnectionTimeout());
		server.addConnector(httpSocket);
		httpSocket.start();
		httpActive.set(true);
		HTTPAddressPort = getAddressAndPort(httpSocket);
		StatusSingleton.getInstance().setHttp(HTTPAddressPort);
		_log.info("HTTP server started on " + (HTTPAddressPort));
	}

	public void shutdown() {
		// Failures are logged per connector and per server so the remaining ones still get
		// stopped.
		servers.forEach(server -> {
			try {
				Arrays.stream(server.getConnectors()).forEach(connector -> {
					try {
						connector.stop();
						server.removeConnector(connector);
						// Only the connector whose name equals a published address clears that
						// port's state.
						if (connector.getName().equals(HTTPAddressPort)) {
							HTTPAddressPort = null;
							httpActive.set(false);
						}
						if (connector.getName().equals(HTTPSAddressPort)) {
							HTTPSAddressPort = null;
							httpsActive.set(false);
						}
					} catch (Exception e) {
						_log.error("Cannot remove connector (" + connector.getName() + ") from server " + e.toString());
					}
				});
				server.stop();
				// Waits until the server's threads have finished.
				server.join();
			} catch (Exception e) {
				_log.error("Cannot stop server " + e.toString());
			}
		});
		// Cleared even if some stops failed, so a later start begins with an empty list.
		servers.clear();
	}

	public boolean isHttpSocketActive() {
		return httpActive.get();
	}

	public boolean isHttpsSocketActive() {
		return httpsActive.get();
	}

	public String getHttpsAddressPort() {
		return HTTPSAddressPort;
	}

	public String getHttpAddressPort() {
		return HTTPAddressPort;
	}

	public List<Server> getServers() {
		// Returns the live list itself.
		return servers;
	}

	private Handler wrapWithSecurityHandler(Handler h) {
		var disableTraceConstraint = new Constraint();
		disableTraceConstraint.setName("Disable TRACE");
		// TRACE and OPTIONS on "/" require authentication.
		disableTraceConstraint.setAuthenticate(true);
		var traceMapping = new ConstraintMapping();
		traceMapping.setConstraint(disableTraceConstraint);
		traceMapping.setMethod("TRACE");
		traceMapping.setPathSpec("/");

		var optionsMapping = new ConstraintMapping();
		optionsMapping.setConstraint(disableTraceConstraint);
		optionsMapping.setMethod("OPTIONS");
		optionsMapping.setPathSpec("/");

		var omissionConstraint = new Constraint();
		var omissionMapping = new ConstraintMapping();
		omissionMapping.setConstraint(omissionConstraint);
		// The third mapping applies an empty constraint to method "*" on "/".
		omissionMapping.setMethod("*");
		omissionMapping.setPathSpec("/");

		var handler = new ConstraintSecurityHandler();
		handler.addConstraintMapping(traceMapping);
		handler.addConstraintMapping(optionsMapping);
		handler.addConstraintMapping(omissionMapping);
		handler.setHandler(h);
		return handler;
	}

}
