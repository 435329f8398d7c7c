/*
 * Lists the cockpit widget kinds and parses a stored name back into one, giving a fallback in
 * place of an exception.
 */
package com.alsator.flight.workbench;

/**
 * The widget types the cockpit workbench knows.
 */
public enum FccWidgetType {
    WHEEL,
    LEVER,
    DIAL,
    TOGGLE,
    BUTTON;

    /** Safe parser: returns {@code fallback} for null, empty or unknown names. */
    public static FccWidgetType safeValueOf(String name, FccWidgetType fallback) {
        if (name == null || name.isEmpty()) return fallback;
        // Only an exact match works here: "wheel" or " WHEEL" gives the fallback.
        try { return valueOf(name); } catch (IllegalArgumentException e) { return fallback; }
    }
}
