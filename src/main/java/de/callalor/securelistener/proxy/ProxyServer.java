/*
 * Builds and runs a separate Jetty server for the forward proxy. startProxyPort creates the
 * connector, wraps the LoggingProxyServlet context in an IpAccessHandler, starts the server and
 * publishes its address to StatusSingleton. stopProxyPort stops that server and waits for it. The
 * server field is the state the two methods share, so stop acts only after a start has set it.
 */
package de.callalor.securelistener.proxy;

import de.callalor.securelistener.SecureListener;
import de.callalor.securelistener.StatusSingleton;
import de.callalor.securelistener.config.ListenerProperties;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * The HTTP forward proxy on HttpProxyPort. Senders outside HttpProxyAccessList are refused by the
 * IpAccessHandler, destinations outside HttpProxyDestinationWhiteList by the servlet; "*" allows
 * all in both lists.
 */
public class ProxyServer {

    private static final Logger LOG = LogManager.getLogger("Proxy.ProxyServer");

    private static final String ALL = "*";

    private Server server;

    public void startProxyPort() throws Exception {
        ListenerProperties config = SecureListener.getInstance().getConfig();
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // "*" leaves the host unset, so the connector binds on all interfaces.
        if (!ALL.equals(config.getProxyAddress())) {
            connector.setHost(config.getProxyAddress());
        }
        connector.setPort(config.getProxyPort());
        server.addConnector(connector);

        ServletHolder proxy = new ServletHolder(LoggingProxyServlet.class);
        // One configured value serves as both the overall and the connect timeout of the proxy
        // servlet.
        proxy.setInitParameter("timeout", String.valueOf(config.getProxyTimeout()));
        proxy.setInitParameter("connectTimeout", String.valueOf(config.getProxyTimeout()));
        List<String> whiteList = Arrays.asList(config.getProxyDestinationWhiteList());
        // Leaving out the whiteList parameter is how "*" leaves destinations open. Otherwise
        // entries are comma-joined, e.g. {"a:80","b:443"} gives "a:80,b:443".
        if (!whiteList.contains(ALL)) {
            proxy.setInitParameter("whiteList", String.join(",", whiteList));
        }
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(proxy, "/*");

        IpAccessHandler accessHandler = new IpAccessHandler();
        List<String> accessList = Arrays.asList(config.getProxyAccessList());
        // With "*" no address is included, which keeps access open. Other entries are trimmed
        // before inclusion.
        if (!accessList.contains(ALL)) {
            accessList.forEach(address -> accessHandler.include(address.trim()));
        }
        accessHandler.setHandler(context);
        server.setHandler(accessHandler);
        server.start();

        // The published address may hold the literal "*", e.g. "*:8080".
        String addressPort = config.getProxyAddress() + ":" + config.getProxyPort();
        StatusSingleton.getInstance().setProxy(addressPort);
        LOG.info("Proxy server started on {}", addressPort);
    }

    public void stopProxyPort() throws InterruptedException {
        if (server != null) {
            try {
                server.stop();
            } catch (InterruptedException e) {
                // An interrupt is passed on to the caller, while other stop failures are only
                // logged and join still runs.
                throw e;
            } catch (Exception e) {
                LOG.error("Could not stop the proxy server: {}", e.toString());
            }
            // Waits for the server threads to end; resetting the field to null makes a second stop
            // a no-op.
            server.join();
            server = null;
        }
    }
}
