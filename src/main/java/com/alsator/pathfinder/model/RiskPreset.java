/*
 * Values RouteCandidate carries as its risk preset, BALANCED by default there; safeValueOf returns
 * the fallback for null, blank or unmatched names.
 */
package com.alsator.pathfinder.model;

public enum RiskPreset {
    SAFE,
    BALANCED,
    AGGRESSIVE;

    public static RiskPreset safeValueOf(String name, RiskPreset fallback) {
        if (name == null || name.isBlank()) {
            return fallback;
        }
        try {
            return RiskPreset.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
