/*
 * Lists the HUD colour tones, each holding RGB text colours plus a lens tint that carries alpha.
 * Stored integer indices are resolved with of, which falls back to TUNGSTEN. next steps through
 * the tones in declaration order, and warmed blends any colour toward the fixed COLD colour.
 */
package com.alsator.aviatorhelmet;

/**
 * The HUD's selectable colour tones.
 */
public enum HudTone {

    /** The default tone. */
    TUNGSTEN("tungsten", 0xFFB848, 0xFF9628, 0xFF6038, 0x1EFFD096),
    RADIUM("radium", 0x96FF78, 0x5AE65A, 0xFF7846, 0x16C8FFBE),
    MOONLIGHT("moonlight", 0xCDE8FF, 0x96BEF0, 0xFF785A, 0x12C8DCFF);

    /** {@link #warmed}'s fixed cold colour. */
    public static final int COLD = 0xFF561C;

    public final String id;
    /** Bright main text colour. */
    public final int core;
    /** Dim main text colour. */
    public final int dim;
    /** Caution colour. */
    public final int alert;
    /** The lens tint, with alpha. */
    public final int tint;

    HudTone(String id, int core, int dim, int alert, int tint) {
        this.id = id;
        this.core = core;
        this.dim = dim;
        this.alert = alert;
        this.tint = tint;
    }

    /** By ordinal; an unknown index becomes the default. */
    public static HudTone of(int index) {
        HudTone[] all = values();
        // Negative or too-large indices resolve to TUNGSTEN rather than throwing.
        return index >= 0 && index < all.length ? all[index] : TUNGSTEN;
    }

    /** The cycle's next stop, wrapping. */
    public static HudTone next(int index) {
        HudTone[] all = values();
        // An out-of-range index first becomes TUNGSTEN, so next(-1) is RADIUM, and MOONLIGHT wraps
        // back to TUNGSTEN.
        return all[(of(index).ordinal() + 1) % all.length];
    }

    /**
     * Blends from {@link #COLD} toward {@code color} by {@code warm} (0 = fully cold,
     * 1 = unchanged). Only the RGB bytes are kept; the alpha byte is dropped.
     */
    public static int warmed(int color, double warm) {
        warm = Math.max(0, Math.min(1, warm));
        int out = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int c = (color >> shift) & 0xFF;
            int k = (COLD >> shift) & 0xFF;
            // Each byte is interpolated on its own, and the mask keeps a channel from spilling
            // into its neighbour. A colour byte 255 against a COLD byte 86 at warm 0.5 gives
            // 170.5, which rounds to 171.
            out |= ((int) Math.round(k + (c - k) * warm) & 0xFF) << shift;
        }
        return out;
    }
}
