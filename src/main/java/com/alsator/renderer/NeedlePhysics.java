/*
 * Simulates one dial needle as a damped spring toward a clamped target angle, stepped once per
 * tick() at a fixed 1/20 s. Each tick keeps the previous angle so the renderer can interpolate
 * across partial ticks. The angle is held inside the 270-degree sweep by clamping and a damped
 * bounce at either stop.
 */
package com.alsator.renderer;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Per-needle second-order spring/damper state.
 * Formulas:
 *   alpha = -SPRING_K * (theta - theta_target) + -DAMPING_C * omega
 *   omega_{t+1} = omega_t + alpha * DT
 *   theta_{t+1} = theta_t + omega_{t+1} * DT
 *
 * Bounce: when theta goes outside [THETA_MIN, THETA_MAX], it's clamped
 * to the boundary and omega is reversed with BOUNCE_RESTITUTION (energy
 * loss on bounce).
 */
@OnlyIn(Dist.CLIENT)
public class NeedlePhysics {

    public static final float SPRING_K = 120.0f;       // stiffness
    public static final float DAMPING_C = 4.5f;        // damping
    public static final float DT = 0.05f;              // 1/20s
    public static final float MAX_ALPHA = 200.0f;      // acceleration clamp
    public static final float BOUNCE_RESTITUTION = 0.3f; // share of velocity kept on bounce
    // Full dial sweep: 270 degrees.
    public static final float SWEEP_RADIANS = (float) (Math.PI * 1.5f);
    public static final float THETA_MIN = 0.0f;
    public static final float THETA_MAX = SWEEP_RADIANS;

    private float theta;        // current angle in radians
    private float thetaPrev;    // last tick's angle (for partial-tick interp)
    private float omega;        // angular velocity rad/s
    private float thetaTarget;  // desired angle

    public NeedlePhysics() {
        this.theta = 0.0f;
        this.thetaPrev = 0.0f;
        this.omega = 0.0f;
        this.thetaTarget = 0.0f;
    }

    public void setTarget(float targetValue) {
        // Target is in radians
        this.thetaTarget = Math.max(THETA_MIN, Math.min(THETA_MAX, targetValue));
    }

    public void tick() {
        // Damping with a floor of 0.5
        float damping = Math.max(DAMPING_C, 0.5f);

        // Saved before integrating, so the previous and current angles span exactly this tick for
        // interpolation.
        thetaPrev = theta;
        float delta = theta - thetaTarget;
        // alpha = -k*d - c*omega
        float alpha = -SPRING_K * delta + -damping * omega;

        // Clamp acceleration to prevent explosion
        alpha = Math.max(-MAX_ALPHA, Math.min(MAX_ALPHA, alpha));

        // Velocity is updated first and the new velocity moves the angle.
        omega += alpha * DT;
        theta += omega * DT;

        // NaN/Infinity safety
        if (Float.isNaN(theta) || Float.isInfinite(theta)) {
            theta = thetaTarget;
            omega = 0.0f;
        }

        // Bounce off stops
        if (theta < THETA_MIN) {
            theta = THETA_MIN;
            // Hitting the stop at omega -2 leaves omega 0.6, moving back inside the range.
            omega = -omega * BOUNCE_RESTITUTION;
        }
        if (theta > THETA_MAX) {
            theta = THETA_MAX;
            omega = -omega * BOUNCE_RESTITUTION;
        }
    }

    /** Current angle. */
    public float getCurrentAngle() {
        return theta;
    }

    /** For partial-tick interpolation in the renderer. */
    public float getPreviousAngle() {
        return thetaPrev;
    }

    public void reset(float angle) {
        // thetaPrev is set to the same angle and omega is zeroed, so the needle appears at once
        // with no sweep; the target is left as it was.
        this.theta = Math.max(THETA_MIN, Math.min(THETA_MAX, angle));
        this.thetaPrev = this.theta;
        this.omega = 0.0f;
    }
}
