/*
 * Yaw controller. moment turns rudder input, or a captured heading hold, into a target, runs a PI
 * loop on the yaw-rate error and adds a learned damping term. rudder reports the deflection for
 * the last target, so it should follow moment each tick. observe tunes damping from measured yaw
 * acceleration. reset clears the hold and the integral but keeps the learned damping.
 */
package com.alsator.vccmk4.air.core;

public final class HeadingLaw {

    static final double K_RUDDER = 1.0;
    static final double K_HEADING = 0.8;
    static final double K_RATE = 1.5;
    static final double K_INT = 0.3;
    static final double CAPTURE_RATE = 1.0;
    static final double DEADBAND = 0.05;
    static final double INTEGRATE_WITHIN = 2.0;
    static final double LEARN = 0.05;
    static final double LEARN_RATE = 0.5;
    /**
     * NaN means no heading is held.
     */
    private double hold = Double.NaN;
    private double integral;
    private double damping;

    public double damping() { return damping; }

    public void restoreDamping(double learned) {
        if (Double.isFinite(learned) && learned >= 0) damping = learned;
    }

    public void reset() {
        hold = Double.NaN;
        integral = 0;
    }

    public double hold() { return hold; }

    public void holdHeading(double heading) {
        hold = Double.isFinite(heading) ? normalise(heading) : Double.NaN;
    }

    public double moment(double rudder, double heading, double yawRate, double speed, double maxMoment, double seconds) {
        double target;
        if (Math.abs(rudder) > DEADBAND) {
            hold = Double.NaN;
            target = Math.max(-1.0, Math.min(1.0, rudder)) * maxMoment;
        } else {
            // A heading is captured only once the yaw rate has fallen to CAPTURE_RATE, so the hold
            // lands near where the turn settles.
            if (Double.isNaN(hold) && Math.abs(yawRate) <= CAPTURE_RATE) hold = normalise(heading);
            // Example: hold 10 and heading 350 give a wrapped error of 20, so the target is 16,
            // capped at maxMoment.
            target = Double.isNaN(hold) ? 0.0
                    : Math.max(-maxMoment, Math.min(maxMoment, K_HEADING * wrap(hold - heading)));
        }
        lastTarget = target;
        // The rate command is scaled by speed and converted from degrees to radians before the
        // damping term is added.
        return speed * rateAccel(target, yawRate, maxMoment, seconds) * Math.PI / 180.0 + damping * yawRate;
    }

    private double lastTarget;

    public double rudder(double yawRate, double maxMoment) {
        if (!(maxMoment > 0) || !Double.isFinite(yawRate)) return 0.0;
        // Uses the target stored by the last moment call, which is 0 before any call.
        double requested = Double.isFinite(lastTarget) ? lastTarget : 0.0;
        // For target 4, yaw rate 2 and maxMoment 8 the result is (4 + 2) / 8 = 0.75.
        return Math.max(-1.0, Math.min(1.0, (requested + K_RUDDER * (requested - yawRate)) / maxMoment));
    }

    double rateAccel(double target, double yawRate, double maxMoment, double seconds) {
        double error = target - yawRate;
        // The integral grows only within INTEGRATE_WITHIN of the target and is capped at
        // ±maxMoment, which limits windup during large turns.
        if (Math.abs(error) < INTEGRATE_WITHIN)
            integral = Math.max(-maxMoment, Math.min(maxMoment, integral + K_INT * error * seconds));
        return K_RATE * error + integral;
    }

    // Learns the yaw damping from the mismatch between the expected and the applied moment.
    public void observe(double yawRate, double accel, double moment, double speed) {
        if (Math.abs(yawRate) < LEARN_RATE) return;
        if (!Double.isFinite(accel) || !Double.isFinite(moment) || !(speed > 0)) return;
        double rate = -yawRate;
        double mismatch = speed * accel * Math.PI / 180.0 - moment - damping * rate;
        // Dividing by LEARN + rate² keeps the step bounded at high yaw rates. Damping is then
        // floored at 0.
        damping += LEARN * mismatch * rate / (LEARN + rate * rate);
        damping = Math.max(0.0, damping);
    }

    public static double bearing(double dx, double dz) {
        // Returns degrees clockwise from −z: dz −1 gives 0 and dx 1 gives 90.
        return normalise(Math.toDegrees(Math.atan2(dx, -dz)));
    }

    /**
     * The result lies in (-180, 180]: 350 gives -10 and -190 gives 170.
     */
    public static double wrap(double degrees) {
        double e = degrees % 360.0;
        if (e > 180.0) e -= 360.0;
        if (e <= -180.0) e += 360.0;
        return e;
    }

    /**
     * The result lies in [0, 360): -30 gives 330.
     */
    public static double normalise(double degrees) {
        double h = degrees % 360.0;
        return h < 0 ? h + 360.0 : h;
    }
}
