/*
 * Creates one Prometheus meter registry at construction and binds JVM memory, thread,
 * virtual-thread, processor, file-descriptor and disk-space meters to it, plus two gauges over the
 * data endpoint's session pool. The session pool is looked up once through the injected manager,
 * and getRegistry hands out that same registry to callers.
 */
package de.callalor.securelistener.metrics;

import de.callalor.securelistener.websocket.DataEndpoint;
import de.callalor.securelistener.websocket.SessionPool;
import de.callalor.securelistener.websocket.SessionPoolManager;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.DiskSpaceMetrics;
import io.micrometer.core.instrument.binder.system.FileDescriptorMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.java21.instrument.binder.jdk.VirtualThreadMetrics;
import io.micrometer.prometheusmetrics.PrometheusConfig;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.File;

@Singleton
public class PrometheusMetricsRegistryHolder {

    /**
     * Assigned once in the constructor; every meter is bound there, so nothing is added after
     * construction.
     */
    private final PrometheusMeterRegistry registry;

    @Inject
    public PrometheusMetricsRegistryHolder(final SessionPoolManager sessionPoolManager) {
        registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);

        // Bind JVM and system metrics to the registry
        new JvmMemoryMetrics().bindTo(registry);
        new JvmThreadMetrics().bindTo(registry);
        new VirtualThreadMetrics().bindTo(registry);
        new ProcessorMetrics().bindTo(registry);
        new FileDescriptorMetrics().bindTo(registry);
        // Measures free and total space of the file system holding the process working directory.
        new DiskSpaceMetrics(new File(".")).bindTo(registry);

        // Bind session_pool metrics to the registry
        final SessionPool dataSessionPool = sessionPoolManager.getSessionPool(DataEndpoint.NAME);
        // The gauge keeps the pool object and calls getTotalSessionCount each time it is read, so
        // a scrape reports the pool size at that moment, not at construction.
        Gauge.builder("listener.sessions", dataSessionPool, SessionPool::getTotalSessionCount)
            .register(registry);
        // Read the same way as the total; in Prometheus output the dots become underscores, e.g.
        // listener_sessions_used.
        Gauge.builder("listener.sessions.used", dataSessionPool, SessionPool::getUsedSessionCount)
            .register(registry);
    }

    /**
     * Returns the same instance on every call.
     */
    public PrometheusMeterRegistry getRegistry() {
        return registry;
    }
}
