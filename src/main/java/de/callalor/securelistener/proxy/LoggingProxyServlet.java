/*
 * Extends Jetty's proxy servlet to log an error whenever the parent rejects a destination host,
 * and to apply an optional connectTimeout init parameter to the HTTP client the parent builds.
 */
package de.callalor.securelistener.proxy;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.ee10.proxy.ProxyServlet;
import org.slf4j.LoggerFactory;

public class LoggingProxyServlet extends ProxyServlet {

    private static final Logger LOG = LogManager.getLogger("Proxy.ProxyServlet");

    @Override
    public boolean validateDestination(String host, int port) {
        // The parent's verdict is returned unchanged; only the error log is added, and it names
        // the host but not the port.
        boolean valid = super.validateDestination(host, port);
        if (!valid) {
            LOG.error("destination {} is not in whitelist", host);
        }
        return valid;
    }

    @Override
    protected HttpClient createHttpClient() throws ServletException {
        HttpClient client = super.createHttpClient();

        ServletConfig config = getServletConfig();

        // Jetty reads this as milliseconds, e.g. "5000" gives 5 seconds; without the parameter the
        // parent's default stays, and a non-numeric value makes parseInt throw.
        String connectTimeout = config.getInitParameter("connectTimeout");
        if (connectTimeout != null) {
            client.setConnectTimeout(Integer.parseInt(connectTimeout));
        }

        return client;
    }

    /**
     * Uses the same logger name as LOG, so SLF4J and Log4j output share one category.
     */
    protected org.slf4j.Logger createLogger() {
        return LoggerFactory.getLogger("Proxy.ProxyServlet");
    }
}
