/*
 * Three fixed comfort tiers, each a string key plus four motion limits, with lookups that never
 * fail. next cycles through the tiers for stepping up or down. byKey and byOrdinal turn stored
 * keys or ordinals back into a tier and fall back to NORMAL on anything unrecognised, so stale or
 * corrupt values still give a usable tier.
 */
package com.alsator.surveyor.core;

/**
 * The driving comfort tier: the limits a run is planned under. Each tier caps four things:
 *
 * <ul>
 *   <li>{@link #lateral} — lateral acceleration;</li>
 *   <li>{@link #accel} — acceleration;</li>
 *   <li>{@link #decel} — deceleration;</li>
 *   <li>{@link #jerk} — the rate of change of acceleration.</li>
 * </ul>
 */
public enum Comfort {
    /** The lowest limits. */
    GENTLE("gentle", 1.2, 0.8, 1.0, 1.5),
    /** The default tier, also the fallback for unknown keys and ordinals. */
    NORMAL("normal", 2.0, 1.4, 1.6, 3.0),
    /** The highest limits. */
    BRISK("brisk", 3.2, 2.2, 2.4, 5.0);

    public final String key;
    public final double lateral;
    public final double accel;
    public final double decel;
    public final double jerk;

    Comfort(String key, double lateral, double accel, double decel, double jerk) {
        this.key = key;
        this.lateral = lateral;
        this.accel = accel;
        this.decel = decel;
        this.jerk = jerk;
    }

    /** The next tier up or down, wrapping around at either end. */
    public Comfort next(int direction) {
        Comfort[] tiers = values();
        // Any negative direction steps down and anything else, zero included, steps up. Example:
        // BRISK.next(1) is floorMod(3, 3) = 0, which is GENTLE, and GENTLE.next(-1) is
        // floorMod(-1, 3) = 2, which is BRISK.
        return tiers[Math.floorMod(ordinal() + (direction < 0 ? -1 : 1), tiers.length)];
    }

    public static Comfort byKey(String key) {
        for (Comfort tier : values()) {
            if (tier.key.equals(key)) return tier;
        }
        // A null or unmatched key reaches here, because tier.key.equals(null) is false.
        return NORMAL;
    }

    /** Tolerant of out-of-range ordinals: those fall back to {@link #NORMAL}. */
    public static Comfort byOrdinal(int ordinal) {
        Comfort[] tiers = values();
        return ordinal >= 0 && ordinal < tiers.length ? tiers[ordinal] : NORMAL;
    }
}
