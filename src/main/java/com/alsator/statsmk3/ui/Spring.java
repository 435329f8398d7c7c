/*
 * Moves a value toward a target under a spring force with velocity damping: callers set a target,
 * call step once per frame and read value. jump resets value, target and velocity together, and
 * settled reports when both the offset and the velocity are below a threshold. Each step caps dt
 * and splits it into sub-steps no longer than FIXED_STEP, and when Motion.reducedMotion() is on,
 * step snaps straight to the target.
 */
package com.alsator.statsmk3.ui;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A damped spring, stepped in fixed sub-steps so results don't depend on how dt is chunked.
 *
 * <p>{@code a = (k(target − value) − b·velocity) / mass} under semi-implicit Euler.
 *
 * <p>Parameter families: {@link #ui UI} (k 210 / b 26), {@link #needle Needle} (k 150 / b 24.5),
 * and direct {@link #Spring(float, float, float, float) construction}.
 */
@OnlyIn(Dist.CLIENT)
public final class Spring {
   /** Fixed internal stepping so results don't depend on frame rate or dt chunking. */
   private static final float FIXED_STEP = 0.004166667F;
   /**
    * A dt above 0.05 s is cut to 0.05 s, so one call after a long pause advances at most about 12
    * sub-steps.
    */
   private static final float MAX_DELTA = 0.05f;

   private float value;
   private float target;
   private float velocity;
   private final float stiffness;
   private final float damping;
   private final float mass;

   public Spring(float initial, float stiffness, float damping, float mass) {
      this.value = initial;
      this.target = initial;
      this.stiffness = stiffness;
      this.damping = damping;
      // step divides by mass, so a mass of 0 or below falls back to 1.
      this.mass = mass <= 0f ? 1f : mass;
   }

   /** UI motion spring (k 210 / b 26). */
   public static Spring ui(float initial) {
      // With mass 1, critical damping is 2·sqrt(210) ≈ 29, so b 26 is slightly under-damped and
      // can overshoot a little.
      return new Spring(initial, 210f, 26f, 1f);
   }

   /** Needle spring (k 150 / b 24.5). */
   public static Spring needle(float initial) {
      // 2·sqrt(150) ≈ 24.5, so this damping sits at about critical and settles without visible
      // overshoot.
      return new Spring(initial, 150f, 24.5f, 1f);
   }

   public float value() {
      return value;
   }

   public float target() {
      return target;
   }

   public float velocity() {
      return velocity;
   }

   public Spring set(float newTarget) {
      // Only the target moves; value and velocity carry on from their current state.
      this.target = newTarget;
      return this;
   }

   /** Snap to a value with zero residual velocity. */
   public Spring jump(float to) {
      this.value = to;
      this.target = to;
      this.velocity = 0f;
      return this;
   }

   public boolean settled(float epsilon) {
      // Both must be small, so passing through the target at speed does not count as settled.
      return Math.abs(value - target) < epsilon && Math.abs(velocity) < epsilon;
   }

   /** Advances the spring by {@code dt} seconds (capped, fixed sub-steps internally). */
   public float step(float dt) {
      if (Motion.reducedMotion()) {
         value = target;
         velocity = 0f;
         return value;
      }
      // A negative or zero dt skips the loop and leaves value as it was; dt 0.016 runs three full
      // sub-steps plus one of about 0.0035 s.
      float remaining = Math.min(dt, MAX_DELTA);
      while (remaining > 0f) {
         float h = Math.min(remaining, FIXED_STEP);
         remaining -= h;
         // semi-implicit Euler: force = k·(target−value) − b·velocity
         float force = -stiffness * (value - target) - damping * velocity;
         // Velocity is updated first and value then uses the new velocity; this ordering is the
         // semi-implicit part of the Euler step.
         velocity += force / mass * h;
         value += velocity * h;
      }
      return value;
   }
}
