/*
 * Derives a face's text scales, padding, line gap and hairline from its smaller side, so larger
 * faces get larger type. A base unit of sqrt(side / 92), held between 0.6 and 2.4, is multiplied
 * per tier and then clamped to that tier's own bounds, so tiers stop growing or shrinking at
 * different sizes. Instances are immutable, and the row-height helpers combine tiers through
 * Text.lineHeight.
 */
package com.alsator.statsmk3.paint;

import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Text;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A per-face adaptive font ladder. The type scale is driven by the <b>smaller
 * face dimension</b>, so a bigger face reads larger. Pure value.
 */
@OnlyIn(Dist.CLIENT)
public final class FaceType {

    /** The unit scale; every magnitude below is derived from it. */
    public final float unit;
    /** Largest text tier. */
    public final float hero;
    /** Title tier. */
    public final float title;
    /** Heading tier. */
    public final float head;
    /** Row text tier. */
    public final float row;
    /** Secondary text tier. */
    public final float meta;
    /** Small text tier. */
    public final float micro;
    /** Smallest text tier. */
    public final float nano;
    /** Inner padding. */
    public final float pad;
    /** Vertical gap between lines. */
    public final float gap;
    /** Hairline thickness. */
    public final float hair;

    private FaceType(float unit, float hero, float title, float head, float row, float meta, float micro,
            float nano, float pad, float gap, float hair) {
        this.unit = unit;
        this.hero = hero;
        this.title = title;
        this.head = head;
        this.row = row;
        this.meta = meta;
        this.micro = micro;
        this.nano = nano;
        this.pad = pad;
        this.gap = gap;
        this.hair = hair;
    }

    /**
     * Build the ladder for a face rect, keyed off its <b>smaller</b> dimension.
     *
     * @param face the working rect
     * @return this face's adaptive ladder
     */
    public static FaceType of(Rect face) {
        return of(Math.min(face.w, face.h));
    }

    /**
     * Build the ladder for the smaller usable face side.
     */
    public static FaceType of(float smaller) {
        // max(1, ...) keeps the square-root argument positive. Example: side 92 gives u 1, hero
        // 3.10, pad 7, gap 2 and hair 0.6; side 368 gives u 2, hero 6.0 (capped from 6.2), head
        // 1.9, pad 11, gap 4 and hair 1.1.
        float u = (float) Math.sqrt(Math.max(1f, smaller) / 92f);
        u = clamp(u, 0.60f, 2.40f);
        return new FaceType(
                u,
                clamp(3.10f * u, 1.50f, 6.00f),
                clamp(1.45f * u, 0.85f, 3.00f),
                clamp(1.05f * u, 0.70f, 1.90f),
                clamp(0.92f * u, 0.62f, 1.75f),
                clamp(0.76f * u, 0.55f, 1.40f),
                clamp(0.62f * u, 0.50f, 1.10f),
                clamp(0.50f * u, 0.44f, 0.90f),
                Math.max(3f, Math.round(3f + 4f * u)),
                Math.max(1f, Math.round(2f * u)),
                Math.max(0.6f, 0.55f * u));
    }

    /** {@code true} when the face is large enough to afford the nano tier. */
    public boolean hasNano() {
        // unit 0.82 corresponds to a smaller side of about 62 px (92 x 0.82 squared).
        return unit >= 0.82f;
    }

    public static float lh(float s) {
        return Text.lineHeight(s);
    }

    /** Height of a row line plus a micro line and a gap. */
    public float twoLineRow() {
        return lh(row) + lh(micro) + gap;
    }

    /** Height of a single row line plus one and a half gaps. */
    public float oneLineRow() {
        return lh(row) + gap * 1.5f;
    }

    private static float clamp(float v, float lo, float hi) {
        // NaN fails every comparison and would pass through Math.min unchanged, so it is mapped to
        // lo explicitly.
        return Float.isNaN(v) ? lo : v < lo ? lo : Math.min(v, hi);
    }
}
