/*
 * Computes a stateless station-keeping command: the position error sets a desired velocity capped
 * at MAX_SPEED, the velocity error sets an acceleration capped by an authority, and the force adds
 * a feed-forward of the yaw-derived resistance. When the deck is moving away faster than desired,
 * any push along its current travel is removed.
 */
package com.alsator.vccmk4.air.core;

/**
 * Station keeping: steers the horizontal velocity towards a speed proportional to the position
 * error, capped at {@link #MAX_SPEED}, and returns the horizontal force that takes it there.
 */
public final class AnchorLaw {

    private AnchorLaw() {}

    /** The desired speed per metre off; the velocity gain. */
    static final double K_POS = 0.25;
    static final double K_VEL = 0.8;

    /** The top desired horizontal speed, so a far miss comes back steadily. */
    public static final double MAX_SPEED = 2.0;

    /**
     * The horizontal force to apply. {@code maxForce} caps the corrective acceleration; while the deck
     * moves away from the desired velocity the cap grows by the resistance {@code yawForce} times
     * {@code yawLever} gives at the current speed. That same resistance is fed forward, and while moving
     * away any force component along the current velocity is removed.
     */
    public static double[] force(double errX, double errZ, double velX, double velZ, double mass,
                                 double maxForce, double yawForce, double yawLever) {
        // An error of 4 m asks for 1 m/s; 20 m asks for 5 m/s, which the cap cuts to 2.
        double desiredVx = K_POS * errX;
        double desiredVz = K_POS * errZ;
        double desiredSpeed = Math.hypot(desiredVx, desiredVz);
        // Scaling both components keeps the desired direction.
        if (desiredSpeed > MAX_SPEED) { desiredVx *= MAX_SPEED / desiredSpeed; desiredVz *= MAX_SPEED / desiredSpeed; }
        // A non-positive or non-finite lever counts as 1.
        double lever = yawLever > 0.0 && Double.isFinite(yawLever) ? yawLever : 1.0;
        double yawLateral = Double.isFinite(yawForce) ? yawForce : 0.0;
        double speed = Math.hypot(velX, velZ);
        // How much faster the deck goes along its travel than the desired velocity projects onto
        // it: velocity (3, 0) against desired (2, 0) gives 1. At standstill it is 0.
        double alongSpeed = speed > 1e-9 ? speed - (desiredVx * velX + desiredVz * velZ) / speed : 0.0;
        boolean moving = alongSpeed > 0.5;
        // The extra authority grows with speed, so a fast drift away gets more room to brake.
        double authority = maxForce + (moving && mass > 0.0
            ? yawLateral * lever / mass * speed
            : 0.0);
        double ax = K_VEL * (desiredVx - velX);
        double az = K_VEL * (desiredVz - velZ);
        double need = Math.hypot(ax, az);
        // Scaling both components keeps the direction of the wanted acceleration.
        if (need > authority && need > 0) { ax *= authority / need; az *= authority / need; }
        double fx = mass * ax + yawLateral * lever * velX;
        double fz = mass * az + yawLateral * lever * velZ;
        // While moving away, never push further along the current velocity.
        if (moving) {
            // Dividing by speed is only reached when moving, which needs speed above 1e-9.
            double along = (fx * velX + fz * velZ) / speed;
            if (along > 0.0) {
                fx -= along * velX / speed;
                fz -= along * velZ / speed;
            }
        }
        return new double[] { fx, fz };
    }
}
