package de.callalor.securelistener.listener;

import org.eclipse.jetty.ee10.servlet.ErrorHandler;

/**
 * Error pages that tell the sender only the status and message: no servlet name, no stack trace.
 */
public class ParanoidErrorHandler extends ErrorHandler {

    public ParanoidErrorHandler() {
        setShowServlet(false);
        setShowStacks(false);
    }
}
