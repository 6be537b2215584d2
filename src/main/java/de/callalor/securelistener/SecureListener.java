/*
 * Boots the listener process in two stages. A static block first sets logging and TLS system
 * properties, registers the crypto providers, builds the version string and fixes the config file
 * paths. The constructor then creates the Guice injector, reads the config, loads both keystores
 * and the FTP user file, publishes itself as the singleton, starts the websocket server and
 * finally starts the public HTTP/HTTPS/metrics, FTP and proxy services. Service start failures are
 * only logged, while any other startup failure triggers shutdown. The start, restart and shutdown
 * methods are synchronized on the instance and share the service fields.
 */
package de.callalor.securelistener;

import com.google.inject.Guice;
import com.google.inject.Injector;

import de.callalor.securelistener.administration.RestartDebouncer;
import de.callalor.securelistener.config.ListenerProperties;
import de.callalor.securelistener.ftp.FtpListener;
import de.callalor.securelistener.ftp.PropertiesUserManager;
import de.callalor.securelistener.listener.HTTPServer;
import de.callalor.securelistener.proxy.ProxyServer;
import de.callalor.securelistener.security.CallalorKeystore;
import de.callalor.securelistener.websocket.WebsocketModule;
import de.callalor.securelistener.websocket.WebsocketServer;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ftpserver.usermanager.SaltedPasswordEncryptor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SecureListener {

    public static final String CERT_ALIAS = "jetty";
    public static final String CONFIG_LISTENER_PROPERTIES;
    public static final String FTP_USERS_PROPERTIES;
    private static final String LISTENER_VERSION;
    /**
     * Matches runs of non-digits, including empty ones, so replaceAll strips every non-digit; a
     * build value of b-0042x becomes 0042.
     */
    private static final Pattern NON_DIGIT_PATTERN = Pattern.compile("\\D*");
    public static final String DEFAULT_KEYSTORE_PASSWORD = "changeit";
    /**
     * Base folder for config paths, taken from the CONFIG_FOLDER system property with config as
     * the default; getRealPath rewrites config/ paths onto it.
     */
    private static final File CONFIG_FOLDER;

    /**
     * Assigned by the constructor only after config, keystores and FTP users have loaded, so it
     * stays null if startup failed before that point.
     */
    private static SecureListener _instance;

    private CallalorKeystore _serverKeystore;
    private CallalorKeystore _trustKeystore;
    private PropertiesUserManager _ftpUserManager;
    /**
     * The four flags pair up per keystore: the server keystore's legacy file is forgotten only
     * after both its CA and non-CA lists were noted, and the trust keystore works the same way.
     * The two calls may come in either order, and the flags are never reset.
     */
    private final AtomicBoolean _serverCaCertificatesListed = new AtomicBoolean(false);
    private final AtomicBoolean _serverCertificatesListed = new AtomicBoolean(false);
    private final AtomicBoolean _clientCaCertificatesListed = new AtomicBoolean(false);
    private final AtomicBoolean _clientCertificatesListed = new AtomicBoolean(false);

    private ListenerProperties _config;

    private static final Logger LOG = LogManager.getLogger("Listener.Listener");

    private HTTPServer httpServer;

    private ProxyServer _proxy;

    private FtpListener _ftpListener;

    private Injector injector;

    private WebsocketServer websocketServer;

    private RestartDebouncer restartDebouncer;

    public static SecureListener getInstance() {
        return SecureListener._instance;
    }

    static {
        // Set during class initialization, before the constructor builds any service; an existing
        // jdk.tls.namedGroups value is kept, otherwise the listed brainpool and NIST curves are
        // used.
        System.setProperty("java.util.logging.manager", "org.apache.logging.log4j.jul.LogManager");
        System.setProperty("log4j.jul.LoggerAdapter", "org.apache.logging.log4j.jul.CoreLoggerAdapter");
        System.setProperty("jdk.tls.namedGroups", System.getProperty("jdk.tls.namedGroups",
                "brainpoolP256r1, brainpoolP256r1tls13, brainpoolP384r1tls13, brainpoolP512r1tls13, brainpoolP384r1, brainpoolP512r1, secp256r1, secp384r1"));
        // A failure here throws IllegalStateException, which surfaces as
        // ExceptionInInitializerError and stops the class from initializing.
        BouncyCastleProviderInitializer.initialize();
        String build;
        try {
            final ResourceBundle resource = ResourceBundle.getBundle("callalor-securelistener-version");
            final String versionString = resource.getString("callalor.version").trim();
            String buildString = resource.getString("callalor.buildnumber").trim();

            final Matcher m = NON_DIGIT_PATTERN.matcher(buildString);
            buildString = m.replaceAll("");

            build = versionString + " (Build " + buildString + ")";
        } catch (final Exception e) {
            build = "3.2.0 (unversioned Build)";
        }
        LISTENER_VERSION = build;

        final String configFolderString = System.getProperty("CONFIG_FOLDER", "config");
        CONFIG_FOLDER = new File(configFolderString);
        // Paths are built by joining strings with a slash, so -DCONFIG_FOLDER=/opt/sl gives
        // /opt/sl/Listener.properties.
        CONFIG_LISTENER_PROPERTIES = CONFIG_FOLDER.getPath() + "/Listener.properties";
        FTP_USERS_PROPERTIES = CONFIG_FOLDER.getPath() + "/ftpuser.properties";
    }

    public SecureListener() {
        try {
            String message = "********* Callalor X/P Listener V" + getVERSION() + " starting *********";
            System.out.println(message);
            LOG.info(message);

            // The injector comes first because readConfig, the services and the websocket server
            // are all obtained from it.
            this.injector = Guice.createInjector(new WebsocketModule());

            readConfig();
            message = "Loading keystores.";
            LOG.info(message);

            // Keystore locations and the password come from the config, so this call must follow
            // readConfig.
            loadKeystores();
            loadFtpUsers();

            // Published before the websocket server and services start, so getInstance returns
            // this object from then on.
            _instance = this;
            this.restartDebouncer = injector.getInstance(RestartDebouncer.class);

            startupWebsocket();

            // Public service failures are caught here so that the websocket server started above
            // keeps running for administration.
            try {
                startServices();
                message = "startup completed.";
            } catch (final Exception e) {
                LOG.error("Problem starting public services. Administration remains available for configuration updates.", e);
                message = "startup completed with service errors; administration remains available.";
            }

            LOG.info(message);
            System.out.println(message);
            // The hook is registered only after this point is reached; the outer catch calls
            // shutdown directly instead.
            Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown));
        } catch (final Throwable e) {
            LOG.error("Problem during startup ", e);
            System.out.println("Problem during startup, check log file.");
            shutdown();
        }
    }

    /**
     * Obtains a ListenerProperties from the injector and loads the listener properties file into
     * it; restartServices calls this to pick up changed settings.
     */
    public synchronized void readConfig() throws IOException {
        final File configFile = new File(CONFIG_LISTENER_PROPERTIES);
        LOG.info("Reading configuration file: {}", configFile.getAbsolutePath());
        this._config = injector.getInstance(ListenerProperties.class);
        this._config.readConfig(configFile, configFile);
    }

    public ListenerProperties getConfig() {
        return _config;
    }

    /**
     * All three starters run even if an earlier one fails. Their error strings are joined, and a
     * non-empty result is thrown as one Exception after the start time has already been recorded.
     */
    public synchronized void startServices() throws Exception {
        LOG.info("Starting services ... ");
        StatusSingleton.getInstance().setStartTime(System.currentTimeMillis());
        final StringBuilder buffer = new StringBuilder();
        final String secureListenerError = startupSecureListener();
        final String ftpListenerError = startupFtpListener();
        final String proxyError = startupProxy();

        if (!secureListenerError.isEmpty()) {
            buffer.append(secureListenerError);
        }

        if (!ftpListenerError.isEmpty()) {
            buffer.append(ftpListenerError);
        }

        if (!proxyError.isEmpty()) {
            buffer.append(proxyError);
        }

        if (buffer.length() == 0) {
            LOG.info("All services started.");
            return;
        }

        LOG.error("Not all Services started as expected.");
        throw new Exception(buffer.toString());
    }

    private void startupWebsocket() throws Exception {
        this.websocketServer = this.injector.getInstance(WebsocketServer.class);
        this.websocketServer.startup();
    }

    private void shutdownWebsocket() {
        if (this.websocketServer != null) {
            this.websocketServer.shutdown();
        }
    }

    /**
     * Obtains the FTP listener only when FTP is enabled and no listener is held. On failure, any
     * held listener is stopped and cleared so a later call starts from scratch. Returns an empty
     * string on success, otherwise a message prefixed with a newline.
     */
    private String startupFtpListener() {
        final StringBuilder errors = new StringBuilder();
        try {
            if (_config.isFtpListenerEnabled() && _ftpListener == null) {
                this._ftpListener = injector.getInstance(FtpListener.class);
            }
        } catch (final Exception e) {
            if (_ftpListener != null) {
                _ftpListener.stopFtpServer();
                _ftpListener = null;
            }
            LOG.error("could not configure FTP Listener.", e);

            errors.append('\n');
            errors.append("Error while starting up FTP Listener: ");
            errors.append(e.getMessage());
        }
        return errors.toString();
    }

    /**
     * Stops all public services, rereads the config, then tries startServices up to
     * getStartupRetries times, pausing one second after each attempt that fails. With 3 retries
     * and every attempt failing, it sleeps three times and throws IOException with the last
     * message. With 0 or fewer retries, nothing is started and nothing is thrown.
     */
    public synchronized void restartServices() throws IOException {
        this.shutdownServices();

        readConfig();

        String lastResult = null;
        for (int i = 1; i <= _config.getStartupRetries(); i++) {
            try {
                Thread.interrupted(); // make sure possible interrupt status is cleared
                startServices();
                lastResult = null;
                break;
            } catch (final Throwable e) {
                // log the Exception but do not abort
                LOG.warn(e.getMessage());
                lastResult = e.getMessage();
            }

            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (final InterruptedException e) {
                // Restoring the flag lets the loop go on; the next attempt clears it again before
                // starting services.
                Thread.currentThread().interrupt();
            }
        }

        if (lastResult != null) {
            throw new IOException(lastResult);
        }
    }

    /**
     * Public services stop first, then the restart debouncer, then the websocket server. The null
     * checks let this run after a startup that failed partway.
     */
    public synchronized void shutdown() {
        this.shutdownServices();
        if (this.restartDebouncer != null) {
            this.restartDebouncer.shutdown();
        }
        this.shutdownWebsocket();
    }

    /**
     * Each service is stopped on its own. The proxy and FTP fields are cleared only when their
     * stop succeeds, so a failed stop leaves the field set and the start methods will not create a
     * replacement.
     */
    public synchronized void shutdownServices() {
        LOG.info("shutting down services...");
        // HTTPServer is shut down only when it holds running servers.
        if (httpServer != null && !httpServer.getServers().isEmpty()) {
            httpServer.shutdown();
        }
        LOG.debug("SecureListener http/https service stopped.");

        if (this._proxy != null) {
            try {
                this._proxy.stopProxyPort();
                LOG.debug("Proxy services stopped.");
                _proxy = null;
            } catch (final InterruptedException ie) {
                Thread.currentThread().interrupt();
                LOG.fatal("Unable to stop the proxy service.");
            }
        }

        // Stop FTP Server
        if (this._ftpListener != null) {
            try {
                this._ftpListener.stopFtpServer();
                LOG.debug("SecureListener ftp(s) service stopped.");
                _ftpListener = null;
            } catch (final Exception e) {
                // log the failure but do not abort
                LOG.fatal("Unable to stop the SecureListener ftp(s) service.");
            }
        }

        StatusSingleton.getInstance().reset();
        LOG.info("Services were shut down.");
    }

    /**
     * Creates and starts a proxy only if the proxy is enabled and none is held; on failure the
     * half-started proxy is stopped and dropped. Returns an empty string on success.
     */
    public synchronized String startupProxy() {
        final StringBuilder errors = new StringBuilder();
        try {
            if (_config.isProxyEnabled() && _proxy == null) {
                _proxy = new ProxyServer();
                _proxy.startProxyPort();
            }
        } catch (final Exception e) {
            if (_proxy != null) {
                try {
                    _proxy.stopProxyPort();
                } catch (final InterruptedException e1) {
                    Thread.currentThread().interrupt();
                }
                _proxy = null;
            }
            // report the error but do not abort the SecureListener
            errors.append('\n');
            errors.append("Error while starting up ProxyServer: ").append(e.getMessage());
        }
        return errors.toString();
    }

    /**
     * Fetches an HTTPServer from the injector on every call and shuts down any servers it already
     * holds. It then starts each enabled port that is not yet active, recording each port's
     * failure separately so the remaining ports are still tried.
     */
    public synchronized String startupSecureListener() {
        final StringBuilder errors = new StringBuilder();

        httpServer = injector.getInstance(HTTPServer.class);

        try {
            if (!httpServer.getServers().isEmpty()) {
                try {
                    httpServer.shutdown();
                } catch (final Exception e) {
                    errors.append('\n');
                    errors.append("Error while stopping SecureListener HTTP/HTTPS: ");
                    errors.append(e);
                }
            }

            if (_config.isSecureListenerHttpEnabled() && !httpServer.isHttpSocketActive()) {
                try {
                    httpServer.startHttpPort();
                } catch (final Exception e) {
                    errors.append('\n');
                    errors.append("Error while starting up SecureListener HTTP Port: ");
                    errors.append(httpServer.getHttpAddressPort());
                    errors.append(" ");
                    errors.append(e);
                }
            }
            if (_config.isSecureListenerHttpsEnabled() && !httpServer.isHttpsSocketActive()) {
                try {
                    this.httpServer.startHttpsPort();
                } catch (final Exception e) {
                    errors.append('\n');
                    errors.append("Error while starting up SecureListener HTTPS Port: ");
                    errors.append(httpServer.getHttpsAddressPort());
                    errors.append("  ");
                    errors.append(e);
                }
            }
            if (_config.isMetricsEnabled() && !httpServer.isMetricsSocketActive()) {
                try {
                    httpServer.startMetricsPort();
                } catch (final Exception e) {
                    errors.append('\n');
                    errors.append("Error while starting up SecureListener metrics Port: ");
                    errors.append(_config.getMetricsAddress()).append(':').append(_config.getMetricsPort());
                    errors.append("  ");
                    errors.append(e);
                }
            }

        } catch (final Exception e) {
            errors.append("Error while starting up SecureListener: ").append(e.getMessage());
            errors.append('\n');
        }
        return errors.toString();
    }

    /**
     * Both keystore paths go through getRealPath, so config/ locations follow the CONFIG_FOLDER
     * property.
     */
    public synchronized void loadKeystores() throws GeneralSecurityException {
        // Both keystores are opened with the configured KeystorePassword.
        this._serverKeystore = new CallalorKeystore(new File(getRealPath(_config.getServerKeystoreLocation())), _config.getKeystorePassword());
        this._trustKeystore = new CallalorKeystore(new File(getRealPath(_config.getTrustKeystoreLocation())), _config.getKeystorePassword());
    }

    /**
     * Uses the FTP_USERS_PROPERTIES path fixed in the static block, so it does not depend on
     * readConfig.
     */
    public synchronized void loadFtpUsers() {
        this._ftpUserManager = new PropertiesUserManager(new SaltedPasswordEncryptor(), new File(FTP_USERS_PROPERTIES), "admin");
    }

    public PropertiesUserManager getFtpUserManager() {
        return this._ftpUserManager;
    }

    /**
     * Delegates to the user manager, so loadFtpUsers must have run first.
     */
    public void noteFtpUsersListed() {
        this._ftpUserManager.forgetLegacyFile();
    }

    /**
     * Only paths starting with config/ are remapped: with CONFIG_FOLDER set to /opt/sl,
     * config/server.jks becomes /opt/sl/server.jks. Other paths, and null, pass through unchanged.
     */
    public static String getRealPath(final String path) {
        if (path != null && path.startsWith("config/")) {
            return CONFIG_FOLDER.getPath() + path.substring("config".length());
        }
        return path;
    }

    public CallalorKeystore getServerKeystore() {
        return _serverKeystore;
    }

    public CallalorKeystore getTrustKeystore() {
        return _trustKeystore;
    }

    public void noteServerCaCertificatesListed() {
        this._serverCaCertificatesListed.set(true);
        if (this._serverCertificatesListed.get()) {
            this._serverKeystore.forgetLegacyFile();
        }
    }

    public void noteServerCertificatesListed() {
        this._serverCertificatesListed.set(true);
        if (this._serverCaCertificatesListed.get()) {
            this._serverKeystore.forgetLegacyFile();
        }
    }

    public void noteClientCaCertificatesListed() {
        this._clientCaCertificatesListed.set(true);
        if (this._clientCertificatesListed.get()) {
            this._trustKeystore.forgetLegacyFile();
        }
    }

    public void noteClientCertificatesListed() {
        this._clientCertificatesListed.set(true);
        if (this._clientCaCertificatesListed.get()) {
            this._trustKeystore.forgetLegacyFile();
        }
    }

    public static String getVERSION() {
        return LISTENER_VERSION;
    }

    /**
     * The constructor does all the work and catches its own failures, logging them and shutting
     * down instead of letting them propagate out of main.
     */
    public static void main(final String[] args) {
        new SecureListener();
    }
}
