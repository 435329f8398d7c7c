/*
 * Chooses how much detail a panel gets from its squared viewing distance. forView scales the
 * DisplayPrefs ranges, then returns a shared constant inside the steady zones. Inside a crossfade
 * band it builds a fresh instance whose alphas and history budget are interpolated along a
 * smoothstep ramp. The painter only reads the accessors: the show flags use a small alpha cutoff,
 * and tier plus collapse drive isGlyph and collapsesToPrimary. Every value passes through the
 * constructor's clamps.
 */
package com.alsator.statsmk3.paint;

import com.alsator.client.DisplayPrefs;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * How much of a panel is rendered given its viewing distance and size: the three-tier
 * full/reduced/glyph LOD, with smooth ramps between the tiers.
 *
 * <p>The ranges come from {@link DisplayPrefs}, scaled by a modifier: full detail up to the full
 * range, a crossfade to the reduced tier, then a crossfade to the glyph tier at the glyph range.
 *
 * <ul>
 *   <li>{@link #labelAlpha} ramps 1 to 0 across the full-to-reduced crossfade.
 *   <li>{@link #headerAlpha} fades across the reduced-to-glyph crossfade, unless
 *       {@link DisplayPrefs#keepHeader} keeps it whole.
 *   <li>{@link #heroAmount} is set in the reduced tier.
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public final class Lod {
    /**
     * The history budgets 120, 48 and 0 are also the endpoints that the crossfades interpolate
     * between.
     */
    public static final Lod FULL = new Lod(0, 1f, 1f, 0f, 120, false);
    public static final Lod REDUCED = new Lod(1, 0f, 1f, 1f, 48, true);
    public static final Lod GLYPH = new Lod(2, 0f, 0f, 0f, 0, true);

    private final int tier;
    private final float labelAlpha;
    private final float headerAlpha;
    private final float heroAmount;
    private final int historyBudget;
    /**
     * This flag is set on both the reduced and glyph tiers, but collapsesToPrimary also requires
     * tier 1.
     */
    private final boolean collapse;

    private Lod(int tier, float labelAlpha, float headerAlpha, float heroAmount, int historyBudget,
            boolean collapse) {
        this.tier = tier;
        // Clamping here also turns a NaN from the ramp into 0, so the accessors always return
        // values in 0..1.
        this.labelAlpha = clamp01(labelAlpha);
        this.headerAlpha = clamp01(headerAlpha);
        this.heroAmount = clamp01(heroAmount);
        this.historyBudget = Math.max(0, historyBudget);
        this.collapse = collapse;
    }

    /** The three fixed tiers. */
    public static Lod[] values() {
        // A new array is built on each call, so a caller changing it does not affect later calls.
        return new Lod[] {FULL, REDUCED, GLYPH};
    }

    /** A full-LOD instance at an explicit history budget. */
    public static Lod preview(int historyBudget) { return new Lod(0, 1f, 1f, 0f, historyBudget, false); }

    /** The LOD for a panel at {@code distSq} squared blocks, with no range scaling. */
    public static Lod forView(double distSq, int cols, int rows) {
        return forView(distSq, cols, rows, 1f);
    }

    /**
     * The LOD for a panel at {@code distSq} squared blocks, with the ranges scaled by {@code scale}
     * (capped at 1.5; non-finite or non-positive values mean 1).
     */
    public static Lod forView(double distSq, int cols, int rows, float scale) {
        // Examples: a scale of 2 becomes 1.5, while NaN, 0 and -1 become 1. There is no lower cap,
        // so 0.1 shrinks the ranges to a tenth.
        float mod = Float.isFinite(scale) && scale > 0f ? Math.min(1.5f, scale) : 1f;
        float full = DisplayPrefs.fullRangeFor(cols, rows) * mod;
        if (Float.isInfinite(full)) return FULL; // the player chose never to fade
        float glyph = DisplayPrefs.glyphRangeFor(cols, rows) * mod;
        // A band of 0.3 starts each crossfade at 70% of its range. With crossfade off, each range
        // is a hard cut.
        float band = DisplayPrefs.crossFade() ? 0.3f : 0f;
        boolean keepHeader = DisplayPrefs.keepHeader();
        // Example: with full = 32, fullStart is 22.4. Comparing squared values handles the common
        // near case without a square root.
        float fullStart = full * (1f - band);
        if (distSq <= (double) fullStart * fullStart) return FULL;
        double dist = Math.sqrt(distSq);
        if (dist <= full) {
            // Full to reduced: labels fade out.
            float t = ramp(dist, fullStart, full);
            // At a distance of 27.2, the middle of 22.4..32, t = 0.5. That gives a label alpha of
            // 0.5 and a history budget of 84.
            return new Lod(0, 1f - t, 1f, 0f, lerpInt(120, 48, t), false);
        }
        // If the glyph range does not reach past the full range, a distance beyond full skips
        // REDUCED entirely.
        float glyphStart = glyph * (1f - band);
        if (dist <= glyphStart) return REDUCED;
        if (dist <= glyph) {
            // Reduced to glyph: the header fades too, except under keep-header.
            float t = ramp(dist, glyphStart, glyph);
            // Here the history budget falls from 48 to 12. The hero stays at full strength, and
            // collapse stays on.
            return new Lod(1, 0f, keepHeader ? 1f : 1f - t, 1f, lerpInt(48, 12, t), true);
        }
        // The header stays whole under keep-header.
        return keepHeader ? new Lod(2, 0f, 1f, 0f, 0, true) : GLYPH;
    }

    /** Smoothstep from {@code a} to {@code b}: 0 at {@code a}, 1 at {@code b}. */
    private static float ramp(double dist, float a, float b) {
        float span = b - a;
        // A band too narrow to divide by becomes a hard step at b.
        if (span <= 1e-4f) return dist >= b ? 1f : 0f;
        float t = clamp01((float) ((dist - a) / span));
        // This is 3t² - 2t³. For example, t = 0.25 gives 0.156, so a fade starts slowly and ends
        // slowly.
        return t * t * (3f - 2f * t);
    }

    /**
     * The t value is clamped before rounding. For example, 120 to 48 at t = 0.5 gives 84.
     */
    private static int lerpInt(int a, int b, float t) { return Math.round(a + (b - a) * clamp01(t)); }

    /**
     * NaN maps to 0 rather than passing through Math.min.
     */
    private static float clamp01(float v) { return Float.isNaN(v) ? 0f : v < 0f ? 0f : Math.min(v, 1f); }

    public float labelAlpha() { return labelAlpha; }

    public float headerAlpha() { return headerAlpha; }

    public float heroAmount() { return heroAmount; }

    /**
     * An alpha at or below 0.02 counts as hidden, so nearly invisible labels are skipped rather
     * than drawn.
     */
    public boolean showsLabels() { return labelAlpha > 0.02f; }

    public boolean showsHeader() { return headerAlpha > 0.02f; }

    public boolean showsHero() { return heroAmount > 0.02f; }

    /** The grid follows the label fade. */
    public boolean showsGrid() { return showsLabels(); }

    /** Whether this is the glyph tier. */
    public boolean isGlyph() { return tier == 2; }

    /** Whether the panel should collapse to its primary tile at this tier. */
    public boolean collapsesToPrimary() { return collapse && tier == 1; }

    /** The history budget the tier allows. */
    public int historyBudget() { return historyBudget; }
}
