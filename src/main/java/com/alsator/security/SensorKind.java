/*
 * Fixes the four sensor kinds with their key, family and default radius, and derives block ids,
 * translation keys and upper-case labels from the key; static helpers clamp any radius into 2 to
 * 16 and map stored ordinals back to kinds.
 */
package com.alsator.security;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * The kinds of security sensor, each with its alarm family and default radius.
 */
public enum SensorKind {
    MOTION("motion", Family.INTRUSION, 6),
    TAMPER("tamper", Family.INTRUSION, 8),
    FIRE("fire", Family.HAZARD, 5),
    WATER("water", Family.HAZARD, 5);

    /**
     * Which alarm family a sensor belongs to.
     */
    public enum Family {
        INTRUSION, HAZARD;
        /** True for intrusion sensors. */
        public boolean armable() { return this == INTRUSION; }
        /** True for intrusion sensors. */
        public boolean locksDown() { return this == INTRUSION; }
    }

    private final String key;
    private final Family family;
    private final int defaultRadius;

    SensorKind(String key, Family family, int defaultRadius) {
        this.key = key;
        this.family = family;
        this.defaultRadius = defaultRadius;
    }

    public String key() { return key; }
    public Family family() { return family; }

    /** The block id, derived from the key as {@code <key>_sensor}. */
    public String blockId() { return key + "_sensor"; }

    /** Built-in range of this kind. */
    public int defaultRadius() {
        return defaultRadius;
    }

    /** Range bounds a sensor's radius is clamped to. */
    public static int maxRadius() {
        return 16;
    }
    public static int minRadius() {
        return 2;
    }
    public static int clampRadius(int r) {
        // Values below 2 become 2 and values above 16 become 16: 1 gives 2, 20 gives 16, and 6
        // stays 6.
        return r < minRadius() ? minRadius() : Math.min(r, maxRadius());
    }

    /**
     * A fire or water sensor. False for every INTRUSION kind.
     */
    public boolean isHazard() {
        return family == Family.HAZARD;
    }

    public Component label() {
        // The translation key is built from the key, for example sensor.create_stats.fire.
        return Component.translatable("sensor.create_stats." + key);
    }

    public String plain() {
        return key.toUpperCase(Locale.ROOT);
    }

    /**
     * values() is taken once here, so byOrdinal and all share one array, and all hands out that
     * same array.
     */
    private static final SensorKind[] ORDER = values();

    public static SensorKind byOrdinal(int o) {
        // Any out-of-range ordinal, such as -1 or 4, falls back to MOTION instead of throwing.
        return o >= 0 && o < ORDER.length ? ORDER[o] : MOTION;
    }

    public static SensorKind[] all() {
        return ORDER;
    }
}
