/*
 * Stateless static drawing helpers that turn dial geometry into GuiGraphics.fill calls, where each
 * pixel or horizontal span becomes one filled rectangle. line is the common base: outlines of
 * polygons, thick lines, dashes, ticks and needles all reduce to it. circle and ring plot points
 * through plotOctants, while disc, polygon and horizonDisc fill whole rows at once. horizonDisc
 * layers disc, row fills and a line in that order, so each step paints over the previous one.
 * tick, needle and onCircle share one conversion from compass degrees to screen coordinates, and
 * blend and withAlpha work on packed ARGB ints.
 */
package com.alsator.vccmk3.client;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Raster primitives for the console dials, built on
 * {@code GuiGraphics.fill}: pixels, lines, circles, discs, polygons,
 * gauge bars and color helpers.
 *
 * <p>The polygon / horizon helpers raster at the pixel center
 * (row {@code y} spans {@code [y, y+1)}, sampled at {@code y + 0.5}).
 * Screen X grows rightward, screen Y grows downward.
 */
public final class ConsoleDraw {

    /**
     * Only static helpers, so no instances are made.
     */
    private ConsoleDraw() {
    }

    /** Bresenham step cap. */
    private static final int LINE_MAX_STEPS = 4096;

    /** 1-pixel filled square at the integer screen coordinate. */
    public static void pixel(GuiGraphics g,
                             int sx, int sy,
                             int color) {
        // fill takes an exclusive far corner, so adding 1 to both coordinates covers exactly one
        // pixel.
        g.fill(sx, sy, sx + 1, sy + 1, color);
    }

    /**
     * Axis-aligned rectangle outline (1-px stroke). Top and bottom
     * strokes span the full width, left and right strokes the full height.
     */
    public static void outline(GuiGraphics g,
                               int sx, int sy, int sw, int sh,
                               int color) {
        // Zero or negative sizes draw nothing rather than inverted strokes.
        if (sw <= 0 || sh <= 0) {
            return;
        }
        // Corner pixels are drawn by two strokes each; with width or height 1 the strokes overlap
        // into one line.
        g.fill(sx,           sy,           sx + sw,        sy + 1,         color);
        g.fill(sx,           sy + sh - 1,  sx + sw,        sy + sh,        color);
        g.fill(sx,           sy,           sx + 1,         sy + sh,        color);
        g.fill(sx + sw - 1,  sy,           sx + sw,        sy + sh,        color);
    }

    /**
     * Bresenham line between two screen points. Inclusive of both
     * endpoints; capped at {@link #LINE_MAX_STEPS} iterations as a
     * safety against degenerate inputs.
     */
    public static void line(GuiGraphics g,
                            int sx0, int sy0,
                            int sx1, int sy1,
                            int color) {
        // dy is kept negative so a single error term handles every octant: err2 >= dy decides an x
        // step and err2 <= dx decides a y step, and both can fire for a diagonal move.
        int dx  =  Math.abs(sx1 - sx0);
        int dy  = -Math.abs(sy1 - sy0);
        int sx  =  sx0 < sx1 ? 1 : -1;
        int sy  =  sy0 < sy1 ? 1 : -1;
        int err =  dx + dy;
        // The cap stops the loop after 4096 plotted pixels even if the endpoint is not reached.
        // Example (0,0) to (3,1): dx 3, dy -1, err 2, giving pixels (0,0), (1,0), (2,1), (3,1).
        for (int step = 0; step++ < LINE_MAX_STEPS; ) {
            pixel(g, sx0, sy0, color);
            // Checked after plotting so the end point is drawn and a zero-length line still plots
            // one pixel.
            if (sx0 == sx1 && sy0 == sy1) {
                break;
            }
            int err2 = 2 * err;
            if (err2 >= dy) {
                err += dy;
                sx0 += sx;
            }
            if (err2 <= dx) {
                err += dx;
                sy0 += sy;
            }
        }
    }

    /**
     * A {@code width}-pixel band along the segment, drawn as parallel thin
     * lines. Steep segments are offset horizontally, shallow ones
     * vertically. Width ≤ 1 draws a single {@link #line}.
     */
    public static void thickLine(GuiGraphics g,
                                 int sx0, int sy0,
                                 int sx1, int sy1,
                                 int width,
                                 int color) {
        if (width <= 1) {
            line(g, sx0, sy0, sx1, sy1, color);
            return;
        }
        // Offsetting across the main direction keeps each copy adjacent to the next; offsetting
        // along it would stack copies on top of each other.
        boolean steep = Math.abs(sy1 - sy0) > Math.abs(sx1 - sx0);
        // Offsets run from -half to width - half - 1. Example: width 3 gives half 1, so three
        // lines at offsets -1, 0 and 1.
        int half = width / 2;
        for (int k = -half; k < width - half; k++) {
            if (steep) {
                line(g, sx0 + k, sy0, sx1 + k, sy1, color);
            } else {
                line(g, sx0, sy0 + k, sx1, sy1 + k, color);
            }
        }
    }

    /**
     * 1-pixel circle outline via integer midpoint algorithm — visits
     * each octant once per iteration and plots the eight symmetric
     * positions, so the outline closes without visible gaps.
     */
    public static void circle(GuiGraphics g,
                              int sxCx, int syCy,
                              int sRadius,
                              int color) {
        if (sRadius <= 0) {
            return;
        }
        // Starts at the rightmost point (R, 0) and walks one octant while x >= y; err is the
        // midpoint decision value that chooses whether x steps inward.
        int x = sRadius;
        int y = 0;
        int err = 1 - sRadius;
        while (x >= y) {
            plotOctants(g, sxCx, syCy, x, y, color);
            y++;
            // Example R 2: err starts at -1, so (2,0) and then (2,1) are plotted without moving x;
            // at y 2, x drops to 1 and the loop ends.
            if (err < 0) {
                err += 2 * y + 1;
            } else {
                x--;
                err += 2 * (y - x) + 1;
            }
        }
    }

    /**
     * Concentric circle outlines at radius r, r-1, ..., r-thickness+1;
     * thickness ≤ 1 draws a single circle.
     */
    public static void ring(GuiGraphics g,
                            int sxCx, int syCy,
                            int sRadius,
                            int thickness,
                            int color) {
        // Radii shrink inward from sRadius; once a radius reaches zero or below, circle draws
        // nothing for it.
        int band = Math.max(1, thickness);
        for (int k = 0; k < band; k++) {
            circle(g, sxCx, syCy, sRadius - k, color);
        }
    }

    /**
     * Filled solid disc — one fill per scan line, half-width
     * {@code floor(sqrt(R² - dy²))}.
     */
    public static void disc(GuiGraphics g,
                            int sxCx, int syCy,
                            int sRadius,
                            int color) {
        if (sRadius <= 0) {
            return;
        }
        for (int dy = -sRadius; dy <= sRadius; dy++) {
            // Example R 3: the row at dy 0 gets half-width 3 and spans seven pixels, while the
            // rows at dy ±3 get half-width 0 and a single pixel.
            int dx = (int) Math.floor(Math.sqrt(
                    (double) sRadius * sRadius - (double) dy * dy));
            g.fill(sxCx - dx, syCy + dy, sxCx + dx + 1, syCy + dy + 1, color);
        }
    }

    /**
     * Filled convex / concave polygon, even-odd scanline raster.
     * Every scan line walks the edges, collecting x-crossings at the row
     * center, sorts them, and fills the spans between pairs. Vertices
     * may be in any winding order.
     */
    public static void polygon(GuiGraphics g,
                               int[] sxVerts, int[] syVerts, int color) {
        // Extra entries in the longer array are ignored.
        int n = Math.min(sxVerts.length, syVerts.length);
        if (n < 3) {
            return;
        }
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            if (syVerts[i] < minY) {
                minY = syVerts[i];
            }
            if (syVerts[i] > maxY) {
                maxY = syVerts[i];
            }
        }
        // A polygon whose vertices all lie on one row covers no pixel centers and draws nothing.
        if (maxY <= minY) {
            return;
        }
        // Each edge crosses a given row at most once, so n slots always hold every crossing.
        double[] xs = new double[n];
        for (int y = minY; y < maxY; y++) {
            int cnt = 0;
            double yc = y + 0.5;
            // j trails i, so every pass visits the closing edge from the last vertex back to the
            // first.
            for (int i = 0, j = n - 1; i < n; j = i++) {
                double vYJ = syVerts[j];
                double vYI = syVerts[i];
                // The half-open test counts a vertex lying exactly on the row center for only one
                // of its two edges and skips horizontal edges, which keeps crossings paired.
                if ((vYJ <= yc && vYI > yc)
                        || (vYI <= yc && vYJ > yc)) {
                    // Linear interpolation along the edge; the divisor is nonzero because the test
                    // above requires the two endpoints to lie on opposite sides of yc.
                    double t = (yc - vYJ) / (vYI - vYJ);
                    xs[cnt++] = sxVerts[j] + t * (sxVerts[i] - sxVerts[j]);
                }
            }
            if (cnt < 2) {
                continue;
            }
            Arrays.sort(xs, 0, cnt);
            // Sorted crossings pair up as enter/exit spans, which gives even-odd filling for
            // self-overlapping shapes.
            for (int i = 0; i + 1 < cnt; i += 2) {
                int xa = (int) Math.round(xs[i]);
                int xb = (int) Math.round(xs[i + 1]);
                // Spans that round to zero width are skipped.
                if (xb > xa) {
                    g.fill(xa, y, xb, y + 1, color);
                }
            }
        }
    }

    /** Closed polygon outline — runs {@link #line} along every edge. */
    public static void polyOutline(GuiGraphics g,
                                   int[] sxVerts, int[] syVerts, int color) {
        int n = Math.min(sxVerts.length, syVerts.length);
        // j starts at the last vertex, closing the outline; with fewer than two entries the only
        // edge collapses to a point.
        for (int i = 0, j = n - 1; i < n; j = i++) {
            line(g, sxVerts[j], syVerts[j], sxVerts[i], syVerts[i], color);
        }
    }

    /** Closed polygon dashed outline — runs {@link #dashedLine} along every edge. */
    public static void polyDashed(GuiGraphics g,
                                  int[] sxVerts, int[] syVerts, int color) {
        int n = Math.min(sxVerts.length, syVerts.length);
        for (int i = 0, j = n - 1; i < n; j = i++) {
            // Every edge restarts its dash pattern at its own start vertex, using dash 3 and gap
            // 3.
            dashedLine(g, sxVerts[j], syVerts[j],
                       sxVerts[i], syVerts[i],
                       color, 3, 3);
        }
    }

    /**
     * Dashed line — alternating {@code dash} filled pixels followed by
     * {@code gap} skipped pixels, starting with filled.
     */
    public static void dashedLine(GuiGraphics g,
                                  int sx0, int sy0,
                                  int sx1, int sy1,
                                  int color,
                                  int dash,
                                  int gap) {
        double len = Math.hypot(sx1 - sx0, sy1 - sy0);
        // Segments shorter than one pixel draw nothing.
        if (len < 1) {
            return;
        }
        int steps = (int) len;
        int period = dash + gap;
        // k runs along the segment in whole pixels. Example: length 10 with dash 3 and gap 3 draws
        // dashes covering 0–2 and 6–8, with f1 capped at 1 so no dash runs past the endpoint.
        for (int k = 0; k < steps; k += period) {
            double f0 = (double) k / len;
            double f1 = Math.min(1.0, (k + dash - 1) / len);
            int ax = (int) Math.round(sx0 + (sx1 - sx0) * f0);
            int ay = (int) Math.round(sy0 + (sy1 - sy0) * f0);
            int bx = (int) Math.round(sx0 + (sx1 - sx0) * f1);
            int by = (int) Math.round(sy0 + (sy1 - sy0) * f1);
            // Each dash is drawn by line, which includes both of its endpoints.
            line(g, ax, ay, bx, by, color);
        }
    }

    /**
     * Artificial horizon disc. The horizon is the line
     * {@code dy = L_dy + dx * sxSlope} relative to the disc center.
     * The whole disc is painted in the sky color, then on every row the
     * part below the horizon is filled with the ground color, and
     * finally the horizon line is drawn, clipped to the disc.
     */
    public static void horizonDisc(GuiGraphics g,
                                   int sxCx, int syCy,
                                   int sRadius,
                                   double L_dy,
                                   double sxSlope,
                                   int sxClrSky,
                                   int sxClrGround,
                                   int sxClrLine) {
        if (sRadius <= 0) {
            return;
        }
        // 1. Sky over the whole disc.
        disc(g, sxCx, syCy, sRadius, sxClrSky);
        // 2. Per-row ground fills.
        for (int dy = -sRadius; dy <= sRadius; dy++) {
            int dxu = (int) Math.floor(Math.sqrt(
                    (double) sRadius * sRadius - (double) dy * dy));
            if (dxu < 0) {
                continue;
            }
            // Solves dy = L_dy + dx * slope for dx, giving the column where the horizon meets this
            // row; it is read only in the two sloped branches.
            double dxBoundary = (dy - L_dy) / sxSlope;
            int ixLo;
            int ixHi;
            // Screen Y grows downward, so a pixel is ground when dy > L_dy + dx * slope. For
            // positive slope that means dx < boundary, and ceil(boundary) - 1 is the largest such
            // integer. Example: L_dy 0, slope 1, row 2 gives boundary 2 and ground up to dx 1.
            if (sxSlope > +1e-9) {
                // Ground on left, sky on right.
                ixLo = -dxu;
                ixHi = (int) Math.min(dxu, Math.ceil(dxBoundary) - 1);
            } else if (sxSlope < -1e-9) {
                // Sky on left, ground on right.
                ixLo = (int) Math.max(-dxu, Math.floor(dxBoundary) + 1);
                ixHi = dxu;
            } else {
                // Horizontal horizon: rows below it are ground across the full width.
                if (dy - L_dy > 0.0) {
                    ixLo = -dxu;
                    ixHi = dxu;
                } else {
                    continue;
                }
            }
            // Rows where the horizon lies outside the disc on the sky side give an empty range and
            // are left as sky.
            if (ixHi >= ixLo) {
                g.fill(sxCx + ixLo, syCy + dy,
                       sxCx + ixHi + 1, syCy + dy + 1,
                       sxClrGround);
            }
        }
        // 3. Horizon line, clipped to the disc.
        if (Math.abs(sxSlope) > 1.0) {
            // Steep horizons are walked one row at a time so consecutive pixels stay connected.
            for (int dy = -sRadius; dy <= sRadius; dy++) {
                int dx = (int) Math.round((dy - L_dy) / sxSlope);
                if (dx * dx + dy * dy <= sRadius * sRadius) {
                    pixel(g, sxCx + dx, syCy + dy, sxClrLine);
                }
            }
            return;
        }
        for (int dx = -sRadius; dx <= sRadius; dx++) {
            // One rounded pixel per column on the horizon line, kept only where it falls inside
            // the circle of radius sRadius.
            int dy = (int) Math.round(L_dy + dx * sxSlope);
            if (dx * dx + dy * dy <= sRadius * sRadius) {
                pixel(g, sxCx + dx, syCy + dy, sxClrLine);
            }
        }
    }

    /** Writes the eight octant pixels of a single midpoint-circle step. */
    private static void plotOctants(GuiGraphics g,
                                    int sxCx, int syCy,
                                    int x, int y,
                                    int color) {
        // The eight swaps and sign flips of (x, y) mirror one octant step into all eight octants.
        pixel(g, sxCx + x, syCy + y, color);
        pixel(g, sxCx - x, syCy + y, color);
        pixel(g, sxCx + x, syCy - y, color);
        pixel(g, sxCx - x, syCy - y, color);
        pixel(g, sxCx + y, syCy + x, color);
        pixel(g, sxCx - y, syCy + x, color);
        pixel(g, sxCx + y, syCy - x, color);
        pixel(g, sxCx - y, syCy - x, color);
    }

    /**
     * Radial tick — line around {@code (sxCx, syCy)} from radius
     * {@code sRadIn} to {@code sRadOut}, at compass angle
     * {@code deg} ({@code 0°} = up, {@code +90°} = right).
     */
    public static void tick(GuiGraphics g,
                            int sxCx, int syCy,
                            int sRadIn, int sRadOut,
                            double deg, int color) {
        // Subtracting 90 degrees turns compass angles into screen angles: 0 gives cos 0 and sin
        // -1, which points up because Y grows downward, and 90 gives (1, 0), which points right.
        double rad = Math.toRadians(deg - 90.0);
        int x0 = sxCx + (int) Math.round(Math.cos(rad) * sRadIn);
        int y0 = syCy + (int) Math.round(Math.sin(rad) * sRadIn);
        int x1 = sxCx + (int) Math.round(Math.cos(rad) * sRadOut);
        int y1 = syCy + (int) Math.round(Math.sin(rad) * sRadOut);
        line(g, x0, y0, x1, y1, color);
    }

    /**
     * Dial needle — line from {@code (sxCx, syCy)} to the needle tip at
     * dial angle {@code deg} and given length, drawn at the given
     * thickness. Thin needles use {@link #line}; thicker ones use
     * {@link #thickLine}.
     */
    public static void needle(GuiGraphics g,
                              int sxCx, int syCy,
                              int sRadius,
                              double deg,
                              int thickness,
                              int color) {
        double rad = Math.toRadians(deg - 90.0);
        // The tip uses the same compass-to-screen conversion as tick, and the needle always starts
        // at the center.
        int tx = sxCx + (int) Math.round(Math.cos(rad) * sRadius);
        int ty = syCy + (int) Math.round(Math.sin(rad) * sRadius);
        if (thickness <= 1) {
            line(g, sxCx, syCy, tx, ty, color);
        } else {
            thickLine(g, sxCx, syCy, tx, ty, thickness, color);
        }
    }

    /**
     * Compute the {@code (sx, sy)} of a point on a circle of given
     * radius centered at {@code (sxCx, syCy)}, at dial angle {@code deg}
     * (compass convention, {@code 0°} up, + clockwise).
     */
    public static int[] onCircle(int sxCx, int syCy,
                                 int sRadius, double deg) {
        double rad = Math.toRadians(deg - 90.0);
        int sx = sxCx + (int) Math.round(Math.cos(rad) * sRadius);
        int sy = syCy + (int) Math.round(Math.sin(rad) * sRadius);
        // A new two-element array holding x at index 0 and y at index 1.
        return new int[] { sx, sy };
    }

    /**
     * Center-zeroed bipolar gauge bar — fills outward from the bar's
     * center line at {@code sxBar + sxW/2}: negative values to the left,
     * positive to the right. {@code srTest} is clamped to [-1, +1], so
     * out-of-range inputs fill the matching half completely.
     */
    public static void signedBar(GuiGraphics g,
                                 int sxBar, int syBar,
                                 int sxW, int sxH,
                                 double srTest,
                                 int sxClrBg,
                                 int sxClrBord,
                                 int sxClrFill) {
        // The background, border and center line are drawn before the fill, so the fill paints
        // over the center line in the inner rows.
        g.fill(sxBar, syBar, sxBar + sxW, syBar + sxH, sxClrBg);
        outline(g, sxBar, syBar, sxW, sxH, sxClrBord);
        int sxCen = sxBar + sxW / 2;
        // Center line.
        g.fill(sxCen, syBar, sxCen + 1, syBar + sxH, sxClrBord);
        double srClamp = Math.max(-1.0, Math.min(1.0, srTest));
        // Example: width 21 puts the center at offset 10 and gives 9.5 px per side, so 0.5 fills
        // round(4.75) = 5 pixels to the right of center.
        double sxHalf = (sxW - 2) / 2.0; // interior width on each side of center
        int sxUnd = (int) Math.round(Math.abs(srClamp) * sxHalf);
        // Values that round to no pixels leave only the frame and center line.
        if (sxUnd <= 0) {
            return;
        }
        if (srClamp >= 0) {
            g.fill(sxCen, syBar + 1, sxCen + sxUnd, syBar + sxH - 1, sxClrFill);
        } else {
            g.fill(Math.max(sxBar + 1, sxCen - sxUnd), syBar + 1, sxCen, syBar + sxH - 1, sxClrFill);
        }
    }

    /**
     * Filled rectangular gauge bar — left-filling, one-pixel border
     * frame around a background-painted interior. {@code srTest} is
     * clamped to [0, 1] so overshoots fill the gauge flush without
     * overflowing. The outer 1-px stroke uses sxClrBord; the bar is
     * cleared with sxClrBg before the fill is laid.
     */
    public static void bar(GuiGraphics g,
                           int sxBar, int syBar,
                           int sxW, int sxH,
                           double srTest,
                           int sxClrBg,
                           int sxClrBord,
                           int sxClrFill) {
        g.fill(sxBar, syBar, sxBar + sxW, syBar + sxH, sxClrBg);
        outline(g, sxBar, syBar, sxW, sxH, sxClrBord);
        double srClamp = Math.max(0.0, Math.min(1.0, srTest));
        // The interior excludes the two border columns. Example: width 22 and value 0.5 fill
        // round(10) = 10 pixels, starting one pixel inside the left border.
        int sxUnd = (int) Math.round(srClamp * (sxW - 2));
        if (sxUnd > 0) {
            g.fill(sxBar + 1, syBar + 1, sxBar + 1 + sxUnd, syBar + sxH - 1, sxClrFill);
        }
    }

    /**
     * Per-channel ARGB lerp between {@code sxColCls} and {@code sxColB75} at
     * fraction {@code srFrac} (clamped to [0, 1]).
     */
    public static int blend(int sxColCls, int sxColB75, float srFrac) {
        // Each channel is unpacked with an unsigned shift and interpolated on its own.
        float f = Math.max(0f, Math.min(1f, srFrac));
        int a0 = (sxColCls >>> 24) & 0xFF;
        int r0 = (sxColCls >>> 16) & 0xFF;
        int g0 = (sxColCls >>> 8)  & 0xFF;
        int b0 =  sxColCls        & 0xFF;
        int a1 = (sxColB75 >>> 24) & 0xFF;
        int r1 = (sxColB75 >>> 16) & 0xFF;
        int g1 = (sxColB75 >>> 8)  & 0xFF;
        int b1 =  sxColB75        & 0xFF;
        // Math.round on a float returns an int. Example: 0 to 255 at 0.5 gives 127.5, which rounds
        // to 128.
        int a  = Math.round(a0 + (a1 - a0) * f);
        int r  = Math.round(r0 + (r1 - r0) * f);
        int g  = Math.round(g0 + (g1 - g0) * f);
        int b  = Math.round(b0 + (b1 - b0) * f);
        // Channels stay within 0 to 255 because f is clamped, so the shifts do not overlap; an
        // alpha of 128 or more makes the packed int negative, which is expected for ARGB.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Replaces the alpha channel of {@code sxColor} with {@code sxAlpha} clamped to [0, 255]. */
    public static int withAlpha(int sxColor, int sxAlpha) {
        int a = Math.max(0, Math.min(255, sxAlpha));
        // The mask keeps RGB and discards the old alpha before the clamped value is shifted into
        // the top byte.
        return (a << 24) | (sxColor & 0x00FFFFFF);
    }
}
