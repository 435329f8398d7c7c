/*
 * Converts between scan time in ticks and the wave's distance at a fixed 32 blocks a second, which
 * is 1.6 blocks per tick, for both the outward sweep and an echo's return.
 */
package com.alsator.seismic;

/**
 * The scan's chronometry: how fast the wave moves, and what that makes cost
 * in ticks, in one place.
 */
public final class SeismicWave {
    /** How fast the wave travels, in blocks per second. */
    public static final double BLOCKS_PER_SECOND = 32;

    /** How far it travels in one tick — the scan's whole clock. */
    public static final double BLOCKS_PER_TICK = BLOCKS_PER_SECOND / 20;

    private SeismicWave() {
    }

    /** How far out the wave is once the scan has been running {@code ticks}. */
    public static double frontAt(double ticks) {
        return ticks <= 0 ? 0 : ticks * BLOCKS_PER_TICK;
    }

    /** The ticks a scan of {@code radius} takes to sweep the whole bowl. */
    public static int scanTicks(int radius) {
        if (radius <= 0) {
            return 0;
        }
        // The small epsilon stops an exact quotient from rounding up: radius 64 gives 64 / 1.6 =
        // 40 ticks, not 41.
        return (int) Math.ceil(radius / BLOCKS_PER_TICK - 1e-9);
    }

    /** The ticks a round trip to {@code distance} and back takes. */
    public static double echoTicks(double distance) {
        // Doubles the distance to cover the return leg, so distance 64 gives 80 ticks. Negative
        // distances count as zero.
        return 2 * Math.max(0, distance) / BLOCKS_PER_TICK;
    }

    /** The round trip to {@code distance} in whole ticks, at least one. */
    public static int echoTick(double distance) {
        // Rounds up to whole ticks but never below one, so an echo from the centre still arrives
        // one tick later.
        return Math.max(1, (int) Math.ceil(echoTicks(distance) - 1e-9));
    }

    /** The ticks a round trip to the edge of a scan of {@code radius} takes. */
    public static int listenTicks(int radius) {
        return echoTick(radius);
    }
}
