/*
 * Stateless float and colour helpers for HUD animation: clamping, interpolation, easing curves,
 * periodic waves driven by milliseconds, a damped spring and per-channel ARGB blending. Every
 * easing and lerp clamps its parameter to [0, 1] first, so callers can pass raw
 * elapsed-over-duration ratios. spring keeps its velocity in a caller-owned one-element array, so
 * one array must stay paired with one animated value across frames.
 */
package com.alsator.client.hud;

import net.minecraft.util.Mth;

public final class HudAnim {

    private HudAnim() {}

    public static float clamp01(float value) {
        return value < 0.0F ? 0.0F : (value > 1.0F ? 1.0F : value);
    }

    public static float lerp(float from, float to, float t) {
        return from + (to - from) * clamp01(t);
    }

    public static float easeInOutCubic(float t) {
        float c = clamp01(t);
        // Cubic ease-in below the midpoint and a mirrored ease-out above it; c = 0.25 gives 0.0625
        // and c = 0.75 gives 0.9375.
        return c < 0.5F ? 4F * c * c * c : 1.0F - (float) Math.pow(-2.0F * c + 2.0F, 3.0) / 2.0F;
    }

    public static float easeOutCubic(float t) {
        float c = clamp01(t);
        float inv = 1.0F - c;
        return 1.0F - inv * inv * inv;
    }

    public static float smoothstep(float t) {
        float c = clamp01(t);
        return c * c * (3.0F - 2.0F * c);
    }

    public static float pulse(long timeMs, long periodMs) {
        if (periodMs <= 0L) {
            return 0.0F;
        }
        // Sine remapped to [0, 1]: phase 0 gives 0.5, a quarter period gives 1 and three quarters
        // gives 0.
        return (float) (0.5D + 0.5D * Math.sin((double) (timeMs % periodMs) / periodMs * Math.PI * 2.0D));
    }

    public static float triangle(long timeMs, long periodMs) {
        if (periodMs <= 0L) {
            return 0.0F;
        }
        float phase = (float) ((double) (timeMs % periodMs) / periodMs);
        // With a 1000 ms period, 250 ms and 750 ms both give 0.5 and 500 ms gives the peak of 1.
        return phase < 0.5F ? phase * 2.0F : 2.0F - phase * 2.0F;
    }

    /**
     * A non-positive half-life snaps straight to target. omega makes the exp(-omega * dt) factor
     * halve every halfLifeSeconds; velocityHolder[0] is read and overwritten in place, and a null
     * or empty holder runs with zero velocity and stores none.
     */
    public static float spring(float current, float target, float[] velocityHolder, float dtSeconds, float halfLifeSeconds) {
        if (halfLifeSeconds <= 0.0F) {
            return target;
        }
        float omega = (float) (Math.log(2.0) / halfLifeSeconds);
        float velocity = velocityHolder != null && velocityHolder.length > 0 ? velocityHolder[0] : 0.0F;
        float offset = current - target;
        float expTerm = (float) Math.exp(-omega * dtSeconds);
        float nextValue = target + (offset + (velocity + omega * offset) * dtSeconds) * expTerm;
        if (velocityHolder != null && velocityHolder.length > 0) {
            velocityHolder[0] = (velocity - omega * (velocity + omega * offset) * dtSeconds) * expTerm;
        }
        return nextValue;
    }

    public static float approach(float current, float target, float maxStep) {
        if (maxStep <= 0.0F) {
            return current;
        }
        if (current < target) {
            return Math.min(target, current + maxStep);
        }
        if (current > target) {
            return Math.max(target, current - maxStep);
        }
        return current;
    }

    public static int blendArgb(int from, int to, float t) {
        float c = clamp01(t);
        // Each channel is weighted separately and truncated by the int cast, so alpha 0 to 255 at
        // t = 0.5 gives 127.
        int a = (int) (((from >>> 24) & 0xFF) * (1.0F - c) + ((to >>> 24) & 0xFF) * c);
        int r = (int) (((from >> 16) & 0xFF) * (1.0F - c) + ((to >> 16) & 0xFF) * c);
        int g = (int) (((from >> 8) & 0xFF) * (1.0F - c) + ((to >> 8) & 0xFF) * c);
        int b = (int) ((from & 0xFF) * (1.0F - c) + (to & 0xFF) * c);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    public static int withAlpha(int argb, int alpha) {
        return (Mth.clamp(alpha, 0, 255) << 24) | (argb & 0x00FFFFFF);
    }

    public static float mapClamped(float value, float inMin, float inMax, float outMin, float outMax) {
        // A near-empty input range would divide by almost zero, so it maps to outMin; otherwise
        // value 5 in 0..10 mapped to 0..100 gives 50, and 15 clamps to 100.
        if (Math.abs(inMax - inMin) < 1.0E-6F) {
            return outMin;
        }
        return lerp(outMin, outMax, clamp01((value - inMin) / (inMax - inMin)));
    }
}
