/*
 * Computes the rolling curtain's animation and sizing from two inputs: the opening height in
 * blocks and a travel fraction clamped to 0..1, where 0 leaves nothing wound. Slat positions rise
 * with the bottom bar, so slats vanish one by one as they pass the lintel. The same wound length
 * feeds the barrel radius, its spin angle and the hood-fit check. Every method is static and keeps
 * no state.
 */
package com.alsator.block;

/**
 * The curling curtain's geometry: pure functions of the door's height in
 * blocks and the curtain's travel position.
 *
 * <p>Lengths are in texels; one block is 16 texels.
 */
public final class GarageDoorCurl {

    private GarageDoorCurl() {
    }

    /** Texels per block. */
    public static final int PX = 16;

    /** Slat pitch in texels: four slats per block of curtain. */
    public static final int SLAT_PITCH = 4;

    /** Each slat's visible face, in texels. */
    public static final int SLAT_FACE = 3;

    /** Slat thickness in texels. */
    public static final float SLAT_THICKNESS = 0.75F;

    /** Barrel radius with nothing wound on it, in texels. */
    public static final float DRUM_R0 = 3.0F;

    /** Largest barrel diameter the hood can hold, in texels. */
    public static final float HOOD_BORE_PX = 15.0F;

    /** Upper bound for {@link #visionCourse}. */
    public static final int EYE_COURSE = 7;

    private static final int BASE_TICKS = 8;
    private static final int PER_BLOCK_TICKS = 6;

    /** Number of slats in a curtain {@code lintelUs} blocks tall. */
    public static int slatCount(int lintelUs) {
        // Four slats per block: a 3-block curtain has 3 * 16 / 4 = 12 slats.
        return lintelUs * PX / SLAT_PITCH;
    }

    /** The curtain's full run, in texels. */
    public static float lintelPx(int lintelUs) {
        return lintelUs * (float) PX;
    }

    /** The curtain's bottom edge position in texels at a travel position
     *  (clamped to 0..1). */
    public static float bottomBarPx(float travel, int lintelUs) {
        return clamp01(travel) * lintelPx(lintelUs);
    }

    /** A slat's base in texels at a travel position. */
    public static float slatBasePx(int slat, float travel, int lintelUs) {
        return bottomBarPx(travel, lintelUs) + slat * (float) SLAT_PITCH;
    }

    /**
     * How much of a slat's face shows below the lintel, in texels — 0 once
     * the slat has passed the lintel, at most {@link #SLAT_FACE}.
     */
    public static float visibleFace(int slat, float travel, int lintelUs) {
        float base = slatBasePx(slat, travel, lintelUs);
        float lintel = lintelPx(lintelUs);
        // Example for 3 blocks (lintel 48): at travel 0, slat 11 sits at 44 and shows min(3, 4) =
        // 3. At travel 0.1 the bottom bar is at 4.8, slat 11 reaches 48.8 and is hidden.
        if (base >= lintel) {
            return 0;
        }
        return Math.min(SLAT_FACE, lintel - base);
    }

    public static boolean visible(int slat, float travel, int lintelUs) {
        return visibleFace(slat, travel, lintelUs) > 0;
    }

    /** Two thirds of the slat count, rounded and kept within
     *  1..{@link #EYE_COURSE}. */
    public static int visionCourse(int lintelUs) {
        // For 3 blocks, 12 * 2/3 = 8 is capped to 7. For 1 block, 4 * 2/3 rounds to 3. A height of
        // 0 gives 0, which the floor raises to 1.
        return Math.max(1, Math.min(EYE_COURSE,
            Math.round(slatCount(lintelUs) * 2.0F / 3.0F)));
    }

    /** Barrel radius at a travel position: {@link #DRUM_R0} at rest, growing
     *  with the wound curtain so that
     *  {@code pi(R² - R0²) = wound * SLAT_THICKNESS}. */
    public static float barrelRadiusAt(float travel, int lintelUs) {
        return barrelRadiusPx(woundPx(travel, lintelUs));
    }

    /** Curtain length wound on the barrel, in texels: the bottom bar's
     *  travel. */
    public static float woundPx(float travel, int lintelUs) {
        return bottomBarPx(travel, lintelUs);
    }

    /** Barrel radius in texels for a given wound length in texels. */
    public static float barrelRadiusPx(float wound) {
        // Negative wound lengths count as zero, so the radius never drops below DRUM_R0. A fully
        // wound 3-block curtain gives sqrt(9 + 48 * 0.75 / pi), about 4.52.
        return (float) Math.sqrt(DRUM_R0 * DRUM_R0
            + Math.max(0, wound) * SLAT_THICKNESS / Math.PI);
    }

    /** The drum's spin angle for a wound length, proportional to the
     *  barrel's radius growth. */
    public static float barrelAngle(float wound) {
        // Zero when nothing is wound, since the radius then equals DRUM_R0.
        return 8.377581F * (barrelRadiusPx(wound) - DRUM_R0);
    }

    public static float barrelDiameterPx(int lintelUs) {
        return 2 * barrelRadiusPx(lintelPx(lintelUs));
    }

    /** Does the fully wound barrel fit inside the hood? */
    public static boolean fitsHood(int lintelUs) {
        // The 3-block barrel is about 9.05 across and fits within 15. The bound is reached near
        // 198 wound texels, so a 12-block curtain (about 14.8) fits and a 13-block one (about
        // 15.3) does not.
        return barrelDiameterPx(lintelUs) <= HOOD_BORE_PX;
    }

    /** Travel time in ticks: a fixed base plus a fixed amount per block. */
    public static int moveTicks(int lintelUs) {
        // A 3-block door takes 8 + 6 * 3 = 26 ticks.
        return BASE_TICKS + PER_BLOCK_TICKS * lintelUs;
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }
}
