/*
 * Draws a battery history chart into a rectangle: the upper 58 percent of the plot holds state of
 * charge and the rest holds inflow columns with an outflow line, above a strip of time labels.
 * draw splits the area with plotBounds, chargeBounds and flowBounds and maps each sample through
 * sampleX and valueY. sampleAt inverts sampleX so a mouse position can choose the sample that draw
 * then marks with a vertical line.
 */
package com.alsator.gui.battery;

import com.alsator.gui.pdu.PduRect;
import com.alsator.gui.pdu.PduTheme;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Renders the Battery tab's history chart: a charge trace above an in/out flow trace.
 */
public final class BatteryChart {
    /**
     * Pixel height kept below the plot for the time-axis labels that drawTimeAxis writes.
     */
    private static final int LABEL_H = 9;
    /** Ratio of plot height assigned to the charge trace. */
    private static final float CHARGE_SHARE = 0.58f;

    private BatteryChart() {}

    /** The plot rectangle, above the time-axis labels. */
    public static PduRect plotBounds(PduRect area) {
        return new PduRect(area.x(), area.y(), area.w(), Math.max(1, area.h() - LABEL_H));
    }

    private static PduRect chargeBounds(PduRect area) {
        PduRect p = plotBounds(area);
        // A plot 100 pixels tall gives a 58 pixel charge section; the minimum of 1 keeps very
        // small areas from producing a zero-height rectangle.
        return new PduRect(p.x(), p.y(), p.w(), Math.max(1, Math.round(p.h() * CHARGE_SHARE)));
    }

    private static PduRect flowBounds(PduRect area) {
        PduRect p = plotBounds(area);
        PduRect c = chargeBounds(area);
        // Starts one row below the charge section's bottom, leaving that row for the divider that
        // draw fills between the two traces.
        return new PduRect(p.x(), c.bottom() + 1, p.w(), Math.max(1, p.bottom() - c.bottom() - 1));
    }

    public static void draw(GuiGraphics g, Font font, PduRect area, BatteryHistory hist,
            int rateScale, int inspect, int ticksPerSample, int currentSoc) {
        PduRect charge = chargeBounds(area);
        PduRect flow = flowBounds(area);
        // One background spanning both the charge and flow sections.
        g.fill(charge.x(), charge.y(), charge.right(), flow.bottom(), -15591909);

        int n = hist.count();
        // With no samples the chart shows a placeholder message, the outline and a time axis for
        // zero samples, and skips the traces.
        if (n == 0) {
            g.drawString(font, "Gathering history",
                    charge.centerX() - font.width("Gathering history") / 2,
                    charge.y() + charge.h() / 2 - 4, -11116436, false);
            PduTheme.outline(g, charge.x(), charge.y(), charge.w(),
                    flow.bottom() - charge.y(), -13748414);
            drawTimeAxis(g, font, area, 0, ticksPerSample);
            return;
        }

        drawCharge(g, font, charge, hist, n, currentSoc);
        // The scale is raised to at least 1 so valueY never divides by zero.
        drawFlow(g, font, flow, hist, n, Math.max(1, rateScale));
        g.fill(charge.x(), charge.bottom(), charge.right(), charge.bottom() + 1, -13748414);
        PduTheme.outline(g, charge.x(), charge.y(), charge.w(),
                flow.bottom() - charge.y(), -13748414);
        // Vertical marker at the inspected sample.
        if (inspect >= 0 && inspect < n) {
            int ix = sampleX(charge, inspect, n);
            g.fill(ix, charge.y(), ix + 1, flow.bottom(), -1775121);
        }
        drawTimeAxis(g, font, area, n, ticksPerSample);
    }

    private static void drawCharge(GuiGraphics g, Font font, PduRect r,
            BatteryHistory hist, int n, int currentSoc) {
        // Faint gridlines at one quarter, one half and three quarters of the section height.
        for (int f = 1; f <= 3; f++) {
            int y = r.y() + r.h() * f / 4;
            g.fill(r.x() + 1, y, r.right() - 1, y + 1, PduTheme.withAlpha(-13748414, 0x66));
        }
        // The current-charge reference line is skipped at 0 and 100, where it would land on the
        // bottom or top edge.
        if (currentSoc > 0 && currentSoc < 100) {
            int y = r.bottom() - 1
                    - Math.round((r.h() - 2) * currentSoc / 100f);
            g.fill(r.x() + 1, y, r.right() - 1, y + 1, PduTheme.withAlpha(-2513855, 0x99));
        }

        for (int i = 0; i < n; i++) {
            int x = sampleX(r, i, n);
            int h = hist.socAt(i);
            int y = valueY(r, h, 100);
            // Below 15 percent, below 30 percent and 30 or more each pick a different colour.
            int col = h < 15 ? -3187638
                : h < 30 ? -2513855 : -10835498;
            // Each sample is a translucent column from its value down to the floor, with a solid
            // one-pixel cap on top; the min keeps that cap from passing the floor.
            g.fill(x, y, x + 1, r.bottom() - 1, PduTheme.withAlpha(col, 0x4D));
            g.fill(x, y, x + 1, Math.min(y + 1, r.bottom() - 1), col);
        }
        g.drawString(font, "CHARGE", r.x() + 2, r.y() + 2, -11116436, false);
        String cur = hist.latestSocPct() + "%";
        g.drawString(font, cur, r.right() - 2 - font.width(cur), r.y() + 2,
                -7694684, false);
    }

    private static void drawFlow(GuiGraphics g, Font font, PduRect r,
            BatteryHistory hist, int n, int rateMax) {
        for (int i = 0; i < n; i++) {
            int x = sampleX(r, i, n);
            int y = valueY(r, hist.inAt(i), rateMax);
            g.fill(x, y, x + 1, r.bottom() - 1, PduTheme.withAlpha(-10502273, 0x40));
        }
        // A px of -1 means there is no previous point yet, so the first output sample only sets
        // the start of the line.
        int px = -1;
        int py = -1;
        for (int i = 0; i < n; i++) {
            int x = sampleX(r, i, n);
            int y = valueY(r, hist.outAt(i), rateMax);
            if (px >= 0) line(g, px, py, x, y, -2513855);
            px = x;
            py = y;
        }
        g.drawString(font, "IN/OUT  " + compact(rateMax) + " FE/t",
                r.x() + 2, r.y() + 1, -11116436, false);
    }

    private static void drawTimeAxis(GuiGraphics g, Font font, PduRect area,
            int samples, int ticksPerSample) {
        PduRect plot = plotBounds(area);
        int y = plot.bottom() + 1;
        // Labels the oldest sample's age: 300 samples 20 ticks apart span 299 intervals, or 5980
        // ticks, which duration prints as "-4m".
        g.drawString(font, "-" + duration(Math.max(0, samples - 1) * ticksPerSample),
                plot.x(), y, -11116436, false);
        g.drawString(font, "now", plot.right() - font.width("now"), y, -11116436, false);
    }

    public static int sampleAt(PduRect area, BatteryHistory hist, double x, double y) {
        PduRect p = plotBounds(area);
        int n = hist.count();
        // Positions in the label strip, outside the plot, or on an empty history select nothing.
        if (n == 0 || x < p.x() || x >= p.right() || y < p.y() || y >= p.bottom()) return -1;
        // Inverts sampleX: with a plot 201 pixels wide and 5 samples, an x offset of 100 maps to
        // 100 / 200 × 4 = 2.
        int i = Math.round((float) ((x - p.x()) / Math.max(1, p.w() - 1) * (n - 1)));
        return Mth.clamp(i, 0, n - 1);
    }

    private static int sampleX(PduRect r, int i, int n) {
        // Samples are spread across w-1 so the last one lands on the rightmost column; a single
        // sample sits at the left edge.
        return r.x() + (n <= 1 ? 0 : Math.round((r.w() - 1) * (i / (float) (n - 1))));
    }

    private static int valueY(PduRect r, int v, int max) {
        // The value is clamped to 0..1 and inset one pixel from top and bottom; in a section 42
        // pixels high, half of max lands 21 pixels above the bottom edge.
        return r.bottom() - 1 - Math.round((r.h() - 2) * Mth.clamp(v / (float) max, 0f, 1f));
    }

    /** Bresenham line, one pixel wide. */
    private static void line(GuiGraphics g, int x0, int y0, int x1, int y1, int colour) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        // The error term decides each step; both tests can pass in one iteration, which gives a
        // diagonal step.
        int err = dx - dy;
        while (true) {
            g.fill(x0, y0, x0 + 1, y0 + 1, colour);
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            if (e2 > -dy) { err -= dy; x0 += sx; }
            if (e2 < dx) { err += dx; y0 += sy; }
        }
    }

    public static String duration(int ticks) {
        // Converts ticks to whole seconds at 20 ticks per second, truncating; from 60 s upward it
        // shows whole minutes only, so 90 s prints as "1m".
        int s = Math.max(0, ticks) / 20;
        return s >= 60 ? (s / 60) + "m" : s + "s";
    }

    public static String compact(long value) {
        long a = Math.abs(value);
        // The thresholds use the absolute value while the output keeps the sign: 2,500,000 gives
        // "2.5M", 12,345 gives "12k" and 1,500 gives "1.5k".
        if (a >= 1_000_000) return String.format(Locale.ROOT, "%.1fM", value / 1_000_000D);
        if (a >= 10_000) return String.format(Locale.ROOT, "%.0fk", value / 1000D);
        if (a >= 1000) return String.format(Locale.ROOT, "%.1fk", value / 1000D);
        return String.valueOf(value);
    }
}
