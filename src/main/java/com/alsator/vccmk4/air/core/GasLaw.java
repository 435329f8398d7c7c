/*
 * Rate law for a gas level chasing a goal, with the response scaled to the current level. nudge
 * gives the per-tick change for a gap, step applies it to a level, and gapFor inverts nudge.
 */
package com.alsator.vccmk4.air.core;

public final class GasLaw {

    public static final int STEPS = 15;

    public static final double FILL_TICKS = 180.0;

    public static final double RESPONSE_RANGE = 0.05;

    public static final double RESPONSE_FACTOR = 5.0;

    public static final double STRENGTH = 1.5;

    private GasLaw() {}

    // Per-tick change for a given gap; small gaps (relative to the range) respond faster.
    public static double nudge(double toward, double current) {
        // The gain on gap/FILL_TICKS is 1 + 5/(1+3w²), where w is the gap over 5% of current. So w
        // 0 gives 6 times the base and w 1 gives 2.25 times. A zero, negative or NaN current gives
        // 0.
        if (!(current > 0) || !Double.isFinite(toward)) return 0.0;
        double w = toward / (current * RESPONSE_RANGE);
        return toward / FILL_TICKS * (1.0 + RESPONSE_FACTOR / (1.0 + 3.0 * w * w));
    }

    // Inverts nudge by bisection: the gap that yields the given per-tick change.
    public static double gapFor(double target, double current) {
        // nudge increases with the gap, so halving [-5·current, 5·current] 64 times converges. A
        // target outside that range returns an end of it.
        if (!(current > 0) || !Double.isFinite(target)) return 0.0;
        double lo = -RESPONSE_FACTOR * current, hi = RESPONSE_FACTOR * current;
        for (int i = 0; i < 64; i++) {
            double guess = 0.5 * (lo + hi);
            if (nudge(guess, current) < target) lo = guess; else hi = guess;
        }
        return 0.5 * (lo + hi);
    }

    public static double step(double at, double toward, double current) {
        return at + nudge(toward - at, current);
    }

    public static double nearTicks() {
        return 30.0;
    }

    public static double holds(double seconds, double health, double range) {
        return seconds * health * range;
    }
}
