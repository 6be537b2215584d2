/*
 * Builds and runs up to three Jetty servers: a plain HTTP port and a TLS port (HTTP/1.1 and HTTP/2
 * chosen by ALPN), both serving the Listener servlet and static webroot files, plus a TLS metrics
 * port serving the Prometheus servlet. Each start method first calls a prepare method, which
 * creates and starts a Server wrapped in statistics and a security handler that forbids TRACE and
 * OPTIONS, and adds it to servers. It then attaches, starts and records a connector. TLS factories
 * use the BCJSSE and BC providers, with keys and CAs copied into in-memory PKCS12 stores. Cipher
 * and protocol lists start from the provider defaults and are then adjusted by configured
 * exclusions. shutdown reverses this, clearing the recorded address and flag of each connector it
 * stops. Configuration and keystores are read from the SecureListener singleton, and status is
 * published to StatusSingleton.
 */
package de.callalor.securelistener.listener;

import de.callalor.securelistener.SecureListener;
import de.callalor.securelistener.StatusSingleton;
import de.callalor.securelistener.config.ListenerProperties;
import de.callalor.securelistener.listener.servlet.Listener;
import de.callalor.securelistener.metrics.PrometheusMetricsRegistryHolder;
import de.callalor.securelistener.metrics.PrometheusMetricsServlet;
import de.callalor.securelistener.security.CallalorKeystore;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CRL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.servlet.security.ConstraintMapping;
import org.eclipse.jetty.ee10.servlet.security.ConstraintSecurityHandler;
import org.eclipse.jetty.http2.HTTP2Cipher;
import org.eclipse.jetty.http2.server.HTTP2CServerConnectionFactory;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.security.Constraint;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Annotated as a singleton for injection, so the servers list, flags and address strings below are
 * shared by every start and shutdown call on the one instance.
 */
@Singleton
public class HTTPServer {

    private static final Logger _log = LogManager.getLogger("Listener.HTTPServer");

    /**
     * TLS 1.3 suites that initCiphers appends to the include list when BCJSSE supports them and
     * the algorithm constraints permit them; warnAboutExcludedRequiredCiphers later reports any
     * that the configured exclusion removed.
     */
    private static final List<String> REQUIRED_TLS_1_3_CIPHERS = List.of(
            "TLS_AES_128_GCM_SHA256",
            "TLS_AES_256_GCM_SHA384",
            "TLS_AES_128_CCM_SHA256"
    );

    /**
     * Appended under the same support and constraint checks as the required suites, but silently
     * skipped when unavailable instead of logged as errors.
     */
    private static final List<String> OPTIONAL_PROFILE_CIPHERS = List.of(
            "TLS_ECDHE_ECDSA_WITH_AES_128_CCM",
            "TLS_ECDHE_ECDSA_WITH_AES_256_CCM"
    );


    /**
     * Each prepared Server is appended before its connector is configured, so a failure later in a
     * start method still leaves the started server here for shutdown to stop.
     */
    private final List<Server> servers;
    private final Listener listener;

    private final PrometheusMetricsRegistryHolder prometheusMetricsRegistryHolder;

    /**
     * Set true only after the matching connector has started; cleared by shutdown when a stopped
     * connector's name equals the stored address string.
     */
    private final AtomicBoolean httpActive;
    private final AtomicBoolean httpsActive;
    private final AtomicBoolean metricsActive;

    // Address:Port combination to listen to for http and https
    private String HTTPAddressPort;
    /**
     * Holds the connector name built as configured host plus ':' plus port, possibly containing
     * '*', and not the address actually bound; shutdown matches connectors by comparing against
     * it.
     */
    private String HTTPSAddressPort;
    // and metrics
    private String metricsAddressPort;

    /**
     * Servlet mapping of the metrics servlet, also appended to the metrics startup log line.
     */
    public static final String METRICS_PATH = "/api/metrics";

    /**
     * Only stores the dependencies and creates idle state; no server is built or started until one
     * of the start methods runs.
     */
    @Inject
    public HTTPServer(
            final Listener listener,
            final PrometheusMetricsRegistryHolder prometheusMetricsRegistryHolder
    ) {
        this.listener = listener;
        this.prometheusMetricsRegistryHolder = prometheusMetricsRegistryHolder;
        this.httpActive = new AtomicBoolean(false);
        this.httpsActive = new AtomicBoolean(false);
        this.metricsActive = new AtomicBoolean(false);
        this.servers = new ArrayList<>();
    }

    /**
     * Jetty server factory that can force a certificate factory provider and replace the trust
     * managers with a CallalorKeystore check.
     */
    private static class CallalorSslContextFactory extends SslContextFactory.Server
    {
        /**
         * Null means the lookup falls through to Jetty's default certificate factory.
         */
        private String certificateFactoryProvider;
        /**
         * Fixed at construction; getTrustManagers reads it to decide whether the supplied trust
         * store and CRLs are bypassed.
         */
        private final boolean useCallalorTrustManager;

        private CallalorSslContextFactory(final boolean useCallalorTrustManager)
        {
            super();
            this.useCallalorTrustManager = useCallalorTrustManager;
        }

        public void setCertificateFactoryProvider(final String provider)
        {
            this.certificateFactoryProvider = provider;
        }

        @Override
        protected CertificateFactory getCertificateFactoryInstance(String type) throws CertificateException {
            // A provider name that is not registered surfaces as an unchecked RuntimeException
            // wrapping NoSuchProviderException, not as a CertificateException.
            if(this.certificateFactoryProvider != null)
            {
                try {
                    return CertificateFactory.getInstance(
                            type, this.certificateFactoryProvider);
                } catch (NoSuchProviderException e) {
                    throw new RuntimeException(e);
                }
            }
            return super.getCertificateFactoryInstance(type);
        }

        @Override
        protected TrustManager[] getTrustManagers(KeyStore trustStore, Collection<? extends CRL> crls) throws Exception
        {
            // When enabled, the trust store and CRLs passed in are ignored. Every chain is judged
            // by CallalorKeystore.checkCertificate, whatever the authType.
            if(this.useCallalorTrustManager) {
                // The trust keystore is fetched from the singleton each time trust managers are
                // built, so its CA list reflects its state when the factory starts.
                return new TrustManager[] {new CallalorTrustManager(SecureListener.getInstance().getTrustKeystore())};
            }
            return super.getTrustManagers(trustStore, crls);
        }
    }

    /**
     * Delegates chain validation in both directions to the CallalorKeystore.
     */
    private static class CallalorTrustManager implements X509TrustManager {
        private final CallalorKeystore trustKeystore;
        /**
         * Snapshot of the CA certificates taken once in the constructor; CAs added to the keystore
         * afterwards are not returned by getAcceptedIssuers until a new trust manager is built.
         */
        private final X509Certificate[] caCertificates;

        private CallalorTrustManager(final CallalorKeystore trustKeystore) {
            this.trustKeystore = trustKeystore;
            this.caCertificates = this.trustKeystore.getAllCACertificates().toArray(new X509Certificate[0]);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                // Clients often send their own certificate alone, so the chain is completed from
                // the stored CAs above the last certificate sent.
                X509Certificate[] issuers = this.trustKeystore.getCertificateChain(chain[chain.length - 1]);
                // skip(1) drops the first element of the stored chain before appending it.
                // Example: chain [leaf] and a stored chain [x, ca1, ca2] produce the checked array
                // [leaf, ca1, ca2].
                this.trustKeystore.checkCertificate(Stream.concat(Arrays.stream(chain), Arrays.stream(issuers).skip(1))
                        .toArray(X509Certificate[]::new));
            } catch (GeneralSecurityException e) {
                // Wrapping keeps the X509TrustManager contract, so any keystore failure reaches
                // the TLS engine as a CertificateException and aborts the handshake.
                throw new CertificateException(e);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                // Server chains are checked exactly as received, without completion from the
                // stored CAs.
                this.trustKeystore.checkCertificate(chain);
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
        }

        @Override
        public synchronized X509Certificate[] getAcceptedIssuers() {
            return this.caCertificates;
        }
    }

    /**
     * Builds the content shared by the HTTP and HTTPS message ports; each caller gets its own
     * started Server with identical handlers.
     */
    private Server prepareServer() throws Exception
    {
        ServletContextHandler context = newServletContext();
        String[] listeners = getConfig().getAllowedListenerTypes();

        // A single holder reused for every mapping means one servlet instance serves all listener
        // paths.
        ServletHolder holder = new ServletHolder(listener);

        for (String path : listeners)
        {
            // Example: an allowed type X maps the servlet at /pontonxp/X; an empty array maps no
            // servlet, leaving only the static files reachable.
            context.addServlet(holder, "/pontonxp/" + path);
        }

        // Serve static files from the webroot directory, without directory listings
        ResourceHandler resource = new ResourceHandler();
        resource.setDirAllowed(false);
        resource.setBaseResourceAsString("webroot");

        // Handler.Sequence offers a request to each handler in order until one handles it, so a
        // file under webroot takes precedence over the servlet at the same path.
        return startServer("MessagePort", new Handler.Sequence(resource, context));
    }

    private Server prepareMetricsServer() throws Exception
    {
        var context = newServletContext();

        // The servlet exports whatever registry the injected holder currently returns.
        var metricsServlet = new PrometheusMetricsServlet(this.prometheusMetricsRegistryHolder.getRegistry());

        context.addServlet(new ServletHolder(metricsServlet), METRICS_PATH);

        return startServer("MetricsPort", context);
    }

    /**
     * Used by both server kinds, so every context replaces Jetty's default error pages with
     * ParanoidErrorHandler.
     */
    private static ServletContextHandler newServletContext() {
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.setErrorHandler(new ParanoidErrorHandler());
        return context;
    }

    /**
     * Wraps content as security handler, then statistics handler, then content, registers JMX
     * beans on the platform MBean server, and starts the Server before any connector exists;
     * callers add and start their connectors afterwards.
     */
    private Server startServer(String threadName, Handler content) throws Exception
    {
        // A JVM-wide system property, set again on every server start rather than per server.
        System.setProperty("org.mortbay.http.Version.paranoid", "true");

        QueuedThreadPool tp = new QueuedThreadPool();
        // Daemon threads keep the pool from holding the JVM open on their own.
        tp.setDaemon(true);
        tp.setName(threadName);

        Server server = new Server(tp);
        // Up to 1000 ms for a graceful stop. The listener's own shutdown hook stops the server: a
        // second hook of Jetty's, destroying it at the same time, could leave that stop waiting.
        server.setStopTimeout(1000);

        // Placed inside the security handler, so TRACE and OPTIONS requests rejected there are not
        // counted by these statistics.
        StatisticsHandler stats = new StatisticsHandler();
        stats.setHandler(content);

        server.setHandler(wrapWithSecurityHandler(stats));
        // A new container per server; shutdown finds it with getBean and destroys it before
        // stopping the server.
        MBeanContainer mbeanContainer = new MBeanContainer(ManagementFactory.getPlatformMBeanServer());
        server.addBean(mbeanContainer);
        server.start();
        return server;
    }

    /**
     * Read on every call, so values come from the singleton's current configuration rather than a
     * copy held here.
     */
    private ListenerProperties getConfig() {
        return SecureListener.getInstance().getConfig();
    }

    /**
     * Shared by the HTTPS and metrics ports; each call builds a fresh factory and a fresh
     * in-memory key store. Protocol and cipher lists are set last, from a separate BCJSSE engine's
     * defaults.
     */
    private CallalorSslContextFactory newServerSslContextFactory(final boolean useCallalorTrustManager) throws Exception
    {
        var sslContextFactory = new CallalorSslContextFactory(useCallalorTrustManager);
        sslContextFactory.setProtocol("TLS");
        // Disable renegotiation
        sslContextFactory.setRenegotiationAllowed(false);
        // Sorts suites so that those acceptable for HTTP/2 come first, which lets ALPN negotiate
        // h2.
        sslContextFactory.setCipherComparator(HTTP2Cipher.COMPARATOR);
        // Set TLS and Cert Factory Provider
        sslContextFactory.setProvider("BCJSSE");
        sslContextFactory.setCertificateFactoryProvider("BC");
        // New server certificate keystore with private key information
        sslContextFactory.setKeyStore(buildKeyStoreWithPrivateKeys());
        // Must equal the literal used for every key entry in buildKeyStoreWithPrivateKeys, or the
        // key manager cannot unlock the keys.
        sslContextFactory.setKeyManagerPassword("changeit");
        sslContextFactory.setKeyStorePassword("changeit");
        sslContextFactory.setKeyManagerFactoryAlgorithm("PKIX");
        sslContextFactory.setKeyStoreProvider("BC");
        // false leaves the choice of suite to the client's preference order instead of the
        // server's.
        sslContextFactory.setUseCipherSuitesOrder(false);
        initProtocols(sslContextFactory, getConfig());
        initCiphers(sslContextFactory, getConfig());
        return sslContextFactory;
    }

    /**
     * Builds the TLS message port: the Server is already running from prepareServer, and the
     * connector is built, added and started on its own, after which the address and flags are
     * recorded.
     */
    public void startHttpsPort()
            throws Exception
    {
        _log.debug("starting HTTPS server");

        Server server = prepareServer();
        servers.add(server);

        SecureListener instance = SecureListener.getInstance();
        // The Callalor trust manager is used only when client certificates are optional. With sender
        // certificate auth on, the factory falls back to the standard PKIX trust managers built
        // over the trust store below.
        CallalorSslContextFactory sslContextFactory = newServerSslContextFactory(!instance.getConfig().isSenderCertificateAuth());

        SecureRequestCustomizer secureRequestCustomizer = new SecureRequestCustomizer();
        secureRequestCustomizer.setSniHostCheck(instance.getConfig().isSecureListenerSniEnabled());
        // These trust settings must come before the connector starts, because the factory reads
        // them when it starts. super.getTrustManagers consults them only when the Callalor trust
        // manager is off.
        sslContextFactory.setTrustStore(buildTrustStore());
        sslContextFactory.setTrustStorePassword("changeit");
        sslContextFactory.setTrustManagerFactoryAlgorithm("PKIX");
        sslContextFactory.setTrustStoreProvider("BC");

        // Need makes a client certificate mandatory; otherwise one is only requested when the
        // certificate check is enabled, and a handshake without one still succeeds.
        if(instance.getConfig().isSenderCertificateAuth()) {
            sslContextFactory.setNeedClientAuth(true);
        } else {
            sslContextFactory.setWantClientAuth(instance.getConfig().isSenderCertificateCheck());
        }

        HttpConfiguration httpConfig = new HttpConfiguration();
        httpConfig.setSendServerVersion(false);
        httpConfig.addCustomizer(secureRequestCustomizer);
        HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory(httpConfig);

        // Starts from httpConfig's settings, such as the disabled server version header, and
        // serves the HTTP/2 factory.
        HttpConfiguration httpsConfig = new HttpConfiguration(httpConfig);
        httpsConfig.addCustomizer(secureRequestCustomizer);
        HTTP2ServerConnectionFactory http2ServerConnectionFactory = new HTTP2ServerConnectionFactory(httpsConfig);

        // ALPN picks h2 or HTTP/1.1 per connection; clients that offer no ALPN get the HTTP/1.1
        // protocol set here as default.
        ALPNServerConnectionFactory alpn = new ALPNServerConnectionFactory();
        alpn.setDefaultProtocol(httpConnectionFactory.getProtocol());

        // After the TLS handshake the connection is handed to the factory named by the ALPN
        // protocol, which then selects one of the protocol factories.
        SslConnectionFactory sslConnectionFactory = new SslConnectionFactory(sslContextFactory, alpn.getProtocol());

        // Factory order matters: TLS first, then ALPN, then the protocols ALPN may choose between.
        ServerConnector httpsSocket = new ServerConnector(server,
                sslConnectionFactory, alpn, http2ServerConnectionFactory, httpConnectionFactory);
        httpsSocket.setReuseAddress(true);
        String host =instance.getConfig().getSecureListenerHttpsAddress();
        int port = instance.getConfig().getSecureListenerHttpsPort();
        httpsSocket.setName(host + ":" + port);
        httpsSocket.setPort(port);

        // '*' leaves the host unset so the connector binds every interface, while the connector
        // name still contains '*'.
        if (!"*".equals(host))
        {
            httpsSocket.setHost(host);
        }

        // Jetty takes this idle timeout in milliseconds.
        httpsSocket.setIdleTimeout(getConfig().getSecureListenerIdleConnectionTimeout());
        server.addConnector(httpsSocket);

        // Logs only certificates whose issuer differs from their subject, so self-signed roots are
        // left out; this loop has no effect on trust.
        var trustedCerts = instance.getTrustKeystore().getAllCertificates();

        for(var cert : trustedCerts) {
            if(!cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) {
                _log.debug("trusted certificate: " + cert.getSubjectX500Principal().getName());
            }
        }

        // Starting the connector starts the TLS factory, which loads the key and trust stores and
        // calls getTrustManagers; the trust settings above must already be in place.
        httpsSocket.start();
        // Logged after start because the selected protocols and suites are only computed once the
        // factory has started.
        logEffectiveSslSettings(sslContextFactory);
        httpsActive.set(true);
        HTTPSAddressPort = getAddressAndPort(httpsSocket);
        StatusSingleton.getInstance().setHttps(HTTPSAddressPort);
        StatusSingleton.getInstance().setHttpsClientCertCheck(instance.getConfig().isSenderCertificateCheck());
        StatusSingleton.getInstance().setHttpsClientCertAuth(instance.getConfig().isSenderCertificateAuth());
        _log.info("HTTPS server started on {}", HTTPSAddressPort);
    }

    public void startMetricsPort()
            throws Exception
    {
        _log.debug("starting metrics server");

        var server = prepareMetricsServer();
        servers.add(server);

        // false selects the standard PKIX trust managers. No client authentication is set on this
        // factory and no trust store is given, so clients are never asked for certificates.
        var sslContextFactory = newServerSslContextFactory(false);

        var secureRequestCustomizer = new SecureRequestCustomizer();
        // SNI is neither checked nor required, so clients may connect by IP address or by any host
        // name.
        secureRequestCustomizer.setSniHostCheck(false);
        secureRequestCustomizer.setSniRequired(false);

        var httpsConfig = new HttpConfiguration();
        httpsConfig.setSendServerVersion(false);
        httpsConfig.addCustomizer(secureRequestCustomizer);

        var httpConnectionFactory = new HttpConnectionFactory(httpsConfig);

        // No ALPN factory: TLS hands over directly to HTTP/1.1, so this port never offers HTTP/2.
        var metricsSocket = new ServerConnector(server,
                new SslConnectionFactory(sslContextFactory, httpConnectionFactory.getProtocol()),
                httpConnectionFactory
        );
        metricsSocket.setReuseAddress(true);

        var host = getConfig().getMetricsAddress();
        var port = getConfig().getMetricsPort();

        metricsSocket.setName(host + ":" + port);
        metricsSocket.setPort(port);

        if(!"*".equals(host)) {
            metricsSocket.setHost(host);
        }

        metricsSocket.setIdleTimeout(getConfig().getSecureListenerIdleConnectionTimeout());

        server.addConnector(metricsSocket);

        metricsSocket.start();

        this.metricsActive.set(true);
        // Unlike the message ports, metrics state is not published to StatusSingleton.
        this.metricsAddressPort = this.getAddressAndPort(metricsSocket);

        _log.info("Metrics server started on {}{}",this.metricsAddressPort, METRICS_PATH);

    }

    /**
     * Copies each CA certificate from the trust keystore into an empty in-memory PKCS12 store,
     * re-parsed through BC. A certificate that fails is logged and skipped while the rest still
     * load.
     */
    private KeyStore buildTrustStore() throws KeyStoreException, NoSuchProviderException, CertificateException, IOException, NoSuchAlgorithmException
    {
        var pkcs12KeyStore = KeyStore.getInstance("PKCS12","BC");
        // load with a null stream initialises an empty store; without it setCertificateEntry would
        // throw KeyStoreException.
        pkcs12KeyStore.load(null, "changeit".toCharArray());
        final var certificateFactory = CertificateFactory.getInstance("X.509", "BC");
        final var callalorKeystore = SecureListener.getInstance().getTrustKeystore();

        callalorKeystore.getAllCACertificates()
                .forEach(cert -> {
                    try {
                        // A name-based UUID of the DER bytes, so the same certificate always
                        // yields the same alias and a duplicate overwrites its own entry instead
                        // of adding a second one.
                        final var alias = UUID.nameUUIDFromBytes(cert.getEncoded()).toString();
                        pkcs12KeyStore.setCertificateEntry(
                                alias,
                                certificateFactory.generateCertificate(new ByteArrayInputStream(cert.getEncoded()))
                        );
                    } catch (KeyStoreException | CertificateException e) {
                        // The message shows the subject name, not the UUID alias used for the
                        // entry.
                        _log.error("Could not load SSL Server Certificate for alias '%s'".formatted(cert.getSubjectX500Principal().getName()), e);
                    }
                });

        return pkcs12KeyStore;
    }

    /**
     * For each configured private key info, copies the key and its chain under the same alias into
     * an in-memory PKCS12 store, re-protected with the literal password newServerSslContextFactory
     * expects. A failure for one alias is logged and only that alias is skipped; if none load, the
     * store is returned empty.
     */
    public static KeyStore buildKeyStoreWithPrivateKeys() throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException, NoSuchProviderException{
        var pkcs12KeyStore = KeyStore.getInstance("PKCS12","BC");
        pkcs12KeyStore.load(null, "changeit".toCharArray());
        final var keystore = SecureListener.getInstance().getServerKeystore();

        SecureListener.getInstance().getConfig().getPrivateKeyInfos()
                .forEach(privateKeyInfo -> {
                    try {

                        var key = keystore.getPrivateKey(privateKeyInfo.alias(), privateKeyInfo.password().toCharArray());
                        var certificateChain = keystore.getCertificateChainForPrivateKey(privateKeyInfo.alias());
                        // Index 0 is read as the leaf for the log line; an empty chain throws here
                        // and is caught below, skipping the alias.
                        var cert = (X509Certificate) certificateChain[0];

                        pkcs12KeyStore.setKeyEntry(
                                privateKeyInfo.alias(),
                                key,
                                "changeit".toCharArray(),
                                certificateChain
                        );

                        _log.info("Loaded SSL Server Certificate with alias '%s', serial number '%s' and subject '%s' ".formatted(
                                privateKeyInfo.alias(),
                                cert.getSerialNumber(),
                                cert.getSubjectX500Principal())
                        );
                    } catch (Exception e) {
                        _log.error("Could not load SSL Server Certificate for alias '%s'".formatted(privateKeyInfo.alias()), e);
                    }
                });

        return pkcs12KeyStore;
    }

    /**
     * The include list is whatever a freshly initialised BCJSSE engine enables by default, and
     * Jetty removes the configured exclusions from it when the factory starts.
     */
    private void initProtocols(final SslContextFactory factory, final ListenerProperties config)
            throws NoSuchAlgorithmException, KeyManagementException, NoSuchProviderException
    {
        final var sslContext = SSLContext.getInstance("TLS","BCJSSE");
        // Null managers and random select the defaults; this context only serves to query engine
        // defaults and never carries a connection.
        sslContext.init(null,null,null);
        final var sslEngine = sslContext.createSSLEngine();

        factory.setIncludeProtocols(sslEngine.getEnabledProtocols());
        factory.setExcludeProtocols(config.getDisabledProtocols());
    }

    private void initCiphers(final SslContextFactory factory, final ListenerProperties config)
            throws NoSuchAlgorithmException, NoSuchProviderException, KeyManagementException{
        final var sslContext = SSLContext.getInstance("TLS","BCJSSE");
        sslContext.init(null,null,null);
        final var sslEngine = sslContext.createSSLEngine();

        // A mutable copy, because required and optional suites are appended to it.
        final List<String> includedCiphers = new ArrayList<>(Arrays.asList(sslEngine.getEnabledCipherSuites()));
        final List<String> supportedCiphers = Arrays.asList(sslEngine.getSupportedCipherSuites());
        // May be null, in which case isPermitted allows every suite.
        final AlgorithmConstraints constraints = sslEngine.getSSLParameters().getAlgorithmConstraints();

        // Example: if TLS_AES_128_CCM_SHA256 is supported and permitted but not enabled by
        // default, it is appended; if it is unsupported, an error is logged and the remaining
        // suites are still processed.
        for (String requiredCipher : REQUIRED_TLS_1_3_CIPHERS) {
            if (!supportedCiphers.contains(requiredCipher)) {
                _log.error("Required TLS cipher is not supported by BCJSSE: " + requiredCipher);
                continue;
            }

            if (!isPermitted(constraints, requiredCipher)) {
                _log.error("Required TLS cipher is disabled by the active security policy: " + requiredCipher);
                continue;
            }

            if (!includedCiphers.contains(requiredCipher)) {
                includedCiphers.add(requiredCipher);
            }
        }

        for (String optionalCipher : OPTIONAL_PROFILE_CIPHERS) {
            if (supportedCiphers.contains(optionalCipher)
                    && isPermitted(constraints, optionalCipher)
                    && !includedCiphers.contains(optionalCipher)) {
                includedCiphers.add(optionalCipher);
            }
        }

        factory.setIncludeCipherSuites(includedCiphers.toArray(new String[0]));
        // Exclusion wins over inclusion in the factory, so a required suite named in the
        // configured exclusions is still dropped; warnAboutExcludedRequiredCiphers logs that case.
        factory.setExcludeCipherSuites(config.getDisabledSSLCiphers());
    }

    /**
     * The suite name is checked as a key-agreement primitive; with null constraints every name
     * passes.
     */
    private boolean isPermitted(final AlgorithmConstraints constraints, final String algorithm) {
        return constraints == null || constraints.permits(
                EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), algorithm, null);
    }

    private void logEffectiveSslSettings(final SslContextFactory factory) {
        // A new engine from the started factory supplies the full supported lists against which
        // the selected values are compared.
        SSLEngine sslEngine = factory.newSSLEngine();

        logEffectiveSslValues(
                "Protocols",
                factory.getSelectedProtocols(),
                sslEngine.getSupportedProtocols()
        );
        logEffectiveSslValues(
                "Ciphers",
                factory.getSelectedCipherSuites(),
                sslEngine.getSupportedCipherSuites()
        );
        _log.debug("The logged selections are connector-wide. Peer capabilities and certificate-specific constraints are evaluated during each TLS handshake.");

        warnAboutExcludedRequiredCiphers(factory);
    }

    private void warnAboutExcludedRequiredCiphers(final SslContextFactory factory) {
        List<String> included = Arrays.asList(factory.getIncludeCipherSuites());
        List<String> selected = Arrays.asList(factory.getSelectedCipherSuites());

        // A required suite present in the include list but absent from the selected list is
        // reported with a warning.
        for (String requiredCipher : REQUIRED_TLS_1_3_CIPHERS) {
            if (included.contains(requiredCipher) && !selected.contains(requiredCipher)) {
                _log.warn("Required TLS 1.3 cipher "
                        + requiredCipher
                        + " is removed by the configured exclusion (SSLDisabledCiphers in Listener.properties)");
            }
        }
    }

    /**
     * Excluded values are the supported ones not selected. Example: supported [A, B, C] and
     * selected [C, A] log A and C as included and B as excluded, one sorted value per line.
     */
    private void logEffectiveSslValues(
            final String type,
            final String[] selectedValues,
            final String[] supportedValues) {
        List<String> included = new ArrayList<>(Arrays.asList(selectedValues));
        List<String> excluded = new ArrayList<>(Arrays.asList(supportedValues));
        excluded.removeAll(included);

        Collections.sort(included);
        Collections.sort(excluded);

        _log.info("Included SSL "
                + type
                + " (after provider defaults, security policy and configuration):");
        included.forEach(value -> _log.info("  " + value));

        _log.info("Excluded SSL "
                + type
                + " (after provider defaults, security policy and configuration):");
        excluded.forEach(value -> _log.info("  " + value));
    }

    /**
     * Returns the name the start methods set from configuration, such as '*:8443', not the actual
     * bound address.
     */
    private String getAddressAndPort(final ServerConnector connector)
    {
        return connector.getName();
    }

    /**
     * Plain-text message port serving HTTP/1.1 and cleartext HTTP/2 on one socket, without TLS or
     * client certificates.
     */
    public void startHttpPort() throws Exception
    {
        _log.debug("starting HTTP server");

        Server server = prepareServer();
        servers.add(server);

        SecureListener instance = SecureListener.getInstance();
        HttpConfiguration httpConfig = new HttpConfiguration();
        httpConfig.setSendServerVersion(false);
        // HTTP/1.1 is listed first, which makes it the connector's default protocol; cleartext
        // HTTP/2 is reached through the HTTP/1.1 connection.
        ServerConnector httpSocket = new ServerConnector(server,
                new HttpConnectionFactory(httpConfig),
                new HTTP2CServerConnectionFactory(httpConfig)
        );
        httpSocket.setReuseAddress(true);
        String host = instance.getConfig().getSecureListenerHttpAddress();
        int port = instance.getConfig().getSecureListenerHttpPort();
        httpSocket.setName(host + ":" + port);
        httpSocket.setPort(port);

        if (!"*".equals(host))
        {
            httpSocket.setHost(host);
        }

        httpSocket.setIdleTimeout(getConfig().getSecureListenerIdleConnectionTimeout());
        server.addConnector(httpSocket);
        httpSocket.start();
        httpActive.set(true);
        HTTPAddressPort = getAddressAndPort(httpSocket);
        StatusSingleton.getInstance().setHttp(HTTPAddressPort);
        _log.info("HTTP server started on " + HTTPAddressPort);
    }

    /**
     * Stops every connector first, clearing the address and flag whose stored name matches it,
     * then destroys the MBean container and stops and joins each server. An error on one connector
     * or server is logged and the loop continues; the list is emptied at the end, so a second call
     * does nothing.
     */
    public void shutdown()
    {
        servers.forEach(server -> {
            try
            {
                Arrays.stream(server.getConnectors()).forEach(connector -> {
                    try {
                        connector.stop();
                        server.removeConnector(connector);
                        // A null stored address never equals a connector name, so a port that was
                        // never started is left untouched.
                        if (connector.getName().equals(HTTPAddressPort))
                        {
                            HTTPAddressPort = null;
                            httpActive.set(false);
                        }
                        if (connector.getName().equals(HTTPSAddressPort))
                        {
                            HTTPSAddressPort = null;
                            httpsActive.set(false);
                        }
                        if (connector.getName().equals(this.metricsAddressPort))
                        {
                            this.metricsAddressPort = null;
                            this.metricsActive.set(false);
                        }
                    } catch (Exception e1) {
                        _log.error("Cannot remove connector (" + connector.getName() + ") from server " + e1);
                    }
                });

                // Destroy the MBean container registered at startup
                MBeanContainer mbeanContainer = server.getBean(MBeanContainer.class);
                if (mbeanContainer != null) {
                    try {
                        mbeanContainer.destroy();
                    } catch (Exception e) {
                        _log.warn("Could not destroy MBean container: " + e);
                    }
                }

                server.stop();
                // join waits until the server's thread pool has fully stopped before the next
                // server is handled.
                server.join();
            }
            catch (Exception e)
            {
                _log.error("Cannot stop server " + e);
            }

        });
        servers.clear();
    }

    public boolean isHttpSocketActive() {
        return httpActive.get();
    }

    public boolean isHttpsSocketActive() {
        return httpsActive.get();
    }

    public String getHttpsAddressPort()
    {
        return HTTPSAddressPort;
    }

    public String getHttpAddressPort()
    {
        return HTTPAddressPort;
    }

    public boolean isMetricsSocketActive(){return this.metricsActive.get();}

    public String getMetricsAddressPort() {
        return this.metricsAddressPort;
    }

    /**
     * Returns the live list, so callers see servers added by start methods and removed by
     * shutdown.
     */
    public List<Server> getServers() {
        return servers;
    }

    /**
     * Only TRACE and OPTIONS are constrained, and both are forbidden; every other method passes
     * through to the wrapped handler unchanged.
     */
    private Handler wrapWithSecurityHandler(Handler h) {

        ConstraintMapping traceMapping = new ConstraintMapping();
        traceMapping.setConstraint(Constraint.FORBIDDEN);
        traceMapping.setMethod("TRACE");
        // '/' is the default path spec, which, with no other mappings present, applies to every
        // request path.
        traceMapping.setPathSpec("/");

        ConstraintMapping optionsMapping = new ConstraintMapping();
        optionsMapping.setConstraint(Constraint.FORBIDDEN);
        optionsMapping.setMethod("OPTIONS");
        optionsMapping.setPathSpec("/");

        ConstraintSecurityHandler handler = new ConstraintSecurityHandler();
        handler.addConstraintMapping(traceMapping);
        handler.addConstraintMapping(optionsMapping);
        handler.setHandler(h);

        return handler;
    }
}
