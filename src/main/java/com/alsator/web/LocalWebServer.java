/*
 * Runs one embedded HTTP dashboard for the client as a process-wide singleton. start() makes a
 * fresh token, binds the first free port from 47820 upward and sends every path to handle() on a
 * two-thread daemon pool. stop() tears down the server and pool and clears WebFeed, and toggle()
 * switches between the two. The lifecycle methods lock on the instance, while handle() runs on
 * pool threads and reads token and port without the lock. Each request passes the method, host and
 * origin, and token checks in that order, then its path picks the WebDashboard page or the WebFeed
 * JSON.
 */
package com.alsator.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The single embedded server.
 *
 * <p>Serves one static page and one JSON endpoint on the first free port from a
 * fixed range, token-gated, from a small daemon thread pool. Only {@code GET} and
 * {@code HEAD} are answered.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class LocalWebServer {

    private static final LocalWebServer INSTANCE = new LocalWebServer();

    private static final int THREADS = 2;
    /** Seconds to let an in-flight request finish before the socket goes away. */
    private static final int STOP_GRACE = 1;

    public static final String SNAPSHOT_PATH = "/api/snapshot";

    /**
     * Non-null exactly while running; isRunning() and url() depend on this field alone.
     */
    private HttpServer server;
    private ThreadPoolExecutor pool;
    /**
     * Empty whenever stopped, and handle() rejects every request while it is empty.
     */
    private String token = "";
    private int port;

    private LocalWebServer() {
    }

    public static LocalWebServer get() {
        return INSTANCE;
    }

    public boolean isRunning() {
        return this.server != null;
    }

    public int port() {
        return this.port;
    }

    /** The launch URL, which carries the secret token the dashboard needs to fetch data. */
    public String url() {
        return isRunning() ? "http://127.0.0.1:" + this.port + "/?t=" + this.token : "";
    }

    /**
     * Starts the server if it is not already running.
     *
     * @return {@code true} when the dashboard is reachable
     */
    public synchronized boolean start() {
        if (isRunning()) {
            return true;
        }
        // The token is made before binding so the server never starts without one; if every port
        // fails it is blanked again below.
        this.token = WebSecurity.newToken();

        // Twelve attempts cover ports 47820 through 47831; attempt 3, for example, tries 47823.
        for (int attempt = 0; attempt < 12; attempt++) {
            int candidate = 47820 + attempt;
            try {
                HttpServer bound = HttpServer.create(WebSecurity.bindAddress(candidate), 0);
                // The pool is created only after a port binds, so a BindException never leaves a
                // pool behind.
                this.pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(THREADS, factory());
                bound.setExecutor(this.pool);
                bound.createContext("/", this::handle);
                bound.start();

                this.server = bound;
                this.port = candidate;
                return true;
            } catch (BindException inUse) {
                // Try the next port.
            } catch (IOException other) {
                // Any other I/O failure ends the scan and resets through stop(), which also drops
                // the pool, token and WebFeed snapshot.
                stop();
                return false;
            }
        }
        this.token = "";
        return false;
    }

    private static ThreadFactory factory() {
        final AtomicInteger count = new AtomicInteger();
        return action -> {
            Thread thread = new Thread(action, "create-stats-web-" + count.incrementAndGet());
            // Daemon threads never keep the JVM alive on their own.
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Stops the server and clears the cached snapshot. Safe to call repeatedly. */
    public synchronized void stop() {
        if (this.server != null) {
            // Open exchanges get up to STOP_GRACE seconds before the socket closes.
            this.server.stop(STOP_GRACE);
            this.server = null;
        }
        if (this.pool != null) {
            // shutdownNow interrupts the workers, and the bounded wait keeps stop() from blocking
            // much longer than another second.
            this.pool.shutdownNow();
            try {
                this.pool.awaitTermination(STOP_GRACE, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            this.pool = null;
        }
        this.token = "";
        this.port = 0;
        // With the feed cleared, a later start() serves the starting notice rather than stale data
        // until a panel is bound.
        WebFeed.clear();
    }

    /**
     * Toggles the server.
     *
     * @return the new running state
     */
    public synchronized boolean toggle() {
        // start() and stop() lock the same instance; the lock is reentrant, so these nested calls
        // do not block.
        if (isRunning()) {
            stop();
            return false;
        }
        return start();
    }

    // --- request handling ----------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            WebSecurity.harden(exchange);
            String method = exchange.getRequestMethod();
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                respond(exchange, 405, "text/plain; charset=utf-8", "Read only.");
                return;
            }
            // Host and origin are checked before the token, so a refused origin gets 403 whatever
            // token it sends.
            if (!WebSecurity.hostAllowed(exchange, this.port)
                    || WebSecurity.crossOriginRequest(exchange)) {
                respond(exchange, 403, "text/plain; charset=utf-8", "Forbidden.");
                return;
            }
            // The empty-token test stops a bare t= from matching while no token is set.
            if (!WebSecurity.constantTimeEquals(tokenOf(exchange), this.token)
                    || this.token.isEmpty()) {
                respond(exchange, 403, "text/plain; charset=utf-8", "Forbidden.");
                return;
            }

            // getPath() excludes the query, so a request for /?t=abc still matches the root.
            String path = exchange.getRequestURI().getPath();
            if ("/".equals(path) || "/index.html".equals(path)) {
                respond(exchange, 200, "text/html; charset=utf-8", WebDashboard.page());
            } else if (SNAPSHOT_PATH.equals(path)) {
                respond(exchange, 200, "application/json; charset=utf-8", WebFeed.json());
            } else {
                respond(exchange, 404, "text/plain; charset=utf-8", "Not found.");
            }
        } catch (RuntimeException bug) {
            // Unexpected runtime errors become a 500 with a fixed body; finally closes the
            // exchange on every path.
            respond(exchange, 500, "text/plain; charset=utf-8", "Error.");
        } finally {
            exchange.close();
        }
    }

    /** Reads the {@code t} query parameter from the raw query. */
    private static String tokenOf(HttpExchange exchange) {
        // The raw query is not percent-decoded, so the token is compared exactly as sent. Example:
        // x=1&t=abc yields abc; the first t= pair wins and a missing one yields an empty string.
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null || query.isEmpty()) {
            return "";
        }
        for (String pair : query.split("&")) {
            if (pair.startsWith("t=")) {
                return pair.substring(2);
            }
        }
        return "";
    }

    private static void respond(HttpExchange exchange, int status, String contentType, String body)
            throws IOException {
        // Encoding first makes the declared length count bytes, not characters.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            // A length of -1 sends no body, so HEAD gets the same status and Content-Type without
            // the payload.
            exchange.sendResponseHeaders(status, -1L);
            return;
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
