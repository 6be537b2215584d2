/*
 * Builds and starts an Apache FtpServer when the object is constructed, using the
 * ListenerProperties held by the SecureListener instance. The STOR and STOU commands are replaced
 * by versions that receive the websocket adapter. One explicit-TLS control listener is set up,
 * with a data connection configuration that shares its SSL settings, a custom file system and the
 * listener's FTP user manager. The SSL setup loads the in-memory server keys from HTTPServer and
 * enables every supported cipher suite that matches no configured disabled pattern. If start
 * fails, the server is stopped and the exception rethrown, and stopFtpServer stops a running
 * server.
 */
package de.callalor.securelistener.ftp;

import de.callalor.securelistener.SecureListener;
import de.callalor.securelistener.config.ListenerProperties;
import de.callalor.securelistener.ftp.filesystem.ListenerFileSystemFactory;
import de.callalor.securelistener.listener.HTTPServer;
import de.callalor.securelistener.websocket.ftpforwarding.FtpToWebsocketAdapter;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;

import javax.inject.Inject;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ftpserver.DataConnectionConfiguration;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.CommandFactory;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.ssl.impl.DefaultSslConfiguration;

/**
 * Starts the FTP(s) listener
 * 
 */
public class FtpListener 
{
    private static final Log _log = LogFactory.getLog("Listener.FTPListener");
    /**
     * Set once createServer returns. It is null again after stopFtpServer, which makes later stop
     * calls do nothing.
     */
    private FtpServer _ftpServer;

    /**
     * init
     * @throws Exception 
     */
    @Inject
    public FtpListener(FtpToWebsocketAdapter websocketAdapter) throws Exception
    {
        _log.debug("starting up FTP Listener");
        // getInstance stays null until the SecureListener constructor has loaded config, keystores
        // and FTP users. Constructing this class before that throws a NullPointerException here.
        ListenerProperties ftpProperties = SecureListener.getInstance().getConfig(); 

        // create ftp server factory
        FtpServerFactory serverFactory = new FtpServerFactory();

        // override CommandFactory for specific behavior
        CommandFactoryFactory commandFactoryFactory = new CommandFactoryFactory();
        // Both replacement commands get the same adapter instance. Other FTP commands keep the
        // factory's built-in handlers.
        commandFactoryFactory.addCommand("STOR", new STOR(websocketAdapter));
        commandFactoryFactory.addCommand("STOU", new STOU(websocketAdapter));
        CommandFactory commandFactory = commandFactoryFactory.createCommandFactory();
        serverFactory.setCommandFactory(commandFactory);

        // create a listener factory
        ListenerFactory factory = new ListenerFactory();

        // set the address and port of the listener
        String ftpAddress = ftpProperties.getFtpListenerAddress();
        // A null address or "*" skips setServerAddress and leaves the library's default binding.
        // The same rule applies to the active local and passive data addresses below.
        if (ftpAddress != null && !"*".equals(ftpAddress))
        {
            factory.setServerAddress(ftpAddress);
        }
        factory.setPort(ftpProperties.getFtpListenerPort());

        // define ssl configuration
        SslConfiguration sslConfiguration = buildSslConfiguration(ftpProperties);        
        factory.setSslConfiguration(sslConfiguration);
        // Explicit mode: the control connection starts in plain text, and TLS is negotiated on
        // request rather than at connect time.
        factory.setImplicitSsl(false);

        // create data connection configuration
        DataConnectionConfiguration dataConnectionConfiguration = buildDataConnectionConfiguration(ftpProperties, sslConfiguration);
        factory.setDataConnectionConfiguration(dataConnectionConfiguration);

        // replace the default listener
        serverFactory.addListener("default", factory.createListener());

        // replace the default file system factory
        FileSystemFactory fileSystemFactory = new ListenerFileSystemFactory();
        serverFactory.setFileSystem(fileSystemFactory);

        // the listener's users, as updateFtpUsersConfig sets them
        serverFactory.setUserManager(SecureListener.getInstance().getFtpUserManager());

        // start server
        this._ftpServer = serverFactory.createServer();
        try
        {
            // createServer has already run, so _ftpServer is non-null here and the catch below can
            // stop it.
            this._ftpServer.start();
            _log.info("FTP Listener started on " + ftpProperties.getFtpListenerAddress() 
                    + ":" + ftpProperties.getFtpListenerPort());
        }
        catch (Exception e)
        {
            // if there is an exception we need to stop the server once again
            stopFtpServer();
            // The exception is rethrown after cleanup. SecureListener.startupFtpListener catches
            // it and turns it into an error line, and it never receives this half-built object.
            _log.error("FTP Listener couldnt start. ", e);
            throw e;
        }    
    }

    /**
     * Builds the FTP data connection configuration
     * 
     * @param ftpProperties
     * @param sslConfiguration
     * @return DataConnectionConfiguration
     */
    private DataConnectionConfiguration buildDataConnectionConfiguration(ListenerProperties ftpProperties,
            SslConfiguration sslConfiguration)
    {
        // create data connection configuration
        DataConnectionConfigurationFactory connectionConfigurationFactory = new DataConnectionConfigurationFactory();

        // set explicit mode
        connectionConfigurationFactory.setImplicitSsl(false);

        // set ssl configuration
        connectionConfigurationFactory.setSslConfiguration(sslConfiguration);

        // maximum idle time of the data connection in seconds
        connectionConfigurationFactory.setIdleTime(10);

        // set active mode
        connectionConfigurationFactory.setActiveEnabled(ftpProperties.isFtpDataConnectionActiveModeAllowed());

        // set active local address
        String dataConnectionActiveLocalAddress = ftpProperties.getFtpDataConnectionActiveLocalAddress();
        // Only a specific address is passed on. Otherwise the active-mode local address is left at
        // the library default.
        if (dataConnectionActiveLocalAddress != null && !"*".equals(dataConnectionActiveLocalAddress))
        {
            connectionConfigurationFactory.setActiveLocalAddress(dataConnectionActiveLocalAddress);
        }

        // set active local port
        connectionConfigurationFactory.setActiveLocalPort(ftpProperties.getFtpDataConnectionActiveLocalPort());

        // set passive address
        String dataConnectionAddress = ftpProperties.getFtpDataConnectionAddress();
        // As above, the passive address is set only when it is neither null nor "*".
        if (dataConnectionAddress != null && !"*".equals(dataConnectionAddress))
        {
            connectionConfigurationFactory.setPassiveAddress(dataConnectionAddress);
        }

        // set passive port range
        connectionConfigurationFactory.setPassivePorts(ftpProperties.getFtpDataConnectionPorts());

        // The returned configuration carries the same SslConfiguration as the control listener, so
        // data channels use the same keys, protocols and ciphers.
        return connectionConfigurationFactory.createDataConnectionConfiguration();
    }

    /**
     * Builds the SSL Configuration 
     * 
     * @param ftpProperties
     * @return SslConfiguration
     */
    private SslConfiguration buildSslConfiguration(ListenerProperties ftpProperties) throws Exception
    {
        // define the ssl configuration
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        // Both protocol names are enabled on each engine, so clients may negotiate TLS 1.3 or 1.2.
        ssl.setSslProtocol("TLSv1.3", "TLSv1.2"); // FtpServer enables these names on the engine

        // init ciphers
        initCiphers(ssl, ftpProperties);

        // the same in-memory server keys that HTTPS loads
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("PKIX");
        // The key password is a fixed literal, the same text as
        // SecureListener.DEFAULT_KEYSTORE_PASSWORD, not the configured KeystorePassword.
        keyManagerFactory.init(HTTPServer.buildKeyStoreWithPrivateKeys(), "changeit".toCharArray());
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("PKIX");
        // Initializing with a null KeyStore makes the trust manager use the JDK's default trust
        // store.
        trustManagerFactory.init((KeyStore) null);
        // Client auth, protocols and cipher suites are read back from the factory, so the settings
        // made above reach the built configuration.
        return new DefaultSslConfiguration(keyManagerFactory, trustManagerFactory,
                ssl.getClientAuth(), ssl.getSslProtocols(), ssl.getEnabledCipherSuites(), null);
    }

    /**
     * initializes allowed ciphers
     * 
     * @param factory
     * @param config
     */
    private void initCiphers(SslConfigurationFactory factory, ListenerProperties config)
        throws NoSuchAlgorithmException
    {
        // The candidates are the suites supported by a default SSLContext engine, not only those
        // enabled by default.
        String[] allCiphers = SSLContext.getDefault().createSSLEngine().getSupportedCipherSuites();
        String[] disabledCiphers = config.getDisabledSSLCiphers();

        ArrayList<String> includedCiphers = new ArrayList<String>();
        ArrayList<String> excludedCiphers = new ArrayList<String>();

        for(int i = 0; i < allCiphers.length; i++)
        {
            boolean exclude = false;
            for(int j = 0; j < disabledCiphers.length; j++)
            {
                // String.matches needs the whole name to match the pattern. For example,
                // ".*_CBC_.*" excludes TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256, but "CBC" alone
                // excludes nothing. The loop goes on after a match, and the result is the same
                // either way.
                if (allCiphers[i].matches(disabledCiphers[j]))
                {
                    exclude = true;
                }
            }
            if (exclude)
            {
                excludedCiphers.add(allCiphers[i]);
            }
            else
            {
                includedCiphers.add(allCiphers[i]);
            }
        }

        _log.info("Included SSL Ciphers:");
        // The enabled list keeps the engine's order. Sorting happens afterwards and changes only
        // the log output. With no disabled patterns, every supported suite is enabled.
        factory.setEnabledCipherSuites(includedCiphers.toArray(new String[0]));

        Collections.sort(includedCiphers);
        for (String included : includedCiphers)
        {
            _log.info("  " + included);
        }

        _log.info("Excluded SSL Ciphers:");
        Collections.sort(excludedCiphers);
        for (String excluded : excludedCiphers)
        {
            _log.info("  " + excluded);
        }
    }

    /**
     * stops ftp server
     */
    public void stopFtpServer()
    {
        // This guard lets the constructor's failure path and SecureListener's shutdown both call
        // here without stopping the server twice.
        if (this._ftpServer != null)
        {
            this._ftpServer.stop();
            this._ftpServer = null;
        }
    }
}
