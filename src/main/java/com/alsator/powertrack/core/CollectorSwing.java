/*
 * Holds one shoe's angle (degrees), angular speed (deg/s, negative when falling) and the time of
 * the last step. step must be called with non-decreasing times, and time running backwards resets
 * it. Between snaps the shoe only falls and bounces under gravity, and the target matters only as
 * a lower clamp and on resets.
 */
package com.alsator.powertrack.core;

/**
 * How the pantograph shoe moves over time.  The shoe is lifted to its target
 * angle at once, but falls freely when the target drops away, bouncing off the
 * park stop until it settles.
 */
public final class CollectorSwing {

    /** The shoe falls free this fast (deg/s^2). */
    public static final double FALL_DEG_S2 = 3600;

    /** What survives of the fall speed when the shoe hits the park stop. */
    public static final double BOUNCE = 0.5;

    /** Impact speed (deg/s) below which the shoe stops bouncing and lies still. */
    public static final double SETTLE_SPEED = 80;

    /** Never integrate a longer step than this (server hitch / first tick). */
    public static final double MAX_STEP = 0.1;

    /**
     * NaN until the first step, so angle() returns NaN before then.
     */
    private double angle = Double.NaN;
    private double speed;
    private double lastTime = Double.NaN;

    /**
     * Advance to time {@code t} with {@code target} the angle the contact test
     * gives.  {@code snap} puts the shoe there instantly; otherwise it falls
     * under gravity.  The first call, or time running backwards, resets to the
     * target.
     */
    public double step(double t, double target, boolean snap) {
        target = Math.max(CollectorPose.STOP_DEG, target);
        if (Double.isNaN(angle) || Double.isNaN(lastTime) || t < lastTime) {
            angle = target;
            speed = 0;
            lastTime = t;
            return angle;
        }
        // Caps each step at 0.1 s.
        double dt = Math.min(MAX_STEP, t - lastTime);
        lastTime = t;

        if (snap) {
            // Only a downward snap leaves speed behind (capped at zero), so a following free-fall
            // step keeps that fall speed; an upward lift leaves the shoe at rest.
            speed = dt > 0 ? Math.min(0, (target - angle) / dt) : 0;
            angle = target;
            return angle;
        }

        // Speed is updated before the angle. From rest with dt 0.05, speed becomes -180 and the
        // angle drops 9 degrees.
        speed -= FALL_DEG_S2 * dt;
        angle += speed * dt;

        if (angle > target) return angle;
        if (target > CollectorPose.STOP_DEG) {
            angle = target;
            speed = 0;
            return angle;
        }
        double rebound = -speed;
        angle = CollectorPose.STOP_DEG;
        // Below the settle speed the shoe lies on the stop.
        speed = rebound > SETTLE_SPEED ? rebound * BOUNCE : 0;
        return angle;
    }

    public double angle() { return angle; }
}
