/*
 * Holds pure arithmetic for a gravimeter charge. The energy a charge needs grows with the cube of
 * its clamped radius over MAX_RADIUS, and reachOf inverts that law to find how far stored energy
 * can survey. surveyRadius joins the two. winchTake and ticksToCharge govern filling. fallTicks,
 * fallen and bounce time the drop and its rebound. Time is counted in ticks at 20 per second, as
 * secondsToCharge assumes.
 */
package com.alsator.seismic;

/**
 * Charge law for the gravimeter: the energy a charge of a given radius needs, the survey reach the
 * stored energy buys, winch intake and the timing of the drop and its bounce.
 */
public final class SeismicCharge {

    private SeismicCharge() {
    }

    /// Survey radius range and step; radii are clamped to multiples of the step within the range.
    public static final int MIN_RADIUS = 32;
    public static final int MAX_RADIUS = 64;
    public static final int RADIUS_STEP = 16;
    public static final int DEFAULT_RADIUS = 32;

    /** Energy of a full charge at {@link #MAX_RADIUS}; smaller radii need the cube of their fraction. */
    public static final int FULL_BURST = 500_000;

    /** Most energy the winch takes per tick. */
    public static final int WINCH_FE_PER_TICK = 4096;

    /** Smallest survey radius worth running; below this nothing is surveyed. */
    public static final int MIN_REACH = 8;

    /** Ticks for a drop from full height. */
    public static final int FULL_FALL_TICKS = 7;

    /** Share of the speed kept on each bounce. */
    public static final double RESTITUTION = 0.3;

    /** Clamps a radius into range and rounds it down to a step. */
    public static int clampRadius(final int radius) {
        // Only 32, 48 and 64 come out. For example, 50 gives (50 - 32) / 16 × 16 = 16, so the
        // result is 48. 10 gives 32 and 100 gives 64.
        return MIN_RADIUS
                + (Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, radius)) - MIN_RADIUS) / RADIUS_STEP * RADIUS_STEP;
    }

    /** Energy for a full charge at {@code radius}. */
    public static int burstFor(final int radius) {
        // Radius 48 needs 0.421875 × 500000 = 210937.5, which rounds up to 210938. Radius 32 needs
        // 62500.
        return (int) Math.round(FULL_BURST * heightFor(radius));
    }

    /** Fall height of a charge at {@code radius}, as a 0..1 fraction: the cube of radius / max radius. */
    public static double heightFor(final int radius) {
        final double frac = clampRadius(radius) / (double) MAX_RADIUS;
        return frac * frac * frac;
    }

    /** Fall height for a stored {@code energy}: the fill fraction, clamped to 0..1. */
    public static double heightOf(final long energy) {
        // The radius plays no part here, so a full charge at radius 32 gives a height of only
        // 0.125.
        return Math.max(0.0, Math.min(1.0, energy / (double) FULL_BURST));
    }

    /** Survey reach for the stored energy, in blocks: the cube law inverted. */
    public static int reachOf(final long energy) {
        if (energy <= 0L) return 0;
        // Adding 0.5 to the energy and 1e-9 to the result keeps an exact fill from flooring one
        // block short through cbrt rounding. Energy 62500 gives 32 and 500000 gives 64. Energy
        // above FULL_BURST is capped at 64.
        return (int) Math.floor(MAX_RADIUS * Math.cbrt(Math.min(1.0, (energy + 0.5) / (double) FULL_BURST)) + 1e-9);
    }

    /** The radius actually surveyed: the asked radius bounded by the reach; 0 below {@link #MIN_REACH}. */
    public static int surveyRadius(final int radius, final long energy) {
        final int shell = Math.min(clampRadius(radius), reachOf(energy));
        // The clamped radius is at least 32, so the result is 0 only when the reach falls below 8.
        // That happens below about 977 energy.
        return shell < MIN_REACH ? 0 : shell;
    }

    /** Whether the charge holds enough energy for its radius. */
    public static boolean ready(final int radius, final long energy) {
        // The comparison uses the rounded burst, so radius 48 is ready at 210938.
        return energy >= burstFor(radius);
    }

    /**
     * Energy the winch takes this tick: the offered amount, clipped to the room left in the charge
     * and to what is left of the per-tick cap after {@code load}. Negative amounts take nothing.
     */
    public static int winchTake(final int radius, final long energy, final int requested, final int load) {
        // The take is bounded by the room left, which is never negative, by the per-tick cap less
        // a non-negative load, and by the request. For example, radius 32, energy 60000, load 1000
        // and a request of 5000 gives min(2500, 3096, 5000) = 2500.
        return (int) Math.max(0L, Math.min(
                Math.min(Math.max(0L, (long) burstFor(radius) - energy), Math.max(0, WINCH_FE_PER_TICK - Math.max(0, load))),
                Math.max(0, requested)));
    }

    /** Ticks until the charge is full at a steady rate (capped by the winch). */
    public static int ticksToCharge(final long energy, final int radius, final int requestedRate) {
        final long gap = (long) burstFor(radius) - Math.max(0L, energy);
        if (gap <= 0L) return 0;
        final int rate = Math.min(WINCH_FE_PER_TICK, requestedRate);
        if (rate <= 0) return Integer.MAX_VALUE;
        // This is a ceiling division, so a gap of 2500 at rate 1000 takes 3 ticks. A rate of zero
        // or less returns MAX_VALUE, meaning never.
        return (int) Math.min(Integer.MAX_VALUE, (gap + rate - 1L) / rate);
    }

    /** Seconds for a full charge from empty at a steady rate (capped by the winch). */
    public static double secondsToCharge(final int radius, final int requestedRate) {
        final int rate = Math.min(WINCH_FE_PER_TICK, requestedRate);
        if (rate <= 0) return Double.POSITIVE_INFINITY;
        // At radius 64 and 4096 per tick, a full charge takes about 500000 / 4096 / 20 ≈ 6.1
        // seconds.
        return (double) burstFor(radius) / rate / 20.0;
    }

    /** Ticks a drop from {@code height} takes: grows with sqrt(height), at least 1, 0 for no height. */
    public static int fallTicks(final double height) {
        if (height <= 0.0) return 0;
        // A full-height drop takes 7 ticks. Height 0.125 takes round(7 × 0.354) = 2 ticks.
        return Math.max(1, (int) Math.round(FULL_FALL_TICKS * Math.sqrt(Math.min(1.0, height))));
    }

    /** Progress (0..1) through a fall of {@code ticksPerBlock} ticks after {@code ticks}: quadratic ease-in. */
    public static double fallen(final double ticks, final int ticksPerBlock) {
        // A fall of zero or fewer ticks, or one already over, counts as fully fallen.
        if (ticksPerBlock <= 0 || ticks >= ticksPerBlock) return 1.0;
        if (ticks <= 0) return 0;
        final double frac = ticks / ticksPerBlock;
        return frac * frac;
    }

    /**
     * Height of the rebound {@code ticks} after impact, for a fall of {@code height} that took
     * {@code fallTicks}. Two hops, each leaving with {@link #RESTITUTION} of the previous speed;
     * 0 after them.
     */
    public static double bounce(final double ticks, final double height, final int fallTicks) {
        if (fallTicks <= 0 || height <= 0.0 || ticks <= 0.0) return 0;
        // k is the constant acceleration that covers the height in fallTicks, from h = ½kT². The
        // impact speed is then kT, and the first hop leaves at 0.3kT.
        final double k = 2.0 * height / ((double) fallTicks * fallTicks);
        double level = RESTITUTION * k * fallTicks;
        double t = ticks;
        for (int i = 0; i < 2; i++) { // two hops
            final double hop = 2.0 * level / k;
            // Within a hop the height follows vt - ½kt², and the hop lasts 2v/k. The first hop
            // peaks at 0.09 of the drop height and the second at 0.0081 of it.
            if (t < hop) return level * t - 0.5 * k * t * t;
            t -= hop;
            level *= RESTITUTION;
        }
        return 0;
    }

    /** Ticks the bounce is shown for after a fall of {@code ticksPerBlock} ticks. */
    public static double bounceTicks(final int ticksPerBlock) {
        // This equals the two hops' real length: 0.6T + 0.18T = 0.78T = 0.6T × 1.3.
        return (0.6 * ticksPerBlock) * (1.0 + RESTITUTION);
    }
}
