/*
 * Draws the Power screens' visual primitives onto a GuiGraphics: colour arithmetic on packed ARGB
 * ints, pixel strokes, framed cards, gauges, dials, digit rows, time-series plots, and composite
 * KPI and balance bars. Higher-level pieces are built from lower ones. Gauges and plots call mix,
 * scale and alpha for shading, line and the dashed rules for strokes, and hatch for animated
 * stripes, while PduTheme.outline draws every frame. No state is kept between calls; the only
 * shared values are the CONTINUOUS_LOAD threshold and the nice-number ladder. Every method that
 * clips pairs enableScissor with disableScissor before returning, so the methods can be called in
 * any order.
 */
package com.alsator.client.statspower;

import com.alsator.data.TimeSeriesStore;
import com.alsator.gui.pdu.PduRect;
import com.alsator.gui.pdu.PduTheme;

import java.util.Arrays;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The shared drawing vocabulary for the Power screens: dark glass, hairline frames,
 * gradient fills on every gauge and hatching for anything over a limit or only planned.
 *
 * <p>Stateless: these draw the figures handed to them and never convert. Time is passed
 * in ({@code phase}) so callers own their clocks and every primitive here is a pure
 * function of its arguments.
 */
@OnlyIn(Dist.CLIENT)
public final class PowerArt {
    /** Load fraction where the guard band starts (amber ramp, dashed rule on the schedule bar). */
    public static final float CONTINUOUS_LOAD = 0.8F;

    /**
     * Private constructor: the class holds only static members and is never instantiated.
     */
    private PowerArt() {}

    // ================================================================================
    //  Colour plumbing
    // ================================================================================

    /** {@code color} with its alpha byte replaced by {@code alpha} (0-255). */
    public static int alpha(int color, int alpha) {
        // Only the low byte of alpha is used and the colour keeps its 24 RGB bits, so an opaque
        // input can be made translucent without changing its hue.
        return (alpha & 0xFF) << 24 | (color & 0x00FFFFFF);
    }

    /** Linear blend between two ARGB colours; t in [0,1]. */
    public static int mix(int a, int b, float t) {
        // Clamping t keeps each channel between its two endpoint values, so no masking is needed
        // afterwards; a t outside 0..1 snaps to a or b.
        t = Mth.clamp(t, 0f, 1f);
        // Each channel is interpolated separately and truncated toward zero: endpoints 0 and 255
        // at t = 0.5 give (int) 127.5 = 127. Alpha is read with >>> so a negative ARGB int yields
        // its top byte rather than sign bits.
        int aa = (int) (((a >>> 24) & 0xFF) + (((b >>> 24) & 0xFF) - ((a >>> 24) & 0xFF)) * t);
        int ar = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int ag = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int ab = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return aa << 24 | ar << 16 | ag << 8 | ab;
    }

    /** Scale the RGB of {@code color} by {@code f}, alpha untouched: shading for depth. */
    public static int scale(int color, float f) {
        // Alpha is read unsigned and passed through unchanged; only RGB is scaled.
        int a = (color >>> 24) & 0xFF;
        // Each channel is clamped to 0..255, so an f above 1 brightens without spilling into the
        // neighbouring channel: 200 * 1.6 = 320 clamps to 255.
        int r = Mth.clamp((int) (((color >> 16) & 0xFF) * f), 0, 255);
        int g = Mth.clamp((int) (((color >> 8) & 0xFF) * f), 0, 255);
        int b = Mth.clamp((int) ((color & 0xFF) * f), 0, 255);
        return a << 24 | r << 16 | g << 8 | b;
    }

    /**
     * Load colour by headroom: green while there's room, amber inside the last guard
     * band, red at or past the ceiling.
     */
    public static int loadTint(float frac) {
        // At or above the ceiling one fixed colour is returned, so overshoot beyond 1.0 does not
        // change the tint.
        if (frac >= 1f) return -3187638;
        // Inside the guard band the tint ramps over 0.8..1.0. For example, frac 0.9 gives t = 0.1
        // / 0.2 = 0.5, halfway to the ceiling colour.
        if (frac >= CONTINUOUS_LOAD) return mix(-2513855, -3187638, (frac - CONTINUOUS_LOAD) / (1f - CONTINUOUS_LOAD));
        // From 0.55 to 0.8 the tint ramps over a 0.25 span from the base colour to the band
        // colour; below 0.55 it is the flat base colour.
        if (frac >= 0.55f) return mix(-10502273, -2513855, (frac - 0.55f) / 0.25f);
        return -10502273;
    }

    /** Battery-level colour: red near empty, amber mid, green at full. */
    public static int chargeTint(float soc) {
        // soc is on a 0..100 scale, not a fraction. At or below 10 it returns the same colour that
        // loadTint uses at the ceiling.
        if (soc <= 10f) return -3187638;
        // Two 25-point ramps follow: soc 22.5 gives t = 12.5 / 25 = 0.5. Above 60 the colour stays
        // constant.
        if (soc <= 35f) return mix(-3187638, -2513855, (soc - 10f) / 25f);
        if (soc <= 60f) return mix(-2513855, -10502273, (soc - 35f) / 25f);
        return -10502273;
    }

    // ================================================================================
    //  Strokes
    // ================================================================================

    /** Bresenham, one pixel wide. Single-pixel lines stay crisp at any GUI scale. */
    public static void line(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // This is integer Bresenham with err = dx + dy. Because dy is stored negative, one error
        // term covers every octant.
        int dx = Math.abs(x1 - x0);
        int dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        int x = x0, y = y0;
        // Bounded by the pixel span; the guard is purely against an insane arc size.
        for (int guard = 0; guard < 4096; guard++) {
            // Each pixel is a 1x1 fill, plotted before the end test. The endpoint is therefore
            // always drawn, and a zero-length line draws one pixel.
            g.fill(x, y, x + 1, y + 1, color);
            if (x == x1 && y == y1) break;
            // Doubling err lets both axis tests run in one pass; when both pass, the step is
            // diagonal.
            int e2 = err << 1;
            if (e2 >= dy) { err += dy; x += sx; }
            if (e2 <= dx) { err += dx; y += sy; }
        }
    }

    /** Horizontal dashed rule (limit lines, guard bands, plan ghosts). */
    public static void dashedH(GuiGraphics g, int x0, int x1, int y, int color, int dash, int gap) {
        // Dashes start at x0 and repeat every dash + gap pixels, and the last dash is cut at x1,
        // so x1 itself is never filled. With x0 = 0, x1 = 9, dash 3 and gap 2, pixels 0-2 and 5-7
        // are filled.
        for (int x = x0; x < x1; x += dash + gap) g.fill(x, y, Math.min(x + dash, x1), y + 1, color);
    }

    /** Vertical dashed rule. */
    public static void dashedV(GuiGraphics g, int x, int y0, int y1, int color, int dash, int gap) {
        // The same pattern runs down the column, with y1 excluded.
        for (int y = y0; y < y1; y += dash + gap) g.fill(x, y, x + 1, Math.min(y + dash, y1), color);
    }

    /**
     * Diagonal hatch fill. {@code phase} scrolls the stripes.
     * Used for over-limit fill, plan-only demand and charging slices. Clipped to the rect by scissor.
     */
    public static void hatch(GuiGraphics g, int x, int y, int w, int h, int color, float phase) {
        // An empty or inverted rect draws nothing and never touches the scissor stack.
        if (w <= 0 || h <= 0) return;
        int step = 4;
        // floorMod keeps the stripe offset in 0..3 even for a negative phase: phase -1 gives
        // offset 3. Truncating phase to int makes the stripes move in whole-pixel steps.
        int off = Math.floorMod((int) phase, step);
        // Stripes are drawn longer than the rect, so the scissor is what keeps them inside it.
        g.enableScissor(x, y, x + w, y + h);
        // Starting h + step left of the rect lets the stripes, each spanning h pixels sideways,
        // still cover the lower-left corner for any offset.
        for (int sx = -h - step; sx < w + step; sx += step) {
            // Each stripe runs from the bottom edge up-right to the top edge, rising one pixel per
            // pixel, with stripes 4 pixels apart.
            line(g, x + sx + off, y + h, x + sx + off + h, y, color);
        }
        g.disableScissor();
    }

    // ================================================================================
    //  Containers
    // ================================================================================

    /** A bare panel card; returns the padded content rect (5px inset). */
    public static PduRect card(GuiGraphics g, PduRect r) {
        // The background fill goes first, then the outline; the returned rect is whatever
        // PduRect.inset(5) yields.
        g.fill(r.x(), r.y(), r.right(), r.bottom(), -15065306);
        PduTheme.outline(g, r.x(), r.y(), r.w(), r.h(), -13748414);
        return r.inset(5);
    }

    /**
     * A titled card: hairline frame, an accent tab on the title, a thin rule under it.
     * Returns the content rect below the rule. {@code sub} prints top-right and is
     * dropped when it would collide with the title.
     */
    public static PduRect cardTitled(GuiGraphics g, Font font, PduRect r, String title, String sub, int accent) {
        // The plain card's inset rect is ignored because the title row takes the top of the card.
        card(g, r);
        int ty = r.y() + 5;
        g.fill(r.x() + 5, ty + 1, r.x() + 5 + 2, ty + 8, accent);
        g.drawString(font, title, r.x() + 5 + 6, ty, -7694684, false);
        // tw is the x just past the right end of the title.
        int tw = r.x() + 5 + 6 + font.width(title);
        // The subtitle is drawn right-aligned only when it clears the title by more than 6 pixels;
        // a null or empty sub is skipped.
        if (sub != null && !sub.isEmpty() && r.right() - 5 - font.width(sub) > tw + 6) {
            g.drawString(font, sub, r.right() - 5 - font.width(sub), ty, -11116436, false);
        }
        int rule = ty + 11;
        g.fill(r.x() + 5, rule, r.right() - 5, rule + 1, alpha(-13748414, 0x99));
        // Content starts 4 pixels below the rule, 20 below the card top, and keeps 5 pixels of
        // bottom padding, so a 60-high card leaves 35. Sizes are clamped at 0, so a tiny card
        // yields an empty rect instead of a negative size.
        return new PduRect(r.x() + 5, rule + 4, Math.max(0, r.w() - 10), Math.max(0, r.bottom() - 5 - rule - 4));
    }

    /** A tiny framed tag; returns its width. */
    public static int chip(GuiGraphics g, Font font, int x, int y, String text, int fg, int bg) {
        // The width is the text plus 4 pixels of padding on each side; callers use the returned
        // width to lay chips in a row.
        int w = font.width(text) + 8;
        g.fill(x, y, x + w, y + 11, bg);
        // The frame reuses the text colour at reduced alpha.
        PduTheme.outline(g, x, y, w, 11, alpha(fg, 0x66));
        g.drawString(font, text, x + 4, y + 2, fg, false);
        return w;
    }

    /**
     * Comparator pips: one dash per slot, the first {@code lit} in {@code onColor}.
     * Capped at 24 slots.
     */
    public static void pips(GuiGraphics g, int x, int y, int lit, int total, int onColor, int offColor) {
        // Slots past 24 are not drawn. lit is not capped, so a lit of at least the shown count
        // lights every pip.
        int shown = Math.min(total, 24);
        for (int i = 0; i < shown; i++) {
            // Each pip is 3 pixels wide with a 2-pixel gap, a 5-pixel pitch, so 24 slots span 118
            // pixels.
            int px = x + i * 5;
            g.fill(px, y, px + 3, y + 6, i < lit ? onColor : offColor);
        }
    }

    // ================================================================================
    //  Gauges
    // ================================================================================

    /**
     * A capacity bar: a shaded gradient fill over a dark track and a hairline outline.
     * Integer geometry - no half-pixel blur at small sizes.
     */
    public static void bar(GuiGraphics g, int x, int y, int w, int h, float frac, int color) {
        g.fill(x, y, x + w, y + h, -15591909);
        // The fill width is rounded: w 50 at frac 0.33 gives 16.5, which rounds to 17. Clamping
        // means out-of-range values give an empty or a full bar.
        int fw = Math.round(w * Mth.clamp(frac, 0f, 1f));
        if (fw > 0) {
            g.fillGradient(x, y, x + fw, y + h, scale(color, 1.15f), scale(color, 0.75f));
        }
        PduTheme.outline(g, x, y, w, h, alpha(-13748414, 0xCC));
    }

    /**
     * The schedule bar: live draw as a load-tinted fill from the left, the span up to
     * {@code afterTick} as an amber hatch, and any draw past {@code limit} as a red
     * hatch growing out of the right edge. Without a limit the bar scales to the larger
     * of the two figures (at least 1).
     */
    public static void scheduleBar(GuiGraphics g, int x, int y, int w, int h,
                                   float live, float afterTick, float limit, float phase) {
        g.fill(x, y, x + w, y + h, -15591909);
        // cap is the value that fills the full width: the limit when one is given, otherwise the
        // larger of afterTick and live, never below 1 so the divisions stay defined. With no
        // limit, live 40 and afterTick 60 give cap 60, so live fills two thirds and the hatch
        // covers the rest.
        float cap = limit > 0 ? limit : Math.max(afterTick, Math.max(live, 1f));
        float liveFrac = Mth.clamp(live / cap, 0f, 1f);
        float tickFrac = Mth.clamp(afterTick / cap, 0f, 1f);
        // Marginal span: planned demand (hatched, not poured).
        if (tickFrac > liveFrac) {
            // The planned span runs from the live edge to the afterTick edge. It is painted before
            // the live fill, and the two spans never overlap.
            int x0 = x + Math.round(w * liveFrac), x1 = x + Math.round(w * tickFrac);
            g.fill(x0, y, x1, y + h, alpha(-2513855, 0x2E));
            hatch(g, x0, y, x1 - x0, h, alpha(-2513855, 0x70), phase);
        }
        // Live draw, tinted by its load fraction.
        int lw = Math.round(w * liveFrac);
        // Without a limit there is no headroom to measure, so the live fill gets loadTint(0), the
        // base colour.
        int liveRamp = loadTint(limit > 0 ? live / limit : 0f);
        if (lw > 0) {
            g.fillGradient(x, y, x + lw, y + h, scale(liveRamp, 1.18f), scale(liveRamp, 0.72f));
            // A one-pixel bright edge marks the head of the live fill.
            g.fill(x + lw - 1, y, x + lw, y + h, scale(liveRamp, 1.6f));
        }
        // Guard band: a dashed rule at the continuous-load mark.
        if (limit > 0) {
            // This branch only runs with a limit, where cap equals the limit, so 80% of the width
            // is 80% of the limit.
            int gx = x + Math.round(w * CONTINUOUS_LOAD);
            dashedV(g, gx, y, y + h, alpha(-11116436, 0xAA), 2, 2);
            // Past the limit: a red hatch out of the right edge, scaled by the overshoot.
            if (live > limit) {
                // Overshoot is measured relative to the limit and capped at 100%. With limit 100,
                // live 130 and w 100: over = 0.3 and extra = round(6.6) = 7 pixels, never fewer
                // than 2, drawn outside the bar to the right of x + w.
                float over = Mth.clamp((live - limit) / limit, 0f, 1f);
                int extra = Math.max(2, Math.round(w * 0.22f * over));
                // The overshoot hatch scrolls at twice the rate of the planned-span hatch.
                hatch(g, x + w, y, extra, h, -3187638, phase * 2f);
                PduTheme.outline(g, x + w, y, extra, h, -3187638);
            }
        }
        PduTheme.outline(g, x, y, w, h, alpha(-13748414, 0xCC));
    }

    /**
     * A vertical state-of-charge column with its own capacity scale (10% ticks, 25%
     * majors). Reserve marks ride as dashed teeth with a tab on the left edge; flow marks
     * drift through the fill, faster when {@code netDraw} is above 0.5.
     */
    public static void socColumn(GuiGraphics g, Font font, PduRect r, float soc,
                                 float netDraw, float[] reserves, int[] reserveColors, float phase) {
        int x = r.x(), y = r.y(), w = r.w(), h = r.h();
        g.fill(x, y, x + w, y + h, -15591909);
        // The clamped value drives the fill, the tint and the label alike.
        float clamped = Mth.clamp(soc, 0f, 100f);
        // The fill rises from the bottom: h 100 at soc 45 gives fillH 45, with its top at y + 55.
        int fillH = Math.round(h * clamped / 100f);
        int top = y + h - fillH;
        int tint = chargeTint(clamped);
        if (fillH > 0) {
            g.fillGradient(x + 1, top, x + w - 1, y + h, scale(tint, 1.25f), scale(tint, 0.55f));
            // Pulse band: horizontal flow marks drifting up through the fill.
            int marks = Math.max(1, fillH / 6);
            for (int i = 0; i < marks; i++) {
                // Marks start at even fractions and advance with phase. When netDraw exceeds 0.5
                // the rate triples (0.012 against 0.004 per phase unit), and the same test picks a
                // stronger alpha.
                float mf = (i / (float) marks) + phase * (netDraw > 0.5f ? 0.012f : 0.004f);
                // Only the fractional part of mf is used, so a mark passing the top wraps back to
                // the bottom; marks landing exactly on the top line or the bottom edge are
                // skipped.
                int my = y + h - Math.round(fillH * (mf - Mth.floor(mf)));
                if (my > top && my < y + h) {
                    g.fill(x + 1, my, x + w - 1, my + 1, alpha(0xFFFFFF, netDraw > 0.5f ? 0x2A : 0x16));
                }
            }
            // Top catch-light: fullness reads as a surface, not a uniform wash.
            g.fill(x + 1, top, x + w - 1, top + 1, scale(tint, 1.8f));
        }
        // Capacity scale: fine ticks 10%, majors 25%.
        for (int pct = 10; pct < 100; pct += 10) {
            int ty = y + h - Math.round(h * pct / 100f);
            // A tick whose percentage is a multiple of 25 is 5 pixels long and the others are 3;
            // within 10..90 that holds only for 50.
            int tw = pct % 25 == 0 ? 5 : 3;
            g.fill(x + w - tw - 1, ty, x + w - 1, ty + 1, alpha(-11116436, 0x77));
        }
        // Reserve marks: the operator's floors, drawn so alarm proximity is spatial.
        if (reserves != null) {
            for (int i = 0; i < reserves.length; i++) {
                float rpct = reserves[i];
                // Reserves at or below 0, or at or above 100, are skipped because they would land
                // on the column's edges.
                if (rpct <= 0f || rpct >= 100f) continue;
                int ry = y + h - Math.round(h * rpct / 100f);
                // A null or too-short colour array falls back to one default colour for each
                // reserve past its end.
                int col = (reserveColors != null && i < reserveColors.length) ? reserveColors[i] : -2513855;
                dashedH(g, x, x + w, ry, col, 3, 2);
                // The tab is a 3x3 block just outside the column's left edge, centred on the
                // reserve line.
                g.fill(x - 3, ry - 1, x, ry + 2, col);
            }
        }
        PduTheme.outline(g, x, y, w, h, -12761003);
        // The label is formatted from the clamped value and drawn only if it fits within the
        // column width less 2 pixels.
        String pct = PowerFmt.pct0(clamped);
        if (font.width(pct) <= w - 2) {
            // Above 55% the fill has risen past the column's middle, where the label sits, so the
            // text switches to the dark track colour.
            g.drawString(font, pct, x + w / 2 - font.width(pct) / 2, y + h / 2 - 4,
                    clamped > 55f ? -15591909 : -1775121, false);
        }
    }

    // ================================================================================
    //  Dials
    // ================================================================================

    /**
     * Large arc dial: 240-degree sweep, dot-plotted, the lit part in {@code goodColor},
     * with a red caution wedge on the unlit arc from {@code limitFrom} and a needle
     * aimed at the head. {@code limitFrom < 0} draws no wedge.
     */
    public static void dial(GuiGraphics g, Font font, int cx, int cy, int radius,
                            float frac, String center, String unit, int goodColor, float limitFrom) {
        // Angles are radians in screen space, where y grows downward. 150 degrees is lower-left,
        // and the 240-degree sweep passes over the top to end at 390, which is 30 degrees,
        // lower-right.
        float start = (float) Math.toRadians(150.0);
        float sweep = (float) Math.toRadians(240.0);
        // There are at least 48 steps, otherwise 4 per pixel of radius: radius 20 gives 80 steps,
        // or 81 dots with both ends included.
        int steps = Math.max(48, radius * 4);
        for (int i = 0; i <= steps; i++) {
            float t = i / (float) steps;
            float a = start + (sweep * t);
            int px = cx + Math.round(Mth.cos(a) * radius);
            int py = cy + Math.round(Mth.sin(a) * radius);
            // A dot is lit when its position along the sweep is at or below frac, so frac 0 still
            // lights the first dot.
            boolean lit = t <= Mth.clamp(frac, 0f, 1f);
            // Lit dots take precedence, so the caution colour only reaches unlit dots at or past
            // limitFrom, which is a fraction of the sweep.
            int color;
            if (lit) {
                color = goodColor;
            } else if (limitFrom >= 0f && t >= limitFrom) {
                color = alpha(-3187638, 0x55); // the caution wedge
            } else {
                color = alpha(-13748414, 0xEE);
            }
            // Each dot is a 2x2 square at the rounded arc point.
            g.fill(px - 1, py - 1, px + 1, py + 1, color);
            if (lit) { // a second, inner dot beads the live arc
                int ix = cx + Math.round(Mth.cos(a) * (radius - 2));
                int iy = cy + Math.round(Mth.sin(a) * (radius - 2));
                g.fill(ix, iy, ix + 1, iy + 1, scale(goodColor, 0.7f));
            }
        }
        // Needle aimed at the head, tipped bright.
        float na = start + sweep * Mth.clamp(frac, 0f, 1f);
        // The needle starts 3 pixels from the centre and stops 4 short of the arc, keeping clear
        // of the dot ring.
        int nx0 = cx + Math.round(Mth.cos(na) * 3f);
        int ny0 = cy + Math.round(Mth.sin(na) * 3f);
        int nx1 = cx + Math.round(Mth.cos(na) * (radius - 4));
        int ny1 = cy + Math.round(Mth.sin(na) * (radius - 4));
        line(g, nx0, ny0, nx1, ny1, scale(goodColor, 1.4f));
        // The 4x4 hub is drawn after the needle so it covers the needle's root.
        g.fill(cx - 2, cy - 2, cx + 2, cy + 2, -7694684);
        if (center != null) {
            // The centre text sits a third of the radius below the centre and the unit 10 pixels
            // below that; null skips either one.
            g.drawString(font, center, cx - font.width(center) / 2, cy + radius / 3,
                    -1775121, false);
        }
        if (unit != null) {
            g.drawString(font, unit, cx - font.width(unit) / 2, cy + radius / 3 + 10,
                    -11116436, false);
        }
    }

    /**
     * Current flow along a wire: dots walking from (x0,y0) to (x1,y1). Higher
     * {@code frac} packs the dots tighter and moves them faster; {@code dim} holds
     * them still.
     */
    public static void currentDots(GuiGraphics g, int x0, int y0, int x1, int y1,
                                   float frac, int color, float phase, boolean dim) {
        float f = Mth.clamp(frac, 0f, 1f);
        // A near-zero or negative frac draws nothing, as does a zero-length wire below.
        if (f <= 0.001f) return;
        // The length is the larger axis distance, so dots are spaced along the dominant axis.
        int len = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        if (len <= 0) return;
        // Spacing shrinks from 14 toward 6 as frac goes from 0 to 1, and never drops below 5: frac
        // 0.5 gives 10 pixels.
        int spacing = Math.max(5, Math.round(14f - (8f * f)));
        // At frac 0.5 the speed is 0.12 + 0.275 = 0.395 pixels per phase unit.
        float speed = 0.12f + (0.55f * f);
        // Taking the offset modulo the spacing makes the pattern repeat seamlessly as phase grows;
        // dim forces it to 0 so the dots stay fixed.
        float offset = (phase * (dim ? 0f : speed)) % spacing;
        for (float d = offset; d < len; d += spacing) {
            float t = d / len;
            int dx = Math.round(Mth.lerp(t, x0, x1));
            int dy = Math.round(Mth.lerp(t, y0, y1));
            // The colour is brightened, then forced fully opaque whatever its input alpha.
            int c = alpha(scale(color, 1.5f), 0xFF);
            g.fill(dx - 1, dy - 1, dx + 1, dy + 1, c);
            // -1 sets every ARGB bit, giving each dot an opaque white core pixel.
            g.fill(dx, dy, dx + 1, dy + 1, -1);
        }
    }

    /**
     * A breaker contact: closed draws a vertical contact (brightened when {@code warn}),
     * open draws a lifted blade over its terminal, tripped draws a red cross.
     */
    public static void breaker(GuiGraphics g, int cx, int cy, boolean closed,
                               boolean tripped, boolean warn, int liveColor) {
        // An 11x11 square centred on (cx, cy), matching the outline drawn next.
        g.fill(cx - 5, cy - 5, cx + 5 + 1, cy + 5 + 1, -15591909);
        // The outline and the glyph follow one precedence, tripped then closed then open, so
        // tripped wins even when closed is also true.
        PduTheme.outline(g, cx - 5, cy - 5, 11, 11, tripped ? -3187638
                : closed ? liveColor : -11116436);
        if (tripped) {
            line(g, cx - 3, cy - 3, cx + 3, cy + 3, -3187638);
            line(g, cx + 3, cy - 3, cx - 3, cy + 3, -3187638);
        } else if (closed) {
            // The closed contact is a 1-pixel bar from cy - 4 to cy + 4.
            g.fill(cx, cy - 4, cx + 1, cy + 5, warn ? scale(liveColor, 1.4f) : liveColor);
        } else {
            line(g, cx, cy + 4, cx + 4, cy - 3, -11116436);
            g.fill(cx, cy + 3, cx + 1, cy + 5, -11116436); // the terminal awaiting contact
        }
    }

    // ================================================================================
    //  Numerals
    // ================================================================================

    /**
     * A row of {@code digits} bordered digit cells. The integer part of {@code value}
     * sets the digits; with {@code frac} set, the fractional part rolls the last cell
     * toward the next digit. Callers keep any easing so this stays a pure function of numbers.
     */
    public static void odometer(GuiGraphics g, Font font, int x, int y, double value,
                                int digits, int color, boolean frac) {
        // Each cell is the width of "0" plus 4 pixels.
        int cellW = font.width("0") + 4;
        // Negative values show as zero, and the cell count is fixed, so higher digits are dropped:
        // 1234567 in 6 cells shows 234567.
        long whole = (long) Math.floor(Math.max(0, value));
        // With frac off the fraction is 0, so the last cell never rolls.
        float fraction = frac ? (float) (value - whole) : 0f;
        for (int i = 0; i < digits; i++) {
            // place counts from the right, so cell 0 holds the most significant digit.
            int place = digits - 1 - i;
            long p10 = (long) Math.pow(10, place);
            // For example, whole 1234 across 6 cells gives 0, 0, 1, 2, 3, 4.
            int digit = (int) ((whole / Math.max(1, p10)) % 10);
            int cx = x + i * (cellW + 1);
            g.fill(cx, y, cx + cellW, y + 13, -15591909);
            PduTheme.outline(g, cx, y, cellW, 13, alpha(-13748414, 0xDD));
            // Slide two digits through the cell when this slot is mid-roll.
            g.enableScissor(cx + 1, y + 1, cx + cellW - 1, y + 13 - 1);
            // Only the units cell rolls, and the two stacked digits are 11 pixels apart. Value
            // 1234.6 gives roll = round(6.6) = 7: '4' is drawn 7 pixels above its row and '5' 4
            // pixels below it.
            int roll = place == 0 ? Math.round(fraction * 11f) : 0; // roll only LSD smoothly
            g.drawString(font, String.valueOf(digit), cx + 2, y + 3 - roll, color, false);
            if (roll > 0) {
                // (digit + 1) % 10 wraps 9 to 0; no carry is shown in the higher cells.
                g.drawString(font, String.valueOf((digit + 1) % 10), cx + 2, y + 3 - roll + 11, color, false);
            }
            g.disableScissor();
            // Glass sheen: one faint catch-light across the top of the cell.
            g.fill(cx + 1, y + 1, cx + cellW - 1, y + 4, alpha(0xFFFFFF, 0x0E));
        }
    }

    // ================================================================================
    //  Plots
    // ================================================================================

    /** The shared plot chrome: glass well, sparse horizontal graph-paper rules. */
    public static void plotFrame(GuiGraphics g, PduRect r, int hRules) {
        g.fill(r.x(), r.y(), r.right(), r.bottom(), -15591909);
        // hRules bands give hRules - 1 inner rules, and an hRules of 1 or less draws none. A
        // height of 60 with 4 bands puts rules at 15, 30 and 45.
        for (int i = 1; i < hRules; i++) {
            int ry = r.y() + (r.h() * i / hRules);
            g.fill(r.x() + 1, ry, r.right() - 1, ry + 1, alpha(-13748414, 0x88));
        }
        PduTheme.outline(g, r.x(), r.y(), r.w(), r.h(), -13748414);
    }

    /**
     * Windowed load plot: a fill with a vertical falloff under the mean trace, a
     * brightened stroke along it, and the peak drawn as an amber line with a faint band
     * between mean and peak.
     * {@code mean} and {@code peak} must be co-aligned (oldest first, same window);
     * {@code peakWindow} is the ceiling the plot scales to.
     */
    public static void loadProfile(GuiGraphics g, PduRect r, float[] mean, float[] peak,
                                   float peakWindow, int goodColor, float phase) {
        int n = mean == null ? 0 : mean.length;
        // Fewer than two samples, or a non-positive ceiling, draws nothing.
        if (n < 2 || peakWindow <= 0f) return;
        int bottom = r.bottom() - 1;
        // The plot excludes the 1-pixel frame: the baseline is the last row inside, and values
        // scale over h - 2 pixels.
        int usable = r.h() - 2;
        g.enableScissor(r.x() + 1, r.y() + 1, r.right() - 1, bottom + 1);
        int px = r.x() + 1, py = bottom, ppeakY = bottom;
        for (int i = 0; i < n; i++) {
            // Samples are spread evenly across the inner width, with the first at the left edge
            // and the last at the right.
            int x = r.x() + 1 + Math.round((r.w() - 2) * (i / (float) (n - 1)));
            int y = bottom - Math.round(usable * Mth.clamp(mean[i] / peakWindow, 0f, 1f));
            // A missing or too-short peak entry falls back to the mean's y, so no band is drawn
            // there.
            int ypk = peak != null && i < peak.length
                    ? bottom - Math.round(usable * Mth.clamp(peak[i] / peakWindow, 0f, 1f)) : y;
            if (i > 0) {
                // Falloff fill under the segment.
                int segW = Math.max(1, x - px);
                for (int dx = 0; dx < segW; dx++) {
                    float ft = dx / (float) segW;
                    int col = px + dx;
                    int curY = Math.round(Mth.lerp(ft, py, y));
                    int curPk = Math.round(Mth.lerp(ft, ppeakY, ypk));
                    int top = curY;
                    g.fillGradient(col, top, col + 1, bottom + 1, alpha(goodColor, 0xB4), alpha(goodColor, 0x30));
                    // Because y grows downward, curPk < curY - 1 means the peak is at least 2
                    // pixels above the mean.
                    if (curPk < curY - 1) // peak above the mean: a faint band between them
                        g.fill(col, curPk, col + 1, curY, alpha(-2513855, 0x26));
                }
                // Strokes come after the fill so they sit on top of it.
                line(g, px, py, x, y, scale(goodColor, 1.5f));
                if (peak != null) // the peak itself rides as an amber line
                    line(g, px, ppeakY, x, ypk, alpha(-2513855, 0xCC));
            }
            px = x; py = y; ppeakY = ypk;
        }
        // Hatch between mean and peak where the peak exceeds the mean by more than 2% of the scale.
        if (peak != null) {
            for (int i = 1; i < n && i < peak.length; i++) {
                // Points are skipped unless the peak beats the mean by more than 2% of the window;
                // with peakWindow 500 the gap must exceed 10.
                if (peak[i] - mean[i] <= peakWindow * 0.02f) continue;
                int x = r.x() + 1 + Math.round((r.w() - 2) * (i / (float) (n - 1)));
                int y0 = bottom - Math.round(usable * Mth.clamp(mean[i] / peakWindow, 0f, 1f));
                int y1 = bottom - Math.round(usable * Mth.clamp(peak[i] / peakWindow, 0f, 1f));
                // A 2-pixel hatch strip is drawn at the sample, only when the peak is above the
                // mean on screen.
                if (y1 < y0) hatch(g, x - 1, y1, 2, y0 - y1, alpha(-2513855, 0x66), phase);
            }
        }
        g.disableScissor();
    }

    /**
     * Net bipolar trace: positive values rise in {@code inkPlus} above a centre line,
     * negative ones hang in {@code badMinus} below it.
     */
    public static void bipolar(GuiGraphics g, PduRect r, float[] net, float scale,
                               int inkPlus, int badMinus) {
        int n = net == null ? 0 : net.length;
        // Fewer than two samples, or a non-positive scale, draws nothing.
        if (n < 2 || scale <= 0f) return;
        // With h 40: mid = y + 20 and half = 19. A net of half the scale gives f 0.5 and y = mid -
        // round(9.5) = mid - 10.
        int mid = r.y() + r.h() / 2;
        int half = Math.max(1, r.h() / 2 - 1);
        g.enableScissor(r.x() + 1, r.y() + 1, r.right() - 1, r.bottom() - 1);
        for (int i = 0; i < n; i++) {
            int x = r.x() + 1 + Math.round((r.w() - 2) * (i / (float) Math.max(1, n - 1)));
            // Values beyond plus or minus scale clamp to the edges.
            float f = Mth.clamp(net[i] / scale, -1f, 1f);
            int y = mid - Math.round(half * f);
            if (f >= 0) {
                // Each sample is a 1-pixel column between the value and the centre line, most
                // opaque at the value end on either side.
                g.fillGradient(x, y, x + 1, mid + 1, alpha(inkPlus, 0xC8), alpha(inkPlus, 0x40));
            } else {
                g.fillGradient(x, mid, x + 1, y + 1, alpha(badMinus, 0x40), alpha(badMinus, 0xC8));
            }
            g.fill(x, y, x + 1, y + 1, scale(f >= 0 ? inkPlus : badMinus, 1.6f));
        }
        g.disableScissor();
        // The centre line is drawn after the scissor is released, so it overlays every column.
        g.fill(r.x() + 1, mid, r.right() - 1, mid + 1, alpha(-11116436, 0xBB));
    }

    /** Min-max scaled line trace for KPI sparklines, optionally filled beneath. */
    public static void sparkline(GuiGraphics g, PduRect r, float[] history, int color, boolean fill) {
        int n = history == null ? 0 : history.length;
        if (n < 2) return;
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        // The trace is scaled to its own minimum and maximum, not to zero.
        for (float v : history) { min = Math.min(min, v); max = Math.max(max, v); }
        // A flat series gets a range of 1 so the division stays defined; every point then lands on
        // the bottom edge.
        if (max - min < 1e-4f) max = min + 1f;
        int bottom = r.bottom();
        int px = r.x();
        // With history [3, 5, 4] and h 10, the points fall at bottom, bottom - 10 and bottom - 5.
        int py = bottom - Math.round(r.h() * (history[0] - min) / (max - min));
        for (int i = 1; i < n; i++) {
            // There is no scissor and no inset, so the trace spans r's full width and can reach
            // r.bottom.
            int x = r.x() + Math.round(r.w() * (i / (float) (n - 1)));
            int y = bottom - Math.round(r.h() * (history[i] - min) / (max - min));
            if (fill) {
                for (int dx = px; dx <= x; dx++) {
                    // The x == px guard avoids dividing by zero when two samples share a column.
                    int yy = Math.round(Mth.lerp(x == px ? 0f : (dx - px) / (float) (x - px), py, y));
                    g.fill(dx, yy, dx + 1, bottom, alpha(color, 0x33));
                }
            }
            line(g, px, py, x, y, color);
            px = x; py = y;
        }
    }

    // ================================================================================
    //  Reference
    // ================================================================================

    /** Time axis under a plot: "-span" left, "now" right, optional middle note. */
    public static void timeAxis(GuiGraphics g, Font font, PduRect plot, int spanSeconds, String mid) {
        // All three labels share the row 2 pixels below the plot; the left one is the span from
        // PowerFmt.ago with a leading minus.
        g.drawString(font, "-" + PowerFmt.ago(spanSeconds), plot.x(), plot.bottom() + 2, -11116436, false);
        g.drawString(font, "now", plot.right() - font.width("now"), plot.bottom() + 2, -11116436, false);
        if (mid != null && !mid.isEmpty()) {
            g.drawString(font, mid, plot.centerX() - font.width(mid) / 2, plot.bottom() + 2, -11116436, false);
        }
    }

    /**
     * Value axis in the gutter right of a plot: peak label at the top, half-peak at the
     * middle when the plot is tall enough, and the unit at the bottom.
     */
    public static void valueAxis(GuiGraphics g, Font font, PduRect plot, float peak, String unit) {
        // Labels sit 3 pixels right of the plot, so callers must leave that gutter free.
        g.drawString(font, PowerFmt.compact(peak), plot.right() + 3, plot.y(), -11116436, false);
        if (plot.h() >= 34) { // mid label only when there is room to read it
            // The half-peak label is vertically centred on the plot's middle row.
            g.drawString(font, PowerFmt.compact(peak * 0.5f), plot.right() + 3, plot.centerY() - 4, -11116436, false);
        }
        if (unit != null && !unit.isEmpty()) {
            // The unit is aligned with the bottom of the plot and drawn dimmer.
            g.drawString(font, unit, plot.right() + 3, plot.bottom() - 8, alpha(-11116436, 0x99), false);
        }
    }

    // ================================================================================
    //  Composites
    // ================================================================================

    /**
     * The KPI card: hairline frame, a coloured left tab, and stacked title / value /
     * unit. {@code delta} prints an up/down triangle when non-NaN and non-zero.
     */
    public static void kpi(GuiGraphics g, Font font, PduRect r, String title, String value,
                           String unit, int accent, float[] history, float delta) {
        // This is the same frame as card(), but no content rect is returned; every element uses
        // fixed offsets.
        g.fill(r.x(), r.y(), r.right(), r.bottom(), -15065306);
        PduTheme.outline(g, r.x(), r.y(), r.w(), r.h(), -13748414);
        // Coloured left tab: the card's identity at a glance.
        g.fillGradient(r.x(), r.y() + 1, r.x() + 2, r.bottom() - 1, scale(accent, 1.3f), scale(accent, 0.6f));
        g.drawString(font, title, r.x() + 5, r.y() + 4, -7694684, false);
        // The sparkline needs at least two samples and a card at least 34 high. It occupies a
        // 9-pixel strip ending 4 above the bottom and is at least 6 wide.
        if (history != null && history.length > 1 && r.h() >= 34) {
            sparkline(g, new PduRect(r.x() + 5, r.bottom() - 13, Math.max(6, r.w() - 10), 9),
                    history, alpha(accent, 0xAA), true);
        }
        // The value row is at least 15 below the top so it clears the title: a 40-high card gives
        // max(15, 13) = 15.
        int vy = r.y() + Math.max(15, r.h() / 2 - 7);
        g.drawString(font, value, r.x() + 5, vy, -1775121, false);
        // The unit follows the value after 3 pixels and is dropped if it would reach the right
        // padding.
        int vx = r.x() + 5 + font.width(value) + 3;
        if (unit != null && !unit.isEmpty() && vx + font.width(unit) < r.right() - 5) {
            g.drawString(font, unit, vx, vy, -11116436, false);
        }
        // The delta needs a non-NaN value above 1e-4 in magnitude and a card at least 70 wide.
        if (!Float.isNaN(delta) && Math.abs(delta) > 1e-4f && r.w() >= 70) {
            boolean up = delta > 0f;
            String tri = up ? "\u25b2 " : "\u25bc ";
            String d = tri + compactDelta(delta);
            int col = up ? -10502273 : -3187638;
            int dx = r.right() - 5 - font.width(d);
            // The delta is right-aligned on the title row and drawn only when it starts past the
            // title's end.
            if (dx > r.x() + 5 + font.width(title)) g.drawString(font, d, dx, r.y() + 4, alpha(col, 0xDD), false);
        }
    }

    /** Magnitude only; the triangle carries the sign. */
    private static String compactDelta(float v) {
        return PowerFmt.compact(Math.abs(v));
    }

    /**
     * The balance spine: production as a solid bar, charging as a hatched slice right
     * after it, the supply headroom as a faint wash, all on a shared nice scale, with
     * marks for wiring (red), budget and supply so headroom margins read spatially.
     */
    public static void balanceBar(GuiGraphics g, Font font, PduRect r,
                                  float production, float charging, float supply,
                                  float budget, float wiring, float phase) {
        // The scale is the nice ceiling of the largest figure plus 5%, and production plus
        // charging counts as one figure because they are drawn end to end. Production 300,
        // charging 100, supply 500, budget 450 and wiring 600 give 630, which niceMax rounds to
        // 800; wiring then sits at 75%. All zeros give niceMax(0) = 1.
        float scaleMax = niceMax(Math.max(Math.max(production + charging, supply),
                Math.max(budget, wiring)) * 1.05f);
        g.fill(r.x(), r.y(), r.right(), r.bottom(), -15591909);
        // The inner width excludes the 1-pixel frame on each side.
        int inner = r.w() - 2;
        int prodW = Math.round(inner * Mth.clamp(production / scaleMax, 0f, 1f));
        int chgW = Math.round(inner * Mth.clamp(charging / scaleMax, 0f, 1f));
        int supW = Math.round(inner * Mth.clamp(supply / scaleMax, 0f, 1f));
        // Supply not yet drawn: a faint wash behind the production bar.
        if (supW > prodW) {
            // The wash covers only the gap between production's end and supply's position.
            g.fill(r.x() + 1 + prodW, r.y() + 1, r.x() + 1 + supW, r.bottom() - 1, alpha(-10835498, 0x22));
        }
        if (prodW > 0) {
            g.fillGradient(r.x() + 1, r.y() + 1, r.x() + 1 + prodW, r.bottom() - 1,
                    scale(-10502273, 1.15f), scale(-10502273, 0.7f));
        }
        if (chgW > 0) { // charging: a hatched slice after production
            // The charging slice begins where the production bar ends.
            int cx = r.x() + 1 + prodW;
            g.fill(cx, r.y() + 1, cx + chgW, r.bottom() - 1, alpha(-2513855, 0x33));
            hatch(g, cx, r.y() + 1, chgW, r.h() - 2, alpha(-2513855, 0x99), phase);
        }
        // Floor marks: the controller's constraints, named adjacent to the fact.
        // Label spans as start/end pairs, one pair per marker.
        int[] labelSpans = new int[6];
        // Integer.MIN_VALUE marks a free slot; six ints hold one start/end pair per marker.
        Arrays.fill(labelSpans, Integer.MIN_VALUE);
        // Call order sets label priority: wiring claims a slot first, then budget, then supply. A
        // later label that overlaps an earlier one is dropped, while its line is still drawn.
        marker(g, font, r, wiring / scaleMax, -3187638, "wiring", labelSpans);
        marker(g, font, r, budget / scaleMax, -5206970, "budget", labelSpans);
        marker(g, font, r, supply / scaleMax, -10835498, "supply", labelSpans);
        PduTheme.outline(g, r.x(), r.y(), r.w(), r.h(), -13748414);
    }

    /**
     * Draws a dashed vertical mark at fraction at of the inner width, a small tab on the top edge
     * and, if space allows, a label below the bar. A fraction at or below 0 or above 1 draws
     * nothing and claims no label slot.
     */
    private static void marker(GuiGraphics g, Font font, PduRect r, float at, int color,
                               String label, int[] labelSpans) {
        if (at <= 0f || at > 1f) return;
        int x = r.x() + 1 + Math.round((r.w() - 2) * at);
        dashedV(g, x, r.y(), r.bottom(), color, 2, 2);
        // The 3x3 tab straddles the top edge, running from 2 pixels above it to 1 below.
        g.fill(x - 1, r.y() - 2, x + 2, r.y() + 1, color);
        int lw = font.width(label);
        // The label is centred on the mark, then clamped to stay within the bar's horizontal
        // extent.
        int lx = Mth.clamp(x - lw / 2, r.x(), r.right() - lw);
        // Collision guard: compressed scales never overwrite a neighbour's word.
        for (int i = 0; i < labelSpans.length; i += 2) {
            if (labelSpans[i] == Integer.MIN_VALUE) {
                // Stored spans are padded by 3 pixels on each side, so labels keep a gap between
                // them.
                labelSpans[i] = lx - 3; labelSpans[i + 1] = lx + lw + 3;
                g.drawString(font, label, lx, r.bottom() + 2, alpha(color, 0xCC), false);
                return;
            }
            // This is an overlap test of the label's interval against the padded span.
            if (lx < labelSpans[i + 1] && lx + lw > labelSpans[i]) return;
        }
    }

    // ================================================================================
    //  Series helpers
    // ================================================================================

    /** Most recent {@code n} values of a series, oldest first; empty on no data yet. */
    public static float[] tail(TimeSeriesStore series, int n) {
        // A null store or one with no samples yields a fresh empty array.
        if (series == null || series.getSampleCount() <= 0) return new float[0];
        float[] data = series.getData();
        // With n or fewer values, the array from getData is returned as it is.
        if (data.length <= n) return data;
        float[] out = new float[n];
        // Otherwise the last n values are copied into a new array in their original order.
        System.arraycopy(data, data.length - n, out, 0, n);
        return out;
    }

    /**
     * The rungs used by niceMax, in ascending order.
     */
    private static final double[] LADDER = {1, 1.2, 1.5, 2, 2.5, 3, 4, 5, 6, 8, 10};

    /** Nice-number ceiling: {1,1.2,1.5,2,2.5,3,4,5,6,8,10} x 10^n, smallest rung >= v. */
    public static float niceMax(float v) {
        // Zero and negative inputs return 1, which callers can divide by.
        if (v <= 0f) return 1f;
        // magnitude is the power of ten at or below v. For v 730: magnitude 100, norm 7.3, and the
        // first rung at or above it is 8, giving 800. For v 0.37: magnitude 0.1 and norm 3.7,
        // giving 0.4.
        double magnitude = Math.pow(10, Math.floor(Math.log10(v)));
        double norm = v / magnitude;
        // The 1e-9 tolerance stops floating error from pushing a value that sits exactly on a
        // rung, such as 1.2, up to the next rung.
        for (double rung : LADDER) if (norm <= rung + 1e-9) return (float) (rung * magnitude);
        return (float) (10 * magnitude);
    }

    /** Global peak magnitude across several series, for plots that share one scale. */
    public static float peak(float[]... series) {
        float peak = 0f;
        // Absolute values let negative series count toward the peak; null arrays are skipped, and
        // no data at all gives 0.
        for (float[] s : series) if (s != null) for (float v : s) peak = Math.max(peak, Math.abs(v));
        return peak;
    }
}
