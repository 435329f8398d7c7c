/*
 * Turns a coil's stage and plain tick and distance numbers into the decisions for catching charged
 * arrows. These are how long until the next call, whether the coil is primed, whether something is
 * in reach, and whether the coil beats a lightning rod.
 */
package com.alsator.stormcoil;

/**
 * Catching charged arrows near a coil, as data: call delays, the prime
 * window, the catch radius and the rule for a coil against a lightning rod.
 * Pure: callers pass plain numbers.
 */
public final class CoilCatch {

    /** Ticks before a due call during which the coil counts as primed */
    public static final int PRIME_TICKS = 60;

    /** Mean call delay per stage, in ticks; see {@link #callDelay}. */
    static final int[] CALL_MEAN = {1800, 1200, 900, 600};

    private CoilCatch() {}

    /** The next call delay: the stage's mean at {@code roll == 0.5}, scaled
     *      from half to one-and-a-half times it as the roll goes 0..1.
     *      Floored at 80 ticks. */
    public static int callDelay(CoilStage stage, double roll) {
        // Rolls outside 0..1 are clamped, so the delay stays between half and one-and-a-half times
        // the mean.
        double r = Math.max(0, Math.min(1, roll));
        // The stage's ordinal indexes CALL_MEAN, so stage ordinals must stay below 4. Example:
        // mean 1800 with roll 0.25 gives 1350. The smallest value these means reach is 300, so the
        // floor of 80 does not come into play with them.
        return Math.max(80, (int) Math.round(CALL_MEAN[stage.ordinal()] * (0.5 + r)));
    }

    /** Whether {@code now} is inside the prime window: a call is due
     *      ({@code due} 0 = nothing due, never primed), still ahead, and at
     *      most {@link #PRIME_TICKS} away. */
    public static boolean primed(long now, long due) {
        // With due 1000, ticks 940 to 999 are primed; 939 is too early, and 1000 itself is not
        // primed.
        return due > 0 && now < due && due - now <= PRIME_TICKS;
    }

    /** Whether a squared distance lies within {@link CoilStage#catchRadius}. */
    public static boolean inRadius(CoilStage stage, long distSq) {
        long r = stage.catchRadius;
        // A negative squared distance is never in range.
        return distSq >= 0 && distSq <= r * r;
    }

    /** Whether the coil wins over a lightning rod, by squared distance
     *      (negative = no rod): the coil takes it only when strictly closer. */
    public static boolean beatsRod(long coilDistSq, long rodDistSq) {
        // A tie goes to the rod.
        return rodDistSq < 0 || coilDistSq < rodDistSq;
    }
}
