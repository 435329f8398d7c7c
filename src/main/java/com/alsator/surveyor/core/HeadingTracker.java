/*
 * Smooths a noisy per-tick heading into an estimate plus a yaw rate using a fixed-gain alpha-beta
 * filter. Instances are stateful: update is called once per tick in order, and reset clears the
 * history so the next sample seeds the filter. Angle differences go through PathSpline.wrapAngle,
 * so both the estimate and the correction stay in that function's angle range.
 */
package com.alsator.surveyor.core;

/**
 * Filtered heading and yaw rate from per-tick heading samples.
 *
 * A fixed-gain alpha-beta update with {@link #DT} as the sample interval: predict by the rate,
 * measure the innovation, correct by {@link #ALPHA}/{@link #BETA}.
 */
public final class HeadingTracker {
    /** The sample interval the gains are fixed against, seconds. */
    static final double DT = 1 / 20.0;
    /** Heading gain: the innovation fraction folded into the estimate per sample. */
    static final double ALPHA = 0.5;
    /** Rate-correction gain. */
    static final double BETA = 0.12;

    private double heading = Double.NaN;
    private double rate;

    /** Drop all history. */
    public void reset() {
        heading = Double.NaN;
        rate = 0;
    }

    /** Fold one heading observation in; non-finite input is ignored. */
    public void update(double observed) {
        if (!Double.isFinite(observed)) return;
        // The first finite sample seeds the estimate directly with zero rate, so there is no
        // start-up transient from NaN.
        if (Double.isNaN(heading)) {
            heading = observed;
            rate = 0;
            return;
        }
        double predicted = heading + rate * DT;
        // The difference is wrapped before use so that a reading which crosses the angle seam
        // gives a small correction rather than a near-full-turn one.
        double innovation = PathSpline.wrapAngle(observed - predicted);
        heading = PathSpline.wrapAngle(predicted + ALPHA * innovation);
        // Dividing by DT turns the angle innovation into a rate error. Example: an innovation of
        // 0.01 adds 0.12 × 0.01 / 0.05 = 0.024 per second to the rate.
        rate += BETA * innovation / DT;
    }

    /** The filtered heading; NaN when nothing has been observed. */
    public double heading() {
        return heading;
    }

    /** The filtered yaw rate, per second. */
    public double rate() {
        return rate;
    }
}
