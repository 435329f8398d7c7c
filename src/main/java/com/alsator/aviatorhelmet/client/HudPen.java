/*
 * Draws the HUD's lines, polylines, filled polygons and text on a GuiGraphics, building everything
 * out of fill rectangles. Each shape gets a faint dim halo or shadow. Colours come from the
 * HudTone warmed by warm. Every alpha is scaled by level, glow and the ghost pass factor. After
 * ghost(true), everything is shifted one pixel down and right and drawn at 22% until ghost(false).
 */
package com.alsator.aviatorhelmet.client;

import com.alsator.aviatorhelmet.HudTone;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Colour, glow, and shadow helpers shared by the HUD widgets. */
final class HudPen {
    private final GuiGraphics graphics;
    private final Font font;
    final HudTone tone;
    enum Align { LEFT, CENTRE, RIGHT }
    /**
     * These three factors multiply into every alpha, so they dim whole widgets without changing
     * their colours.
     */
    double warm = 1.0, level = 1.0, glow = 1.0;

    HudPen(GuiGraphics graphics, Font font, HudTone tone) {
        this.graphics = graphics;
        this.font = font;
        this.tone = tone;
    }

    Font font() { return font; }

    // Ghost pass: everything shifted by one pixel and drawn faint.
    private int ox, oy;
    private double pass = 1.0;
    void ghost(boolean on) {
        ox = on ? 1 : 0;
        oy = on ? 1 : 0;
        pass = on ? 0.22 : 1.0;
    }
    int core() { return HudTone.warmed(tone.core, warm); }
    int alert() { return HudTone.warmed(tone.alert, warm); }
    private int dim() { return HudTone.warmed(tone.dim, warm); }

    private int argb(int rgb, double alpha) {
        // Clamps to 0..255 before shifting. For example, alpha 240 with level 1, glow 0.62 and
        // pass 1 gives 149.
        int a = (int) Math.max(0, Math.min(255, Math.round(alpha * level * glow * pass)));
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /** Default line: a wider dim halo, then the core colour on top. */
    void line(double x1, double y1, double x2, double y2) { line(x1, y1, x2, y2, core(), true, 1); }

    /** One-pixel line in the core colour without the halo. */
    void thin(double x1, double y1, double x2, double y2) {
        line(x1, y1, x2, y2, core(), false, 1);
    }

    /** Strokes a line in one colour, optionally over a wider dim halo. */
    void line(double x1, double y1, double x2, double y2, int rgb, boolean soft, int weight) {
        // The halo is two pixels wider at alpha 70 and is drawn first, so the core covers its
        // middle.
        if (soft) stroke(x1, y1, x2, y2, argb(dim(), 70), weight + 2);
        stroke(x1, y1, x2, y2, argb(rgb, 240), weight);
    }

    /** A polyline through x,y pairs in the core colour, optionally over a dim halo. */
    void polyline(boolean soft, double... p) {
        // The points are read in x,y pairs. A trailing odd value is ignored, and fewer than two
        // points draw nothing. All halos go down before any core, so one segment's halo never
        // covers another segment's core.
        if (soft) for (int i = 0; i + 3 < p.length; i += 2) stroke(p[i], p[i + 1], p[i + 2], p[i + 3], argb(dim(), 70), 3);
        for (int i = 0; i + 3 < p.length; i += 2) stroke(p[i], p[i + 1], p[i + 2], p[i + 3], argb(core(), 240), 1);
    }

    /** An axis-aligned contour with the halo. */
    void rect(int x1, int y1, int x2, int y2) {
        // Repeats the first corner to close the outline.
        polyline(true, x1, y1, x2, y1, x2, y2, x1, y2, x1, y1);
    }

    private void stroke(double x1, double y1, double x2, double y2, int argb, int weight) {
        // A fully transparent colour draws nothing.
        if (argb >>> 24 == 0) return;
        int ax = (int) Math.round(x1) + ox, ay = (int) Math.round(y1) + oy;
        int bx = (int) Math.round(x2) + ox, by = (int) Math.round(y2) + oy;
        // Splits the weight around the centre line: weight 3 gives 1 and 1, weight 2 gives 0 and
        // 1, and weight 1 gives 0 and 0.
        int before = (weight - 1) / 2, after = weight / 2;
        if (ay == by) {
            // Horizontal runs are one fill, since fill's upper bounds are exclusive and need the
            // +1. The ends are lengthened by the halo width only when weight is above 1.
            graphics.fill(Math.min(ax, bx) - (weight > 1 ? before : 0), ay - before, Math.max(ax, bx) + 1 + (weight > 1 ? after : 0), ay + after + 1, argb);
            return;
        }
        if (ax == bx) {
            graphics.fill(ax - before, Math.min(ay, by) - (weight>1 ? before : 0), ax + after + 1, Math.max(ay, by) + 1 + (weight>1 ? after : 0), argb);
            return;
        }
        int dx = bx - ax, dy = by - ay;
        // Steps one pixel along the longer axis and rounds the other coordinate. For example,
        // (0,0) to (4,2) gives y 0, 1, 1, 2, 2.
        if (Math.abs(dx) >= Math.abs(dy)) {
            int step = dx > 0 ? 1 : -1;
            // Stepping to bx + step includes the end pixel.
            for (int x = ax; x != bx + step; x += step) {
                int y = (int) Math.round(ay + (double) dy * (x - ax) / dx);
                graphics.fill(x, y - before, x + 1, y + after + 1, argb);
            }
        } else {
            int step = dy > 0 ? 1 : -1;
            for (int y = ay; y != by + step; y += step) {
                int x = (int) Math.round(ax + (double) dx * (y - ay) / dy);
                graphics.fill(x - before, y, x + after + 1, y + 1, argb);
            }
        }
    }

    /** Solid polygon in the core colour. {@code pts} alternates x,y; convex or not. */
    void poly(double... pts) { polyColour(core(), pts); }

    /** Filled polygon by scanline; pixels within half a pixel of an edge count as inside. */
    void polyColour(int rgb, double... pts) {
        // Fewer than three points draw nothing, and a trailing odd value is ignored.
        int n = pts.length / 2;
        if (n < 3) return;
        double minx = Double.MAX_VALUE, maxx = -Double.MAX_VALUE, miny = Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            minx = Math.min(minx, pts[2 * i]);
            maxx = Math.max(maxx, pts[2 * i]);
            miny = Math.min(miny, pts[2 * i + 1]);
            maxy = Math.max(maxy, pts[2 * i + 1]);
        }
        int fill = argb(rgb, 230);
        if (fill >>> 24 == 0) return;
        // Tests every integer pixel in the bounding box row by row. Each inside run becomes one
        // half-open fill from xs to x.
        for (int y = (int) Math.floor(miny); y <= (int) Math.ceil(maxy); y++) {
            int xs = Integer.MIN_VALUE;
            for (int x = (int) Math.floor(minx); x <= (int) Math.ceil(maxx) + 1; x++) {
                // The column loop runs one past the box, where in is forced false, so a run that
                // reaches the right edge still gets closed.
                boolean in = x <= (int) Math.ceil(maxx) && covers(pts, n, x, y);
                if (in && xs == Integer.MIN_VALUE) xs = x;
                else if (!in && xs != Integer.MIN_VALUE) {
                    graphics.fill(xs + ox, y + oy, x + ox, y + 1 + oy, fill);
                    xs = Integer.MIN_VALUE;
                }
            }
        }
    }

    private static boolean covers(double[] p, int n, double x, double y) {
        boolean in = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = p[2 * i], yi = p[2 * i + 1], xj = p[2 * j], yj = p[2 * j + 1];
            // Even-odd crossing test. The first condition ensures yi != yj, so the division never
            // hits zero.
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) in = !in;
            // A pixel within 0.5 of any edge counts as inside, so slivers and thin shapes still
            // show.
            if (segmentDistance(x, y, xi, yi, xj, yj) <= 0.5) return true;
        }
        return in;
    }

    private static double segmentDistance(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay, len = dx * dx + dy * dy;
        // Projects the point onto the segment and clamps it to the ends. A zero-length segment
        // falls back to point a.
        double t = Math.max(0, Math.min(1, len > 0 ? ((px - ax) * dx + (py - ay) * dy) / len : 0));
        return Math.hypot(px - (ax + t * dx), py - (ay + t * dy));
    }

    /** Text with a glyph-shaped dim shadow, anchored at the cell's left/centre/right. */
    int text(String s, double x, double y, Align align) { return text(s, x, y, align, core(), false); }

    /**
     * Text with an explicit colour over a glyph-shaped dim shadow drawn one pixel out in each
     * direction. With {@code shade} the colour is darkened toward black first.
     */
    int text(String s, double x, double y, Align align, int rgb, boolean shade) {
        int width = font.width(s);
        // oy is added here and ox after alignment, so the ghost shift moves the text without
        // changing the alignment.
        int sx = (int) Math.round(x), sy = (int) Math.round(y) + oy;
        // Centring uses integer half width, so an odd width sits half a pixel to the right.
        if (align == Align.CENTRE) sx -= width / 2;
        else if (align == Align.RIGHT) sx -= width;
        sx += ox;
        // Mixes toward black at 0.72, so a channel of 200 becomes 144.
        if (shade) rgb = mix(0, rgb, 0.72);
        int shadow = argb(dim(), 50);
        // Minecraft's font draws colours with alpha below 4 fully opaque, so such faint layers are
        // skipped.
        if (shadow >>> 24 >= 4) {
            graphics.drawString(font, s, sx - 1, sy, shadow, false);
            graphics.drawString(font, s, sx + 1, sy, shadow, false);
            graphics.drawString(font, s, sx, sy - 1, shadow, false);
            graphics.drawString(font, s, sx, sy + 1, shadow, false);
        }
        int fill = argb(rgb, 245);
        if (fill >>> 24 >= 4) graphics.drawString(font, s, sx, sy, fill, false);
        // Returns the width so callers can place the next piece.
        return width;
    }

    /** Clipped region. */
    void clip(int x1, int y1, int x2, int y2) { graphics.enableScissor(x1 + ox, y1 + oy, x2 + ox, y2 + oy); }
    /**
     * Each clip call needs a matching unclip.
     */
    void unclip() { graphics.disableScissor(); }

    /**
     * Blends R, G and B separately and drops alpha. For example, mix(0, 0xFF8040, 0.5) gives
     * 0x804020.
     */
    static int mix(int a, int b, double t) {
        int out = 0;
        for (int s = 16; s >= 0; s -= 8) {
            int ca = (a >> s) & 0xFF, cb = (b >> s) & 0xFF;
            out |= (((int) Math.round(ca + (cb - ca) * t)) & 0xFF) << s;
        }
        return out;
    }
}
