/*
 * Supplies the checks and helpers the local web server applies to its socket and to each exchange.
 * These are a fixed loopback bind address with a starting port and try count, random url-safe
 * tokens, a length-checked full-scan string comparison, exact Host matching against the bound
 * port, detection of a non-empty Origin header, and a fixed set of restrictive response headers.
 * Everything is static and shares only one SecureRandom. harden has to run before the response
 * headers are sent for its headers to reach the client.
 */
package com.alsator.web;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Security primitives for the web server: loopback-only bind, random tokens, constant-time
 * token comparison, Host allow-listing (DNS-rebinding defense), cross-origin detection, and a
 * defense-in-depth header set.
 */
public final class WebSecurity {

    private WebSecurity() {}

    /** Loopback only. */
    public static final String BIND_HOST = "127.0.0.1";
    /** First port the bind tries. */
    public static final int PORT_BASE = 47820;
    /** How many sequential ports the bind may walk before giving up. */
    public static final int PORT_TRIES = 12;

    /** Token entropy: 24 bytes, url-safe base64, unpadded. */
    private static final int TOKEN_BYTES = 24;

    /**
     * Created once and shared by every newToken call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Generates a fresh random token. */
    public static String newToken() {
        byte[] buf = new byte[TOKEN_BYTES];
        RANDOM.nextBytes(buf);
        // 24 random bytes encode to exactly 32 url-safe base64 characters, with no padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buf);
    }

    /** The only address the server may bind to. */
    public static InetSocketAddress bindAddress(int port) {
        return new InetSocketAddress(BIND_HOST, port);
    }

    /** Constant-time comparison so token checks leak no timing signal. */
    public static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) return false;
        byte[] x = a.getBytes(StandardCharsets.UTF_8);
        byte[] y = b.getBytes(StandardCharsets.UTF_8);
        // Strings are compared as UTF-8 bytes, and a length mismatch returns early before any
        // content is examined.
        if (x.length != y.length) return false;
        int diff = 0;
        // The loop visits every byte and ORs the differences together instead of stopping at the
        // first mismatch, so equal-length inputs always take a full pass.
        for (int i = 0; i < x.length; i++) diff |= x[i] ^ y[i];
        return diff == 0;
    }

    /**
     * DNS-rebinding check: the Host header must be exactly the loopback address or localhost on
     * the given port. A rebound attacker domain resolving to 127.0.0.1 still arrives with its
     * own name in the Host header, so it fails here.
     */
    public static boolean hostAllowed(HttpExchange http, int boundPort) {
        String host = http.getRequestHeaders().getFirst("Host");
        if (host == null) return false;
        String expectedIp = BIND_HOST + ":" + boundPort;
        String expectedName = "localhost:" + boundPort;
        return host.equals(expectedIp) || host.equals(expectedName);
    }

    /**
     * Detects a cross-origin request: true when a non-empty {@code Origin} header is present.
     */
    public static boolean crossOriginRequest(HttpExchange http) {
        String origin = http.getRequestHeaders().getFirst("Origin");
        // An Origin header that is present but empty is treated as not cross-origin.
        return origin != null && !origin.isEmpty();
    }

    /** Defense-in-depth headers: CSP default-src 'none', no referrer leak, no framing, nosniff, no browser caching. */
    public static void harden(HttpExchange http) {
        Headers h = http.getResponseHeaders();
        // Inline styles and scripts are admitted; no remote resource can load (default 'none',
        // connect 'self'), and nothing is framed, based or submitted.
        h.set("Content-Security-Policy",
                "default-src 'none'; style-src 'unsafe-inline'; script-src 'unsafe-inline'; "
                + "img-src data:; connect-src 'self'; base-uri 'none'; "
                + "form-action 'none'; frame-ancestors 'none'");
        // Headers.set replaces any earlier value for each name, so calling harden more than once
        // leaves a single copy of each header.
        h.set("X-Content-Type-Options", "nosniff");
        h.set("X-Frame-Options", "DENY");
        h.set("Referrer-Policy", "no-referrer");
        h.set("Cache-Control", "no-store");
    }
}
