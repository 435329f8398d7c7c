package com.alsator.gui.home;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Colour and geometry for the network home. White cards sit on a light canvas.
 * Everything is an ARGB int for {@code GuiGraphics#fill}.
 */
public final class HomeTheme {

    // --- surface ------------------------------------------------------------------
    /** The page behind the cards. */
    public static final int CANVAS = 0xFFF6FAF7;

    public static final int CARD = 0xFFFFFFFF;

    /** Hovered card. */
    public static final int CARD_HOT = 0xFFF0F6F2;

    /** Dividers and card outlines. */
    public static final int LINE = 0xFFE2EAE5;

    // --- ink ----------------------------------------------------------------------
    public static final int TEXT = 0xFF0F1A14;

    public static final int TEXT_DIM = 0xFF5B6B62;
    public static final int TEXT_FAINT = 0xFF93A29A;

    // --- green ---------------------------------------------------------------------
    public static final int GREEN = 0xFF18A957;

    public static final int GREEN_DEEP = 0xFF0E7A3E;

    public static final int GREEN_WASH = 0xFFE7F6EC;

    public static final int AMBER = 0xFFE0A03A;
    public static final int RED = 0xFFD0553F;

    /** A toggle that is off. */
    public static final int OFF = 0xFFC3CEC7;

    // --- geometry -----------------------------------------------------------------
    public static final int BASE = 4;
    /**
     * PAD is 8 and GAP is 6; GAP relies on multiplying before dividing, so 4 * 3 / 2 stays 6
     * rather than truncating to 4.
     */
    public static final int PAD = BASE * 2;
    public static final int GAP = BASE * 3 / 2;

    /** A review row's height. */
    public static final int ROW_H = BASE * 6;

    public static final int MODE_H = 15;

    /**
     * Integer maths gives 12 + 2 = 14 pixels.
     */
    public static final int HEADER_H = BASE * 3 + BASE / 2;

    public static final int TOPBAR_H = BASE * 6;

    public static final int FOOTER_H = BASE * 4;

    /** The floating panel's size. */
    public static final int PANEL_W = BASE * 77 + BASE / 2;

    public static final int PANEL_H = BASE * 62;

    private HomeTheme() {
    }

    // --- surfaces -----------------------------------------------------------------

    /** A card: white fill, one hairline outline. */
    public static void card(GuiGraphics g, int x, int y, int w, int h, boolean hot) {
        g.fill(x, y, x + w, y + h, hot ? CARD_HOT : CARD);
        outline(g, x, y, w, h, LINE);
    }

    /**
     * Draws a one-pixel frame inside the rect; the side strips skip the top and bottom rows so no
     * pixel is filled twice, which would darken translucent colours.
     */
    public static void outline(GuiGraphics g, int x, int y, int w, int h, int colour) {
        g.fill(x, y, x + w, y + 1, colour);
        g.fill(x, y + h - 1, x + w, y + h, colour);
        g.fill(x, y + 1, x + 1, y + h - 1, colour);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, colour);
    }

    /** A pill: a rect with its four corner pixels left out; tiny sizes are a plain rect. */
    public static void pill(GuiGraphics g, int x, int y, int w, int h, int colour) {
        // At two pixels or less, dropping corners would leave little or nothing, so the full rect
        // is drawn.
        if (w <= 2 || h <= 2) {
            g.fill(x, y, x + w, y + h, colour);
            return;
        }
        // The centre strip runs the full height but skips the end columns; the two side strips
        // skip their top and bottom pixels, leaving the four corners unpainted.
        g.fill(x + 1, y, x + w - 1, y + h, colour);
        g.fill(x, y + 1, x + 1, y + h - 1, colour);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, colour);
    }

    /**
     * The intent toggle: green track with the knob on the right when on, a grey track
     * with the knob on the left when off. Hover lays a faint tint over the track.
     */
    public static void toggle(GuiGraphics g, int x, int y, boolean on, boolean hot) {
        // A 18 by 10 track; toggleWidth and toggleHeight repeat these sums and must change with
        // them.
        int w = BASE * 4 + BASE / 2;
        int h = BASE * 2 + BASE / 2;
        pill(g, x, y, w, h, on ? GREEN : OFF);
        if (hot) {
            // The tint has alpha 0x22: white lightens a green track, black darkens a grey one.
            pill(g, x, y, w, h, on ? 0x22 << 24 | 0xFFFFFF : 0x22 << 24 | 0x000000);
        }
        // With BASE 4 the knob is 8 wide and inset 1 pixel, so on it starts at x + 9 and ends 1
        // pixel short of the right edge.
        int knob = on ? x + w - BASE * 2 - BASE / 4 : x + BASE / 4;
        pill(g, knob, y + BASE / 4, BASE * 2, h - BASE / 2, CARD);
    }

    public static int toggleWidth() {
        return BASE * 4 + BASE / 2;
    }

    public static int toggleHeight() {
        return BASE * 2 + BASE / 2;
    }
}
