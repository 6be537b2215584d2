package de.callalor.securelistener.proxy;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.InetAccessHandler;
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
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
                throws IOException, ServletException
    {
        HttpChannel connection = baseRequest.getHttpChannel();
        if (connection != null)
        {
            EndPoint endp = connection.getEndPoint();

            if (endp != null)
            {
                InetSocketAddress address = endp.getRemoteAddress();

                if (address != null && !isAllowed(address.getAddress(), baseRequest, request))
                {
                    response.sendError(HttpServletResponse.SC_FORBIDDEN,"Proxy Server denied the sender IP " + address);
                    _log.error("Proxy Server denied access from IP {}",address);
                    baseRequest.setHandled(true);
                    return;
                }
            }
        }

        getHandler().handle(target, baseRequest, request, response);
    }
}
