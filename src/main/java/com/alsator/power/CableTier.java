/*
 * Defines four cable grades, ordered lightest to heaviest, each pairing a rate multiplier with the
 * model sizes used to draw it. rate() scales an asked rate by the grade, and byOrdinal() turns a
 * stored index back into a grade.
 */
package com.alsator.power;

/**
 * How much a cable carries, and how the cable looks doing it. Entries are
 * ordered from lightest to heaviest; {@link #byOrdinal} maps a stored index
 * back to a tier.
 */
public enum CableTier {
    SURFACE("Surface Cable", 0.5F, 2.1F, 1.0F, 0.35F),

    TRAY("Cable Tray", 1.0F, 3.0F, 2.0F, 0.5F),

    DUCT("Bus Duct", 2.0F, 3.0F, 3.0F, 0.75F),

    TRUNK("Busbar Trunk", 4.0F, 2.0F, 3.5F, 1.4F);

    private final String displayName;

    /** Scales the base rate this tier carries. */
    private final float multiplier;

    /** The cable's model geometry, in pixels. */
    private final float thicknessPx;

    private final float halfWidthPx;

    private final float reliefPx;

    CableTier(String displayName, float multiplier, float thicknessPx, float halfWidthPx, float reliefPx) {
        this.displayName = displayName;
        this.multiplier = multiplier;
        this.thicknessPx = thicknessPx;
        this.halfWidthPx = halfWidthPx;
        this.reliefPx = reliefPx;
    }

    public String getDisplayName() {
        return displayName;
    }

    public float multiplier() {
        return multiplier;
    }

    public float thicknessPx() {
        return thicknessPx;
    }

    public float halfWidthPx() {
        return halfWidthPx;
    }

    public float reliefPx() {
        return reliefPx;
    }

    /** The asked rate, clamped at zero, scaled by this tier and rounded. */
    public int rate(int asked) {
        // Negative asks count as zero, and Math.round rounds halves up. So TRAY turns 7 into 7,
        // and SURFACE turns 7 into round(3.5) = 4.
        return Math.round(Math.max(0, asked) * multiplier);
    }

    public static CableTier byOrdinal(int ordinal) {
        CableTier[] all = values();
        // Any index outside 0..3, negatives included, yields SURFACE instead of throwing.
        // Reordering the entries would change which grade a stored index means.
        return ordinal < 0 || ordinal >= all.length ? SURFACE : all[ordinal];
    }
}
