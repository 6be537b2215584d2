package de.callalor.securelistener.websocket;

import com.google.inject.Injector;

import jakarta.inject.Inject;
import jakarta.websocket.server.ServerEndpointConfig;

/**
 * Creates each websocket endpoint from the Guice injector, so that its dependencies are injected.
 */
public class GuiceEndpointFactory extends ServerEndpointConfig.Configurator
{
    private final Injector injector;

    @Inject
    public GuiceEndpointFactory(final Injector injector)
    {
        this.injector = injector;
    }

    @Override
    public <T> T getEndpointInstance(final Class<T> endpointClass)
    {
        return injector.getInstance(endpointClass);
    }
}
