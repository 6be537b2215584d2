package de.callalor.securelistener.websocket;

import jakarta.websocket.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * OutputStream implementation that handles data by
 * sending it to the websocket connection
 */
public class WebSocketOutputStream extends OutputStream
{
    private static Logger LOG = LogManager.getLogger("Listener."+WebSocketOutputStream.class.getName()); //$NON-NLS-1$

    /**
     * Sends written bytes over the session as partial binary messages, never marking a message as
     * last.
     */
    Session session;

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    int count = 0;

    public WebSocketOutputStream(Session session)
    {
        super();
        this.session = session;
    }

    @Override
    public void flush() throws IOException
    {
        LOG.debug("flushing data"); //$NON-NLS-1$
        if (count>0)
        {
            byte[] buffer = bos.toByteArray();
            LOG.debug("should send {} bytes", count); //$NON-NLS-1$
            bos.reset();
            count = 0;
            // Sends the buffered bytes directly, not through `write(int)`, so they are not
            // buffered a second time.
            write(buffer, 0, buffer.length);
        }
    }

    @Override
    public void write(int b) throws IOException
    {
        bos.write(b);
        count++;
        // Single-byte writes are buffered and sent once more than 8192 bytes have accumulated.
        if (count>8192)
        {
            flush();
        }
    }

    @Override
    public void write(byte[] buff, int off, int len) throws IOException
    {
        // Bytes still buffered from single-byte writes go out first, so the order is kept.
        flush();
        ByteBuffer b = ByteBuffer.wrap(buff, off, len);
        LOG.debug("sending {} bytes", len); //$NON-NLS-1$
        session.getBasicRemote().sendBinary(b, false);
    }

    @Override
    public void close() throws IOException
    {
        // Pending buffered bytes are sent; the caller still marks the message as last.
        flush();
        LOG.debug("stream closed");
    }
}
