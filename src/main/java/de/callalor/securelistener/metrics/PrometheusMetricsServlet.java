/*
 * Exposes the metrics registry over HTTP: each GET writes the registry's current scrape as the
 * response body.
 */
package de.callalor.securelistener.metrics;

import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Answers a GET with the registry's scrape in the Prometheus text format.
 */
public class PrometheusMetricsServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final transient PrometheusMeterRegistry registry;

    public PrometheusMetricsServlet(final PrometheusMeterRegistry registry) {
        this.registry = registry;
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        // Version 0.0.4 names the Prometheus text exposition format. The charset is set before
        // getWriter so the writer encodes in UTF-8.
        response.setContentType("text/plain; version=0.0.4; charset=utf-8");
        response.getWriter().write(registry.scrape());
    }
}
