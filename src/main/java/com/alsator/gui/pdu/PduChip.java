/*
 * Draws a small outlined label chip at a given spot and returns its width, so callers can place
 * chips side by side. The width is the label's width plus 10 and the label starts 5 pixels in,
 * which pads both sides evenly.
 */
package com.alsator.gui.pdu;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * A selector chip.
 */
public final class PduChip {
    public static final int HEIGHT = 11;

    private PduChip() {
    }

    public static int width(Font font, String label) {
        return font.width(label) + 10;
    }

    /**
     * @return the chip's width, which the caller needs to lay the next one out.
     */
    public static int draw(GuiGraphics g, Font font, int x, int y, String label,
                           int colour, boolean selected, boolean focused) {
        int w = width(font, label);
        // A selected chip gets a lighter fill. The outline is the label colour at partial alpha,
        // and focus adds a ring over it.
        g.fill(x, y, x + w, y + HEIGHT, selected ? 0xFF232A33 : 0xFF1A1F26);
        PduTheme.outline(g, x, y, w, HEIGHT, PduTheme.withAlpha(colour, 136));
        g.drawString(font, label, x + 5, y + 2, colour, false);
        if (focused) PduTheme.focusRing(g, x, y, w, HEIGHT);
        return w;
    }
}
