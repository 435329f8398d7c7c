/*
 * Draws a meter's sample history as one-pixel bars of absolute value against a fixed scale inside
 * a bordered plot. The scale label sits in the corner, a time axis runs below, and an optional
 * highlight line can be drawn. sampleAt maps a screen point back to a sample index. Both draw and
 * sampleAt get the plot area from plotBounds, so a click is tested against the rectangle that was
 * drawn, with the oldest sample at the left.
 */
package com.alsator.gui.meter;

import com.alsator.gui.pdu.PduRect;
import com.alsator.gui.pdu.PduTheme;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * The history graph behind a meter's numbers: one bar per sample, scaled to a given peak, with a
 * time axis beneath.
 *
 * <p>{@link #sampleAt} returns an index rather than a bar so a click can be asked as a number.
 */
public final class MeterChart {

    private static final int LABEL_H = 9;

    private static final int PLOT_BG = -15591909;
    private static final int PLOT_BORDER = -13748414;
    private static final int TEXT_MUTED = -11116436;
    private static final int BAR = -10502273;
    private static final int HIGHLIGHT = -1775121;

    private MeterChart() {}

    /** The part of the rect the plot takes, leaving a strip at the foot for the time axis. */
    public static PduRect plotBounds(PduRect bounds) {
        // The height stays at least 1 even when bounds is shorter than the 9-pixel label strip.
        return new PduRect(bounds.x(), bounds.y(), bounds.w(), Math.max(1, bounds.h() - LABEL_H));
    }

    /** Draws the graph within bounds, with the time axis labels below the plot. */
    public static void draw(
            GuiGraphics g,
            Font font,
            PduRect bounds,
            MeterHistory history,
            int scale,
            int highlight,
            int samplePeriod) {
        PduRect rect = plotBounds(bounds);
        g.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), PLOT_BG);
        PduTheme.outline(g, rect.x(), rect.y(), rect.w(), rect.h(), PLOT_BORDER);

        int count = history.count();
        // With no samples, only the background, the border and a centred message are drawn; there
        // are no rules, scale label or axis.
        if (count == 0) {
            String empty = "Gathering history";
            g.drawString(
                    font,
                    empty,
                    rect.centerX() - font.width(empty) / 2,
                    rect.centerY() - 4,
                    TEXT_MUTED,
                    false);
            return;
        }

        // A zero or negative scale is treated as 1, so the bar ratio never divides by zero.
        int max = Math.max(1, scale);

        // Three horizontal rules at the quarters.
        int top = rect.y() + 1;
        int bottom = rect.bottom() - 1;
        for (int i = 1; i <= 3; i++) {
            // Example: top 11 and bottom 51 put the rules at rows 21, 31 and 41.
            int y = top + (bottom - top) * i / 4;
            g.fill(rect.x() + 1, y, rect.right() - 1, y + 1, PduTheme.withAlpha(PLOT_BORDER, 0x66));
        }

        int height = bottom - top;
        for (int i = 0; i < count; i++) {
            int x = sampleX(rect, i, count);
            // A negative sample draws an upward bar just like a positive one, so the graph shows
            // size only. A zero sample is marked by one faint pixel on the bottom row.
            int magnitude = Math.abs(history.at(i));
            if (magnitude == 0) {
                g.fill(x, bottom, x + 1, bottom + 1, PduTheme.withAlpha(TEXT_MUTED, 0xAA));
                continue;
            }
            // Values above scale are clipped to full height. Example: height 40, magnitude 50 and
            // scale 200 give round(40 * 0.25) = 10 pixels.
            int h = Math.round(height * Mth.clamp((float) magnitude / max, 0f, 1f));
            g.fill(x, bottom - h, x + 1, bottom, PduTheme.withAlpha(BAR, 0x99));
        }

        g.drawString(font, compact(max) + " FE/t", rect.x() + 3, rect.y() + 2, TEXT_MUTED, false);

        // An out-of-range highlight, such as -1 from sampleAt, draws nothing.
        if (highlight >= 0 && highlight < count) {
            int hx = sampleX(rect, highlight, count);
            g.fill(hx, rect.y() + 1, hx + 1, rect.bottom() - 1, PduTheme.withAlpha(HIGHLIGHT, 0x99));
        }

        // Time runs left to right, so the axis does: how far back the oldest sample reaches, and
        // that the newest is now.
        g.drawString(font, "-" + duration((count - 1) * samplePeriod), rect.x(), rect.bottom() + 1, TEXT_MUTED, false);
        // "now" is right-aligned so its right edge meets the plot's right edge.
        g.drawString(
                font,
                "now",
                rect.right() - font.width("now"),
                rect.bottom() + 1,
                TEXT_MUTED,
                false);
    }

    /** The sample index beneath a screen x, or -1 when there is no history or the click missed. */
    public static int sampleAt(PduRect bounds, MeterHistory history, double x, double y) {
        PduRect rect = plotBounds(bounds);
        if (history.count() == 0 || !rect.contains(x, y)) return -1;
        int count = history.count();
        // The x offset is taken as a fraction of the plot width, scaled to the index range,
        // rounded and clamped. Example: a plot 101 wide, a click 50 pixels in and 300 samples give
        // round(0.5 * 299) = 150.
        return Mth.clamp(
                Math.round((float) ((x - rect.x()) / Math.max(1, rect.w() - 1)) * (count - 1)),
                0,
                count - 1);
    }

    private static int sampleX(PduRect rect, int index, int count) {
        // Index 0 sits one pixel in from the left, and the last index sits w - 3 further right. A
        // single sample sits at the left. Example: w 103 and three samples put index 1 at x + 51.
        return rect.x() + 1 + (count <= 1 ? 0 : Math.round((rect.w() - 3) * ((float) index / (count - 1))));
    }

    /** 45s, 3m, 3m20s – short enough to read as an axis label. */
    public static String duration(int ticks) {
        // Ticks are divided by 20 per second, dropping any fraction. Example: 4000 ticks is 200
        // seconds, shown as 3m20s; 300 samples at period 4 reach back 1196 ticks, so the axis
        // reads -59s.
        int seconds = ticks / 20;
        if (seconds < 60) return seconds + "s";
        int minutes = seconds / 60;
        int rest = seconds % 60;
        return rest == 0 ? minutes + "m" : minutes + "m" + rest + "s";
    }

    /** A number small enough to fit above its graph: 4.1M, 190.1k, 1,234. */
    public static String compact(long value) {
        // Thresholds test the absolute value, so a negative number gets the same suffix and keeps
        // its sign. Values under 10,000 print in full, with Locale.ROOT comma grouping.
        long magnitude = Math.abs(value);
        if (magnitude >= 1_000_000_000L) return String.format(Locale.ROOT, "%.1fG", value / 1e9);
        if (magnitude >= 1_000_000L) return String.format(Locale.ROOT, "%.1fM", value / 1e6);
        if (magnitude >= 10_000L) return String.format(Locale.ROOT, "%.1fk", value / 1e3);
        return String.format(Locale.ROOT, "%,d", value);
    }
}
