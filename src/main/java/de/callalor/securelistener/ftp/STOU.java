/*
 * Stores an upload under a server-chosen unique name, reusing STOR's forward path with its own 150
 * reply that announces that name.
 */
package de.callalor.securelistener.ftp;

import de.callalor.securelistener.websocket.ftpforwarding.FtpToWebsocketAdapter;

import java.io.IOException;
import java.util.UUID;

import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;

/**
 * STOU: like STOR under a unique name, the argument (or "ftp.dat") followed by a random suffix.
 */
public class STOU extends STOR {

    public STOU(final FtpToWebsocketAdapter websocketAdapter) {
        super(websocketAdapter);
    }

    @Override
    public void execute(final FtpIoSession session, final FtpServerContext context, final FtpRequest request)
            throws IOException, FtpException {
        try {
            // With argument "a.txt" the name becomes "a.txt." plus a random UUID; with no argument
            // it starts with "ftp.dat".
            String prefix = request.getArgument() == null ? "ftp.dat" : request.getArgument();
            FtpFile file = session.getFileSystemView().getFile(prefix + "." + UUID.randomUUID());
            forward(session, context, request, file,
                    new DefaultFtpReply(FtpReply.REPLY_150_FILE_STATUS_OKAY, "FILE: " + file.getName()));
        } finally {
            // As in STOR, this cleanup runs even when forward throws.
            session.resetState();
            session.getDataConnection().closeDataConnection();
        }
    }
}
