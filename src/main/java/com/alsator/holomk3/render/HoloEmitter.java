/*
 * Paints the projector head in its model space: a faint halo and a brighter lens disc on the deck,
 * and a glowing dot at each of the four post tips. The glow breathes slowly while idle and follows
 * the pulse while active. Only when active does it add a cone rising from the lens to throwY and
 * four beams from the post tips to the matching corners of the projection rectangle.
 */
package com.alsator.holomk3.render;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The projector's emission head: a halo and lens on the deck and four glowing post tips, plus, while active, the throw
 * cone and a beam from each post tip to a corner of the projection.
 */
@OnlyIn(Dist.CLIENT)
public final class HoloEmitter {
    private HoloEmitter() {}

    /** Top of the constructor deck, in the projector model's own coordinates. */
    public static final float DECK_Y = 9.5f / 16f;

    /**
     * Lens height and radius are in the same model coordinates as DECK_Y.
     */
    private static final float LENS_Y = 0.6375f;

    private static final float LENS_R = 0.1875f;

    /** Horizontal offset of the four corner posts from the center. */
    private static final float POST_XZ = 0.375f;

    private static final float POST_TIP_Y = 0.9375f;

    /** Base emitter color. */
    private static final int COLOR = 0xFF8FE3FF;

    /**
     * Paints the emitter; the caller owns the transform.
     *
     * @param halfX    half-width of the projection along X
     * @param halfZ    half-depth of the projection along Z
     * @param throwY   height the throw reaches
     * @param active   whether the throw is drawn
     * @param pulse    scanner pulse, brightening the head while active
     * @param strength overall brightness
     * @param time     animation clock in seconds
     */
    public static void paint(HoloSink sink, float halfX, float halfZ, float throwY, boolean active,
                             float pulse, float strength, float time) {
        // Beam width is at least 0.008 model units, or 0.8 of a pixel when that is larger.
        float core = Math.max(0.008f, sink.pixel() * 0.8f);
        // Idle breathing runs between 0.35 and 0.55, at 1.6 radians per second.
        float standby = 0.45f + 0.10f * (float) Math.sin(time * 1.6f);
        // While active, glow is 0.75 + 0.45 × pulse, capped at 1: pulse 0.5 gives 0.975, and any
        // pulse above about 0.56 gives 1. While idle it is standby × 0.55, about 0.19 to 0.30, all
        // scaled by strength.
        float glow = strength * (active ? Math.min(1f, 0.75f + 0.45f * pulse) : standby * 0.55f);

        // A soft halo over the deck, then the lens.
        HoloDraw.disc(sink, 0.59775f, 0.39374998f, 12, HoloDraw.fade(COLOR, 0.16f * glow),
                HoloDraw.alpha(COLOR, 0f));
        // The lens shades from 0.95 × glow at the center to 0.10 × glow at the rim.
        HoloDraw.disc(sink, LENS_Y, LENS_R, 12, HoloDraw.fade(COLOR, 0.95f * glow),
                HoloDraw.fade(COLOR, 0.10f * glow));

        // The tips of the four corner posts.
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                HoloDraw.point(sink, sx * POST_XZ, POST_TIP_Y, sz * POST_XZ, 0.035f,
                        HoloDraw.fade(COLOR, 0.9f * glow));
            }
        }

        // Idle heads stop here. The throw cone that follows widens from the lens to 0.94 of the
        // narrower half-extent at throwY, fading to alpha 0 at the top.
        if (!active) return;

        // The throw: a faint cone from the lens and a beam from each post tip to a corner of the projection.
        HoloDraw.cone(sink, LENS_Y, 0.16874999f, throwY, Math.min(halfX, halfZ) * 0.94f, 14,
                HoloDraw.fade(COLOR, 0.13f * strength), HoloDraw.fade(COLOR, 0f));
        // Throw beams scale with strength alone, not glow, and fade from 0.7 at the post tip to
        // 0.22 at the corner.
        int beamA = HoloDraw.fade(COLOR, 0.7f * strength);
        int beamB = HoloDraw.fade(COLOR, 0.22f * strength);
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                // Matching signs pair each post, at (±0.375, tip, ±0.375), with the corner of the
                // same quadrant at (±halfX, throwY, ±halfZ).
                HoloDraw.beam(sink, sx * POST_XZ, POST_TIP_Y, sz * POST_XZ,
                        sx * halfX, throwY, sz * halfZ, core, beamA, beamB);
            }
        }
    }

}
