package de.callalor.securelistener.administration;

import de.callalor.securelistener.SecureListener;

import jakarta.inject.Singleton;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Collapses bursts of restart requests into a single restart, run one second after the last
 * request.
 */
@Singleton
public class RestartDebouncer {

    private static final Logger LOG = LogManager.getLogger("admin");

    private static final int DELAY_SECONDS = 1;

    private final ScheduledExecutorService scheduler;
    private final AtomicReference<ScheduledFuture<?>> pendingRestart = new AtomicReference<>();

    public RestartDebouncer() {
        this.scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "restart-debouncer");
            // Daemon thread, so a pending restart never keeps the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        });
    }

    public void scheduleRestart(final SecureListener secureListener) {
        // Only a restart that has not started yet is dropped; cancel(false) lets one already
        // running finish.
        final ScheduledFuture<?> existing = pendingRestart.getAndSet(null);
        if (existing != null) {
            existing.cancel(false);
            LOG.info("Pending restart cancelled; rescheduling in {} seconds.", DELAY_SECONDS);
        } else {
            LOG.info("Scheduling restart in {} seconds.", DELAY_SECONDS);
        }

        ScheduledFuture<?> future = scheduler.schedule(() -> {
            LOG.info("Executing restart.");
            // Serialises the restart with any other code locking the same SecureListener instance.
            synchronized (secureListener) {
                pendingRestart.set(null);
                try {
                    secureListener.restartServices();
                } catch (Exception e) {
                    LOG.error("restart failed. Reason: {}", e.toString());
                }
            }
        }, DELAY_SECONDS, TimeUnit.SECONDS);

        pendingRestart.set(future);
    }

    public void shutdown() {
        final ScheduledFuture<?> existing = pendingRestart.getAndSet(null);
        if (existing != null) {
            existing.cancel(false);
        }
        // Interrupts a restart that is already running.
        scheduler.shutdownNow();
    }

    public boolean hasPendingRestart() {
        final ScheduledFuture<?> existing = pendingRestart.get();
        return existing != null && !existing.isDone();
    }
}
