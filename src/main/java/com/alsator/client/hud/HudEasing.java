/*
 * Client-only easing helpers that clamp through Mth.clamp and make the smoothing and stepping
 * functions fall back to whichever of current or target is finite.
 */
package com.alsator.client.hud;

import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class HudEasing {

    private HudEasing() {}

    public static float lerp(float t, float a, float b) {
        return a + (b - a) * Mth.clamp(t, 0.0f, 1.0f);
    }

    public static float easeOutCubic(float t) {
        float c = Mth.clamp(t, 0.0f, 1.0f);
        float inv = 1.0f - c;
        return 1.0f - inv * inv * inv;
    }

    public static float easeInOutCubic(float t) {
        float c = Mth.clamp(t, 0.0f, 1.0f);
        // At or above 0.5 the cubed term is non-positive, so the curve climbs from 0.5 to 1; c =
        // 0.75 gives 1 + 0.5 * (-0.125) = 0.9375.
        return c < 0.5f ? 4.0f * c * c * c : 1.0f + 0.5f * (2.0f * c - 2.0f) * (2.0f * c - 2.0f) * (2.0f * c - 2.0f);
    }

    public static float expSmooth(float current, float target, float smoothSeconds, float dtSeconds) {
        if (!Float.isFinite(target)) return current;
        if (!Float.isFinite(current)) return target;
        if (smoothSeconds <= 0.0f) return target;
        // alpha = 1 - exp(-dt / smoothSeconds) makes the result independent of frame rate; one
        // second with smoothSeconds 1 closes about 63% of the gap, and negative dt counts as zero.
        float alpha = 1.0f - (float) Math.exp(-Math.max(0.0f, dtSeconds) / smoothSeconds);
        return current + (target - current) * Mth.clamp(alpha, 0.0f, 1.0f);
    }

    public static float approach(float current, float target, float maxStepPerTick) {
        if (!Float.isFinite(target)) return current;
        if (!Float.isFinite(current)) return target;
        float delta = target - current;
        // Within one step it lands exactly on target instead of stepping past it.
        if (Math.abs(delta) <= maxStepPerTick) return target;
        return current + Math.signum(delta) * maxStepPerTick;
    }

    public static int blendArgb(int a, int b, float t) {
        float c = Mth.clamp(t, 0.0f, 1.0f);
        int aa = (a >>> 24) & 0xFF, ar = (a >>> 16) & 0xFF, ag = (a >>> 8) & 0xFF, ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF, br = (b >>> 16) & 0xFF, bg = (b >>> 8) & 0xFF, bb = b & 0xFF;
        // Channels are rounded rather than truncated, so alpha 0 to 255 at t = 0.5 gives 128.
        return (Math.round(aa + (ba - aa) * c) << 24) | (Math.round(ar + (br - ar) * c) << 16)
                | (Math.round(ag + (bg - ag) * c) << 8) | Math.round(ab + (bb - ab) * c);
    }
}
