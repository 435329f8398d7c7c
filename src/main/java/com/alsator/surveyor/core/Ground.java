/*
 * Classifies terrain into kinds, each carrying a wall flag and a grip multiplier. byOrdinal
 * decodes stored ordinals without throwing. wallFor lets callers treat water as passable.
 * offroadGrip maps a raw grip figure into a bounded multiplier that never exceeds 1.0.
 */
package com.alsator.surveyor.core;

/**
 * What the terrain <i>is</i>, with the properties bound to it: whether it acts as a wall, and a
 * grip multiplier. {@code key} is its name.
 */
public enum Ground {
    /** No information — the default. */
    UNKNOWN("unknown", false, 1.0),
    ROAD("road", false, 1.0),
    NATURAL("natural", false, 1.0),
    SOFT("soft", false, 0.325),
    SLIPPERY("slippery", false, 0.1),
    FRICTIVE("frictive", false, 1.0),
    WATER("water", true, 1.0),
    LAVA("lava", true, 1.0),
    DROP("drop", true, 1.0),
    HURT("hurt", true, 1.0),
    BLOCKED("blocked", true, 1.0);

    public final String key;
    /** Whether this ground counts as a wall. */
    public final boolean wall;
    /** The grip multiplier for this ground. */
    public final double grip;
    /**
     * Cached because values() builds a new array on every call, and byOrdinal would otherwise
     * allocate one per lookup.
     */
    static final Ground[] ALL = values();

    /** Looks a ground up by ordinal; unknown or out-of-range ordinals give UNKNOWN, never a throw. */
    public static Ground byOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < ALL.length ? ALL[ordinal] : UNKNOWN;
    }

    /** {@link #wall}, except that water is not a wall when {@code ignoreWater} is set. */
    public boolean wallFor(boolean ignoreWater) {
        // Only WATER is exempted: with ignoreWater set, LAVA, DROP, HURT and BLOCKED stay walls,
        // and no ground without the wall flag becomes one.
        return wall && (!ignoreWater || this != WATER);
    }

    /**
     * The grip a span gets for being off-road: raw values below 1.0 are lifted toward 1.0
     * (0 maps to 0.1, 0.1 to 0.19), and the result never exceeds 1.0. Non-finite input gives 1.0.
     */
    public static double offroadGrip(double raw) {
        if (!Double.isFinite(raw)) return 1.0;
        // Example: a raw 0.5 becomes 0.1 + 0.45 = 0.55, and a raw 1.5 skips the lift and is capped
        // by min to 1.0.
        return Math.min(raw < 1.0 ? 0.1 + 0.9 * raw : raw, 1.0);
    }

    Ground(String key, boolean wall, double grip) {
        this.key = key;
        this.wall = wall;
        this.grip = grip;
    }
}
