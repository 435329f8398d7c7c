/*
 * Smooths a displayed value toward a moving target with a critically damped spring, keeping
 * position and velocity between calls.
 */
package com.alsator.aerial;

/** Critically damped spring for smoothing needle readings. */
public final class NeedleSpring {
    public static final double OMEGA = Math.sqrt(150.0);

    private double position = Double.NaN;
    private double velocity;

    public double follow(double target, double dtSeconds) {
        if (!Double.isFinite(target)) return target;
        // A non-finite target passes through unchanged. The first finite target snaps the needle
        // to it, and a zero or negative step returns the current position as it is.
        if (!Double.isFinite(position) || !(dtSeconds > 0.0D)) {
            if (!Double.isFinite(position)) { position = target; velocity = 0.0D; }
            return position;
        }
        // Closed-form critically damped step, with the target held over the interval.
        double off = position - target;
        double c = velocity + OMEGA * off;
        double decay = Math.exp(-OMEGA * dtSeconds);
        position = target + (off + c * dtSeconds) * decay;
        velocity = (velocity - OMEGA * c * dtSeconds) * decay;
        return position;
    }

    public double snap(double value) { position = value; velocity = 0.0D; return value; }
    public void reset() { position = Double.NaN; velocity = 0.0D; }
}
