package de.callalor.securelistener.websocket.ftpforwarding;

import de.callalor.securelistener.MimeTypeMapper;
import de.callalor.securelistener.administration.Constants;
import de.callalor.securelistener.config.ListenerProperties;
import de.callalor.securelistener.ftp.FtpUser;
import de.callalor.securelistener.ftp.filesystem.ListenerFtpFile;
import de.callalor.securelistener.websocket.DataEndpoint;
import de.callalor.securelistener.websocket.LimitedOutputStream;
import de.callalor.securelistener.websocket.ResponseSynchronizer;
import de.callalor.securelistener.websocket.SessionPool;
import de.callalor.securelistener.websocket.SessionPoolManager;
import de.callalor.securelistener.websocket.WebSocketOutputStream;

import jakarta.inject.Inject;
import jakarta.websocket.Session;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.ftpserver.ftplet.DataConnection;
import org.apache.ftpserver.impl.FtpIoSession;
import org.eclipse.jetty.http.HttpHeader;

/**
 * Leitet FTP-Uploads über eine WebSocket-Session an den verbundenen Messenger weiter.
 */
public class FtpToWebsocketAdapter
{
	public static final String ORIGINAL_FILENAME_HEADER = "X-Original-Filename";

	private final SessionPool sessionPool;
	private final ListenerProperties listenerConfig;
	private final ResponseSynchronizer synchronizer;

	@Inject
	public FtpToWebsocketAdapter(final SessionPoolManager sessionPoolManager, final ListenerProperties listenerConfig,
			ResponseSynchronizer synchronizer)
	{
		sessionPool = sessionPoolManager.getSessionPool(DataEndpoint.NAME);
		this.listenerConfig = listenerConfig;
		this.synchronizer = synchronizer;
	}

	/**
	 * Metadaten werden als Http Header übertragen. Der Request Body wird vom Client gestreamt
	 * und muss auf der anderen Seite wieder zu einen InputStream gemacht werden.
	 *
	 * @param dataConnection FTP-Datenverbindung des Clients
	 * @param session        FTP Session Parameter
	 * @param file           Zieldatei des Uploads
	 * @throws TimeoutException Exception wird ausgelöst, wenn keine WebSocket-Session rechtzeitig verfügbar ist.
	 * @throws IOException      Exception wird ausgelöst, wenn kein Messenger verbunden ist oder die Übertragung fehlschlägt.
	 */
	public FtpResponse forwardFtpRequest(DataConnection dataConnection, FtpIoSession session, ListenerFtpFile file)
			throws TimeoutException, IOException
	{
		// Fails at once instead of waiting for the borrow timeout.
		if (!sessionPool.hasSessions())
		{
			throw new IOException("No Messenger connected");
		}

		String listener = file.getParent().getListener();
		String messageReceiver;
		boolean sendHeaderWithContent = false;

		// Beim PlainListener werden einkommende Filetransfers ohne Verpackung in einer
		// MIME-Multipart übertragen.
		if ("PlainListener".equals(listener))
		{
			sendHeaderWithContent = true;
			String receiver = file.getParent().getName();
			FtpUser user = file.getFtpUser();
			messageReceiver = listener + "?cpa=" + receiver + "$" + user.getPartnerLocalId() + "&pass=" + user.getPassword();
		}
		else
		{
			messageReceiver = listener;
		}
		String listenerPath = listenerConfig.getListenerPath(listener);
		String uri = listenerConfig.getForwardPath(messageReceiver);
		int timeout = listenerConfig.getInternalCommunicationTimeout();

		FtpResponse response = new FtpResponse();
		// Borrowed outside the try, so a borrow timeout leaves nothing to return to the pool.
		Session webSocketSession = sessionPool.borrowSession(timeout, TimeUnit.SECONDS);
		// Registered before any frame is sent, so the response can be matched to this session.
		synchronizer.prepareSession(webSocketSession, response);
		long transmittedBytes = 0;

		boolean requestSent = false;
		try
		{
			// Remote-IP des FTP-Clients ermitteln
			String remoteIp = "unknown";
			SocketAddress remoteAddress = session.getRemoteAddress();
			if (remoteAddress instanceof InetSocketAddress)
			{
				InetSocketAddress address = (InetSocketAddress)remoteAddress;
				remoteIp = address.getAddress().getHostAddress();
			}

			// Frame order is text headers, then the optional inline header, then the body bytes,
			// then TRANSMISSION_OK.
			sendHeaders(webSocketSession, listenerPath, uri, session.isSecure(), remoteIp);

			long limit = listenerConfig.getForwardMaxDatasize();

			StringBuilder header = new StringBuilder();
			// getFileName drops directory parts, so "a/b/report.pdf" becomes "report.pdf". The
			// blank line ends the header block before the content starts.
			if (sendHeaderWithContent)
			{
				header.append(ORIGINAL_FILENAME_HEADER)
				      .append(": ")
				      .append(Path.of(file.getName()).getFileName())
				      .append("\r\n")
				      .append(HttpHeader.CONTENT_TYPE)
				      .append(": ")
				      .append(MimeTypeMapper.getMimeType(Path.of(file.getName()).getFileName().toString()))
				      .append("\r\n")
				      .append("\r\n");
			}
			// The inline header counts against the stream limit, so the file content still gets
			// the full forward size. With a limit of 1000 and a 60-byte header, the stream
			// accepts 1060.
			byte[] headerBytes = header.toString().getBytes();
			try (OutputStream outStream = new LimitedOutputStream(new WebSocketOutputStream(webSocketSession), limit + headerBytes.length))
			{
				if (headerBytes.length > 0)
				{
					outStream.write(headerBytes);
				}
				// Counts only client data, not the inline header.
				transmittedBytes = dataConnection.transferFromClient(session.getFtpletSession(), outStream);

				// Tell the other side that all data has been written.
				webSocketSession.getBasicRemote().sendBinary(ByteBuffer.wrap(Constants.TRANSMISSION_OK), true);
				// Set only after the end marker is sent. The catch block relies on this to pick
				// between closing the session and sending the abort marker.
				requestSent = true;
			}

			synchronizer.waitForResponse(webSocketSession);
		} catch (IOException e)
		{
			// Only after TRANSMISSION_OK has gone out is the body complete. If the request was not
			// fully sent, the abort marker tells the peer to drop the partial body instead.
			if (requestSent)
			{
				// Here the data has been sent but we didn't get a response, so the session is closed.
				closeQuietly(webSocketSession);
			}
			else
			{
				// Failed while writing data to the socket
				webSocketSession.getBasicRemote().sendBinary(ByteBuffer.wrap(Constants.TRANSMISSION_ABORT), true);
			}
			throw e;
		} finally
		{
			// Runs on success and on failure, including when the session was just closed.
			sessionPool.returnSession(webSocketSession);
		}
		response.setTransmittedBytes(transmittedBytes);
		return response;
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
	 * Bevor der Inhalt versendet wird, sind einige Custom Header
	 * zum Clienten zu schicken.
	 *
	 * @param webSocketSession WebSocket Client Session
	 * @param listenerPath     Listener-Pfad
	 * @param requestUrl       Weiterleitungspfad
	 * @param secure           FTPS Flag
	 * @param remoteIP         IP-Adresse des FTP-Clients
	 */
	private void sendHeaders(final Session webSocketSession, final String listenerPath,
			final String requestUrl, final boolean secure, final String remoteIP)
			throws IOException
	{
		StringBuilder builder = new StringBuilder();
		// Every line, including the last header, ends with CRLF.
		builder.append(Constants.HTTP_METHOD_POST)
		       .append("\r\n")
		       .append(listenerPath)
		       .append("\r\n")
		       .append(requestUrl)
		       .append("\r\n")
		       .append(Constants.PROTOCOL_HEADER).append(": ").append(secure ? "FTPS" : "FTP").append("\r\n")
		       .append(Constants.X_FORWARDED_FOR).append(": ").append(remoteIP).append("\r\n");
		webSocketSession.getBasicRemote().sendText(builder.toString());
	}
}
