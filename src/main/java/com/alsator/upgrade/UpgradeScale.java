/*
 * Pure arithmetic behind UpgradeRack. product multiplies factors, and rows and stackCap scale a
 * base count and clamp it. stranded and tooDeep compare what a container holds now with what a
 * given scaling would allow.
 */
package com.alsator.upgrade;

/**
 * Turns upgrade multipliers into row counts and stack caps. Several upgrades of the same axis stack
 * multiplicatively, and the result is clamped between the base and a ceiling, so an upgrade never
 * takes away what the block already had.
 */
public final class UpgradeScale {

    private UpgradeScale() {}

    public static final double FULL_SET = 3.0 * 4.0;

    /** Product of the positive factors; an empty roster is the identity 1×. */
    public static double product(double... active) {
        double result = 1.0;
        // Only positive factors apply.
        for (double factor : active) if (factor > 0.0) result *= factor;
        return result;
    }

    /**
     * Row count after scaling {@code base} by {@code scaled}, clamped to {@code [base, max(base, ceiling)]}.
     * A factor of 1 or less, or NaN, leaves the base.
     */
    public static int rows(int base, double scaled, int ceiling) {
        int safeCeiling = Math.max(base, ceiling);
        if (!(scaled > 1.0)) return base;
        // Base 3 at 1.5 × 1.5 = 2.25 gives 6.75, which rounds to 7 and is then capped by the
        // ceiling. A ceiling below base is raised to base first.
        long multiplied = Math.round(base * scaled);
        long clamped = Math.min(safeCeiling, multiplied);
        return (int) Math.max(base, clamped);
    }

    /**
     * Same contract as {@link #rows} for stack sizes; a base of one or less is never scaled.
     */
    public static int stackCap(int base, double scaled, int ceiling) {
        int safeCeiling = Math.max(base, ceiling);
        if (base <= 1) return base; // one/zero is never densified by a quality factor
        if (!(scaled > 1.0)) return base;
        // Base 64 at 2.0 gives 128, capped at the ceiling. The result never drops below base.
        long multiplied = Math.round((long) base * scaled);
        return (int) Math.max(base, Math.min(safeCeiling, multiplied));
    }

    /**
     * True when the rows needed to hold {@code highestSlot} exceed the rows the scaled base provides.
     */
    public static boolean stranded(int highestSlot, int rowsPerGranted, int baseRows,
                                   double scaled, int ceiling) {
        // Highest slot 26 with 9 per row needs 3 rows, so it is stranded only if scaling yields
        // fewer than 3.
        return rowsToHold(highestSlot, rowsPerGranted) > rows(baseRows, scaled, ceiling);
    }

    /**
     * True when a held stack of {@code held} items would exceed the stack cap scaled from
     * {@code baseCap}.
     */
    public static boolean tooDeep(int held, int baseCap, double scaled, int ceiling) {
        // A held count or base cap of zero or less never counts as too deep.
        if (held <= 0 || baseCap <= 0) return false;
        return held > stackCap(baseCap, scaled, ceiling);
    }

    /** Minimum rows that hold {@code highestSlot}, or 0 for a negative slot or non-positive row width. */
    public static int rowsToHold(int highestSlot, int rowsPerGranted) {
        // Slot 9 with 9 per row is the first slot of the second row, so it needs 2 rows.
        return (highestSlot < 0 || rowsPerGranted <= 0) ? 0 : highestSlot / rowsPerGranted + 1;
    }
}
