/*
 * Maps raw door progress to eased travel, and each curve may treat opening and closing
 * differently. Every curve uses smoothstep or a quadratic, and the constants below shape SWING and
 * DRUM.
 */
package com.alsator.block;

import net.minecraft.util.Mth;

/**
 * Easing curves for door motion. {@code progress} is 0 (shut) to 1 (fully open).
 */
public enum DoorEase {

    /** Plain smoothstep in both directions. */
    SERVO {
        @Override
        public float curve(float progress, boolean opening) {
            return smoothstep(progress);
        }
    },

    /**
     * Smoothstep while opening; while closing, adds a small damped recoil over
     * the last part of the travel before it seats shut.
     */
    SWING {
        @Override
        public float curve(float progress, boolean opening) {
            float s = smoothstep(progress);
            if (opening) {
                return s; // opening: plain easing
            }
            float remaining = 1.0f - progress;
            // Recoil applies only when remaining is at least 0.8, that is progress 0.2 or less.
            if (remaining < REBOUND_FROM) {
                return s;
            }
            // Near shut: a quick recoil that dies away as the door seats.
            float t = (remaining - REBOUND_FROM) / (1.0f - REBOUND_FROM);
            // At progress 0.1, t is 0.5 and recoil is 0.06 × 1 × 0.5 = 0.03, added to smoothstep's
            // 0.028; t is 0 at progress 0.2 and sin(π) is 0 at progress 0, so the curve joins
            // smoothly and still seats at 0.
            float recoil = REBOUND * Mth.sin(t * Mth.PI) * (1.0f - t);
            return Mth.clamp(s + recoil, 0.0f, 1.0f);
        }
    },

    /**
     * Opening blends linear travel with smoothstep. Closing starts slowly and
     * speeds up towards shut.
     */
    DRUM {
        @Override
        public float curve(float progress, boolean opening) {
            if (opening) {
                // Mth.lerp gives progress + 0.35 × (smoothstep − progress); at 0.25 that is 0.25 +
                // 0.35 × (0.156 − 0.25) ≈ 0.217.
                return Mth.lerp(WIND_SMOOTHING, progress, smoothstep(progress));
            }
            // Closing: quadratic ease, fastest as it reaches shut.
            float remaining = 1.0f - progress;
            // The slope 2 × remaining is largest at progress 0; progress 0.5 gives 0.75.
            return Mth.clamp(1.0f - remaining * remaining, 0.0f, 1.0f);
        }
    };

    /** Start of SWING's recoil on the closing approach (final ~20% of travel). */
    private static final float REBOUND_FROM = 0.8f;

    /** Amplitude of SWING's recoil. */
    private static final float REBOUND = 0.06f;

    /** How far DRUM's opening travel is blended from linear towards smoothstep. */
    private static final float WIND_SMOOTHING = 0.35f;

    /** Curved travel in [0,1] for the given raw progress. */
    public abstract float curve(float progress, boolean opening);

    /**
     * Classic cubic ease: zero slope at 0 and 1.
     */
    public static float smoothstep(float progress) {
        // Clamping first means input outside [0,1] yields exactly 0 or 1.
        float t = Mth.clamp(progress, 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }
}
