/*
 * Fixed ARGB colours for the Mk3 hologram, plus two helpers that derive colours from them. series
 * takes the shared per-key colour from Tokens and lifts it 30% toward white through HoloDraw.mix.
 * status picks one of the three accent constants by threshold.
 */
package com.alsator.holomk3.render;

import com.alsator.statsmk3.ui.Tokens;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Mk3 palette tuned for a glowing holographic volume. */
@OnlyIn(Dist.CLIENT)
public final class HoloPalette {
    private HoloPalette() {}

    /** Structural cyan; bright enough to read as a glowing hologram. */
    public static final int STRUCTURE = 0xFF6FC7E4;
    /** Dimmer cyan for rails, ground rings and scan lines. */
    public static final int STRUCTURE_DIM = 0xFF3E7C92;
    public static final int LABEL = 0xFFBFE6F2;
    public static final int EMPHASIS = 0xFFFFF4E2;
    public static final int MARK = 0xFFFF7FA8;
    public static final int EMITTER = 0xFF8FE3FF;

    // Status accents used sparingly (battery fill, healthy detail, alerts) - never as the dominant look.
    public static final int GOOD = 0xFF54E3AE;
    public static final int CAUTION = 0xFFFFC94A;
    public static final int CRITICAL = 0xFFFF7A66;

    /** Deterministic per-channel hologram colour: the shared series palette lifted to emission. */
    public static int series(final String key) {
        return lift(Tokens.seriesFor(key), 0.30F);
    }

    /** Pushes a colour toward white, keeping its alpha, to make it emit against a dark volume. */
    public static int lift(final int argb, final float amount) {
        // The mix target keeps the input's alpha byte and sets all three colour bytes to full, so
        // only RGB is pushed toward white and transparency is unchanged.
        return HoloDraw.mix(argb, argb & 0xFF000000 | 0xFFFFFF, amount);
    }

    /** Threshold-style accent for a 0..1 load value: green / amber / red. */
    public static int status(final float load) {
        // Thresholds include their lower bound: 0.85 and above gives CRITICAL, 0.70 up to below
        // 0.85 gives CAUTION, and everything else gives GOOD, including negatives and NaN. For
        // example, 0.80 gives CAUTION.
        if (load >= 0.85F) {
            return CRITICAL;
        }
        return load >= 0.70F ? CAUTION : GOOD;
    }
}
