/*
 * Holds a speed governor with two pieces of state: a learned linear drag coefficient and an
 * integral bias. force uses both to produce thrust along the travel, observe nudges the drag
 * towards what each tick's measured acceleration implies, and topSpeed reads the same estimate.
 * The drag starts as NaN and is filled from DRAG_PRIOR on first use by force or observe, or by an
 * explicit reset or restore.
 */
package com.alsator.vccmk4.air.core;

/**
 * The speed governor: computes the force along the direction of travel that brings the speed to
 * a target, from a linear drag estimate it keeps learning, a capped proportional term and an
 * integral bias, and reports the top speed the drag estimate allows.
 */
public final class CruiseLaw {

    /** The speed-error gain. */
    static final double K_SPEED = 0.6;
    /** How far past the target, against the current direction, the speed must be before the loop only sheds it. */
    static final double SHED_BAND = 0.5;
    /** The integral gain. */
    static final double K_INT = 0.08;
    /** The integral bias is limited to this share of the larger thrust limit. */
    static final double INT_SHARE = 0.25;

    /** How far one observation moves the drag estimate. */
    static final double LEARN = 0.05;
    /** Below this speed observations are ignored. */
    static final double LEARN_SPEED = 0.5;

    /** The drag per unit mass the estimate starts from. */
    public static final double DRAG_PRIOR = 0.2;

    /** The drag estimate; NaN until first set. */
    private double drag = Double.NaN;
    /** The integral bias, newtons. */
    private double integral;

    /** Starts the estimate from the prior for the given mass and clears the bias. */
    public void reset(double mass) {
        // For a mass of 600 the prior is 120; masses below 1 count as 1.
        drag = DRAG_PRIOR * Math.max(1.0, mass);
        integral = 0.0;
    }

    /** The drag the estimate currently believes. */
    public double drag() {
        return drag;
    }

    /** Restores a learned drag, if it is finite and not negative. */
    public void restore(double learned) {
        if (Double.isFinite(learned) && learned >= 0.0) drag = learned;
    }

    /**
     * The force along the travel that brings {@code speed} to {@code target}: the mass times the
     * speed error times the gain, capped at {@code accel}, plus the drag at this speed and the integral
     * bias, limited to [-ceiling, floor]. When the speed must be shed ({@link #sheds}) the bias is left
     * alone, the cap is widened by the drag deceleration, and no force is given in the direction of
     * travel. The bias only integrates while the output is not saturated in the error's direction.
     */
    public double force(double speed, double target, double mass, double dynamicPressure,
                        double accel, double floor, double ceiling, double dt) {
        // Lazy start, so force works before any reset or restore.
        if (!Double.isFinite(drag)) reset(mass);
        // A missing, non-positive or non-finite dynamic pressure counts as 1.
        double pressure = dynamicPressure > 0.0 && Double.isFinite(dynamicPressure)
            ? dynamicPressure : 1.0;
        double error = target - speed;
        // Example: speed 5 with target 4 sheds; speed 5 with target 4.6 is within the band and
        // takes the normal path.
        if (sheds(speed, target)) {
            double brakeQuota = accel + (mass > 0 ? drag * pressure / mass * Math.abs(speed) : 0.0);
            double drive = mass * Math.max(-brakeQuota, Math.min(brakeQuota, K_SPEED * error)) + drag * speed * pressure;
            // Any drive in the direction of travel is dropped, so shedding only ever brakes or
            // coasts.
            if (drive * speed > 0) drive = 0.0;
            return Math.max(-ceiling, Math.min(floor, drive));
        }
        // Example: mass 600, accel 0.6, target 8, speed 5 and drag 120 give 600 * 0.6 = 360 plus
        // 600 of drag, plus the bias.
        double drive = mass * Math.max(-accel, Math.min(accel, K_SPEED * error)) + drag * speed * pressure + integral;
        double trimmed = Math.max(-ceiling, Math.min(floor, drive));
        // Anti-windup: hold the bias while the unclamped demand saturates in the error's direction.
        boolean saturated = drive > floor && error > 0 || drive < -ceiling && error < 0;
        if (!saturated) {
            double bar = INT_SHARE * Math.max(floor, ceiling);
            // With floor 2000 and ceiling 1000 the bias is held within ±500.
            integral = Math.max(-bar, Math.min(bar, integral + K_INT * mass * error * dt));
        }
        return trimmed;
    }

    /** Whether the speed lies more than the shed band past the target, against its own direction. */
    static boolean sheds(double speed, double target) {
        double error = target - speed;
        return error * speed < 0 && Math.abs(error) > SHED_BAND;
    }

    /**
     * One estimator step: the measured acceleration and the applied thrust give the drag the hull
     * met, and the estimate moves a little towards it, kept within [0, 50 x max(1, mass)].
     */
    public void observe(double vForward, double forceAccel, double thrust, double mass, double dynamicPressure) {
        if (!Double.isFinite(drag)) reset(mass);
        if (Math.abs(vForward) < LEARN_SPEED || !Double.isFinite(forceAccel) || !Double.isFinite(thrust)) return;
        double factor = dynamicPressure > 0.0 && Double.isFinite(dynamicPressure) ? dynamicPressure : 1.0;
        // Drag force is modelled as drag times this feature, which opposes the forward speed.
        double feature = -vForward * factor;
        double residual = mass * forceAccel - thrust - drag * feature;
        // A normalised least-mean-squares step; the 0.05 keeps the divisor positive near zero
        // speed.
        drag += LEARN * residual * feature / (0.05 + feature * feature);
        drag = Math.max(0.0, Math.min(50.0 * Math.max(1.0, mass), drag));
    }

    /**
     * The highest speed the thrust {@code top} reaches against the estimated drag plus {@code rest}.
     * NaN when {@code top} is not positive or the total resistance is about zero.
     *
     * @param top   the force available along the travel, newtons
     * @param rest  an extra linear resistance added to the drag estimate
     */
    public double topSpeed(double top, double rest, double dynamicPressure) {
        if (!(top > 0)) return Double.NaN;
        double factor = dynamicPressure > 0.0 && Double.isFinite(dynamicPressure)
            ? dynamicPressure : 1.0;
        double coefficient = (Double.isFinite(drag) ? drag : 0.0) * factor + Math.max(0.0, rest);
        // Example: a top force of 2000 against a drag of 120 at pressure 1 gives about 16.7.
        return coefficient > 1e-9 ? top / coefficient : Double.NaN;
    }

    /** Clears the integral bias. */
    public void clearIntegral() {
        integral = 0.0;
    }
}
