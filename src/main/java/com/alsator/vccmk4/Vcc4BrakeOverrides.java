/*
 * Keeps brake set-points per drive position in a concurrent map, each with the tick it was written
 * for. Readers get a value only while it is fresh and -1 otherwise, so a drive stops receiving a
 * set-point a tick after the console stops writing it.
 */
package com.alsator.vccmk4;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/**
 * Per-drive brake set-points the console writes, each stamped with the tick it was
 * written for.
 */
public final class Vcc4BrakeOverrides {

    /** Set-points: {@code pos -> {value, tick}}. */
    private static final Map<Long, long[]> BY_POS = new ConcurrentHashMap<>();

    /** How many ticks old a set-point may be and still apply. */
    private static final long FRESH_TICKS = 1;

    private Vcc4BrakeOverrides() {}

    /**
     * Set-point for {@code pos}, clamped to the brake range.
     * @param pos drive
     * @param value brake power 0..15
     * @param tick game time it was written for
     */
    public static void setForTick(BlockPos pos, int value, long tick) {
        if (pos == null) return;
        // Clamped to 0..15, so 20 stores 15 and -3 stores 0; a later write for the same position
        // replaces the earlier one.
        int v = Math.max(0, Math.min(15, value));
        BY_POS.put(pos.asLong(), new long[] { v, tick });
    }

    /**
     * The standing set-point, or {@code -1} once it has gone stale.
     * @param pos drive
     * @param gameTime current game time
     * @return brake power, or {@code -1}
     */
    public static int forTick(BlockPos pos, long gameTime) {
        if (pos == null) return -1;
        long[] rec = BY_POS.get(pos.asLong());
        if (rec == null) return -1;
        // A set-point written for tick 100 reads at 100 and 101, but not at 102 and not before
        // 100.
        if (rec[1] > gameTime || gameTime - rec[1] > FRESH_TICKS) return -1;
        return (int) rec[0];
    }

    /**
     * Forget a drive's set-point.
     * @param pos drive
     */
    public static void clear(BlockPos pos) {
        if (pos != null) BY_POS.remove(pos.asLong());
    }
}
