/*
 * Lazily creates one SessionPool per name and returns that same instance on every later request
 * for the name, keeping all pools for this singleton's lifetime.
 */
package de.callalor.securelistener.websocket;

import jakarta.inject.Singleton;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A singleton that handles the individual session pools based on unique identifier/name.
 */
@Singleton
public class SessionPoolManager
{

    private final ConcurrentHashMap<String, SessionPool> sessionPools;

    public SessionPoolManager()
    {
        this.sessionPools = new ConcurrentHashMap<>();
    }

    /**
     * Synchronized so the lookup and insert act as one step, and two threads asking for a new name
     * get the same pool.
     */
    public synchronized SessionPool getSessionPool(final String name)
    {
        SessionPool sessionPool = sessionPools.get(name);
        if (sessionPool == null)
        {
            sessionPool = new SessionPool(name);
            sessionPools.put(name, sessionPool);
        }

        return sessionPool;
    }

}
