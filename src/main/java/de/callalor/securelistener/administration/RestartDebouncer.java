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
 * Debounces restart requests: when multiple requests arrive in quick
 * succession, only a single restart is executed once a short quiet period
 * has elapsed.
 */
@Singleton
public class RestartDebouncer {

  private static final int DELAY_SECONDS = 1;

  private static final Logger LOG = LogManager.getLogger("admin");


  private final ScheduledExecutorService scheduler;
  private final AtomicReference<ScheduledFuture<?>> pendingRestart = new AtomicReference<>();

  public RestartDebouncer() {
    // A daemon thread, so a pending restart does not keep the JVM alive.
    this.scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
      Thread thread = new Thread(runnable, "restart-debouncer");
      thread.setDaemon(true);
      return thread;
    });
  }

  /**
   * Schedules a restart after a {@value #DELAY_SECONDS}-second quiet period.
   * Any restart that is already pending is cancelled and rescheduled, so a
   * burst of requests executes the restart only once.
   *
   * @param secureListener listener to restart
   */
  public void scheduleRestart(final SecureListener secureListener) {
    ScheduledFuture<?> existing = pendingRestart.getAndSet(null);
    if (existing != null) {
      // cancel(false) never interrupts a restart that is already running. The new request is then
      // scheduled to run after it.
      existing.cancel(false);
      LOG.info("Pending restart cancelled; rescheduling in {} seconds.", DELAY_SECONDS);
    } else {
      LOG.info("Scheduling restart in {} seconds.", DELAY_SECONDS);
    }

    final AtomicReference<ScheduledFuture<?>> self = new AtomicReference<>();
    ScheduledFuture<?> future = scheduler.schedule(() -> {
      LOG.info("Executing restart.");
      // Uses the same monitor as the listener's synchronized methods. Clearing the reference first
      // means a request that arrives during the restart schedules a fresh one; a restart that was
      // scheduled meanwhile stays referenced, so it can still be cancelled.
      synchronized (secureListener) {
        pendingRestart.compareAndSet(self.get(), null);
        try {
          secureListener.restartServices();
        } catch (Exception e) {
          // Failures are only logged, so the scheduler thread survives for later requests.
          LOG.error("restart failed. Reason: {}", e.toString());
        }
      }
    }, DELAY_SECONDS, TimeUnit.SECONDS);

    self.set(future);
    pendingRestart.set(future);
  }

  /** Stops the debouncer and cancels any pending restart. */
  public void shutdown() {
    ScheduledFuture<?> existing = pendingRestart.getAndSet(null);
    if (existing != null) {
      existing.cancel(false);
    }
    // shutdownNow also interrupts a restart that is in progress.
    scheduler.shutdownNow();
  }

  /**
   * @return {@code true} if a restart is currently scheduled but not yet executed
   */
  public boolean hasPendingRestart() {
    ScheduledFuture<?> existing = pendingRestart.get();
    // Cancelled or completed futures do not count as pending.
    return existing != null && !existing.isDone();
  }
}
