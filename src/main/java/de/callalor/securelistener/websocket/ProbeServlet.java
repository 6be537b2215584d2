/*
 * Answers liveness and health probes over HTTP GET. The liveness path returns 200 with no body.
 * Any other path reports the data-session pool's total and used counts as JSON.
 */
package de.callalor.securelistener.websocket;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ProbeServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public static final String LIVENESS_PATH = "/api/liveness";

	public static final String HEALTH_PATH = "/api/health";

	private final SessionPool dataSessionPool;

	public ProbeServlet(SessionPoolManager sessionPoolManager) {
		dataSessionPool = sessionPoolManager.getSessionPool(DataEndpoint.NAME);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// Set before branching so both probe answers forbid caching.
		response.setHeader("Cache-Control", "no-store");

		if (LIVENESS_PATH.equals(request.getServletPath())) {
			response.setStatus(HttpServletResponse.SC_OK);
			return;
		}

		ListenerHealthStatus status = new ListenerHealthStatus(dataSessionPool.getTotalSessionCount(),
				dataSessionPool.getUsedSessionCount());

		response.setContentType("application/json");
		response.setCharacterEncoding(StandardCharsets.UTF_8.name());
		// Healthy only when at least one data connection exists: zero total gives 503 with a body
		// of totalDataConnections 0 and usedDataConnections 0.
		response.setStatus(status.totalDataConnections() > 0 ? HttpServletResponse.SC_OK
				: HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		response.getWriter().write(status.toJson());
	}
}
