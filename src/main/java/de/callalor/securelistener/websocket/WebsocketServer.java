/*
 * Builds and runs an embedded Jetty server that serves a probe servlet plus the websocket
 * endpoints /config and /data on a configured host and port, over TLS or plain HTTP as the
 * listener properties say. startup first calls createServer, which sets up the thread pool,
 * connector and request log, then adds JMX, the servlet context, a statistics handler and the
 * websocket container before starting. If any of that throws, startup stops the server through
 * shutdown and rethrows. The port, host and server fields are filled in during startup and are
 * read by its log messages and by shutdown.
 */
package de.callalor.securelistener.websocket;

import de.callalor.securelistener.config.ListenerProperties;

import jakarta.inject.Inject;
import jakarta.websocket.server.ServerEndpointConfig;

import java.lang.management.ManagementFactory;
import java.security.KeyStore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.websocket.jakarta.server.config.JakartaWebSocketServletContainerInitializer;
import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.Slf4jRequestLogWriter;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class WebsocketServer
{
    /**
     * 64 KiB cap applied below to the default binary and text message buffers.
     */
    private static final int SIZE64KB = 65536;
    /**
     * Milliseconds, so 60 seconds, used both as the connector idle timeout and as the default
     * websocket session idle timeout.
     */
    private static final int IDLE_TIMEOUT = 60000;
    private static final Logger LOG = LogManager.getLogger("Listener.WebsockerServer"); //$NON-NLS-1$

    private final GuiceEndpointFactory configurator;
    private final SSLCertificateFactory certificateFactory;
    private final ListenerProperties listenerProperties;
    private final SessionPoolManager sessionPoolManager;

    private int port;
    private String host;
    private Server server;

    @Inject
    public WebsocketServer(final GuiceEndpointFactory configurator, final SSLCertificateFactory certificateFactory, ListenerProperties config,SessionPoolManager sessionPoolManager)
    {
        this.configurator = configurator;
        this.certificateFactory = certificateFactory;
        this.listenerProperties = config;
        this.sessionPoolManager = sessionPoolManager;
    }

    public void startup() throws Exception
    {
        server = createServer();

        // Setup JMX
        MBeanContainer mbeanContainer = new MBeanContainer(ManagementFactory.getPlatformMBeanServer());
        // Exposes the server's components as MBeans on the platform MBean server.
        server.addBean(mbeanContainer);

        try
        {
            // The SESSIONS option turns on HTTP session support for this context.
            ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
            context.setContextPath("/"); //$NON-NLS-1$

            ProbeServlet probeServlet = new ProbeServlet(sessionPoolManager);
            // One servlet instance answers on both the liveness and the health path, backed by the
            // shared pool manager.
            context.addServlet(new ServletHolder(probeServlet),ProbeServlet.LIVENESS_PATH);
            context.addServlet(new ServletHolder(probeServlet),ProbeServlet.HEALTH_PATH);

            // Wrapping the context collects request statistics for everything it handles.
            StatisticsHandler stats = new StatisticsHandler();
            stats.setHandler(context);
            server.setHandler(stats);

            // Initialize jakarta.websocket layer
            JakartaWebSocketServletContainerInitializer.configure(context,
             (servletContext, serverWebSocketContainer) ->
             {
                 // Configure default max size
                 serverWebSocketContainer.setDefaultMaxBinaryMessageBufferSize(SIZE64KB);
                 serverWebSocketContainer.setDefaultMaxTextMessageBufferSize(SIZE64KB);
                 // Settings made here become defaults for every endpoint added to this container.
                 serverWebSocketContainer.setDefaultMaxSessionIdleTimeout(IDLE_TIMEOUT);

                 // Add WebSocket endpoint to jakarta.websocket layer
                 ServerEndpointConfig configEndpoint = ServerEndpointConfig.Builder.create(ConfigEndpoint.class, "/config")//$NON-NLS-1$
                 .configurator(configurator)
                 .build();
                 // Both endpoints get the injected configurator, so endpoint instances are
                 // obtained from it rather than built by the container.
                 serverWebSocketContainer.addEndpoint(configEndpoint);

                 ServerEndpointConfig dataEndpoint = ServerEndpointConfig.Builder.create(DataEndpoint.class, "/data")//$NON-NLS-1$
                 .configurator(configurator)
                 .build();
                 serverWebSocketContainer.addEndpoint(dataEndpoint);

                 // A servlet mapped to "/" is the default for paths that match neither probe
                 // mapping.
                 context.addServlet(DefaultServlet.class,"/");
             });

            // Start Server
            server.start();
            // host can be "*" here, meaning every interface.
            LOG.info("started Websocket server on {}:{}", host, port); //$NON-NLS-1$
        }
        catch(Exception e)
        {
            LOG.error("could not start Websocket server on {}:{}", host, port, e); //$NON-NLS-1$
            // Stops whatever was already started before the original exception is rethrown.
            shutdown();
            throw e;
        }
    }

    private Server createServer()
    {
        // QueuedThreadPool implements Executor
        QueuedThreadPool tp = new QueuedThreadPool();
        // Non-daemon threads keep the JVM alive while the server runs.
        tp.setDaemon(false);
        tp.setName("WebsocketPort"); //$NON-NLS-1$

        // Use QTP as the server's executor
        Server server = new Server(tp);
        // Allows up to one second for a graceful stop.
        server.setStopTimeout(1000L);

        // HTTP Configuration
        HttpConfiguration httpConfig = new HttpConfiguration();
        SecureRequestCustomizer src = new SecureRequestCustomizer();
        // With SNI checking and requirement off, TLS clients need not send a server name matching
        // the certificate.
        src.setSniHostCheck(false);
        src.setSniRequired(false);
        httpConfig.addCustomizer(src);
        // Responses leave out the Server version header.
        httpConfig.setSendServerVersion(false);
        HttpConnectionFactory httpFactory = new HttpConnectionFactory(httpConfig);
        ServerConnector serverConnector;
        // Kept in a field so the connector name and the startup logs can report it.
        port = listenerProperties.getInternalCommunicationPort();
        if (listenerProperties.isInternalCommunicationSSL())
        {
            serverConnector = createSecureConnector(server, httpFactory);
            serverConnector.setName("Secure WebSocket "+port); //$NON-NLS-1$
        }
        else
        {
            // The server connector
            serverConnector = new ServerConnector(server, httpFactory);
            serverConnector.setName("Plain WebSocket "+port); //$NON-NLS-1$
        }
        LOG.info("Created {}",serverConnector.getName()); //$NON-NLS-1$

        // Set the connector
        host = listenerProperties.getInternalCommunicationHost();
        // "*" leaves the connector host unset, which makes Jetty listen on all interfaces.
        if (("*").equals(host)==false)
        {
            serverConnector.setHost(host);
        }
        serverConnector.setPort(port);
        serverConnector.setIdleTimeout(IDLE_TIMEOUT);

        Slf4jRequestLogWriter writer = new Slf4jRequestLogWriter();
        writer.setLoggerName("Listener.HTTP"); //$NON-NLS-1$
        // Logs client address, user, time, request line, status, bytes sent, referer and user
        // agent through the logger named "Listener.HTTP".
        CustomRequestLog requestLog = new CustomRequestLog(writer, "%{client}a - %u %t \"%r\" %s %O \"%{Referer}i\" \"%{User-Agent}i\""); //$NON-NLS-1$
        server.setRequestLog(requestLog);

        server.addConnector(serverConnector);

        return server;
    }

    private ServerConnector createSecureConnector(final Server server, final HttpConnectionFactory httpFactory)
    {
        // The key store comes from certificateFactory each time a secure connector is built.
        KeyStore serverKeystore = certificateFactory.generateCertificate();
        SslContextFactory.Server factory = new SslContextFactory.Server();
        factory.setTrustAll(false);
        factory.setKeyStore(serverKeystore);
        factory.setKeyManagerPassword("changeit"); //$NON-NLS-1$
        factory.setKeyStorePassword("changeit"); //$NON-NLS-1$
        factory.setRenegotiationAllowed(false);
        // With caching off, a one-second session timeout and a cache of one entry, TLS sessions
        // are not kept for resumption.
        factory.setSessionCachingEnabled(false);
        factory.setSslSessionTimeout(1);
        factory.setSslSessionCacheSize(1);
        // Adds SSLv2Hello and SSLv3 to the protocols Jetty already excludes.
        factory.addExcludeProtocols("SSLv2Hello","SSLv3");
        // The connector runs TLS first and hands decrypted traffic to the HTTP connection factory.
        return new ServerConnector(server, factory, httpFactory);
    }

    /**
     * Blocks in join until the server's threads finish; exceptions from stop or join are not
     * passed to the caller.
     */
    public void shutdown()
    {
        // Null until createServer has returned inside startup, in which case there is nothing to
        // stop.
        if (server != null)
        {
            try
            {
                server.stop();
                server.join();
                LOG.debug("Websocket service stopped"); //$NON-NLS-1$
            }
            catch (Exception e)
            {

            }
        }
    }
}
