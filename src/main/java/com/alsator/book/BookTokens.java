/*
 * Keeps the book's visual constants in one place: ARGB colors, sizes in GUI pixels and timings in
 * ticks, all fixed at compile time except the two arrays. The static helpers derive further colors
 * rather than storing them: alpha replaces a color's alpha byte, and lerp blends two colors
 * channel by channel. The methods well, tabLit and tabShade are fixed-ratio blends on lerp, toward
 * white or opaque black. SECTION and CURL_ALPHA are single shared array instances, so a write to
 * an element is seen by every reader.
 */
package com.alsator.book;

/**
 * The book's look, as numbers: colors (ARGB), sizes in GUI pixels and timings in ticks.
 */
public final class BookTokens {
    private BookTokens() {}

    /** Cover vinyl. */
    public static final int VINYL = 0xFF2B333C;
    /** Cover outline. */
    public static final int VINYL_OUTLINE = 0xFF0C0E10;
    /** Cover highlight. */
    public static final int VINYL_LIT = 0xFF46515C;
    /** Strength of the cover's grain noise. */
    public static final float VINYL_GRAIN = 0.03f;
    /** Paper fill. */
    public static final int PAPER = 0xFFF0F1EC;
    /** Paper edge. */
    public static final int PAPER_EDGE = 0xFFB9BCB6;
    /** Strength of the paper's grain noise. */
    public static final float PAPER_GRAIN = 0.018f;
    /** Size of one grain cell. */
    public static final int GRAIN_CELL = 2;
    /** Alpha of each step of the corner curl's shading, outermost first. */
    public static final int[] CURL_ALPHA = {0x30, 0x20, 0x12, 0x08};
    /** Width of one curl step. */
    public static final int CURL_STEP = 3;
    /** The binder plate and its light and dark edges. */
    public static final int PLATE = 0xFF5D646B;
    public static final int PLATE_LIGHT = 0xFF9AA2AA;
    public static final int PLATE_DARK = 0xFF353A40;
    /** Binder rings. */
    public static final int RING = 0xFF8C949C;
    public static final int RING_LIT = 0xFFE2E6EA;
    public static final int RING_SHADE = 0xFF4A5056;
    /** The punched hole. */
    public static final int HOLE = 0xFF23272B;
    /** The hole's rim. */
    public static final int HOLE_RIM = 0xFF7E837F;
    /** Body text. */
    public static final int INK = 0xFF17191C;
    /** Secondary text. */
    public static final int MUTE = 0xFF5E646B;
    /** Rules. */
    public static final int RULE = 0xFF9AA0A6;
    /** Rules between rows. */
    public static final int ROW_RULE = 0xFFDADDD8;
    public static final int WHITE = 0xFFFFFFFF;
    public static final int BUTTON_SHADOW = 0xFF3F3F3F;
    /** Ground around captured scenes. */
    public static final int SCENE_WELL = 0xFFE3E5DF;
    /** Sky color of captured scenes. */
    public static final int WORLD_SKY = 0xFF78A7FF;
    /** Section hues. */
    public static final int[] SECTION = {
        0xFF59626C,
        0xFF1F7F99,
        0xFFC8402A,
        0xFFB27A12,
        0xFF3D7A35,
        0xFFA8507E,
        0xFF6E4A9A,
        0xFF2A2A2A,
    };
    /** Alpha of a row tint taken from a section hue. */
    public static final int ROW_TINT_ALPHA = 0x26;
    /** Status mark colors. */
    public static final int MARK_RUNNING = 0xFF2E9E4F;
    public static final int MARK_IDLE = 0xFF6E747A;
    public static final int MARK_CAUTION = 0xFFD99A1E;
    /**
     * Same value as SECTION[2].
     */
    public static final int MARK_FAULT = 0xFFC8402A;
    /** The ribbon marker and its edges. */
    public static final int RIBBON = 0xFFB2321F;
    public static final int RIBBON_LIT = 0xFFD2513A;
    public static final int RIBBON_EDGE = 0xFF5E150D;
    /** Line height. */
    public static final int LINE = 9;
    /** Line pitch. */
    public static final int LEAD = 10;
    /** Binder margins. */
    public static final int BINDER_SIDE = 28;
    public static final int BINDER_TOP = 9;
    public static final int BINDER_BOTTOM = 8;
    /** Gap between the two sheets of a spread. */
    public static final int GUTTER = 10;
    public static final int SINGLE_RING_ZONE = 36;
    /** Margin around captured scenes. */
    public static final int CANVAS_MARGIN = 12;
    /** Sheet size limits. */
    public static final int SPREAD_SHEET_MIN_W = 352;
    public static final int SPREAD_SHEET_MAX_W = 430;
    public static final int SPREAD_SHEET_MIN_H = 360;
    public static final int SHEET_MAX_H = 560;
    public static final int SINGLE_SHEET_MAX_W = 640;
    /** Divider tabs. */
    public static final int TAB_W = 22;
    public static final int TAB_H = 56;
    /**
     * The pitch is 4 larger than TAB_H, the same amount as TAB_PULL.
     */
    public static final int TAB_PITCH = 60;
    public static final int TAB_NUMBERED_MIN_H = 36;
    /** How far a tab moves out when pulled. */
    public static final int TAB_PULL = 4;
    public static final int BAND_H = 16;
    public static final int FOOTER_H = 16;
    /** Paddings. */
    public static final int PAD_OPEN = 15;
    public static final int PAD_CURL = 18;
    public static final int PAD_PUNCHED = 22;
    public static final int PAD_SINGLE_OPEN = 12;
    public static final int PAD_TOP = 8;
    public static final int PAD_BOTTOM = 6;
    public static final int PIN_W = 13;
    public static final int PIN_H = 10;
    public static final int PIN_PITCH = 13;
    public static final int PIN_RUN = 20;
    /** Gap between parts. */
    public static final int PART_GAP = 9;
    /** Length of a page turn. */
    public static final int TURN_TICKS = 6;
    /** Pace of the edge fan. */
    public static final int RIFFLE_TICKS = 2;
    /** The edge fan's cap. */
    public static final int RIFFLE_MAX = 4;

    /** @param alpha 0..255. */
    public static int alpha(int rgb, int alpha) {
        // Only the low 8 bits of alpha survive the shift, and the rgb's own alpha byte is masked
        // off; e.g. alpha(SECTION[1], ROW_TINT_ALPHA) gives 0x261F7F99.
        return (alpha << 24) | (rgb & 0x00FFFFFF);
    }

    /** Blends each ARGB channel from {@code a} toward {@code b} by {@code t}. */
    public static int lerp(int a, int b, float t) {
        // Alpha uses an unsigned shift because an opaque color is negative as an int; a signed
        // shift of 0xFF... by 24 would give -1 instead of 255.
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF, aa = a >>> 24;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF, ba = b >>> 24;
        // Each channel is rounded on its own; t is not clamped, and with t between 0 and 1 every
        // channel stays within 0..255, so none spills into its neighbor.
        return Math.round(aa + (ba - aa) * t) << 24
                | Math.round(ar + (br - ar) * t) << 16
                | Math.round(ag + (bg - ag) * t) << 8
                | Math.round(ab + (bb - ab) * t);
    }

    /** A pale well tone of the given color. */
    public static int well(int page) {
        // Moves 78% of the way to white; e.g. for well(0xFF1F7F99), red goes 31+224*0.78=205.72,
        // rounded to 206, giving 0xFFCEE3E9 overall.
        return lerp(page, WHITE, 0.78f);
    }

    /** The lit edge of a tab in the given color. */
    public static int tabLit(int rgb) {
        // Moves 35% toward white; for 0xFFC8402A, red goes 200+55*0.35=219.25 to 219, green to 131
        // and blue to 117, giving 0xFFDB8375 with alpha kept at 255.
        return lerp(rgb, WHITE, 0.35f);
    }

    /** @see #tabLit(int) */
    public static int tabShade(int rgb) {
        // Mirrors tabLit toward opaque black, so alpha stays 255 and each channel drops by 35%;
        // 0xFFC8402A becomes 0xFF822A1B.
        return lerp(rgb, 0xFF000000, 0.35f);
    }
}
