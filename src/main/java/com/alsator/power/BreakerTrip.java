/*
 * Keeps one breaker's heat across ticks and decides when it opens. load is a multiple of the
 * rating. note is called once per tick with the current load: it adds heat from riseAt, cools the
 * breaker at or below rating, and clears the heat when the breaker trips. A threshold of zero or
 * less turns the trip off. ticksToTrip and heat read the same numbers for display.
 */
package com.alsator.power;

/**
 * A breaker's thermal trip. Load above the rating adds heat at a rate growing with the square of
 * the overload, and the breaker opens once the heat reaches the threshold. A load at or above
 * {@link #MAGNETIC_MULTIPLE} opens it at once.
 */
public final class BreakerTrip {

    /** At this multiple of the rating the breaker opens at once. */
    public static final float MAGNETIC_MULTIPLE = 8.0F;

    /** Heat one tick at {@code load} adds, capped at 64. */
    public static float riseAt(float load) {
        // At or below 1x the rating no heat is added.
        if (load <= 1F) return 0F;
        // Load 2 adds (4-1)/3 = 1 per tick and load 4 adds 15/3 = 5. Below MAGNETIC_MULTIPLE the
        // rise tops out near (64-1)/3 = 21, so the 64 cap only applies to loads near 14x and
        // above.
        return Math.min(64.0F,
                (load * load - 1F) / 3.0F);
    }

    /**
     * Ticks to open at a held load, starting from {@code heatUnits}. {@code -1} is
     * "never at this draw". Rounded up to whole ticks.
     */
    public static int ticksToTrip(float load, int threshold, float heatUnits) {
        if (threshold <= 0) return -1;
        if (load >= MAGNETIC_MULTIPLE) return 0;
        float rise = riseAt(load);
        if (rise <= 0F) return -1;
        // For example, threshold 100, heat 40 and load 4 give ceil(60/5) = 12 ticks. Heat already
        // at the threshold gives 0.
        return (int) Math.ceil(Math.max(0F, threshold - heatUnits) / rise);
    }

    private float heatUnits;

    /** Advance by one tick at the load on the wire. True the tick it opens. */
    public boolean note(float load, int threshold) {
        if (threshold <= 0) {
            // With the trip turned off, stored heat is dropped.
            heatUnits = 0F;
            return false;
        }
        if (load >= MAGNETIC_MULTIPLE) {
            // An instant trip also clears heat, so the next close starts cold.
            heatUnits = 0F;
            return true;
        }
        float rise = riseAt(load);
        if (rise <= 0F) {
            // At or below the rating it cools by one unit a tick.
            heatUnits = Math.max(0F, heatUnits - 1F);
            return false;
        }
        // Compared with >=, so heat that exactly reaches the threshold trips.
        heatUnits += rise;
        if (heatUnits >= threshold) {
            heatUnits = 0F;
            return true;
        }
        return false;
    }

    public void reset() { heatUnits = 0F; }

    public float heatUnits() { return heatUnits; }

    /** For the persistence path to restore what {@code note} accumulated. */
    public void setHeatUnits(float value) { heatUnits = Float.isNaN(value) ? 0F : Math.max(0F, value); }

    /** 0..1, the share of {@code threshold} the heat has reached. */
    public float heat(int threshold) {
        if (threshold <= 0 || heatUnits <= 0F) return 0F;
        // For example, heat 30 at threshold 120 gives 0.25. Heat above the threshold is clamped to
        // 1.
        return Math.min(1F, heatUnits / threshold);
    }
}
