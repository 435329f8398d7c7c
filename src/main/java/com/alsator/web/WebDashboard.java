/*
 * Supplies the dashboard HTML for the root path by reading a bundled resource once and keeping the
 * text in a static field. page() returns the held copy or loads it, and load() falls back to a
 * small built-in notice page when the resource is absent or cannot be read.
 */
package com.alsator.web;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads the dashboard document from the jar.
 *
 * <p>The page is read once and then held.</p>
 */
public final class WebDashboard {

    private static final String RESOURCE = "/assets/create_stats/web/dashboard.html";

    /**
     * Null until the first page() call; volatile, so a value stored by one HTTP worker is seen by
     * the other.
     */
    private static volatile String cached;

    private WebDashboard() {
    }

    /** The dashboard document, or a short plain-HTML notice if the resource is missing. */
    public static String page() {
        // There is no lock: two first callers may both load and store, and the later store simply
        // replaces the earlier.
        String current = cached;
        if (current != null) {
            return current;
        }
        String loaded = load();
        // The fallback is cached too, so a missing resource is not retried while this class stays
        // loaded.
        cached = loaded;
        return loaded;
    }

    private static String load() {
        try (InputStream in = WebDashboard.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                return fallback("The dashboard document is missing from this build.");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException unreadable) {
            return fallback("The dashboard document could not be read.");
        }
    }

    /**
     * The reason is inserted as is, so it must be text that needs no HTML escaping.
     */
    private static String fallback(String reason) {
        return "<!doctype html>\n"
                + "<html lang=\"en\">\n"
                + "<head>\n"
                + "<meta charset=\"utf-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<meta name=\"referrer\" content=\"no-referrer\">\n"
                + "<title>Stats Display Mk III</title>\n"
                + "<style>\n"
                + "  html, body { margin: 0; background: #06070a; color: #98a0ad;\n"
                + "    font: 13px/1.7 system-ui, -apple-system, \"Segoe UI\", sans-serif; }\n"
                + "  main { max-width: 34rem; margin: 18vh auto; padding: 0 1.5rem; }\n"
                + "  h1 { color: #eceef2; font-size: 15px; letter-spacing: .02em; margin: 0 0 .4rem; }\n"
                + "  h1 span { color: #ff5c90; }\n"
                + "  p { margin: 0 0 .8rem; }\n"
                + "</style>\n"
                + "</head>\n"
                + "<body>\n"
                + "<main>\n"
                + "  <h1>STATS DISPLAY <span>MK III</span></h1>\n"
                + "  <p>" + reason + "</p>\n"
                + "  <p>The server itself is working &mdash; this page came from your own game client.\n"
                + "  Switch the interface off and on again, or reinstall the mod jar.</p>\n"
                + "</main>\n"
                + "</body>\n"
                + "</html>\n";
    }
}
