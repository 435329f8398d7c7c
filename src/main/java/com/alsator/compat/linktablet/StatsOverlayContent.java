/*
 * Draws one fixed-height row in the tablet's dock overlay that shows the paired display's stress.
 * render first asks StatsTabletPairing whether any link exists, then asks StatsStressReadout for a
 * live reading. If either step fails, the row ends with a right-aligned status message. With a
 * reading, it smooths the percentage through HudInterpolation, colours it by load tier, prints it
 * beside a width-truncated label, and repeats it as a proportional bar under the text. Clicks are
 * never consumed.
 */
package com.alsator.compat.linktablet;

import com.alsator.client.StressometerHudReadout;
import com.alsator.client.hud.HudInterpolation;
import com.modpack.linktablet.api.client.OverlayContent;
import com.modpack.linktablet.theme.ScreenTheme;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The dock overlay's row: the paired display's stress. It reads the panel
 * {@link StatsStressReadout} resolves, the same reading the tablet face paints.
 *
 * {@link #height} makes it a single fixed-height row.
 */
@OnlyIn(Dist.CLIENT)
final class StatsOverlayContent implements OverlayContent {

    /**
     * Total row height; the background fill stops 2 pixels short of it, leaving a gap between
     * stacked rows.
     */
    private static final int ROW_H = 30;

    @Override
    public int height(int width) {
        // The width is ignored because the row never wraps, so the overlay always reserves ROW_H
        // pixels for it.
        return ROW_H;
    }

    @Override
    public void render(GuiGraphics g, Font font, ScreenTheme theme,
                       int x, int y, int w,
                       int mouseX, int mouseY, boolean hovered,
                       int index, int count) {
        g.fill(x, y, x + w, y + ROW_H - 2, theme.rowBg);
        boolean shadow = theme.textShadow;
        int textY = y + 3;

        // Having no pairing is shown differently from having a pairing whose display cannot be
        // read, so the user sees which step is missing.
        if (StatsTabletPairing.getPaired() == null) {
            g.drawString(font, "Stats", x + 4, textY, theme.textPrimary, shadow);
            drawRight(g, font, "not paired", x + w - 4, textY, theme.textFaint, shadow);
            return;
        }

        StressometerHudReadout ro = StatsStressReadout.paired();
        // null covers a display in another dimension, an unloaded or replaced block, and a panel
        // with no live data.
        if (ro == null) {
            g.drawString(font, "Stats", x + 4, textY, theme.textPrimary, shadow);
            drawRight(g, font, "out of range", x + w - 4, textY, theme.textMuted, shadow);
            return;
        }

        // Smoothed between ticks under one fixed overlay key.
        float pct = HudInterpolation.smooth("linktablet.overlay.stress", ro.stressPercent());
        int col = loadColor(pct, ro.overstressed());

        // Locale.ROOT keeps the decimal format independent of the user's locale; %.0f rounds, so
        // 84.6 prints as 85% while loadColor still sees 84.6 and picks the middle tier.
        String value = String.format(Locale.ROOT, "%.0f%%", pct);
        int valueW = font.width(value);
        // Label first, value right-aligned to a fixed column: the number then sits in one place
        // however the label happens to be truncated.
        String label = font.plainSubstrByWidth(
                ro.sourceLabel().isEmpty() ? "Stress" : ro.sourceLabel(),
                w - 8 - valueW - 6);
        // The label gets the width left after two 4-pixel margins, the value and a 6-pixel gap;
        // e.g. w=200 with a 24-pixel value leaves 200-8-24-6 = 162 pixels. An empty source label
        // falls back to "Stress".
        g.drawString(font, label, x + 4, textY, theme.textPrimary, shadow);
        g.drawString(font, value, x + w - 4 - valueW, textY, col, shadow);

        // The bar shows how close the value is to the limit.
        int barX = x + 4, barY = textY + font.lineHeight + 2, barW = w - 8, barH = 6;
        // The track is drawn first and the fill on top of it, two pixels below the text line.
        g.fill(barX, barY, barX + barW, barY + barH, theme.surfaceLo);
        // pct is clamped to 0..1 before scaling, so a reading above 100% fills the track exactly
        // and a negative one draws nothing; e.g. barW 192 at 50% fills 96 pixels.
        g.fill(barX, barY, barX + Math.round(barW * clamp01(pct / 100f)), barY + barH, col);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button,
                                int x, int y, int w) {
        return false;   // read-out only — nothing to click
    }

    /** Right-align by measuring the text. */
    private static void drawRight(GuiGraphics g, Font font, String text, int rightX, int y,
                                  int color, boolean shadow) {
        g.drawString(font, text, rightX - font.width(text), y, color, shadow);
    }

    /**
     * Three tiers: an overstressed reading, or one at 85% or more, takes the top colour; 60 up to
     * 85 takes the middle colour; below 60 takes the lowest. e.g. 72.0 gives the middle one.
     * StatsTabletFace uses the same thresholds.
     */
    private static int loadColor(float pct, boolean overstressed) {
        if (overstressed || pct >= 85f) return 0xFFFF4D4D;
        if (pct >= 60f)                 return 0xFFE0AA46;
        return 0xFF4ADE80;
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
