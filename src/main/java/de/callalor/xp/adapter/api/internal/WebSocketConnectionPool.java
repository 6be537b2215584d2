package de.callalor.xp.adapter.api.internal;

import de.callalor.xp.adapter.api.ConnectionException;
import de.callalor.xp.adapter.api.NoConnectionAvailableException;

import java.net.URISyntaxException;
import java.net.http.WebSocket;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Web Socket connection pool. Has he following features:
 * <ul>
 * <li>Maintains a list of web socket connections.</li>
 * <li>Reconnect lost web socket connections.</li>
 * <li>Checks the web socket connection before lend one.</li>
 * <li>Can report the connection conditions.</li>
 * </ul>
 */
public class WebSocketConnectionPool implements OnCloseListener {

    private static final Logger LOG = Logger.getLogger(WebSocketConnectionPool.class.getName());

    /**
     * The pool has a single scheduler thread, so reconnect attempts run one after another, never
     * in parallel.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1, new CallalorThreadFactory("WebSocket-ConnectionPool-"));
    private final AtomicBoolean shuttingDown = new AtomicBoolean(false);
    /**
     * Guards the three connection stores. borrowedWebSocketConnections is a plain HashSet, so it
     * must only be changed while this lock is held.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final BlockingQueue<WebSocketConnection> availableWebSocketConnections = new LinkedBlockingQueue<>();
    private final Set<WebSocketConnection> borrowedWebSocketConnections = new HashSet<>();
    private final WebSocketConnectionFactory webSocketConnectionFactory;
    /**
     * Keyed by WebSocket because onClose only receives the socket. A connection counts as live to
     * the pool exactly while it is in this map.
     */
    private final Map<WebSocket, WebSocketConnection> webSocketConnections = new ConcurrentHashMap<>();
    private Callable<Void> onReconnect;
    private final Consumer<Integer> totalConnectionCountConsumer;

    /**
     * Create a new web socket connection pool.
     * Creates immediately the configured number of parallel web socket connections.
     *
     * @param webSocketConnectionFactory   creates the web socket connections.
     * @param parallelConnections          the number of parallel web socket connections.
     * @param totalConnectionCountConsumer notification bout any connection changes.
     * @throws ConnectionException if anything goes wrong while create the web socket connections.
     * @throws URISyntaxException  if the web socket URI have an unexpected value.
     */
    WebSocketConnectionPool(final WebSocketConnectionFactory webSocketConnectionFactory,
                            final int parallelConnections,
                            Consumer<Integer> totalConnectionCountConsumer) throws ConnectionException, URISyntaxException {
        this.webSocketConnectionFactory = webSocketConnectionFactory;
        this.totalConnectionCountConsumer = totalConnectionCountConsumer;
        for (int i = 0; i < parallelConnections; i++) {
            // The pool itself is passed as the close listener, so every created connection reports
            // its closing to onClose.
            addWebSocketConnection(webSocketConnectionFactory.create(this));
        }
    }

    /**
     * Handle a closed web socket connection.
     * If the connection was not been removed manually, recreate it.
     *
     * @param webSocket the closed connection.
     */
    @Override
    public void onClose(final WebSocket webSocket) {
        // The lock is reentrant, so onClose can be called from borrowConnection while the lock is
        // held, and removeSession can take it again.
        lock.lock();
        try {
            WebSocketConnection webSocketConnection = webSocketConnections.get(webSocket);
            // Null when the socket was already removed. A second close event for the same socket
            // therefore schedules no second reconnect.
            if (Objects.nonNull(webSocketConnection)) {
                // Remove the defect web socket connection.
                removeSession(webSocketConnection);
                if (shuttingDown.get()) {
                    LOG.fine(() -> "ignore reconnect, because the adapter is shutting down.");
                } else {
                    LOG.fine(() -> "trying to reconnect loosed web socket connection.");
                    // A delay of 0 makes the first attempt start right away. Failed attempts are
                    // retried every 5 seconds.
                    reconnectWebSocketConnection(0);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reconnect (rebuild) a lost or false configured web socket connection.
     * <ul>
     * <li> In case of success the connection added to the web-socketSession pool.</li>
     * <li> In case of failed retry the reconnection after a delay of 5 seconds.</li>
     * </ul>
     *
     * @param delay the delay, after that the reconnection attempt will started.
     */
    private void reconnectWebSocketConnection(final int delay) {
        scheduler.schedule(() -> {
            try {
                WebSocketConnection conn = webSocketConnectionFactory.create(this);
                addWebSocketConnection(conn);
                // Runs only after the new connection has been added. If it throws, the generic
                // catch below logs the error and no retry follows.
                if (onReconnect != null) {
                    onReconnect.call();
                }
            } catch (ConnectionException | URISyntaxException e) {
                LOG.severe(() -> "could not connect to messenger: " + e);
                // Retries by scheduling a new task, so the single scheduler thread is not held by
                // a retry loop.
                reconnectWebSocketConnection(5);
            } catch (Exception e) {
                // Other failures are only logged and are not retried.
                LOG.severe(() -> "Unexpected error while reconnect: " + e);
            }
        }, delay, TimeUnit.SECONDS);
    }

    /**
     * Lend a web socket connection from the pool.
     * If the connection pool do not have an available connection, wait up to 2 seconds for one.
     * <ul>
     * <li>Connections no longer known to the pool are skipped.</li>
     * <li>check the web socket connections before move it to the borrowed store.</li>
     * <li>If the web socket connection is in a broken state, handle it as closed
     * and take the next connection from the pool.</li>
     * </ul>
     *
     * @return the next web socket connection from the pool.
     * @throws NoConnectionAvailableException thrown, if no connection became available in time or on interrupt.
     */
    WebSocketConnection borrowConnection() throws NoConnectionAvailableException {
        try {
            while (true) {
                // Polled outside the lock, so waiting here does not block add or release. Each
                // skipped or broken connection starts a new 2-second wait, so the total wait can
                // exceed 2 seconds.
                WebSocketConnection connection = availableWebSocketConnections.poll(2, TimeUnit.SECONDS);
                if (Objects.isNull(connection)) {
                    throw new NoConnectionAvailableException("No connection available.");
                }
                WebSocket webSocket = connection.getWebSocket();
                lock.lock();
                try {
                    // The connection was removed from the pool after it was queued. It is dropped,
                    // not returned to the queue. The finally block still unlocks on continue.
                    if (!webSocketConnections.containsKey(webSocket)) {
                        continue;
                    }
                    if (webSocket.isInputClosed() || webSocket.isOutputClosed()) {
                        // Removes the connection and schedules a replacement. The loop then tries
                        // the next queued connection.
                        onClose(webSocket);
                    } else {
                        borrowedWebSocketConnections.add(connection);
                        return connection;
                    }
                } finally {
                    lock.unlock();
                }
            }
        } catch (InterruptedException e) {
            // Restore the interrupted status.
            Thread.currentThread().interrupt();
            throw new NoConnectionAvailableException("No connection available: " + e);
        }
    }

    /**
     * Release a web socket connection for the next lend operation.
     * Removes it from the borrowed store and move it into the pool of available connections.
     *
     * @param connection released web socket connection.
     */
    void releaseConnection(final WebSocketConnection connection) {
        lock.lock();
        try {
            // Only currently borrowed connections go back to the queue. A double release, or
            // releasing a connection removed while on lend, does nothing.
            if (borrowedWebSocketConnections.remove(connection)) {
                availableWebSocketConnections.add(connection);
            }
        } finally {
            // The consumer is called even when nothing changed, and always while the lock is held.
            callOnConnectionChanged();
            lock.unlock();
        }
    }

    /**
     * Add a web socket connection to the pool of available connections.
     *
     * @param connection the new new web socket connection.
     */
    private void addWebSocketConnection(final WebSocketConnection connection) {
        lock.lock();
        try {
            // Put into the map before the queue, so a borrower that finds the connection in the
            // queue also finds it in the map.
            webSocketConnections.put(connection.getWebSocket(), connection);
            availableWebSocketConnections.add(connection);
        } finally {
            callOnConnectionChanged();
            lock.unlock();
        }
    }

    /**
     * Remove the desired web socket connection from all connection stores.
     * If the connection is on lend, do not force close it.
     *
     * @param connection the closed or broken connection to remove
     */
    private void removeSession(final WebSocketConnection connection) {
        lock.lock();
        try {
            // A null connection changes nothing, but listeners are still notified.
            if (connection != null) {
                webSocketConnections.remove(connection.getWebSocket());
                availableWebSocketConnections.remove(connection);
                borrowedWebSocketConnections.remove(connection);
            }
        } finally {
            callOnConnectionChanged();
            lock.unlock();
        }
    }

    /**
     * Close all connections and shutdown the scheduler for the pool.
     */
    public void close() {
        // Set before the connections are closed, so any onClose they trigger only removes entries
        // and never reconnects.
        shuttingDown.set(true);
        // shutdown the scheduler to prevent background reconnects.
        scheduler.shutdownNow();
        try {
            // Waits up to 5 seconds for a reconnect task that is already running to stop.
            scheduler.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restore the interrupted status.
            Thread.currentThread().interrupt();
        }
        lock.lock();
        try {
            // ConcurrentHashMap allows entries to be removed, for example by onClose, while this
            // iteration runs.
            webSocketConnections.values().forEach(WebSocketConnection::close);
            webSocketConnections.clear();
        } finally {
            callOnConnectionChanged();
            lock.unlock();
        }
    }

    /**
     * @return the total numbers of de-facto connections. (It is not the total of pooled.)
     */
    int getTotalWebSocketConnectionCount() {
        // Counts both available and borrowed connections.
        return webSocketConnections.size();
    }

    /**
     * @return the total numbers on lend connections.
     */
    int getBorrowedWebSocketConnectionCount() {
        return borrowedWebSocketConnections.size();
    }

    /**
     * @return the total numbers of pooled connections.
     */
    int getAvailableWebSocketConnectionCount() {
        return availableWebSocketConnections.size();
    }

    private void callOnConnectionChanged() {
        if (Objects.nonNull(totalConnectionCountConsumer)) {
            totalConnectionCountConsumer.accept(getTotalWebSocketConnectionCount());
        }
    }

    public void setOnReconnect(Callable<Void> onReconnect) {
        this.onReconnect = onReconnect;
    }
}
