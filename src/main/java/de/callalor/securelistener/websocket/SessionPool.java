/*
 * Keeps a bounded pool of websocket sessions that callers borrow and return, with the pool name
 * used only in log messages. A limit for every pool is read once when the class loads, from an
 * environment variable, then a system property, else 100. allSessions holds every registered
 * session and the free queue holds those not currently borrowed. Registration, removal and counts
 * take a fair lock, while borrowing and returning go through the blocking queue. Sessions found
 * closed on borrow or return are dropped from both collections, and a borrowed session becomes
 * available again only through returnSession.
 */
package de.callalor.securelistener.websocket;

import jakarta.websocket.Session;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SessionPool
{
    private static final Logger LOG = LogManager.getLogger("Listener.SessionPool"); //$NON-NLS-1$
    public static final String PROP_SESSION_CONNECTION_LIMIT = "SESSION_POOL_CONNECTION_LIMIT"; //$NON-NLS-1$
    /**
     * Set by the static block below; each pool sizes its free queue from the value at
     * construction, while addSession compares against the current value.
     */
    public static int CONNECTION_LIMIT = 100;

    static
    {
        // The environment variable wins, and the system property is consulted only when the
        // variable is unset: env "50" with property "200" gives 50.
        String customLimit = System.getenv(PROP_SESSION_CONNECTION_LIMIT);
        if (customLimit == null)
        {
            customLimit = System.getProperty(PROP_SESSION_CONNECTION_LIMIT);
        }
        if (customLimit!=null)
        {
            try
            {
                CONNECTION_LIMIT = Integer.parseInt(customLimit);
            }
            catch (NumberFormatException e)
            {
                // A non-numeric value such as "abc" leaves the default of 100 in place.
                LOG.debug("Could not set custom session pool connection limit of {} because '{}'", customLimit, e.getMessage()); //$NON-NLS-1$
            }
        }
        LOG.info("Running with connection limit of {}.", CONNECTION_LIMIT); //$NON-NLS-1$
    }

    /** general lock to synchronize access to pool */
    private final ReentrantLock lock = new ReentrantLock(true);
    /** sessions that are currently available for borrowing */
    private final ArrayBlockingQueue<Session> free = new ArrayBlockingQueue<>(CONNECTION_LIMIT, true);
    /** all sessions registered in the pool, borrowed or not */
    private final ArrayList<Session> allSessions = new ArrayList<>(6);

    private final String poolName;

    public SessionPool(final String name)
    {
        poolName = name;
    }

    public boolean hasSessions()
    {
        lock.lock();
        try
        {
            // True as soon as one session is registered, whether it is free or borrowed.
            return allSessions.isEmpty() == false;
        }
        finally
        {
            lock.unlock();
        }
    }

    public int getTotalSessionCount()
    {
        lock.lock();
        try
        {
            return allSessions.size();
        }
        finally
        {
            lock.unlock();
        }
    }

    public int getUsedSessionCount()
    {
        lock.lock();
        try
        {
            // Borrowed sessions are registered but not queued: 5 registered with 2 free gives 3 in
            // use.
            return  allSessions.size()-free.size();
        }
        finally
        {
            lock.unlock();
        }
    }

    public void removeSession(final Session session)
    {
        lock.lock();
        try
        {
            // Removing from both collections keeps a removed session from being handed out again;
            // a session that is absent is left alone by both removals.
            free.remove(session);
            allSessions.remove(session);
        }
        finally
        {
            LOG.debug("Removed session {} on {}, total count {}.", session.getId(), poolName, allSessions.size()); //$NON-NLS-1$
            lock.unlock();
        }
    }

    public void addSession(Session session) throws ConnectionLimitException
    {
        lock.lock();
        try
        {
            // Borrowed and free sessions both count, so with a limit of 100 and 100 registered the
            // next add throws however many are free.
            if (allSessions.size()>=CONNECTION_LIMIT)
            {
                throw new ConnectionLimitException();
            }
            // A new session can be borrowed at once.
            free.add(session);
            allSessions.add(session);
        }
        finally
        {
            LOG.debug("Added session {} on {}, total count {}.", session.getId(), poolName, allSessions.size()); //$NON-NLS-1$
            lock.unlock();
        }
    }

    public Session borrowSession(long timeout, TimeUnit unit) throws TimeoutException
    {
        Session use = null;
        try
        {
            do
            {
                LOG.debug("Borrowing session on {} (max wait: {} {})", poolName, timeout, unit); //$NON-NLS-1$
                // poll waits up to the timeout and yields null when none arrives, which becomes a
                // TimeoutException; each retry after a closed session waits the full timeout
                // again.
                use = free.poll(timeout, unit);
                if (use==null)
                {
                    LOG.warn("no session available for "+timeout+unit); //$NON-NLS-1$
                    throw new TimeoutException("no session available for "+timeout+unit); //$NON-NLS-1$
                }
                if (use.isOpen()==false)
                {
                    LOG.debug("removing closed session from pool {}", use); //$NON-NLS-1$
                    // The closed session leaves the pool, and the loop condition sends control
                    // back to poll for another one.
                    removeSession(use);
                }

            }
            while(use.isOpen()==false);
        }
        catch (InterruptedException e)
        {
            LOG.debug("waiting was interrupted."); //$NON-NLS-1$
            // Restores the interrupt flag so callers still see the interruption, which is then
            // reported as a timeout.
            Thread.currentThread().interrupt();
            throw new TimeoutException("waiting was interrupted."); //$NON-NLS-1$
        }
        LOG.debug("Borrowed session {} on {}, remaining {}.", use.getId(), poolName, free.size());  //$NON-NLS-1$
        return use;
    }

    public void returnSession(Session session)
    {
        // Adds one to the free count to reflect the session about to be queued.
        LOG.debug("Session {} returned on {}, remaining {}.", session.getId(), poolName, free.size() + 1);  //$NON-NLS-1$
        // User properties are cleared under the map's own monitor, so nothing stored during one
        // borrowing reaches the next borrower.
        synchronized(session.getUserProperties())
        {
            session.getUserProperties().clear();
        }
        // A closed session is not queued again but removed from both collections.
        if (session.isOpen()==false)
        {
            removeSession(session);
            return;
        }
        free.add(session);
    }
}
