package de.callalor.securelistener.websocket;

import com.google.inject.AbstractModule;

/**
 * Guice module to handle web socket stuff
 * 
 *
 */
public class WebsocketModule extends AbstractModule
{
    /**
     * Adds no bindings of its own.
     */
    @Override
    protected void configure()
    {
    }
}
