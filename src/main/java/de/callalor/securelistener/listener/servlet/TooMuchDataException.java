package de.callalor.securelistener.listener.servlet;

import java.io.IOException;

/**
 * A request body passed the configured size limit; the sender gets 413.
 */
public class TooMuchDataException extends IOException {

    private static final long serialVersionUID = 5327040786429612617L;

    public TooMuchDataException(final String message) {
        super(message);
    }
}
