/*
 * Defines five FE consumer priority tiers with display names, short labels, cycling and ordinal
 * decoding. Declaration order matters because the ordinal serves as both the tier index and the
 * stored form.
 */
package com.alsator.power;

/**
 * The priority tier an FE consumer declares. Ordered so that {@code ordinal} is the
 * tier index: Critical first, Optional last.
 */
public enum FePriority {
    CRITICAL("Critical"),
    HIGH("High"),
    NORMAL("Normal"),
    LOW("Low"),
    OPTIONAL("Optional");

    public static final FePriority DEFAULT = NORMAL;

    private final String displayName;

    FePriority(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** An abbreviation of at most four characters. */
    public String getShortName() {
        return switch (this) {
            case CRITICAL -> "CRIT";
            case HIGH -> "HIGH";
            case NORMAL -> "NORM";
            case LOW -> "LOW";
            case OPTIONAL -> "OPT";
        };
    }

    /** The next tier down, Optional wrapping back to Critical. */
    public FePriority next() {
        FePriority[] all = values();
        // Wraps with a modulo: OPTIONAL (ordinal 4) gives 5 % 5 = 0, which is CRITICAL.
        return all[(ordinal() + 1) % all.length];
    }

    /** Decode a stored ordinal, defaulting to {@link #DEFAULT} for anything out of range. */
    public static FePriority byOrdinal(int ordinal) {
        FePriority[] all = values();
        // Out-of-range input such as -1 or 7 yields NORMAL instead of an exception, so any stored
        // integer decodes.
        return ordinal < 0 || ordinal >= all.length ? DEFAULT : all[ordinal];
    }
}
