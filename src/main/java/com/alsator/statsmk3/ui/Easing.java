/*
 * Stateless curve functions. Each easing clamps t to 0..1 first. lerp and approach do not clamp.
 */
package com.alsator.statsmk3.ui;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Pure easing/interpolation maths: zero Minecraft, zero state.
 *
 * The easing curves clamp their input to [0,1].
 */
@OnlyIn(Dist.CLIENT)
public final class Easing {
    private Easing() {}

    public static float clamp01(float t) {
        return t < 0F ? 0F : (t > 1F ? 1F : t);
    }

    /** Exponential ease-out: fast start, decelerating to 1 at t=1. */
    public static float expoOut(float t) {
        t = clamp01(t);
        // At t = 1 the formula gives about 0.999, so exactly 1 is returned.
        return t >= 1F ? 1F : 1F - (float) Math.pow(2.0, -10.0 * t);
    }

    /** Exponential ease-in, the counterpart of {@link #expoOut}. */
    public static float expoIn(float t) {
        t = clamp01(t);
        // At t = 0 the formula gives about 0.001, so exactly 0 is returned.
        return t <= 0F ? 0F : (float) Math.pow(2.0, 10.0 * (t - 1.0));
    }

    public static float easeOut(float t) {
        t = clamp01(t);
        return 1F - (1F - t) * (1F - t);
    }

    public static float easeInOut(float t) {
        t = clamp01(t);
        // Quadratic in each half. For example, t = 0.25 gives 0.125, and t = 0.75 gives 1 − 0.25 /
        // 2 = 0.875.
        return t < 0.5F ? 2F * t * t : 1F - (float) Math.pow(-2.0 * t + 2.0, 2) / 2F;
    }

    public static float linear(float t) {
        return clamp01(t);
    }

    public static float lerp(float a, float b, float t) {
        // t is not clamped, so values outside 0..1 extrapolate.
        return a + (b - a) * t;
    }

    /**
     * Frame-rate independent exponential approach towards {@code target}.
     * {@code halfLife} is the time to cover half the remaining distance; a non-positive
     * half-life jumps straight to the target. No overshoot.
     */
    public static float approach(float current, float target, float halfLife, float dt) {
        if (halfLife <= 0F) return target;
        // When dt equals halfLife, k is 0.5 and half the gap closes. At twice halfLife, k is 0.25.
        float k = (float) Math.pow(0.5, dt / halfLife);
        return target + (current - target) * k;
    }
}
