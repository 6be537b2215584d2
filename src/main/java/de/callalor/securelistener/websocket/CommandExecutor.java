/*
 * Runs submitted commands one at a time, in submission order, on a single background thread shared
 * by everything that injects this singleton.
 */
package de.callalor.securelistener.websocket;

import jakarta.inject.Singleton;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@Singleton
public class CommandExecutor implements Executor {
    private final Executor executor;

    public CommandExecutor() {
        this.executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void execute(final Runnable command) {
        executor.execute(command);
    }
}
