/*
 * Fills a panel, optionally draws a spaced upper-case heading in it, and hands back the inner
 * rectangle that callers lay their own content into. The inner region is the bounds inset by 10.
 * When a heading is drawn, that region is pushed down by HEADING_H and its height is floored at
 * zero.
 */
package com.alsator.gui.pdu;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * A titled inset region.
 */
public final class PduCard {
    /** The heading strip height, which callers reserve for before drawing their own content. */
    public static final int HEADING_H = 11;

    private PduCard() {
    }

    /**
     * Fill the card and draw its heading, returning the region left under it.
     * A null heading draws no strip.
     */
    public static PduRect draw(GuiGraphics g, Font font, PduRect bounds, String heading) {
        PduTheme.panel(g, bounds.x(), bounds.y(), bounds.w(), bounds.h());
        PduRect inner = bounds.inset(10);
        if (heading != null) {
            drawHeading(g, font, heading, inner.x(), inner.y());
            inner = new PduRect(inner.x(), inner.y() + HEADING_H,
                    inner.w(), Math.max(0, inner.h() - HEADING_H));
        }
        return inner;
    }

    public static void drawHeading(GuiGraphics g, Font font, String heading, int x, int y) {
        // Upper case, drawn a glyph at a time with one extra pixel of tracking.
        String text = heading.toUpperCase(Locale.ROOT);
        int cx = x;
        for (int i = 0; i < text.length(); i++) {
            String glyph = text.substring(i, i + 1);
            g.drawString(font, glyph, cx, y, 0xFF8A96A4, false);
            // Each glyph is measured on its own and followed by one pixel, so the heading's run is
            // the sum of glyph widths plus one per character, including after the last.
            cx += font.width(glyph) + 1;
        }
    }
}
