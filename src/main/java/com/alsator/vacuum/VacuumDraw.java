/*
 * Collects the power figures for the collector, cleaner and sniffer as constants, with a few
 * formulas built on them. The collector's fan draw follows its radius, clamped to 1..8, and its
 * peak and rated draw are derived from that fan curve. canAfford compares a budget against a cost
 * plus the fan charge that must stay covered.
 */
package com.alsator.vacuum;

/**
 * Power draw figures and formulas for the vacuum machines.
 */
public final class VacuumDraw {

    private VacuumDraw() {}

    // === Outlet interface ===

    /** Outlet rating. */
    public static final int OUTLET_RATING = 512;

    // === Canister (Collector) ===

    /** Internal buffer. */
    public static final int COLLECTOR_BUFFER = 4000;
    /** Radius bounds for the fan curve. */
    public static final int COLLECTOR_MIN_RADIUS = 1;
    public static final int COLLECTOR_MAX_RADIUS = 8;
    /** Draw per item. */
    public static final int COLLECTOR_PER_ITEM = 32;
    /** Captures per tick. */
    public static final int COLLECTOR_CAPTURES_PER_TICK = 2;

    /** Fan draw for the given radius, clamped to the radius bounds. */
    public static int collectorFan(int radius) {
        // Draw is 4 plus 2 per block of clamped radius: radius 0 gives 6, radius 5 gives 14, and
        // radius 20 gives 20.
        return 4 + 2 * clamp(radius, COLLECTOR_MIN_RADIUS, COLLECTOR_MAX_RADIUS);
    }

    // === Cleaner ===

    /** Internal buffer. */
    public static final int CLEANER_BUFFER = 4000;

    /** Idle floor. */
    public static final int CLEANER_STANDBY = 1;
    /** Sustained suction draw. */
    public static final int CLEANER_SUCTION = 40;

    /** Draw per item. */
    public static final int CLEANER_PER_ITEM = 16;

    /** Captures per tick. */
    public static final int CLEANER_CAPTURES_PER_TICK = 2;
    /** Draw per block. */
    public static final int CLEANER_PER_BLOCK = 24;

    // === Sniffer ===

    /** Internal buffer. */
    public static final int SNIFFER_BUFFER = 2000;

    /** Idle draw. */
    public static final int SNIFFER_IDLE = 4;

    /** Draw per item. */
    public static final int SNIFFER_PER_ITEM = 24;

    /** Items in flight. */
    public static final int SNIFFER_IN_FLIGHT = 2;

    // === Peaks ===

    /** Collector peak draw for the given radius. */
    public static int collectorPeak(int radius) {
        // The flat 64 is added to the fan draw, so radius 8 peaks at 84.
        return collectorFan(radius) + 64;
    }

    /** Cleaner peak draw. */
    public static int cleanerPeak() {
        return 96;
    }

    /** Sniffer peak draw. */
    public static int snifferPeak() {
        return 52;
    }

    // === Rated draw & buffer charging ===

    /**
     * The collector's rated draw: the fan curve while active and neither
     * blocked nor forcedOff, otherwise 0.
     */
    public static int collectorRated(boolean active, boolean blocked,
            boolean forcedOff, int radius) {
        // Blocked or forcedOff forces 0 even while active.
        return active && !blocked && !forcedOff ? collectorFan(radius) : 0;
    }

    /** Whether the budget, less the cost, still covers the fan charge. */
    public static boolean canAfford(int budgetAtCheck, int cost, int fanCharge) {
        // The check is inclusive. A budget of 100 with cost 32 leaves 68, which covers a fan
        // charge of 14, and leaving exactly the fan charge also passes.
        return budgetAtCheck - cost >= fanCharge;
    }

    /**
     * Tests min first, so a value below min returns min before max is looked at.
     */
    private static int clamp(int value, int min, int max) {
        if (value < min) return min;
        return Math.min(value, max);
    }
}
