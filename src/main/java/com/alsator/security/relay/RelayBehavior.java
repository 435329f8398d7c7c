/*
 * Names the three output behaviours and maps each to the short key saved with a relay; byKey turns
 * a saved key back into a constant by scanning a cached array, and gives null for anything
 * unrecognised.
 */
package com.alsator.security.relay;

import org.jetbrains.annotations.Nullable;

/**
 * How a relay's output reacts to its condition.
 * <ul>
 *   <li>{@link #FOLLOW}: the output follows a sustained condition's current
 *       truth.</li>
 *   <li>{@link #PULSE}: the output turns on for a configured number of ticks when
 *       the condition activates.</li>
 *   <li>{@link #HOLD}: the output latches on when the condition activates and
 *       stays on until it is reset.</li>
 * </ul>
 */
public enum RelayBehavior {
    FOLLOW("follow"),
    PULSE("pulse"),
    HOLD("hold");

    /**
     * Cached once, since values() builds a new array on every call.
     */
    private static final RelayBehavior[] ORDER = values();

    private final String key;

    RelayBehavior(String key) {
        this.key = key;
    }

    /** The stable word written to saved data. */
    public String key() {
        return key;
    }

    /** Parses a {@link #key()}, {@code null} when the key is unknown. */
    @Nullable
    public static RelayBehavior byKey(@Nullable String key) {
        // A null key never matches, because equals on a non-null key is false for null, so the
        // loop falls through to null.
        for (RelayBehavior behavior : ORDER) {
            if (behavior.key.equals(key)) {
                return behavior;
            }
        }
        return null;
    }

    public static RelayBehavior[] all() {
        return ORDER;
    }
}
