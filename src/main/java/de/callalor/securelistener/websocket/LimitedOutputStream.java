/*
 * Wraps an output stream and forwards bytes until a byte-count limit is passed, then throws
 * TooMuchDataException instead of writing. Only write(int) is overridden, so array writes reach it
 * byte by byte through OutputStream's default methods and are counted too.
 */
package de.callalor.securelistener.websocket;

import de.callalor.securelistener.listener.servlet.TooMuchDataException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

public class LimitedOutputStream extends OutputStream {

    private final AtomicLong counter = new AtomicLong(0);

    private final long limit;
    private final OutputStream outputStream;

    public LimitedOutputStream(final OutputStream outputStream, final long limit) {
        this.outputStream = outputStream;
        this.limit = limit;
    }

    @Override
    public void write(int b) throws IOException {
        // The count is incremented before the check, so with a limit of 3 the fourth byte throws
        // and is never written.
        this.counter.getAndIncrement();

        if (this.counter.get() > this.limit) {
            throw new TooMuchDataException("Max limit exceeded");
        }

        outputStream.write(b);
    }

    @Override
    public void flush() throws IOException {
        outputStream.flush();
    }

    @Override
    public void close() throws IOException {
        outputStream.close();
    }
}
