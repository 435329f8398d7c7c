/*
 * Static painting helpers shared by the pinned HUD button and slider. resolveTheme supplies a
 * theme that is never null, drawChrome paints the widget body, border, accent strip, hover glow
 * and a moving highlight sweep, and drawLabel draws centred text. Colours come from the theme with
 * alpha set through withAlpha, and hover, press and elapsed time come in from the widget, which
 * keeps its own animation state.
 */
package com.alsator.client;

import com.alsator.client.hud.HudAnim;
import com.alsator.display.DisplayTheme;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Shared painter for small interactive widgets drawn on top of the pinned HUD.
 */
final class PinnedHudControlChrome {
    private PinnedHudControlChrome() {}

    /**
     * Falls back to DARK when the supplier is null, returns null, or throws anything at all.
     */
    static DisplayTheme resolveTheme(Supplier<DisplayTheme> supplier) {
        try {
            DisplayTheme theme = supplier == null ? null : supplier.get();
            return theme != null ? theme : DisplayTheme.DARK;
        } catch (Throwable ignored) {
            // Theme lookup should never crash a HUD frame.
            return DisplayTheme.DARK;
        }
    }

    static void drawChrome(GuiGraphics graphics, DisplayTheme theme, int x, int y, int width, int height,
        boolean active, float hoverProgress, float pressProgress, long elapsedMs) {
        // Inactive widgets swap the border for the dim colour and draw everything with lower
        // alpha.
        int border = withAlpha(active ? theme.border : theme.dim, active ? 228 : 148);
        int topFill = withAlpha(theme.tabBg, active ? 244 : 214);
        int bottomFill = withAlpha(theme.bg, active ? 244 : 214);
        graphics.fillGradient(x, y, x + width, y + height, topFill, bottomFill);
        graphics.fill(x, y, x + width, y + 1, border);
        graphics.fill(x, y + height - 1, x + width, y + height, border);
        graphics.fill(x, y, x + 1, y + height, border);
        graphics.fill(x + width - 1, y, x + width, y + height, border);
        // Two-pixel accent strip just inside the left border, which is why the highlight and glow
        // lines start at x + 3.
        graphics.fill(x + 1, y + 1, x + 3, y + height - 1, withAlpha(theme.accent, active ? 190 : 120));
        // Top highlight alpha runs from 60 when idle to 150 when fully hovered.
        graphics.fill(x + 3, y + 1, x + width - 1, y + 2,
            withAlpha(HudAnim.blendArgb(theme.text, theme.tabSel, 0.35f), Math.round(60.0f + 90.0f * hoverProgress)));

        // Accent glow lines (top, bottom, right) while hovered, dimmed slightly while pressed.
        if (hoverProgress > 0.01f) {
            // Pressing dims the glow by up to 40 percent: fully hovered gives alpha 160 when not
            // pressed and 90 + 70 * 0.6 = 132 when fully pressed.
            int glow = withAlpha(theme.accent, Math.round(90.0f + 70.0f * hoverProgress * (1.0f - pressProgress * 0.4f)));
            graphics.fill(x + 3, y + 2, x + width - 1, y + 3, glow);
            graphics.fill(x + 3, y + height - 3, x + width - 1, y + height - 2, glow);
            graphics.fill(x + width - 2, y + 2, x + width - 1, y + height - 2, glow);
        }

        long period = 2200L;
        // A 10-pixel highlight crosses the top edge once every 2200 ms, moving across width + 18
        // pixels from x - 9; e.g. width 60 at 1100 ms gives 1100 * 78 / 2200 - 9 = 30, so it
        // starts at x + 30.
        int sweepX = x + (int) ((elapsedMs % period) * (width + 18L) / period) - 9;
        // Clamping keeps the sweep inside the accent strip and right border; near either end this
        // can make sweepEnd not exceed sweepX, and then nothing is drawn.
        sweepX = Math.max(x + 4, sweepX);
        int sweepEnd = Math.min(x + width - 3, sweepX + 10);
        if (sweepEnd > sweepX) {
            graphics.fill(sweepX, y + 1, sweepEnd, y + 2, withAlpha(0xFFFFFF, Math.round(32.0f + 30.0f * hoverProgress)));
        }
    }

    static void drawLabel(GuiGraphics graphics, DisplayTheme theme, int x, int y, int width, int height,
        String text, boolean active, boolean hot) {
        int color = active
            ? withAlpha(hot ? theme.text : theme.dim, hot ? 245 : 225)
            : withAlpha(theme.dim, 130);
        Minecraft minecraft = Minecraft.getInstance();
        // The (height - 8) / 2 offset centres an 8-pixel-tall line vertically in the widget.
        graphics.drawCenteredString(minecraft.font, text, x + width / 2, y + (height - 8) / 2, color);
    }

    static int withAlpha(int rgb, int alpha) {
        // Any alpha already in rgb is dropped and the given alpha is clamped to 0..255; e.g.
        // withAlpha(0x123456, 300) gives 0xFF123456.
        return (Mth.clamp(alpha, 0, 255) << 24) | (rgb & 0xFFFFFF);
    }
}
