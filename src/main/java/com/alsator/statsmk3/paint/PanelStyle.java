/*
 * Holds the mutable appearance values the painter reads on each paint; copy gives an independent
 * instance.
 */
package com.alsator.statsmk3.paint;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The appearance parameters the painter reads. Colours are ARGB ints.
 */
@OnlyIn(Dist.CLIENT)
public final class PanelStyle {

    /** Background fill of the face. */
    public int ground = 0xFF05070A;

    /** Accent colour, used for the glow wash. */
    public int accent = 0xFFFF5C90;

    /** Whether the face shows a grid. */
    public boolean grid = true;

    /** Faint white wash across the upper face. */
    public boolean glass = true;

    /** Strength of the accent glow wash; at or below 0.02 none is drawn. */
    public float glow = 0.62f;

    /** Multiplier for padding and gaps, applied by {@link #pad}. */
    public float density = 1.0f;

    public float faceScale = 0.5f;

    /**
     * Every field is copied by hand, so a new field must be added here as well.
     */
    public PanelStyle copy() {
        PanelStyle s = new PanelStyle();
        s.ground = ground;
        s.accent = accent;
        s.grid = grid;
        s.glass = glass;
        s.glow = glow;
        s.density = density;
        s.faceScale = faceScale;
        return s;
    }

    /** Scales a base padding by the style's density. */
    public float pad(final float basePx) {
        // Example: at density 1.5, pad(8) gives 12.
        return basePx * density;
    }
}
