/*
 * Checks that RestartDebouncer folds a burst of restart requests into one. Five requests 100 ms
 * apart leave a restart pending but not yet run. About 1.5 s after the last request, exactly one
 * restartServices call has happened and nothing is pending. The anonymous listener only counts
 * those calls.
 */
package de.callalor.securelistener.administration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.callalor.securelistener.SecureListener;
import de.callalor.securelistener.TestListener;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RestartDebouncerTest {

    @Test
    void aBurstOfRestartsRunsOnce() throws Exception {
        TestListener.providers();
        AtomicInteger restarts = new AtomicInteger();
        // the listener starts from the test folder's config (or the defaults); only its restarts are counted
        SecureListener listener = new SecureListener() {
            @Override
            public synchronized void restartServices() {
                restarts.incrementAndGet();
            }
        };
        RestartDebouncer debouncer = new RestartDebouncer();
        for (int i = 0; i < 5; i++) {
            debouncer.scheduleRestart(listener);
            Thread.sleep(100);
        }
        assertTrue(debouncer.hasPendingRestart());
        // About 500 ms after the first request and 100 ms after the last, the count must still be
        // zero.
        assertEquals(0, restarts.get());
        Thread.sleep(1500);
        assertEquals(1, restarts.get());
        assertFalse(debouncer.hasPendingRestart());
        debouncer.shutdown();
        listener.shutdown();
    }
}
