/*
 * Each tick, the needle is pulled toward a target clamped to −1..1, its velocity is damped, and
 * the needle is held within ±`STOP`, reversing at the stop. `needle(partialTicks)` interpolates
 * between the last two ticks.
 */
package com.alsator.client.ponder.powertrack;

/// The feeder's needle, moved by a damped spring toward its target.
///
/// Stepped once per tick and read with the partial tick.
public final class FeederLook {
    /// Pull toward the target per tick.
    public static final float PULL = 0.32f;

    /// Share of the velocity kept per tick.
    public static final float DAMPING = 0.62f;

    /// How far past full scale the needle may swing before it hits the stop.
    public static final float STOP = 1.06f;

    /// Velocity factor applied when the needle hits the stop.
    public static final float BOUNCE = -0.4f;

    public float needle;
    public float needleOld;
    private float velocity;

    public void tick(float target) {
        needleOld = needle;

        target = Math.max(-1f, Math.min(1f, target));
        velocity += (target - needle) * PULL;
        velocity *= DAMPING;
        needle += velocity;

        if (Math.abs(needle) > STOP) {
            needle = Math.copySign(STOP, needle);
            // The velocity reverses only while it still points outward. Example: at the stop with
            // velocity 0.05, it becomes −0.02.
            if (velocity * needle > 0) velocity *= BOUNCE;
        }
    }

    public float needle(float partialTicks) {
        return needleOld + (needle - needleOld) * partialTicks;
    }
}
