/*
 * Draws the five-day forecast as a row of cards that slide together horizontally. render first
 * finds one low/high Celsius range shared by all days, then offsets each card by the animated
 * dayShift times the 62 px pitch, clipping everything to the area under the "5 DAYS" header. cell
 * draws each card from top to bottom on fixed row offsets: label, tinted glyph, countdown or rain
 * chance, high/low in display units, and a range bar scaled to the shared range.
 */
package com.alsator.gui.weather;

import com.alsator.gui.weather.WeatherTheme.Palette;
import com.alsator.weather.Condition;
import com.alsator.weather.Forecast;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Five day cells, scrolled together as one strip.
 */
public final class DayStrip {

    private static final ResourceLocation GLYPHS =
            ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/weather_glyphs.png");
    private static final int GLYPH_COUNT = 6;
    private static final int GLYPH_PX = 64;
    private static final int GLYPH_SIZE = 18;
    private static final int ROW_LABEL = 4;
    private static final int ROW_GLYPH = 12;
    private static final int ROW_MIDDLE = 31;   // countdown (day 0) / rain chance (later)
    private static final int ROW_RANGE = 39;
    private static final int ROW_BAR = 47;

    private DayStrip() {}

    public static void render(GuiGraphics g, int x, int y, int w, int h, WeatherContext ctx) {
        Palette p = ctx.palette();
        WeatherTheme.text(g, ctx.font(), "5 DAYS", x, y, 1.0f,
                WeatherTheme.alpha(p.inkDim(), 0.9f));

        List<Forecast.DayCell> days = ctx.forecast().days();
        if (days.isEmpty()) return;

        // One temperature range across the whole strip, so the bars are comparable.
        float lo = Float.POSITIVE_INFINITY, hi = Float.NEGATIVE_INFINITY;
        for (Forecast.DayCell d : days) {
            lo = Math.min(lo, d.lowC());
            hi = Math.max(hi, d.highC());
        }
        // For example, a week at a constant 12 °C gets lo=12 and hi=12.5, so every bar is drawn at
        // the left end of its track.
        if (hi - lo < 0.5f) hi = lo + 0.5f;   // a dead-flat week would divide by zero

        // A pitch 6 px wider than the card leaves a gap between cards. A dayShift of -0.5 moves
        // the whole strip 31 px to the left.
        int cellW = 56, pitch = 62;
        float shift = ctx.anim().dayShift() * pitch;

        int stripTop = y + 12;   // beneath the "5 DAYS" header, not over it
        int stripH = h - 12;
        // Cards shifted past either edge are clipped here. The scissor must be cleared after the
        // loop, or every later draw on the screen stays clipped.
        g.enableScissor(x, stripTop, x + w, stripTop + stripH);
        for (int i = 0; i < days.size(); i++) {
            int cx = Math.round(x + i * pitch + shift);
            cell(g, cx, stripTop, cellW, stripH, days.get(i), i, lo, hi, ctx, p);
        }
        g.disableScissor();
    }

    private static void cell(GuiGraphics g, int x, int y, int w, int h, Forecast.DayCell d,
                             int i, float lo, float hi, WeatherContext ctx, Palette p) {
        boolean certain = d.certain();
        WeatherTheme.card(g, x, y, w, h, p.card(), WeatherTheme.alpha(p.ink(), 0.10f));

        // Day label
        WeatherTheme.textCentre(g, ctx.font(), label(d, i), x + w / 2.0f, y + ROW_LABEL,
                0.75f, p.inkDim());

        // Glyph; uncertain days are dimmed.
        float glyphAlpha = certain ? 1.0f : 0.7f;
        // Centres the 18 px glyph horizontally within the card.
        blitGlyph(g, d.condition(), x + (w - GLYPH_SIZE) / 2, y + ROW_GLYPH, p.accent(), glyphAlpha);

        // Day 0 shows the countdown to the next change; later days show the rain chance.
        String pct = i == 0
                ? NextStrip.formatTicks(ctx.ticksToNextChange())
                : Math.round(ctx.anim().pop(i)) + "%";
        WeatherTheme.textCentre(g, ctx.font(), pct, x + w / 2.0f, y + ROW_MIDDLE, 0.75f,
                i == 0 ? p.ink() : p.accent());

        // Temperature in the player's units; the range bar works on raw Celsius.
        float hiU = ctx.toDisplayUnits(d.highC());
        float loU = ctx.toDisplayUnits(d.lowC());
        // High is shown first and low second, each rounded after unit conversion.
        String tempNums = Math.round(hiU) + " / " + Math.round(loU);
        WeatherTheme.textCentre(g, ctx.font(), tempNums, x + w / 2.0f, y + ROW_RANGE, 0.75f, p.ink());

        // The bar is inset 6 px on each side of the card.
        rangeBar(g, x + 6, y + ROW_BAR, w - 12, d, lo, hi, p);
    }

    private static void rangeBar(GuiGraphics g, int x, int y, int w,
                                 Forecast.DayCell d, float lo, float hi, Palette p) {
        // A faint 2 px track spanning the full width sits underneath the day's coloured span.
        g.fill(x, y, x + w, y + 2, WeatherTheme.alpha(p.inkDim(), 0.2f));
        float span = hi - lo;
        // Positions are relative to the strip-wide range. For example, with lo=5, hi=15 and w=44,
        // a day from 8 to 12 °C fills from x+13 to x+35 inclusive. The +1 in the fill keeps even a
        // zero-width day visible as one pixel.
        int x0 = Math.round(x + w * (d.lowC() - lo) / span);
        int x1 = Math.round(x + w * (d.highC() - lo) / span);
        g.fill(Math.min(x0, x1), y, Math.max(x0, x1) + 1, y + 2, p.accent());
    }

    private static String label(Forecast.DayCell d, int i) {
        // The first two labels depend on position in the list, not on dayIndex; later cards show
        // the day's own dayIndex.
        return switch (i) {
            case 0 -> "Today";
            case 1 -> "Tomorrow";
            default -> "Day " + d.dayIndex();
        };
    }

    private static void blitGlyph(GuiGraphics g, Condition c, int x, int y, int rgb, float alpha) {
        // Glyphs are indexed by the Condition ordinal; clamp to the last glyph
        // rather than sampling off the atlas.
        int i = Math.min(GLYPH_COUNT - 1, Math.max(0, c.ordinal()));
        // Splits the packed RGB into channels and tints the glyph texture with them, using alpha
        // to dim uncertain days.
        g.setColor((rgb >> 16 & 0xff) / 255f, (rgb >> 8 & 0xff) / 255f, (rgb & 0xff) / 255f, alpha);
        // Samples the 64 px square at column i of a one-row atlas 384 px wide and scales it down
        // to 18 px.
        g.blit(GLYPHS, x, y, GLYPH_SIZE, GLYPH_SIZE, (float) (i * GLYPH_PX), 0f, GLYPH_PX, GLYPH_PX,
                GLYPH_PX * GLYPH_COUNT, GLYPH_PX);
        // Resets the colour so the tint does not carry over into later draws.
        g.setColor(1f, 1f, 1f, 1f);
    }
}
