package de.callalor.securelistener.proxy;

import java.net.SocketAddress;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.handler.InetAccessHandler;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Jetty Handler class used to reject incoming connections from
 * not allowed client IP addresses at a very early stage of the request processing.
 */
public class IpAccessHandler extends InetAccessHandler
{
    private static final Logger _log = LoggerFactory.getLogger("Proxy.IpAccessHandler");

    @Override
    protected boolean onConditionsNotMet(Request request, Response response, Callback callback)
    {
        SocketAddress address = request.getConnectionMetaData().getRemoteSocketAddress();
        Response.writeError(request, response, callback, HttpStatus.FORBIDDEN_403, "Proxy Server denied the sender IP " + address);
        _log.error("Proxy Server denied access from IP {}",address);
        return true;
    }
}
