/*
 * Holds one angle, which step moves toward a target set by the input and a Setting, by at most
 * SLEW_DEG per call; set puts the angle in place directly. A Setting is immutable, and sane clamps
 * its travel. step always works on the sane copy, so an out-of-range travel never reaches the
 * arithmetic.
 */
package com.alsator.vccmk4.core;

/**
 * One aux axis following its input, moving at most {@link #SLEW_DEG} degrees
 * per step. A latched axis moves from where it is and holds when the input is
 * released; a sprung axis follows the input across its travel and returns to
 * centre when released.
 */
public final class AuxAxis {

    public static final double SLEW_DEG = 3.0;
    public static final int DEFAULT_TRAVEL_DEG = 45;
    public static final int MIN_TRAVEL_DEG = 5;
    public static final int MAX_TRAVEL_DEG = 180;

    /**
     * The current angle in degrees, with 0 at centre; it starts at 0 and is kept between step
     * calls.
     */
    private double angle;

    /**
     * How the axis takes its input: travel in degrees either side of centre,
     * whether it latches, and whether the input is inverted.
     */
    public record Setting(int travelDeg, boolean latched, boolean inverted) {

        public static final Setting LATCHED = new Setting(DEFAULT_TRAVEL_DEG, true, false);
        public static final Setting SPRUNG = new Setting(DEFAULT_TRAVEL_DEG, false, false);

        /**
         * This setting with the travel clamped to {@link #MIN_TRAVEL_DEG}..{@link #MAX_TRAVEL_DEG}.
         */
        public Setting sane() {
            int travel = Math.max(MIN_TRAVEL_DEG, Math.min(MAX_TRAVEL_DEG, travelDeg));
            // Returns the same instance when the travel is already in range; e.g. a travel of 200
            // becomes 180, and 2 becomes 5.
            return travel == travelDeg ? this : new Setting(travel, latched, inverted);
        }

        public Setting withTravel(int deg) {
            return new Setting(deg, latched, inverted).sane();
        }

        public Setting withLatched(boolean latched) {
            return new Setting(travelDeg, latched, inverted);
        }

        public Setting withInverted(boolean inverted) {
            return new Setting(travelDeg, latched, inverted);
        }
    }

    public double angle() {
        return angle;
    }

    /** Snaps the axis to an angle. */
    public void set(double deg) {
        angle = deg;
    }

    /**
     * One step of the axis.
     *
     * @param input -1..1
     * @return the new angle
     */
    public double step(Setting setting, double input) {
        Setting s = setting.sane();
        // Inversion flips the raw input before it is limited to -1..1.
        double in = GroundSteer.clamp(setting.inverted() ? -input : input, -1.0, 1.0);
        double travel = s.travelDeg();
        // A latched target is the current angle nudged by in*SLEW_DEG, so an input of 0 holds it.
        // A sprung target is in*travel: with travel 45 and input 0.5 it is 22.5, reached from 0 in
        // 8 steps (seven of 3, then 1.5). Both targets are held to ±travel, so an angle set past
        // the travel is pulled back.
        double target = GroundSteer.clamp(
                s.latched() ? angle + in * SLEW_DEG : in * travel, -travel, travel);
        // The slew limit means a single call never moves the angle more than 3 degrees, whatever
        // the jump in input.
        angle += GroundSteer.clamp(target - angle, -SLEW_DEG, SLEW_DEG);
        return angle;
    }
}
