/*
 * Turns raw wheel and seat readings into dashboard figures. These are rolling and tread speeds,
 * airborne state, suspension load, grip, braked and blended rpm, signed slip, and g-forces, pitch
 * and roll from seat axis vectors. Every method is static and keeps no state. Vectors are
 * three-element double arrays in x, y, z order, and seat axes are used as passed in, without
 * normalising.
 */
package com.alsator.driverhelmet;

/**
 * The figures the HUD and G-meter read, as pure functions.
 *
 * They take no Minecraft type.
 */
public final class TelemetryMath {

    /** Suspension extension at rest. */
    static final double SUSPENSION_REST = 0.65;
    /** Offset added to a wheel's extension when its load is worked out. */
    static final double AXLE_OFFSET = 0.10833333333333334;
    /** The extension a wheel reports when it hangs free, i.e. airborne. */
    static final double LIFTED_EXTENSION = 0.65;

    /** Braking runs 0–15; 15 is full brake. */
    public static final int FULL_BRAKE = 15;

    private TelemetryMath() {
    }

    /**
     * Rpm a wheel of this radius turns at to roll at the given speed
     * (blocks per second); 0 without a radius.
     */
    public static double rollingRpm(double speed, double radius) {
        // Speed over circumference, in revolutions per minute. Example: 10 blocks/s at radius 0.5
        // gives 10 / 3.1416 × 60 ≈ 191 rpm. The sign of speed is dropped.
        return radius <= 0.0 ? 0.0 : Math.abs(speed) / (2.0 * Math.PI * radius) * 60.0;
    }

    /** Speed at the tread, in blocks per second — the quantity slip is computed between. */
    public static double surfaceSpeed(double rpm, double radius) {
        // Inverse of rollingRpm: 191 rpm at radius 0.5 gives back about 10 blocks/s. A negative
        // radius counts as 0 and gives 0.
        return Math.abs(rpm) * 2.0 * Math.PI * Math.max(0.0, radius) / 60.0;
    }

    public static boolean airborne(double extension) {
        // Exact equality, so any other extension counts as grounded. NaN never equals, so an
        // unreadable wheel is never airborne here.
        return extension == LIFTED_EXTENSION;
    }

    /**
     * 1 fully compressed, 0 fully extended. An airborne wheel, or one with an
     * unknown extension, is 0.
     */
    public static double load(double extension, double referenceExtension) {
        if (airborne(extension) || Double.isNaN(extension) || Double.isNaN(referenceExtension)) {
            return 0.0;
        }
        // Example with reference 0.65: extension 0.8 gives compression 0.10833 + 0.8 − 0.65 ≈
        // 0.258 and load (0.65 − 0.258) / 0.65 ≈ 0.60. Extension 0.5 gives a negative compression,
        // clamped to 0, so the load is 1.
        double compression = AXLE_OFFSET + extension - referenceExtension;
        return (LIFTED_EXTENSION - Math.max(0.0, Math.min(LIFTED_EXTENSION, compression))) / LIFTED_EXTENSION;
    }

    /**
     * Contact friction clamped to 0..1: 0 in the air, NaN when it is unknown.
     */
    public static double grip(double touchingFriction, boolean airborne) {
        if (airborne) {
            return 0.0;
        }
        return Double.isNaN(touchingFriction)
                ? Double.NaN
                : Math.max(0.0, Math.min(1.0, touchingFriction));
    }

    /**
     * The rpm left over at the given brake level: all of it with no brake,
     * none at full brake.
     */
    public static double freeRpm(double actualRpm, int brake) {
        // Out-of-range brake values are clamped: below 0 acts as no brake, above 15 as full brake.
        int clamped = Math.max(0, Math.min(FULL_BRAKE, brake));
        // Example: 300 rpm at brake 5 leaves 300 × 10 / 15 = 200 rpm. The arithmetic is in double,
        // so no integer truncation occurs.
        return Math.abs(actualRpm) * (FULL_BRAKE - clamped) / FULL_BRAKE;
    }

    /**
     * The spin between free rotation and the rolling speed, weighted by this
     * wheel's contact. Lifted wheels spin free; unknown or full contact rolls.
     */
    public static double actualRpm(double freeRpm, double seatSpeed, double contact, boolean airborne) {
        if (airborne) {
            return Math.abs(freeRpm);
        }
        if (Double.isNaN(contact) || contact >= 1.0) {
            return Math.abs(seatSpeed);
        }
        // Linear blend from free spin toward rolling speed. Example: free 200, seat 100, contact
        // 0.25 gives 200 + 0.25 × (100 − 200) = 175.
        return Math.abs(freeRpm) + contact * (Math.abs(seatSpeed) - Math.abs(freeRpm));
    }

    /**
     * Signed slip in -1..1: positive when the tread outruns the ground.
     * 0 without a radius.
     */
    public static double slip(double rpm, double groundSpeed, double radius) {
        if (radius <= 0.0) {
            return 0.0;
        }
        double surface = surfaceSpeed(rpm, radius);
        double ground = Math.abs(groundSpeed);
        // The denominator is at least 0.5, so tiny speeds do not jump to ±1. Examples: surface 3
        // against ground 1 gives 0.67; surface 0.2 against ground 0 gives 0.4.
        return Math.max(-1.0, Math.min(1.0, (surface - ground) / Math.max(0.5, Math.max(surface, ground))));
    }

    /** g along a seat's up axis, with gravity taken out of the acceleration. */
    public static double verticalG(double[] pelvisAccel, double[] seatUp, double[] gravity) {
        double g = Math.sqrt(dot(gravity, gravity));
        // The negated test also catches NaN, falling back to 9.81 in both cases.
        if (!(g > 1.0e-6)) {
            g = 9.81;
        }
        // The gravity vector is subtracted before projecting onto up. Example: zero acceleration,
        // gravity (0, −9.81, 0) and up (0, 1, 0) give 1, so a seat at rest reads one g.
        return dot(new double[]{pelvisAccel[0] - gravity[0], pelvisAccel[1] - gravity[1], pelvisAccel[2] - gravity[2]},
                seatUp) / g;
    }

    /**
     * Lateral and longitudinal g of an acceleration.
     *
     * The right axis is forward x up.
     */
    public static double[] gForce(double[] accel, double[] seatForward, double[] seatUp, double gravity) {
        // Unlike verticalG, gravity is not removed from accel here. The result is {lateral,
        // longitudinal}.
        double[] seatRight = cross(seatForward, seatUp);
        double g = gravity > 1.0e-6 ? gravity : 9.81;
        return new double[]{
                dot(accel, seatRight) / g,
                dot(accel, seatForward) / g};
    }

    /** Nose above horizontal, degrees. */
    public static double pitch(double[] seatForward) {
        // The clamp keeps asin from returning NaN when rounding pushes y past ±1. Example: forward
        // (0, 0.5, 0.866) gives 30°.
        return Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, seatForward[1]))));
    }

    /**
     * Right side down, degrees, from the seat's right axis (forward x up).
     */
    public static double roll(double[] seatForward, double[] seatUp) {
        double[] seatRight = cross(seatForward, seatUp);
        // Negated so that the right axis pointing downward, with negative y, reads as positive
        // roll.
        return Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, -seatRight[1]))));
    }

    static double[] cross(double[] a, double[] b) {
        return new double[]{
                a[1] * b[2] - a[2] * b[1],
                a[2] * b[0] - a[0] * b[2],
                a[0] * b[1] - a[1] * b[0]};
    }

    static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
