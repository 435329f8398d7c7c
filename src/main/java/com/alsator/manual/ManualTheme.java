package com.alsator.manual;

/**
 * The palette and spacing of the manual. Every color is packed ARGB.
 *
 * <p>Two layers, kept in separate roles even where they share a hue:
 * <ul>
 *   <li><b>Chrome</b> (frame, paper, type) never changes with content.
 *   <li><b>Accent</b> colors are the per-part colors used by {@link ManualPart}.
 * </ul>
 */
public final class ManualTheme {

    // --- surfaces ------------------------------------------------------------------
    public static final int BOARD = 0xFFE9D9B7;       // outer chrome
    public static final int PAPER = 0xFFF3E8CC;       // the page surface
    public static final int PAPER_HEADER = 0xFFE2D0AA; // headers, toolbars
    public static final int PAPER_SUNK = 0xFFEADFC0;  // list wells, sunken sections
    public static final int BORDER = 0xFF705438;      // outlines
    /**
     * Low alpha (0x22) gives a faint hairline blended over the paper.
     */
    public static final int RULE = 0x22A88F66;        // hairlines

    // --- type -----------------------------------------------------------------------
    public static final int INK = 0xFF342718;
    public static final int INK_DIM = 0xFF7B6951;
    public static final int INK_FAINT = 0xFFA08C6E;

    // --- accents (part colors) ------------------------------------------------------
    public static final int BRASS = 0xFFBF9150;       // front/back matter
    /**
     * These are the same values as ManualPart's accents; see the note there.
     */
    public static final int TEAL = 0xFF2F5F73;        // capture, freight
    public static final int GREEN = 0xFF4C6F32;       // light
    public static final int AMBER = 0xFF8B641F;       // power
    public static final int RUST = 0xFF8A5425;        // kinetic
    public static final int PLUM = 0xFF66507F;        // battle
    public static final int SKY = 0xFF4A7C8F;         // vehicles
    public static final int OLIVE = 0xFF7E9352;       // reading, workplace
    public static final int DANGER = 0xFFA8492B;      // alarms

    // --- interaction ----------------------------------------------------------------
    public static final int HOVER = 0x3ABF9150;

    /** Alpha of the tint drawn behind a selected item. */
    public static final int SELECTED_TINT_ALPHA = 72;

    // --- rhythm ---------------------------------------------------------------------
    public static final int BLOCK_GAP = 7;   // between blocks
    public static final int INDENT = 8;      // steps, specs, controls
    public static final int ROW_HEIGHT = 11; // one line of body type
    public static final int PROSE_LEADING = 1;

    private ManualTheme() {
    }

    /** The same hue with each channel scaled to 72%, opaque. */
    public static int inkOf(int accent) {
        // The alpha byte of the input is ignored, and the result is always opaque.
        int r = (accent >> 16) & 0xFF;
        int g = (accent >> 8) & 0xFF;
        int b = accent & 0xFF;
        return 0xFF000000 | (scale(r) << 16) | (scale(g) << 8) | scale(b);
    }

    private static int scale(int channel) {
        // Truncates, e.g. channel 0xBF (191) × 0.72 = 137.52, which gives 137. The clamp never
        // takes effect for inputs from 0 to 255.
        return Math.max(0, Math.min(255, (int) (channel * 0.72F)));
    }

    /** Force {@code color}'s alpha byte. */
    public static int alpha(int color, int alpha) {
        // Only the low 8 bits of alpha are used, e.g. 300 becomes 44.
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }
}
