/*
 * Easing curves as functions of t, meant for t in [0, 1]; clamped guards inputs outside that
 * range.
 */
package com.alsator.client.ponder;

/**
 * Easing profiles over {@code [0,1]}.
 */
@FunctionalInterface
public interface Ease {

    Ease LINEAR = t -> t;

    /** smoothstep */
    Ease SMOOTH = t -> t * t * (3 - 2 * t);

    /** quintic smootherstep */
    Ease QUINTIC = t -> t * t * t * (t * (t * 6 - 15) + 10);

    Ease OUT_CUBIC = t -> 1 - (1 - t) * (1 - t) * (1 - t);

    Ease IN_CUBIC = t -> t * t * t;

    double at(double t);

    /**
     * Integral of a first-order lag response with rate {@code k}, normalised so that
     * {@code at(0) = 0} and {@code at(1) = 1}.
     */
    static Ease launch(double k) {
        // Dividing by the value at t = 1 makes that end exactly 1. k must be nonzero, since norm
        // is 0 at k = 0.
        double norm = k + Math.exp(-k) - 1;
        return t -> (k * t + Math.exp(-k * t) - 1) / norm;
    }

    /** evaluates with the input clamped to {@code [0,1]} */
    default double clamped(double t) {
        return at(Math.max(0, Math.min(1, t)));
    }
}
