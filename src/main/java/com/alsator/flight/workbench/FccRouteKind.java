/*
 * Names a route's provenance and parses stored text back into a kind.
 */
package com.alsator.flight.workbench;

import java.util.Locale;

/**
 * Provenance / role of a route.
 */
public enum FccRouteKind {
    CUSTOM,
    ZONE_GATE,
    TEMPLATE_ROUTE,
    SYSTEM;

    /** Case-insensitive parser: returns {@code fallback} for null, empty or unknown names. */
    public static FccRouteKind safeValueOf(String s, FccRouteKind fallback) {
        if (s == null || s.isEmpty()) return fallback;
        try {
            // Trimmed and then upper-cased, so " zone_gate " yields ZONE_GATE; text that is all
            // blanks trims to nothing, makes valueOf throw, and falls back.
            return valueOf(s.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
