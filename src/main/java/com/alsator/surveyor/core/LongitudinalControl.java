/*
 * Tracks a target speed tick by tick. drive ramps an internal reference speed and acceleration
 * under jerk and acceleration limits, then feeds the reference through a PI loop and invert to get
 * throttle or brake. stopWithin, hold and reverse bypass the generator and overwrite the reference
 * state so the next drive starts consistently. The state (vRef, aRef, integral) belongs to one
 * instance and expects one call per DT tick.
 */
package com.alsator.surveyor.core;

/**
 * The speed tracker: one jerk-limited reference generator and one PI loop, realised as throttle or
 * brake through the {@link PlantModel} inverse.
 *
 * The reference snaps to the measured speed whenever they differ by more than {@link #RESYNC}.
 * The integrator holds whenever the output saturates in the error's direction.
 */
public final class LongitudinalControl {
    /** Tick length, seconds. */
    static final double DT = 0.05;
    /** P gain, 1/s. */
    static final double KP = 1.0;
    /** I gain, 1/s^2. */
    static final double KI = 0.4;
    /** Integrator clamp, m/s^2. */
    static final double I_MAX = 1.5;
    /** |measured - reference| above which the reference snaps to measured. */
    static final double RESYNC = 1.5;
    /** Gain of the linear tail of the reference acceleration, 1/s. */
    static final double LINEAR = 1.6;
    /** Speed floor used when converting a deceleration demand into brake. */
    static final double CRAWL = 0.3;

    /** Which output channel drives this tick. */
    public enum Mode { DRIVE, COAST, BRAKE, HOLD, REVERSE }

    /** One tick's actuation plus the reference pair it was computed against. */
    public record Out(double throttle, double brake, double aRef, double vRef, double aCmd, Mode mode) {
        /**
         * Full brake with every reference value zeroed; shared by hold and by stopWithin once it
         * finishes.
         */
        public static final Out HOLD = new Out(0, 1, 0, 0, 0, Mode.HOLD);
    }

    /** NaN = unseeded: the next drive snaps to measured. */
    private double vRef = Double.NaN;
    private double aRef;
    private double integral;

    /** Forget everything. */
    public void reset() {
        vRef = Double.NaN;
        aRef = 0;
        integral = 0;
    }

    public double vRef() { return vRef; }
    public double aRef() { return aRef; }

    /**
     * Ramps the reference toward {@code target} under the jerk limit, with its acceleration bounded
     * by the allowances, and realises it through the plant inverse.
     */
    public Out drive(double v, double target, double aAccelMax, double aBrakeMax, double jerk,
                     PlantModel model, double feedforward) {
        target = Math.max(0, target);
        // Seeding and resyncing also clear the integral, so a correction built up against the old
        // reference does not carry over.
        if (Double.isNaN(vRef) || Math.abs(v - vRef) > RESYNC) {
            vRef = Math.max(0, v);
            integral = 0;
        }
        // reference generator: the parabolic chase sqrt(2*j*|gap|), limited by a linear tail in
        // |gap|, signed and clamped to the allowances.
        double gap = target - vRef;
        // Example with jerk 3: a gap of 2 gives min(√12 ≈ 3.46, 3.2) = 3.2, which is then clamped
        // to aAccelMax. A gap of 0.1 gives min(0.775, 0.16) = 0.16, so the linear tail takes over
        // near the target and the approach eases in.
        double aTarget = clamp(Math.copySign(Math.min(Math.sqrt(2 * jerk * Math.abs(gap)),
                LINEAR * Math.abs(gap)), gap), -aBrakeMax, aAccelMax);
        // the reference acceleration ramps toward the target at the jerk limit.
        aRef += clamp(aTarget - aRef, -jerk * DT, jerk * DT);
        // Integrated after the acceleration update, and floored at zero so the reference never
        // goes backwards.
        vRef = Math.max(0, vRef + aRef * DT);
        // a reference at standstill keeps no braking acceleration.
        if (vRef == 0 && aRef < 0) aRef = 0;
        return realise(v, model, feedforward);
    }

    /**
     * Brakes to stop within {@code distance}: the deceleration demand is recomputed from the
     * measured speed every tick, capped at {@code aBrakeMax}, and the reference follows the measured
     * speed. Holds once the distance or the speed is at most 0.02.
     */
    public Out stopWithin(double v, double distance, double aBrakeMax, PlantModel model, double feedforward) {
        if (distance <= 0.02 || v <= 0.02) {
            vRef = 0; aRef = 0; integral = 0;
            return Out.HOLD;
        }
        // The deceleration needed to stop exactly at the distance, v²/(2d). Example: v = 10 and d
        // = 50 give 1.0, capped at aBrakeMax when that is lower.
        double aCmd = -Math.min(aBrakeMax, v * v / (2 * distance));
        // Setting vRef to the measured speed means a later drive starts without a resync jump.
        vRef = v;
        aRef = aCmd;
        integral = 0;
        // the P and integral terms are zero here; the reference acceleration carries the demand.
        return invert(v, aCmd, model, feedforward, aRef, vRef);
    }

    /** Drain to zero with no reference. */
    public Out hold() {
        vRef = 0; aRef = 0; integral = 0;
        return Out.HOLD;
    }

    /**
     * Commands a reverse throttle toward {@code -|vCapMin|}, clamped to [-1, 0]. Resets the
     * tracker first.
     */
    public Out reverse(double v, double vCapMin, PlantModel model) {
        reset();
        double vTgt = -Math.abs(vCapMin);
        double aCmd = vTgt - v;
        // Applies the same inverse as invert, with aCmd taken as the raw speed error. The gain
        // divisor is floored at 0.5, and the clamp keeps the throttle between 0 and full reverse.
        double thr = clamp((vTgt + model.tau() * aCmd) / Math.max(0.5, model.k()), -1, 0);
        return new Out(thr, 0, 0, vTgt, aCmd, Mode.REVERSE);
    }

    private Out realise(double v, PlantModel model, double feedforward) {
        double error = vRef - v;
        // Feedforward reference acceleration plus the proportional correction plus the accumulated
        // integral.
        double aCmd = aRef + KP * error + integral;
        Out out = invert(v, aCmd, model, feedforward, aRef, vRef);
        // no windup: accumulate only when the output did not pin in the error's direction.
        boolean pinnedHigh = out.throttle >= 1 && error > 0;
        boolean pinnedLow = out.brake >= 1 && error < 0;
        if (!pinnedHigh && !pinnedLow) {
            // Example: with error 0.5 the integral grows by 0.4 × 0.5 × 0.05 = 0.01 per tick, held
            // within ±1.5.
            integral = clamp(integral + KI * error * DT, -I_MAX, I_MAX);
        }
        return out;
    }

    /**
     * The plant inverse: solves the commanded acceleration {@code aCmd} back to a throttle; when the
     * required throttle would be negative, a brake level instead.
     */
    static Out invert(double v, double aCmd, PlantModel model, double feedforward,
                      double aRef, double vRef) {
        double tau = model.tau();
        // Inverts a = (k·throttle − v)/tau + feedforward for the throttle; negative speeds count
        // as zero.
        double drive = (Math.max(0, v) + tau * (aCmd - feedforward)) / model.k();
        if (drive >= 0) {
            double throttle = Math.min(1, drive);
            return new Out(throttle, 0, aRef, vRef, aCmd,
                    throttle < 0.001 ? Mode.COAST : Mode.DRIVE);
        }
        // A negative drive means throttle alone cannot reach aCmd, so brake is solved instead. The
        // speed divisor is floored at CRAWL so the brake level stays finite near standstill, and
        // the result is clamped to 0..1.
        double brake = clamp((tau * (feedforward - aCmd) / Math.max(CRAWL, v) - 1) / model.beta(), 0, 1);
        return new Out(0, brake, aRef, vRef, aCmd,
                brake < 0.001 ? Mode.COAST : Mode.BRAKE);
    }

    /** The highest speed that can stop within {@code distance} under the braking limit and jerk. */
    public static double stopSpeed(double distance, double aBrakeMax, double jerk) {
        // Written as a negated comparison so that NaN distances also return 0.
        if (!(distance > 0)) return 0;
        double aMax = aBrakeMax;
        double disc = aMax * aMax / Math.max(1e-6, jerk);
        // The positive root of the stopping relation. Example: aBrakeMax 1.6, jerk 3, distance 10
        // gives disc ≈ 0.853 and 0.5 × (−0.853 + √(0.728 + 128)) ≈ 5.25 m/s.
        return Math.max(0, 0.5 * (-disc + Math.sqrt(disc * disc + 8 * aMax * distance)));
    }

    private static double clamp(double value, double lo, double hi) {
        return value < lo ? lo : value > hi ? hi : value;
    }
}
