/*
 * Converts a throttle value into the command sent to one jet. A two-way jet gets the clamped
 * signed stroke, a one-way jet only the non-negative part, and a booster a plain on or off. Every
 * command except a booster's is rounded to sixty-fourths. ceiling separately derives a limit from
 * a floor and a span, with a fallback.
 */
package com.alsator.vccmk4.core;

/**
 * Reduces a throttle stroke to the value a jet is given.
 */
public final class ThrustCommand {

    /** Number of steps per unit the command is rounded to. */
    public static final int STEPS = 64;

    /** Stroke at and above which a booster is on. */
    public static final double BOOSTER_THRESHOLD = 0.5;

    /** Smallest share above which a jet counts as lit. */
    public static final double LIT = .02;

    private ThrustCommand() {
    }

    /**
     * The command for a jet of the given kind. A two-way jet (or unknown kind) takes
     * the whole {@code [-1, 1]} stroke; a one-way jet only its top half, and a booster
     * is either fully on or off.
     */
    public static double forKind(JetKind kind, double throttle) {
        // A null kind is handled like a two-way jet. A NaN throttle passes through clamp unchanged
        // and is then turned into zero by quantise.
        if (kind == null || !kind.oneWay()) return quantise(clamp(throttle, -1.0, 1.0));
        double held = oneWay(throttle);
        // Boosters skip rounding. Example: 0.49 gives 0 and 0.5 gives 1.
        return kind == JetKind.BOOSTER ? booster(held) : quantise(held);
    }

    /** Keeps the top half of the stroke; {@code NaN} reads as zero. */
    public static double oneWay(double signed) {
        return Double.isNaN(signed) ? 0 : clamp(signed, 0, 1);
    }

    /** Full stroke or off, nothing between. */
    public static double booster(double held) {
        return held >= BOOSTER_THRESHOLD ? 1.0 : 0.0;
    }

    /** Rounds to a multiple of {@code 1 / STEPS}; {@code NaN} reads as zero. */
    public static double quantise(double requested) {
        if (Double.isNaN(requested)) return 0;
        // Example: 0.3 * 64 = 19.2 rounds to 19, which gives 0.296875.
        return Math.round(requested * STEPS) / (double) STEPS;
    }

    /**
     * {@code floor / span} when both are usable and the span is lit; otherwise the
     * positive finite fallback {@code build}, or zero.
     */
    public static double ceiling(double floor, double span, double build) {
        if (Double.isFinite(floor) && Double.isFinite(span)
                && span > ThrustCommand.LIT && floor > 0) {
            return floor / span;
        }
        return Double.isFinite(build) && build > 0 ? build : 0;
    }

    private static double clamp(double value, double min, double max) {
        // A NaN passes through here unchanged, because both comparisons are false.
        return value < min ? min : value > max ? max : value;
    }
}
