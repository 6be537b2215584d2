package de.callalor.securelistener.websocket.httpforwarding;

import de.callalor.securelistener.administration.Constants;
import de.callalor.securelistener.config.ListenerProperties;
import de.callalor.securelistener.websocket.LimitedOutputStream;
import de.callalor.securelistener.websocket.DataEndpoint;
import de.callalor.securelistener.websocket.ResponseSynchronizer;
import de.callalor.securelistener.websocket.SessionPool;
import de.callalor.securelistener.websocket.SessionPoolManager;
import de.callalor.securelistener.websocket.WebSocketOutputStream;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.websocket.Session;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Forwards an inbound HTTP request over a borrowed /data session to the Messenger and writes the
 * Messenger's reply back to the sender, the HTTP twin of FtpToWebsocketAdapter.
 */
public class HttpToWebsocketAdapter
{
    private final SessionPool sessionPool;
    private final ListenerProperties listenerConfig;
    private final ResponseSynchronizer synchronizer;

    @Inject
    public HttpToWebsocketAdapter(final SessionPoolManager sessionPoolManager, final ListenerProperties listenerConfig,
            final ResponseSynchronizer synchronizer)
    {
        sessionPool = sessionPoolManager.getSessionPool(DataEndpoint.NAME);
        this.listenerConfig = listenerConfig;
        this.synchronizer = synchronizer;
    }

    /**
     * Sends the request line and headers as a text frame, the body as binary fragments and then
     * TRANSMISSION_OK, and waits for the reply. A body above the limit ends in
     * TooMuchDataException, after TRANSMISSION_ABORT has told the Messenger to drop it.
     */
    public void forwardHttpRequest(final HttpServletRequest request, final HttpServletResponse response, final long limit)
            throws IOException, TimeoutException
    {
        if (!sessionPool.hasSessions())
        {
            throw new IOException("No Messenger connected");
        }
        // the servlet is mapped to "/pontonxp/<listener type>"
        String listener = request.getServletPath().substring(request.getServletPath().lastIndexOf('/') + 1);
        String query = request.getQueryString();
        String listenerPath = listenerConfig.getListenerPath(listener);
        String uri = listenerConfig.getForwardPath(query == null ? listener : listener + "?" + query);

        Session webSocketSession = sessionPool.borrowSession(listenerConfig.getInternalCommunicationTimeout(), TimeUnit.SECONDS);
        synchronizer.prepareSession(webSocketSession, new HttpResponse(response));
        boolean requestSent = false;
        try
        {
            sendHeaders(webSocketSession, request, listenerPath, uri);
            try (OutputStream outStream = new LimitedOutputStream(new WebSocketOutputStream(webSocketSession), limit))
            {
                request.getInputStream().transferTo(outStream);
                outStream.flush();
                webSocketSession.getBasicRemote().sendBinary(ByteBuffer.wrap(Constants.TRANSMISSION_OK), true);
                requestSent = true;
            }
            synchronizer.waitForResponse(webSocketSession);
        } catch (IOException e)
        {
            if (requestSent)
            {
                // the request went out completely but no reply came back
                closeQuietly(webSocketSession);
            }
            else
            {
                webSocketSession.getBasicRemote().sendBinary(ByteBuffer.wrap(Constants.TRANSMISSION_ABORT), true);
            }
            throw e;
        } finally
        {
            sessionPool.returnSession(webSocketSession);
        }
    }

    private static void closeQuietly(final Session webSocketSession)
    {
        try
        {
            webSocketSession.close();
        } catch (Exception ignored)
        {
        }
    }

    /**
     * Method, listener path and forward URL, then the request headers, each line ended by CRLF.
     */
    private void sendHeaders(final Session webSocketSession, final HttpServletRequest request,
            final String listenerPath, final String requestUrl) throws IOException
    {
        StringBuilder builder = new StringBuilder();
        builder.append(request.getMethod()).append("\r\n")
               .append(listenerPath).append("\r\n")
               .append(requestUrl).append("\r\n");
        for (String name : Collections.list(request.getHeaderNames()))
        {
            for (String value : Collections.list(request.getHeaders(name)))
            {
                builder.append(name).append(": ").append(value).append("\r\n");
            }
        }
        builder.append(Constants.PROTOCOL_HEADER).append(": ").append(request.isSecure() ? "HTTPS" : "HTTP").append("\r\n")
               .append(Constants.X_FORWARDED_FOR).append(": ").append(request.getRemoteAddr()).append("\r\n");
        webSocketSession.getBasicRemote().sendText(builder.toString());
    }
}
