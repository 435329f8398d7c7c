/*
 * Holds one clamped yaw angle per jet position, stamped with the tick it was set for; readers get
 * it back only on that tick or the next and NaN otherwise, so an override that stops being set
 * lapses after one tick.
 */
package com.alsator.vccmk4;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/**
 * Per-tick propeller-yaw overrides, keyed by jet blockpos.
 *
 * Each entry is stamped with the tick it was issued for. {@link #forTick}
 * returns it only for that tick or the one after, so stale overrides do not
 * leak forward.
 */
public final class Vcc4YawOverrides {
    /** Overrides are clamped to ±this many degrees. */
    public static final double MAX_DEG = 30.0;
    /**
     * Each value is {degrees, tick}; the tick is stored as a double and cast back to long in
     * forTick.
     */
    private static final Map<Long, double[]> BY_POS = new ConcurrentHashMap<>();

    private Vcc4YawOverrides() {}

    /** Set the yaw override for the jet at {@code pos}, stamped with {@code tick}. */
    public static void setForTick(BlockPos pos, double deg, long tick) {
        if (pos == null || !Double.isFinite(deg)) return;
        // Example: 45 becomes 30 and -50 becomes -30; NaN and infinities were already rejected
        // above.
        deg = Math.max(-MAX_DEG, Math.min(MAX_DEG, deg));
        BY_POS.put(pos.asLong(), new double[] {deg, tick});
    }

    /** The override valid at {@code tick} (issued at it or one tick before);
     *  otherwise {@code Double.NaN}. */
    public static double forTick(BlockPos pos, long tick) {
        if (pos == null) return Double.NaN;
        double[] entry = BY_POS.get(pos.asLong());
        if (entry == null) return Double.NaN;
        long issued = (long) entry[1];
        // Example: an override issued at tick 100 is returned for ticks 100 and 101, and NaN is
        // returned for 99 or 102.
        if (issued > tick || tick - issued > 1) return Double.NaN;     // fresh + current only
        return entry[0];
    }

    /** Drop any override for {@code pos}. */
    public static void clear(BlockPos pos) {
        if (pos != null) BY_POS.remove(pos.asLong());
    }
}
