/*
 * Checks SessionPool's connection limit and its handling of closed sessions. It uses proxy Session
 * objects whose open state the test flips through an AtomicBoolean.
 */
package de.callalor.securelistener.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.websocket.Session;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class SessionPoolTest {

    static {
        // Set in the static block so the limit of 2 is in place before this class creates any
        // SessionPool.
        System.setProperty(SessionPool.PROP_SESSION_CONNECTION_LIMIT, "2");
    }

    /**
     * Builds a dynamic proxy in which isOpen follows the flag, getId and toString give the id, and
     * getUserProperties gives one map per session. Equality is by identity, and every other method
     * returns null.
     */
    private static Session session(final String id, final AtomicBoolean open) {
        Map<String, Object> properties = new HashMap<>();
        return (Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] { Session.class },
                (proxy, method, args) -> switch (method.getName()) {
                    case "isOpen" -> open.get();
                    case "getId", "toString" -> id;
                    case "getUserProperties" -> properties;
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> null;
                });
    }

    @Test
    void limitAndClosedSessions() throws Exception {
        SessionPool pool = new SessionPool("Data");
        AtomicBoolean firstOpen = new AtomicBoolean(true);
        AtomicBoolean secondOpen = new AtomicBoolean(true);
        Session first = session("first", firstOpen);
        pool.addSession(first);
        pool.addSession(session("second", secondOpen));
        // A third session exceeds the limit of 2.
        assertThrows(ConnectionLimitException.class, () -> pool.addSession(session("third", new AtomicBoolean(true))));

        // The session added first is handed out first.
        Session borrowed = pool.borrowSession(1, TimeUnit.SECONDS);
        assertSame(first, borrowed);
        borrowed.getUserProperties().put("response", "for this borrower");
        assertEquals(1, pool.getUsedSessionCount());

        secondOpen.set(false);
        // With first borrowed and second closed, nothing can be handed out, so the borrow times
        // out after 100 ms.
        assertThrows(TimeoutException.class, () -> pool.borrowSession(100, TimeUnit.MILLISECONDS));
        assertEquals(1, pool.getTotalSessionCount(), "the closed session was dropped, not handed out");

        pool.returnSession(borrowed);
        // Returning a session empties its user properties, including the response the borrower
        // stored.
        assertEquals(Map.of(), borrowed.getUserProperties());
        assertSame(first, pool.borrowSession(1, TimeUnit.SECONDS));
        firstOpen.set(false);
        // A session that is closed when returned is removed, leaving the pool empty.
        pool.returnSession(first);
        assertFalse(pool.hasSessions());
    }
}
