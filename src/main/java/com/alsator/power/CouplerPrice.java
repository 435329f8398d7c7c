/*
 * Clamps coupler energy figures into 0..cap. `pushPrice` gives zero when paused or looped,
 * `newAgeSupply` uses gross minus drain with negatives treated as zero, and `feedSupply` clamps
 * the stored amount. `Smoothed` jumps up to any higher reading, keeps the highest reading seen
 * within one tick, and falls a quarter of the gap on each new tick.
 */
package com.alsator.power;

public final class CouplerPrice {
    private CouplerPrice() {
    }


    public static int pushPrice(int cap, int want, boolean paused, boolean looped) {
        if (paused || looped) return 0;
        return clamp(want, cap);
    }


    public static int newAgeSupply(int cap, int gross, int drain) {
        return clamp((long) Math.max(0, gross) - Math.max(0, drain), cap);
    }


    public static int feedSupply(int cap, int stored) {
        return clamp(stored, cap);
    }

    /**
     * A negative cap counts as zero, which makes every result zero; working in long keeps gross
     * minus drain from overflowing.
     */
    private static int clamp(long value, int cap) {
        long c = Math.max(0, cap);
        return (int) Math.max(0, Math.min(c, value));
    }


    public static final class Smoothed {
        private int value;
        private long tick = Long.MIN_VALUE;

        public int value() {
            return value;
        }

        public int observe(int measured, long now) {
            int m = Math.max(0, measured);
            if (now == tick) {
                value = Math.max(value, m);
                return value;
            }
            tick = now;
            if (m >= value) {
                value = m;
            } else {
                // Example: value 100 and reading 20 give bleed 20, so the value becomes 80. A gap
                // of 3 gives bleed 1, the minimum, so the value always reaches the reading in the
                // end.
                int bleed = Math.max(1, (value - m) / 4);
                value = Math.max(m, value - bleed);
            }
            return value;
        }

        public void reset() {
            value = 0;
            tick = Long.MIN_VALUE;
        }
    }
}
