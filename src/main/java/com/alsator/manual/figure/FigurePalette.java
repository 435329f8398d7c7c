package com.alsator.manual.figure;

/**
 * Palette tuned for the manual's page-panel backdrop. All values are ARGB ints: warm paper cards on
 * ink outlines, with one muted accent per role.
 */
public final class FigurePalette {

    /**
     * Titles always draw in INK; subtitles and chip labels use shades derived from the element
     * colour instead.
     */
    public static final int INK = 0xFF342718;           // dark brown, figure labels
    public static final int PAPER = 0xFFE8D7AE;         // warm parchment card body
    /**
     * The alpha byte is below FF, so keycaps let the sheet wash show through faintly.
     */
    public static final int PAPER_LIGHT = 0xE8F1E5C6;   // translucent light parchment keycap
    public static final int OUTLINE = 0xFF705438;       // warm brown box outline

    /**
     * The sheet background is translucent, so the page behind tints the whole figure.
     */
    public static final int SHEET_WASH = 0x4F8DB0B8;    // translucent grey-teal sheet wash
    public static final int BRASS = 0xFFBF9150;         // brass
    public static final int TEAL = 0xFF2F5F73;          // dark teal
    public static final int GREEN = 0xFF4C6F32;         // muted green
    public static final int AMBER = 0xFF8B641F;         // amber-brown
    public static final int RUST = 0xFF8A5425;          // rust
    public static final int PLUM = 0xFF66507F;          // plum
    public static final int SKY = 0xFF4A7C8F;           // muted sky blue
    public static final int OLIVE = 0xFF7E9352;         // olive
    public static final int DANGER = 0xFFA8492B;        // brick red

    private FigurePalette() {}
}
