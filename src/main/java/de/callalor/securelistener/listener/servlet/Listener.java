/*
 * Handles GET and POST from senders and forwards each accepted request through the injected
 * HttpToWebsocketAdapter. Every request draws a number from one static counter and then passes the
 * same checks in order: authentication, then URL, then (for POST only) the declared body size.
 * Each failed check ends the request with an error status (403, 404 or 413). Forwarding failures
 * become 503, unless the response is already committed. The checks read the shared SecureListener
 * configuration and trust keystore, and POST also records its sender in StatusSingleton.
 */
package de.callalor.securelistener.listener.servlet;

import de.callalor.securelistener.SecureListener;
import de.callalor.securelistener.StatusSingleton;
import de.callalor.securelistener.config.ListenerProperties;
import de.callalor.securelistener.websocket.httpforwarding.HttpToWebsocketAdapter;

import jakarta.inject.Inject;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Listener extends HttpServlet {
    private static final String HTTP = "HTTP";
    private static final String HTTPS = "HTTPS";

    /**
     * Shared by every instance and thread. getAndIncrement gives each request its own number,
     * starting at 1, which ties its log lines together. Past Integer.MAX_VALUE it wraps to
     * negative numbers.
     */
    private static final AtomicInteger _count = new AtomicInteger(1);

    private static final long serialVersionUID = -6311110347852494463L;

    /**
     * Standard servlet request attribute in which the container places the client certificate
     * chain on TLS connections; element 0 is the client's own certificate.
     */
    private static final String JAKARTA_SERVLET_REQUEST_X509CERTIFICATE = "jakarta.servlet.request.X509Certificate";

    private static final Logger _transferLog = LogManager.getLogger("transfer.http");

    private static final Logger _log = LogManager.getLogger("Listener.SecureListener");

    private HttpToWebsocketAdapter _httpToWebsocket;

    @Inject
    public Listener(HttpToWebsocketAdapter httpToWebsocketAdapter) {
        this._httpToWebsocket = httpToWebsocketAdapter;
    }

    @Override
    public String getServletName() {
        // The name includes the calling thread's id, so it differs per thread, e.g.
        // "SecureListener-[42]-" followed by the configured servlet name.
        return "SecureListener-[" + Thread.currentThread().getId() + "]-" + super.getServletName();
    }

    /**
     * @see jakarta.servlet.GenericServlet#init()
     */
    @Override
    public synchronized void init() throws ServletException {
        super.init();
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        _transferLog.debug("[{}] start GET {}", Thread.currentThread().getId(), request.getPathInfo());

        // Drawn before handling so that the completion log line below has a number even for
        // rejected requests.
        int count = _count.getAndIncrement();

        handleGetRequest(request, response, count);

        // getStatus reports whatever sendError set, so rejected requests log 403, 404 or 503 here.
        _transferLog.info("message [{}] from {} completed (GET) status:{}", count, request.getRemoteAddr(),
            response.getStatus());
        _transferLog.debug("[{}] end GET", Thread.currentThread().getId());
    }

    private void handleGetRequest(HttpServletRequest request, HttpServletResponse response, int count)
        throws IOException {
        try {
            // Any exception from authentication becomes 403, with its message as the reason, e.g.
            // "no certificate supplied".
            checkAuthentication(request, count);
        } catch (Exception e) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
            return;
        }

        // Runs only after authentication, so an unauthenticated sender gets 403 even for an
        // unknown path.
        if (!isUrlAllowed(request)) {
            _transferLog.error("message [" + count + "] from " + request.getRemoteAddr()
                + " FAILED. due to incorrect URL: " + request.getPathInfo());

            response.sendError(HttpServletResponse.SC_NOT_FOUND, "resource not found.");
            return;
        }

        try {
            // The third argument is the one POST fills with the configured size limit; GET passes
            // a fixed 1000.
            _httpToWebsocket.forwardHttpRequest(request, response, 1000);
        } catch (IOException e) {
            _transferLog.error("error while forwarding http request: {}", e.getMessage());

            // Once the response is committed, sendError can no longer change the status, so the
            // original IOException goes to the container instead.
            failIfCommitted(response, e);

            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Service is unavailable");
        } catch (TimeoutException e) {
            _transferLog.error("timeout while waiting for a free Messenger connection to forward http request");
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Server is busy");
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        int count = _count.getAndIncrement();

        long start = System.currentTimeMillis();

        _transferLog.debug("[{}] start POST {}", Thread.currentThread().getId(), request.getPathInfo());

        handlePostRequest(request, response, count);

        long duration = System.currentTimeMillis() - start;

        _transferLog.info("message [{}] from {} completed in {}ms (POST) status:{}", count, request.getRemoteAddr(),
            duration, response.getStatus());

        _transferLog.debug("[{}] end POST", Thread.currentThread().getId());
    }

    private void handlePostRequest(HttpServletRequest request, HttpServletResponse response, int count)
        throws IOException {
        try {
            checkAuthentication(request, count);
        } catch (Exception e) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
            return;
        }

        if (!isUrlAllowed(request)) {
            _transferLog.error("message [" + count + "] from " + request.getRemoteAddr()
                + " FAILED. due to incorrect URL: " + request.getPathInfo());

            response.sendError(HttpServletResponse.SC_NOT_FOUND, "resource not found.");
            return;
        }

        // Read from the configuration on every request, so a changed limit applies to the next
        // request.
        long sizeLimit = SecureListener.getInstance().getConfig().getForwardMaxDatasize();
        String contentLength = request.getHeader("Content-Length");
        // A pre-check on the declared length only. With a limit of 1000 and "Content-Length:
        // 2048", the request gets 413 and is never forwarded. Without the header, the limit is
        // enforced during forwarding through TooMuchDataException.
        if (contentLength != null) {
            long expectedLength = Long.parseLong(contentLength);
            if (expectedLength > sizeLimit) {
                _transferLog.error("message [" + count + "] from " + request.getRemoteAddr()
                    + " FAILED. data size exceeded the allowed limit of " + sizeLimit);

                response.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "transmitted data is too large.");
                return;
            }
        }

        // Recorded only for requests that passed authentication, URL and size checks, and before
        // forwarding is known to succeed.
        StatusSingleton.getInstance().setLastMessageIP(request.getRemoteAddr());
        StatusSingleton.getInstance().setLastMessageReceivedTime(System.currentTimeMillis());

        try {
            _httpToWebsocket.forwardHttpRequest(request, response, sizeLimit);
        } catch (TooMuchDataException e) {
            _transferLog.error("message [{}] from {} FAILED. data size exceeded the allowed limit of {}", count,
                request.getRemoteAddr(), sizeLimit);
            response.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "transmitted data is too large.");
        } catch (IOException e) {
            _transferLog.error("error while forwarding http request: {}", e.getMessage());

            failIfCommitted(response, e);

            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Service is unavailable");
        } catch (TimeoutException e) {
            _transferLog.error("timeout while waiting for a free Messenger connection to forward http request");
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Server is busy");
        }
    }

    private static void failIfCommitted(final HttpServletResponse response, final IOException e) throws IOException {
        if (response.isCommitted()) {
            throw e;
        }
    }

    private String determineListener(HttpServletRequest request) {
        String listener = null;

        String fullUri = request.getRequestURI();

        ListenerProperties config = SecureListener.getInstance().getConfig();
        String[] allowedListenerTypes = config.getAllowedListenerTypes();
        for (int i = 0; i < allowedListenerTypes.length; ++i) {
            // Matches on the end of the full request URI. The first configured type that matches
            // wins, e.g. type "edi" accepts "/in/edi". The result stays null when nothing matches
            // or the list is empty, and the caller turns that into 404.
            if (fullUri.endsWith(allowedListenerTypes[i])) {
                listener = allowedListenerTypes[i];
                break;
            }
        }
        return listener;
    }

    private boolean isUrlAllowed(HttpServletRequest request) {
        return determineListener(request) != null;
    }

    /**
     * Builds the reversed copy one char at a time, e.g. "abc" gives "cba".
     */
    protected static String reverseString(String string) {
        String result = "";

        for (int i = string.length() - 1; i >= 0; --i) {
            char c = string.charAt(i);
            result += c;
        }
        return result;
    }

    /**
     * check Certificate for Authenticity.
     */
    private void checkAuthentication(HttpServletRequest request, int count) throws ServletException {
        String remoteIp = request.getRemoteAddr();
        String protocol = request.isSecure() ? HTTPS : HTTP;

        // The certificate is checked only on TLS with the check enabled. Plain HTTP with the check
        // enabled logs a warning and is let through.
        if (request.isSecure() && SecureListener.getInstance().getConfig().isSenderCertificateCheck()) {
            X509Certificate[] newCertChain = (X509Certificate[]) request.getAttribute(JAKARTA_SERVLET_REQUEST_X509CERTIFICATE);

            // Null when the client completed TLS without presenting a certificate.
            if (newCertChain == null) {
                _transferLog.error("rejected connection [" + count + "] from " + remoteIp
                    + " that didnt supply a client certificate");
                throw new ServletException("no certificate supplied");
            }

            // Only the leaf certificate is checked.
            doCertificateCheck(newCertChain[0], remoteIp, count);

            _transferLog.info("incoming connection [" + count + "] from " + remoteIp + " (" + protocol + ")  using certificate "
                + newCertChain[0].getSubjectDN().toString());
        } else {
            if (SecureListener.getInstance().getConfig().isSenderCertificateCheck()) {
                _log.warn("client certificate check is enabled, but is not possible with HTTP requests.");
            }
            _transferLog.info("incoming connection [" + count + "] from " + remoteIp + " (" + protocol + ")");
        }
    }

    private void doCertificateCheck(X509Certificate certificate, String remoteIp, int count) throws ServletException {
        try {
            // KeyStore.getCertificateAlias returns the alias of an entry holding an equal
            // certificate, or null when none does. Trust therefore needs the exact certificate in
            // the trust keystore, not just its issuer.
            String alias = SecureListener.getInstance().getTrustKeystore().getCertificateAlias(certificate);

            if (alias == null) {
                String certificateDN = certificate.getSubjectDN().toString();
                _transferLog.error("rejected connection [" + count + "] from " + remoteIp
                    + " because the supplied client certificate is not trusted (" + certificateDN + ")");
                throw new ServletException("untrusted client Certificate: " + certificateDN);
            }
        } catch (KeyStoreException e) {
            _transferLog.error("rejected connection [" + count + "] from " + remoteIp
                + " client certificate could not be checked due to Keystore problem: " + e.getMessage());

            // Wrapped as ServletException so the caller answers 403, as it does for other
            // authentication failures.
            throw new ServletException("Could not access Keystore");
        }
    }
}
