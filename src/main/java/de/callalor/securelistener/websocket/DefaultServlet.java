/*
 * Jetty's static-content servlet, extended to log the remote host of each GET and POST request
 * before the inherited handling serves it.
 */
package de.callalor.securelistener.websocket;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultServlet extends org.eclipse.jetty.ee10.servlet.DefaultServlet {

	private static final Logger LOG = LogManager.getLogger("Listener.WebsocketPort");
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// getRemoteHost returns the client's IP address when the host name is not resolved.
		LOG.info("GET request from {}", request.getRemoteHost());
		super.doGet(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		LOG.info("POST request from {}", request.getRemoteHost());
		super.doPost(request, response);
	}

}
