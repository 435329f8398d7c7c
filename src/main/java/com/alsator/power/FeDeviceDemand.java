/*
 * Describes one device's FE demand as a steady operational draw plus a fill rate for its empty
 * storage. The factories pick the steady value from draw, idle or observed figures according to
 * how the device is metered. Every count is clamped to zero or more on construction, and fill
 * rates come from fillRate using the room left in storage.
 */
package com.alsator.power;

/**
 * FE demand of one device: operational {@link #steady} demand plus storage {@link #fill};
 * {@link #reportedDraw} is the draw the device itself reports.
 */
public record FeDeviceDemand(int steady, int fill, int reportedDraw, int stored,
                             int capacity, boolean metered) {

    public static final FeDeviceDemand NONE = new FeDeviceDemand(0, 0, 0, 0, 0, true);
    /**
     * Fill window in ticks, suited as the fillTicks argument.
     */
    public static final int FILL_TICKS = 40;

    public FeDeviceDemand {
        // Clamping here covers every factory and copy, so no count is ever negative; metered is
        // kept as given.
        steady = Math.max(0, steady);
        fill = Math.max(0, fill);
        reportedDraw = Math.max(0, reportedDraw);
        stored = Math.max(0, stored);
        capacity = Math.max(0, capacity);
    }

    /** Operational demand plus storage fill. */
    public int total() { return steady + fill; }

    /** Fraction of capacity already stored; 1 when there is no capacity. */
    public float fillFraction() {
        // Example: 250 stored of 1000 gives 0.25; stored above capacity still reads 1.
        return capacity <= 0 ? 1f : Math.min(1f, (float) stored / capacity);
    }

    /** Whether the storage is below {@code threshold}. Zero capacity is never cold. */
    public boolean isCold(float threshold) {
        return capacity > 0 && fillFraction() < threshold;
    }

    /** Planning cost from {@link #steady} and {@link #reportedDraw}. */
    public FeLoadCost cost() {
        return new FeLoadCost(steady, reportedDraw);
    }

    /** Copy with steady demand and metering replaced. */
    public FeDeviceDemand withSteady(int steady, boolean metered) {
        return new FeDeviceDemand(steady, fill, reportedDraw, stored, capacity, metered);
    }

    /** Copy without storage fill. */
    public FeDeviceDemand withoutFill() {
        // Returns the same instance when there is no fill to drop.
        return fill == 0 ? this
                : new FeDeviceDemand(steady, 0, reportedDraw, stored, capacity, metered);
    }

    /** Fixed-rate device: given steady demand, fill from the room left in storage. */
    public static FeDeviceDemand rated(int steady, int reported, int stored, int capacity, int fillTicks) {
        return new FeDeviceDemand(steady, fillRate(stored, capacity, fillTicks), reported,
                stored, capacity, true);
    }

    /** Variable consumer: with {@code preferDraw} a positive draw is the steady demand, otherwise the
     *  larger of draw and idle. */
    public static FeDeviceDemand consumer(int draw, int idle, boolean preferDraw,
                                          int stored, int capacity, int fillTicks) {
        // Example: draw 0 with idle 5 gives 5 either way; draw 3 with idle 5 gives 3 with
        // preferDraw and 5 without.
        int steady = preferDraw && draw > 0 ? draw : Math.max(draw, idle);
        return new FeDeviceDemand(steady, fillRate(stored, capacity, fillTicks), draw,
                stored, capacity, true);
    }

    /** Unmetered device: the reported draw is the steady demand, with no fill. */
    public static FeDeviceDemand opaque(int reportedNetDraw, int stored, int capacity, int fillTicks) {
        // Fill is always 0 here, whatever room the storage has.
        return new FeDeviceDemand(reportedNetDraw, 0, reportedNetDraw, stored, capacity, false);
    }

    /** Metered device with a given steady demand and reported draw, fill from the room left in storage. */
    public static FeDeviceDemand observed(int steady, int reported, int stored, int capacity,
                                          int fillTicks) {
        return new FeDeviceDemand(steady, fillRate(stored, capacity, fillTicks), reported,
                stored, capacity, true);
    }

    /** Steady demand is the smaller of observed and reported draw (each at least 0); reported draw 0. */
    public static FeDeviceDemand learned(int observedNetDraw, int reportedNetDraw, int stored, int capacity,
                                         int fillTicks) {
        // Example: observed 12 and reported 10 give steady 10; a negative observed draw gives 0.
        return observed(Math.min(Math.max(0, observedNetDraw), Math.max(0, reportedNetDraw)),
                0, stored, capacity, fillTicks);
    }

    /** Fill rate: capacity per fill window (at least 1), capped by the room left; 0 when full or without capacity. */
    public static int fillRate(int stored, int capacity, int fillTicks) {
        // Example: capacity 1000, 990 stored and 40 ticks give min(10, 25) = 10; capacity 30 gives
        // 30 / 40 = 0, raised to 1; a fillTicks of 0 or less counts as 1.
        int room = capacity - stored;
        if (room <= 0 || capacity <= 0) return 0;
        // Integer division, rounding down.
        return Math.min(room, Math.max(1, capacity / Math.max(1, fillTicks)));
    }
}
