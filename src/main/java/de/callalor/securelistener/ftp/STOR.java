/*
 * Handles an FTP upload command by streaming the data connection to a websocket adapter instead of
 * writing a file. execute checks the argument, resolves the path through the session's file system
 * view and hands the file and a prepared 150 reply to forward. forward sends that reply, opens the
 * data connection and turns the adapter's answer into the final reply. Subclasses reuse forward
 * with their own file and opening reply.
 */
package de.callalor.securelistener.ftp;

import de.callalor.securelistener.ftp.filesystem.ListenerFtpFile;
import de.callalor.securelistener.websocket.ftpforwarding.FtpResponse;
import de.callalor.securelistener.websocket.ftpforwarding.FtpToWebsocketAdapter;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.apache.ftpserver.command.AbstractCommand;
import org.apache.ftpserver.ftplet.DataConnection;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.impl.LocalizedFtpReply;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * STOR: the upload is not stored here but forwarded to the Messenger through the folder's
 * listener, and the Messenger's answer becomes the FTP reply.
 */
public class STOR extends AbstractCommand {

    private static final Logger LOG = LogManager.getLogger("transfer.ftp");

    private final FtpToWebsocketAdapter _websocketAdapter;

    public STOR(final FtpToWebsocketAdapter websocketAdapter) {
        this._websocketAdapter = websocketAdapter;
    }

    @Override
    public void execute(final FtpIoSession session, final FtpServerContext context, final FtpRequest request)
            throws IOException, FtpException {
        try {
            String fileName = request.getArgument();
            // Without a file name the client gets 501 and nothing is forwarded; the finally block
            // still resets the session.
            if (fileName == null) {
                session.write(LocalizedFtpReply.translate(session, request, context,
                        FtpReply.REPLY_501_SYNTAX_ERROR_IN_PARAMETERS_OR_ARGUMENTS, "STOR", null));
                return;
            }
            forward(session, context, request, session.getFileSystemView().getFile(fileName),
                    LocalizedFtpReply.translate(session, request, context, FtpReply.REPLY_150_FILE_STATUS_OKAY, "STOR", fileName));
        } finally {
            // Runs on every path, including early replies and exceptions, so the next command
            // starts with a reset session and the data connection closed.
            session.resetState();
            session.getDataConnection().closeDataConnection();
        }
    }

    /**
     * Refuses folders that are not writable, then reads the data connection into the Messenger.
     */
    protected void forward(final FtpIoSession session, final FtpServerContext context, final FtpRequest request,
            final FtpFile file, final FtpReply opening) throws FtpException {
        // The 550 goes out before any 150, so a refused upload never opens the data connection.
        if (!(file instanceof ListenerFtpFile) || !file.isWritable()) {
            session.write(LocalizedFtpReply.translate(session, request, context,
                    FtpReply.REPLY_550_REQUESTED_ACTION_NOT_TAKEN, "STOR.permission", file.getAbsolutePath()));
            return;
        }
        // Waits up to 10 seconds for the 150 to be written; the result is not checked, so the
        // upload proceeds even if the wait runs out.
        session.write(opening).awaitUninterruptibly(10000);

        DataConnection dataConnection;
        try {
            dataConnection = session.getDataConnection().openConnection();
        } catch (Exception e) {
            LOG.debug("could not open the data connection", e);
            session.write(LocalizedFtpReply.translate(session, request, context,
                    FtpReply.REPLY_425_CANT_OPEN_DATA_CONNECTION, "STOR", file.getAbsolutePath()));
            return;
        }

        try {
            FtpResponse response = _websocketAdapter.forwardFtpRequest(dataConnection, session, (ListenerFtpFile) file);
            LOG.info("{} from {} forwarded ({} bytes): {} {}", file.getAbsolutePath(), session.getRemoteAddress(),
                    response.getTransmittedBytes(), response.getResponseCode(), response.getMessage());
            // The adapter's code and text are passed through unchanged, e.g. a 226 answer with its
            // message becomes the client's final reply.
            session.write(new DefaultFtpReply(response.getResponseCode(), response.getMessage()));
        } catch (IOException | TimeoutException e) {
            LOG.error("could not forward {} from {}: {}", file.getAbsolutePath(), session.getRemoteAddress(), e.toString());
            session.write(new DefaultFtpReply(FtpReply.REPLY_451_REQUESTED_ACTION_ABORTED,
                    "Requested action aborted: " + e.getMessage()));
        }
    }
}
