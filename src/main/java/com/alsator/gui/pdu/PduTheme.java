/*
 * Holds the shared colours, spacing and breakpoint sizes for the PDU screens, plus the drawing
 * helpers that use them. currentFor maps an available content size to the largest Breakpoint whose
 * ideal size fits with a GAP gutter on every side. panel, outline and focusRing draw their borders
 * as solid 1px fills through GuiGraphics.
 */
package com.alsator.gui.pdu;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The PDU design-system tokens and the responsive breakpoint ladder.
 *
 * <p>One palette for the PDU surfaces, plus the breakpoint maths and the
 * panel/outline drawing helpers.
 */
public final class PduTheme {

    private PduTheme() {}

    // ---- palette ----
    public static final int BG_DEEP = 0xFF12161B;
    public static final int BG_PANEL = 0xFF1A1F26;
    public static final int BG_RAISED = 0xFF232A33;
    public static final int STROKE = 0xFF2E3742;
    public static final int STROKE_HOT = 0xFF3D4855;
    public static final int TEXT = 0xFFE4E9EF;
    public static final int TEXT_DIM = 0xFF8A96A4;
    public static final int TEXT_FAINT = 0xFF56606C;

    // ---- semantic status colours ----
    public static final int OK = 0xFF5FBF7F;
    public static final int WARN = 0xFFD9A441;
    public static final int CRIT = 0xFFCF5C4A;
    public static final int INFO = 0xFF5AA9D6;
    /** The accent colour. */
    public static final int ACCENT = 0xFFB08C46;

    // ---- spacing grid ----
    public static final int BASE = 4;
    public static final int PAD = 10;            // default card inset (2.5 * base)
    public static final int GAP = 2 * BASE;      // between sibling panes
    // ---- fixed chrome sizes ----
    public static final int DRAWER_W = 132;

    public enum Breakpoint {
        COMPACT(336, 216, 14),
        NORMAL(408, 264, 16),
        LARGE(504, 336, 18),
        XL(704, 456, 20);

        /** Preferred content area. */
        public final int idealW;
        public final int idealH;
        /** Row height for this size. */
        public final int rowH;

        Breakpoint(int idealW, int idealH, int rowH) {
            this.idealW = idealW;
            this.idealH = idealH;
            this.rowH = rowH;
        }
    }

    /**
     * The largest tier whose ideal size (plus the gutters) fits {@code contentW/H};
     * COMPACT when none does.
     */
    public static Breakpoint currentFor(int contentW, int contentH) {
        // Tiers are tested from largest to smallest, so the first fit wins. Example: 424x280 meets
        // NORMAL's 408+16 by 264+16 and gets NORMAL, while 420x280 falls to COMPACT. COMPACT's own
        // ideal size is never checked.
        if (fits(Breakpoint.XL, contentW, contentH, GAP)) return Breakpoint.XL;
        if (fits(Breakpoint.LARGE, contentW, contentH, GAP)) return Breakpoint.LARGE;
        if (fits(Breakpoint.NORMAL, contentW, contentH, GAP)) return Breakpoint.NORMAL;
        return Breakpoint.COMPACT;
    }

    private static boolean fits(Breakpoint b, int w, int h, int pad) {
        // pad is added on both sides, so GAP 8 demands 16 extra pixels in each dimension.
        return w >= b.idealW + pad * 2 && h >= b.idealH + pad * 2;
    }

    // ---- the one floating-surface language ----

    /** Fill + 1px stroke at {@code x,y,w,h}. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        // The fill comes first, then the stroke is drawn over its outermost pixels, so the border
        // lies inside the w by h box.
        g.fill(x, y, x + w, y + h, BG_PANEL);
        outline(g, x, y, w, h, STROKE);
    }

    /** 1px rectangle border. */
    public static void outline(GuiGraphics g, int x, int y, int w, int h, int color) {
        // The top and bottom rows span the full width, while the side columns stop one pixel short
        // at each end. No corner pixel is filled twice, so translucent colours blend evenly.
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y + 1, x + 1, y + h - 1, color);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    /** Focus ring one pixel outside the given bounds. */
    public static void focusRing(GuiGraphics g, int x, int y, int w, int h) {
        outline(g, x - 1, y - 1, w + 2, h + 2, STROKE_HOT);
    }

    /** Apply an alpha (0-255) to an ARGB colour. */
    public static int withAlpha(int argb, int alpha) {
        // Keeps the RGB bits and replaces the top byte. Alpha is masked to 8 bits, so 128 gives
        // half transparency and 256 wraps to 0.
        return (argb & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }
}
