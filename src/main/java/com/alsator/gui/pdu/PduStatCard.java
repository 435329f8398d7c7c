/*
 * Lays out one stat card inside the inner area that PduCard.draw returns: the value on the first
 * line, the caption on the last, and a sparkline in any space between. Every optional part is
 * skipped when it is null.
 */
package com.alsator.gui.pdu;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * A summary card: a head, a bold value with an optional suffix, an optional
 * sparkline and an optional caption at the foot.
 */
public final class PduStatCard {
    private PduStatCard() {
    }

    public static void draw(GuiGraphics graphics, Font font, PduRect bounds,
            String head, String primary, String suffix, String supporting,
            PduRing series, int valueColor) {
        PduRect inner = PduCard.draw(graphics, font, bounds, head);
        MutableComponent value = Component.literal(primary).withStyle(ChatFormatting.BOLD);
        graphics.drawString(font, value, inner.x(), inner.y(), valueColor, false);
        if (suffix != null) {
            // The suffix starts 3 pixels past the width of the bold component, so it clears the
            // wider bold glyphs.
            graphics.drawString(font, suffix, inner.x() + font.width(value) + 3,
                    inner.y(), -7694684, false);
        }
        // The caption sits on the card's foot; the sparkline fills the band
        // between the value line and the caption, and is left out when that
        // band is shorter than 8 pixels.
        int bottom = inner.bottom() - 8;
        // With inner.y 20 and inner.bottom 70, the caption sits at 62 and the band is 62 - 31 = 31
        // pixels. The sparkline gets 29, leaving a 2-pixel gap above the caption.
        if (series != null && bottom - (inner.y() + 11) >= 8) {
            PduSparkline.draw(graphics, inner.x(), inner.y() + 11, inner.w(),
                    bottom - (inner.y() + 11) - 2, series, valueColor);
        }
        if (supporting != null) {
            graphics.drawString(font, trim(font, supporting, inner.w()),
                    inner.x(), bottom, -7694684, false);
        }
    }

    /** Cuts a too-long caption to fit, ending it with "...". */
    private static String trim(Font font, String text, int maxWidth) {
        if (font.width(text) <= maxWidth)
            return text;
        int ellipsis = font.width("...");
        int length = text.length();
        // If not even one character fits beside the ellipsis, only the ellipsis is returned.
        while (length > 0 && font.width(text.substring(0, length)) + ellipsis > maxWidth)
            length--;
        return text.substring(0, length) + "...";
    }
}
