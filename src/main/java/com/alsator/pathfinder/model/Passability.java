/*
 * Values a DrivabilityCell holds as its passability, with UNKNOWN as its default; safeValueOf
 * returns the fallback for null, blank or unmatched names.
 */
package com.alsator.pathfinder.model;

public enum Passability {
    PASSABLE,
    MARGINAL,
    BLOCKED,
    UNKNOWN;

    public static Passability safeValueOf(String name, Passability fallback) {
        if (name == null || name.isBlank()) {
            return fallback;
        }
        try {
            return Passability.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
