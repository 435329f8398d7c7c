/*
 * Keeps one throttle lever's position and a detent flag between ticks. The caller is expected to
 * call step once per tick and reset to return the lever to slack. In jet drive, input moves the
 * position by a twentieth per tick and the detent holds it at zero after a crossing. Outside jet
 * drive the position copies the clamped input and the detent is cleared.
 */
package com.alsator.vccmk4.core;

/**
 * A throttle lever. In jet drive the input walks the value across {@link #FULL_TICKS}
 * ticks from slack to full, and it stops at zero when it reaches or crosses it until
 * the input is released. Outside jet drive the value simply follows the input.
 */
public final class Lever {

    /** Ticks of travel from slack to full. */
    public static final int FULL_TICKS = 20;
    private double value;
    /**
     * The detent is set when travel reaches or crosses zero, and cleared only by a zero input or
     * by leaving jet drive.
     */
    private boolean detent;

    /** Signed lever position: zero at slack, 1 full forward, -1 full reverse. */
    public double value() {
        return value;
    }

    /** Back to slack. */
    public void reset() {
        value = 0;
        detent = false;
    }

    /**
     * One tick. In jet drive the input moves the lever by a twentieth per tick; outside
     * it the lever takes the input as it is, without the detent.
     */
    public double step(boolean jetDrive, double forwardInput) {
        double in = GroundSteer.clamp(forwardInput, -1, 1);
        if (!jetDrive) {
            value = in;
            detent = false;
            return value;
        }
        // Releasing the input frees the detent and leaves the lever where it is; it does not
        // return to slack.
        if (in == 0) {
            detent = false;
            return value;
        }
        // While held at the detent, any further input in either direction is ignored.
        if (detent) return value;
        double next = GroundSteer.clamp(value + in / FULL_TICKS, -1, 1);
        // Reaching or crossing zero stops there until the input is released.
        if (value != 0 && (Math.abs(next) < 1e-9 || Math.signum(next) != Math.signum(value))) {
            // Example: value 0.02 with input -1 gives 0.02 - 0.05 = -0.03, which flips sign, so
            // the lever stops at 0. The next press after release starts from 0, where the crossing
            // test does not apply, and moves to -0.05.
            next = 0;
            detent = true;
        }
        value = next;
        return value;
    }

}
