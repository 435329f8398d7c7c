/*
 * Draws client-side flight instruments onto a PanelSurface: an attitude indicator, scrolling value
 * tapes, a heading strip, a square-root vertical speed band, small glyphs and sparklines, plus the
 * text formatters the pages share. Every method is static and keeps no state between calls. Each
 * takes a Rect and the current values, then emits triangles, rects, lines and text right away, so
 * the caller redraws every frame. The geometry helpers fill, clipHalf, clip, clippedLine and
 * clippedDashes let the attitude indicator cut its ground polygon and keep its roaming ladder
 * lines inside the dial. A non-finite input means no data: the method draws the frame or a
 * placeholder and skips the moving parts, and the formatters return dashes.
 */
package com.alsator.statsmk3.page;

import com.alsator.aerial.AirframeMath;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Tokens;

import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Cockpit-style instruments: artificial horizon, value tapes, heading strip, VSI, small glyphs
 * (diamonds, chevrons, wind arrow), sparklines, plus the small formatters the pages reuse. Everything
 * draws through {@link PanelSurface} and {@link Shapes}.
 */
@OnlyIn(Dist.CLIENT)
public final class AeroInstruments {

    /** Series palette hues the instruments draw with. */
    public static final int BLUE = Tokens.SERIES[0];
    public static final int ROSE = Tokens.SERIES[1];
    public static final int BRASS = Tokens.SERIES[2];
    public static final int GREEN = Tokens.SERIES[3];
    public static final int VIOLET = Tokens.SERIES[4];
    public static final int ORANGE = Tokens.SERIES[5];

    /** Sky and ground tints, mixed from the dark base color. */
    public static final int SKY_TOP = Tokens.mix(-16119026, BLUE, 0.42F);
    public static final int SKY_LOW = Tokens.mix(-16119026, BLUE, 0.22F);
    public static final int GROUND_HI = Tokens.mix(-16119026, BRASS, 0.32F);
    public static final int GROUND_LO = Tokens.mix(-16119026, BRASS, 0.12F);

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private AeroInstruments() {}

    /**
     * Fan-fills a convex polygon (pts: x,y pairs, vertex 0 is the anchor) with triangles.
     */
    static void fill(PanelSurface surface, float[] pts, int n, int color) {
        // Fan triangulation emits n-2 triangles (0,i,i+1). For n=4 it emits (0,1,2) and (0,2,3),
        // and n<3 draws nothing. The result is only correct for convex polygons, and pts must hold
        // at least 2n floats.
        for (int i = 1; i + 1 < n; i++) {
            surface.tri(
                pts[0],
                pts[1],
                color,
                pts[i * 2],
                pts[i * 2 + 1],
                color,
                pts[i * 2 + 2],
                pts[i * 2 + 3],
                color);
        }
    }

    /**
     * Clips a convex polygon to the half-plane {@code n.p <= limit}; last element of the returned
     * array is the vertex count. Used to cut the attitude indicator's ground region.
     */
    static float[] clipHalf(float[] pts, int n, float nx, float ny, float limit) {
        // Leaves room for n+2 vertices. One cut of a convex polygon by a line adds at most one
        // vertex, so the buffer cannot overflow.
        float[] out = new float[(n + 2) * 2];
        int count = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float ax = pts[i * 2], ay = pts[i * 2 + 1];
            float bx = pts[j * 2], by = pts[j * 2 + 1];
            // Signed distances of both edge endpoints from the boundary, scaled by the normal's
            // length. A value of zero or less is on the kept side.
            float da = nx * ax + ny * ay - limit, db = nx * bx + ny * by - limit;
            if (da <= 0) {
                out[count * 2] = ax;
                out[count * 2 + 1] = ay;
                count++;
            }
            // The edge crosses the boundary when exactly one endpoint is strictly negative. A
            // vertex lying exactly on the line is emitted once, as a kept vertex and never as an
            // intersection. The 1e-6 guard avoids dividing by a near-zero difference.
            if ((da < 0) != (db < 0) && Math.abs(da - db) > 1.0e-6F) {
                // t is the fraction along a→b where the distance reaches zero. For example, da=-2
                // and db=6 give t=0.25.
                float t = da / (da - db);
                out[count * 2] = ax + (bx - ax) * t;
                out[count * 2 + 1] = ay + (by - ay) * t;
                count++;
            }
        }
        // The vertex count is packed as the trailing element, and callers read result[length-1].
        // When everything is clipped away, the result is a single element holding 0.
        float[] result = new float[count * 2 + 1];
        System.arraycopy(out, 0, result, 0, count * 2);
        result[count * 2] = count;
        return result;
    }

    /**
     * Liang-Barsky clip of one segment against a rect; null when fully outside.
     */
    static float[] clip(float x0, float y0, float x1, float y1, Rect rect) {
        // The segment is treated as P(t)=P0+t·d for t in [0,1]. The four p/q pairs test the left,
        // right, top and bottom edges in that order.
        float dx = x1 - x0, dy = y1 - y0;
        float t0 = 0f, t1 = 1f;
        float[] p = {-dx, dx, -dy, dy};
        float[] q = {x0 - rect.x, rect.right() - x0, y0 - rect.y, rect.bottom() - y0};
        for (int i = 0; i < 4; i++) {
            // A segment parallel to this edge lies wholly outside when q<0. Otherwise that edge
            // puts no limit on t.
            if (Math.abs(p[i]) < 1.0e-9f) {
                if (q[i] < 0) {
                    return null;
                }
                continue;
            }
            float r = q[i] / p[i];
            // p<0 means the segment is entering through this edge, which raises t0. p>0 means it
            // is leaving, which lowers t1. For example, with rect.x=0 and a segment running from
            // x=-5 to x=5, the left edge gives p=-10 and q=-5, so r=0.5 and the clipped start
            // lands at x=0.
            if (p[i] < 0) {
                t0 = Math.max(t0, r);
            } else {
                t1 = Math.min(t1, r);
            }
            if (t0 > t1) {
                return null;
            }
        }
        // Returns the clipped endpoints as {x0,y0,x1,y1}. A segment fully inside comes back
        // unchanged because t stays at 0 and 1.
        return new float[] {x0 + dx * t0, y0 + dy * t0, x0 + dx * t1, y0 + dy * t1};
    }

    /** A {@link Shapes#line} clipped to {@code rect}, for geometry that roams past the dial card. */
    public static void clippedLine(
            PanelSurface surface, float x0, float y0, float x1, float y1, Rect rect, float th, int color) {
        float[] seg = clip(x0, y0, x1, y1, rect);
        if (seg != null) {
            Shapes.line(surface, seg[0], seg[1], seg[2], seg[3], th, color);
        }
    }

    /** Dashed variant of {@link #clippedLine}: short ticks clipped independently so each dash draws once. */
    public static void clippedDashes(
            PanelSurface surface,
            float x0,
            float y0,
            float x1,
            float y1,
            Rect rect,
            float th,
            float dash,
            float gap,
            int color) {
        // A length under 1e-3 draws nothing, which also keeps the division below from dividing by
        // zero.
        float len = (float) Math.hypot(x1 - x0, y1 - y0);
        if (len < 1.0e-3F) {
            return;
        }
        float dx = (x1 - x0) / len, dy = (y1 - y0) / len;
        // Dashes run from s to min(len, s+dash) along the unit direction. For len=12, dash=3 and
        // gap=2, the dashes cover 0–3, 5–8 and 10–12, with the last one trimmed.
        for (float s = 0; s < len; s += dash + gap) {
            float e = Math.min(len, s + dash);
            clippedLine(
                    surface,
                    x0 + dx * s,
                    y0 + dy * s,
                    x0 + dx * e,
                    y0 + dy * e,
                    rect,
                    th,
                    color);
        }
    }

    /**
     * Edges count as inside.
     */
    private static boolean inside(Rect rect, float x, float y) {
        return x >= rect.x && x <= rect.right() && y >= rect.y && y <= rect.bottom();
    }

    // ---------------- artificial horizon ----------------

    /**
     * The attitude indicator. {@code pitch}/{@code roll} are degrees; {@code slip} moves the slip
     * bar sideways (full deflection at 15); {@code bugPitch}/{@code bugRoll} are a selected
     * flight-path bug (or NaN for none); {@code caution} tints the aircraft symbol.
     */
    public static void attitude(
            PanelSurface surface,
            Rect rect,
            double pitch,
            double roll,
            double slip,
            double bugPitch,
            double bugRoll,
            boolean caution) {
        // A dial under 12 px in either direction is skipped entirely, card outline included.
        if (rect.w < 12 || rect.h < 12) {
            return;
        }
        float cx = rect.centerX(), cy = rect.centerY();
        // The dial height spans 40°, so ±20° of pitch reaches the edges. For example, h=80 gives 2
        // px per degree.
        float ppd = rect.h / 40f; // ±20°

        // horizon basis: Minecraft's GUI y grows downward, so the horizon's up direction is
        // (-sin(roll), -cos(roll)) on screen.
        float rollRad = (float) Math.toRadians(roll);
        float upX = (float) -Math.sin(rollRad), upY = (float) -Math.cos(rollRad);
        // The tangent runs along the horizon and is perpendicular to up at every roll angle.
        float tangX = (float) Math.cos(rollRad), tangY = (float) -Math.sin(rollRad);
        // The horizon point moves against up by pitch·ppd, so positive pitch pushes the horizon
        // down. At roll 0 with pitch 10 and ppd 2, hy is cy+20.
        float hx = cx - upX * (float) pitch * ppd;
        float hy = cy - upY * (float) pitch * ppd;

        // sky gradient, then the ground part of the rect clipped against the horizon
        Shapes.gradientV(surface, rect, SKY_TOP, SKY_LOW);
        float[] bed = {
            rect.x, rect.y,
            rect.right(), rect.y,
            rect.right(), rect.bottom(),
            rect.x, rect.bottom(),
        };
        // This keeps the points where up·p ≤ up·h, which is the side below the horizon. At roll 0,
        // up is (0,-1), so the kept points satisfy y ≥ hy.
        float[] ground = clipHalf(bed, 4, upX, upY, upX * hx + upY * hy);
        int groundN = (int) ground[ground.length - 1];
        // Fewer than three vertices means the horizon lies below the dial and there is no ground
        // to fill.
        if (groundN >= 3) {
            fill(surface, ground, groundN, GROUND_HI);
        }
        // Called once both fills are finished and before any line work.
        surface.advanceLayer();

        // horizon line
        float along = rect.w + rect.h;
        // along (w+h) is long enough that the line crosses the whole dial whenever the horizon
        // point lies inside it. The clip then trims the line to the rect.
        clippedLine(
                surface,
                hx - tangX * along,
                hy - tangY * along,
                hx + tangX * along,
                hy + tangY * along,
                rect,
                1.5F,
                -1249550);

        // The ladder, its labels and the bug are clipped to a rect 4 px in from the card edge.
        Rect inner = rect.inset(4);
        // pitch ladder every 5°, labelled every 10°
        for (int p = -30; p <= 30; p += 5) {
            if (p == 0) {
                continue; // the fixed aircraft symbol is the zero reference
            }
            // Each rung sits p·ppd along up from the horizon point. For p=10 and ppd 2, that is 20
            // px toward the sky.
            float lx = hx + upX * p * ppd, ly = hy + upY * p * ppd;
            // A rung's half-length is 17% of the width at tens and 8% at fives.
            float half = (p % 10 == 0 ? 0.17F : 0.08F) * rect.w;
            int tone = p > 0 ? -1249550 : Tokens.mix(-1249550, BRASS, 0.3F);
            // Rungs above the horizon are solid. Rungs below are dashed (3 on, 2 off) in a tone
            // mixed toward BRASS, which is how the unsigned labels are told apart.
            if (p > 0) {
                clippedLine(
                        surface,
                        lx - tangX * half,
                        ly - tangY * half,
                        lx + tangX * half,
                        ly + tangY * half,
                        inner,
                        1.0F,
                        tone);
            } else {
                clippedDashes(
                        surface,
                        lx - tangX * half,
                        ly - tangY * half,
                        lx + tangX * half,
                        ly + tangY * half,
                        inner,
                        1.0F,
                        3,
                        2,
                        tone);
            }
            if (p % 10 == 0) {
                String label = Integer.toString(Math.abs(p));
                // labels follow the horizon rotation: anchor centered just outside the tick, and
                // skip the ones that would not fit inside the dial.
                float hlx = lx + tangX * (half + 7), hly = ly + tangY * (half + 7);
                // The label is drawn only if a 10×8 box around its anchor fits inside the inner
                // rect.
                boolean fits = inside(inner, hlx - 5, hly - 4) && inside(inner, hlx + 5, hly + 4);
                if (fits) {
                    surface.textCenterV(label, hlx, hly, tone, 0.75F);
                }
            }
        }

        // bank arc + pointer
        float bankR = Math.min(rect.w, rect.h) * 0.42F;
        // The bank scale needs a radius over 16 px, where the radius is 42% of the smaller side.
        if (bankR > 16) {
            Shapes.arc(
                    surface,
                    cx,
                    cy,
                    bankR,
                    1.0F,
                    (float) Math.toRadians(-150),
                    (float) Math.toRadians(120),
                    Tokens.alpha(-1249550, 0.55F));
            int[] stops = {-60, -45, -30, -20, -10, 0, 10, 20, 30, 45, 60};
            for (int t : stops) {
                // The -90 offset puts tick 0 straight up, because screen y grows downward. Ticks
                // at multiples of 30 stick out 5 px and the rest 3 px, all drawn outward from the
                // arc.
                float a = (float) Math.toRadians(t - 90);
                float outer = bankR, inn = bankR + (t % 30 == 0 ? 5 : 3);
                Shapes.line(
                        surface,
                        cx + (float) Math.cos(a) * outer,
                        cy + (float) Math.sin(a) * outer,
                        cx + (float) Math.cos(a) * inn,
                        cy + (float) Math.sin(a) * inn,
                        1.0F,
                        -1249550);
            }
            // The pointer swings opposite to roll. For example, roll 20 gives -110°, which is left
            // of the top.
            float a = (float) Math.toRadians(-roll - 90);
            float tip = bankR - 1, base = bankR - 7;
            // (px,py) is perpendicular to the pointer's radius. The base corners sit ±3.5 px along
            // it.
            float px = (float) Math.cos(a + Math.PI / 2), py = (float) Math.sin(a + Math.PI / 2);
            // The pointer, and the slip bar after it, switch tone once |roll| exceeds 35°.
            int tri = Math.abs(roll) > 35 ? -278748 : -1249550;
            surface.tri(
                    cx + (float) Math.cos(a) * tip,
                    cy + (float) Math.sin(a) * tip,
                    tri,
                    cx + (float) Math.cos(a) * base + px * 3.5F,
                    cy + (float) Math.sin(a) * base + py * 3.5F,
                    tri,
                    cx + (float) Math.cos(a) * base - px * 3.5F,
                    cy + (float) Math.sin(a) * base - py * 3.5F,
                    tri);

            // slip bar, just inside the pointer's base
            float ball = (float) AirframeMath.clamp(slip / 15.0, -1, 1) * 5F;
            // The slip bar is centred 2.5 px inside the pointer base and shifted sideways by
            // slip/15, clamped to ±1, times 5 px. Slip 7.5 gives a 2.5 px shift.
            float bx = cx + (float) Math.cos(a) * base - (float) Math.cos(a) * 2.5F + px * ball;
            float by = cy + (float) Math.sin(a) * base - (float) Math.sin(a) * 2.5F + py * ball;
            float r = 4.0F;
            Shapes.line(surface, bx - px * r, by - py * r, bx + px * r, by + py * r, 1.6F, tri);
        }

        // pitch/roll bug
        if (Double.isFinite(bugPitch) && Double.isFinite(bugRoll)) {
            // The bug is not rotated with roll. Vertical offset is the pitch difference times ppd,
            // and horizontal offset is the roll difference at 1.2 px per degree. For pitch 5,
            // bugPitch 8 and ppd 2, the bug sits 6 px above centre.
            float by = cy + (float) (pitch - bugPitch) * ppd;
            float bx = cx + (float) (bugRoll - roll) * 1.2F;
            float s = rect.w * 0.2F;
            // The crosshair spans ±20% of the width and ±18% of the height, clipped to the inner
            // rect.
            clippedLine(surface, bx - s, by, bx + s, by, inner, 1.4F, Tokens.SERIES[4]);
            clippedLine(surface, bx, by - rect.h * 0.18F, bx, by + rect.h * 0.18F, inner, 1.4F, Tokens.SERIES[4]);
        }

        // fixed aircraft symbol, drawn last
        int acft = caution ? -42425 : -41840;
        float wing = rect.w * 0.3F;
        // The wings run from 0.3w to 0.1w out from the centre, each with a 5 px tab dropping at
        // its inner end, plus a 3×3 centre dot. Drawn after everything else so nothing covers
        // them.
        Shapes.rect(surface, cx - wing, cy - 1, wing - rect.w * 0.1F, 2, acft);
        Shapes.rect(surface, cx - rect.w * 0.1F - 2, cy - 1, 2, 5, acft);
        Shapes.rect(surface, cx + rect.w * 0.1F, cy - 1, wing - rect.w * 0.1F, 2, acft);
        Shapes.rect(surface, cx + rect.w * 0.1F, cy - 1, 2, 5, acft);
        Shapes.rect(surface, cx - 1.5F, cy - 1.5F, 3, 3, acft);
        // The outline goes on last so it sits over the fills at the rect's edges.
        Shapes.roundedRectOutline(surface, rect, 5, 1.0F, -13486012);
    }

    // ---------------- airspeed / altitude tapes ----------------

    /** Labels and marker sets tape() needs beyond the raw number. */
    public record TapeMarks(
            double bandLo,
            double bandHi,
            int bandColor,
            double ground,
            double bug,
            double trend,
            String unit,
            String sub,
            int readoutColor) {
        public static TapeMarks plain(String unit) {
            // Every marker is NaN, so tape skips the band, ground hatch, bug and trend. Only the
            // unit label and the readout colour are used.
            return new TapeMarks(Double.NaN, Double.NaN, 0, Double.NaN, Double.NaN, Double.NaN, unit, null, -1249550);
        }
    }

    /** Maps a pair of values to a screen point. */
    @FunctionalInterface
    interface Projection {
        float[] at(double x, double y);
    }

    /**
     * A scrolling value tape: ticks spaced {@code unit} apart, labels on every {@code major}th.
     * {@code rightSide} puts the ticks and marks on the rect's right edge, otherwise the left.
     */
    public static void tape(
            PanelSurface surface,
            Rect rect,
            double value,
            double unit,
            int major,
            boolean rightSide,
            TapeMarks marks) {
        // A tape that is too small, or a non-finite value, shows only the card and "--".
        if (rect.w < 10 || rect.h < 20 || !Double.isFinite(value)) {
            Shapes.card(surface, rect, 3, -15658216, -14407374);
            surface.textCenterV(
                    "--", rect.centerX(), rect.centerY(), -10524813, 1.0F);
            return;
        }
        Shapes.card(surface, rect, 3, -15658216, -14407374);
        float cy = rect.centerY();
        // Adjacent ticks are always 7 px apart. Higher values draw above the centre: unit 10 gives
        // 0.7 px per value unit.
        float pxPerUnit = 7F / (float) unit;
        Rect inner = rect.inset(1, 2, 1, 2);

        // colored band
        if (Double.isFinite(marks.bandLo) && Double.isFinite(marks.bandHi)) {
            // The band's ends are mapped to y and clamped to the inner rect. It is drawn only if
            // some of it is visible, as a 2 px strip on the tick side.
            float hi = cy - (float) (marks.bandHi - value) * pxPerUnit;
            float lo = cy - (float) (marks.bandLo - value) * pxPerUnit;
            float top = Math.max(inner.y, hi), bot = Math.min(inner.bottom(), lo);
            if (bot > top) {
                float bx = rightSide ? rect.right() - 3 : rect.x + 1;
                Shapes.rect(surface, bx, top, 2, bot - top, Tokens.alpha(marks.bandColor, 0.85F));
            }
        }
        // ground hatch
        if (Double.isFinite(marks.ground)) {
            // The hatch fills from the ground level down to the bottom, starting at the inner top
            // if the ground lies above the view. Each diagonal is clipped to the inner rect, and a
            // 1 px BRASS line marks the surface.
            float gy = cy - (float) (marks.ground - value) * pxPerUnit;
            if (gy < inner.bottom()) {
                float top = Math.max(inner.y, gy);
                int hatch = Tokens.mix(-15658216, BRASS, 0.55F);
                for (float y = top; y < inner.bottom(); y += 3) {
                    clippedLine(surface, inner.x, y + 3, inner.right(), y, inner, 0.8F, hatch);
                }
                Shapes.rect(surface, inner.x, top, inner.w, 1, BRASS);
            }
        }

        // scale
        double lo = value - rect.h * 0.5 / pxPerUnit, hi = value + rect.h * 0.5 / pxPerUnit;
        // Steps from the first multiple of unit at or below the lowest visible value. For value
        // 123, unit 10 and h=70, the visible range is 73–173 and u runs from 70 to 170.
        for (double u = Math.floor(lo / unit) * unit; u <= hi; u += unit) {
            float y = cy - (float) (u - value) * pxPerUnit;
            // Ticks on or beyond the inner edges are skipped.
            if (y <= inner.y || y >= inner.bottom()) {
                continue;
            }
            // A tick is major when its index u/unit is a multiple of major. Unit 10 with major 5
            // labels 0, 50, 100 and so on.
            boolean isMajor = Math.round(u / unit) % major == 0;
            float len = isMajor ? 5 : 3;
            if (rightSide) {
                Shapes.rect(surface, rect.right() - 1 - len, y, len, 1, -6774611);
            } else {
                Shapes.rect(surface, rect.x + 1, y, len, 1, -6774611);
            }
            // Labels within 11 px of centre are skipped because the readout box covers cy±8.
            if (isMajor && Math.abs(y - cy) > 11) {
                String lab = Long.toString(Math.round(u));
                // The 8 px-tall label must fit between the inner edges.
                if (y - 4 > inner.y && y + 4 < inner.bottom()) {
                    if (rightSide) {
                        surface.textRightV(lab, rect.right() - 8, y, -6774611, 0.75F);
                    } else {
                        surface.textV(lab, rect.x + 8, y, -6774611, 0.75F);
                    }
                }
            }
        }

        // bug caret
        if (Double.isFinite(marks.bug)) {
            // The caret is clamped 3 px inside the inner rect, so an off-scale bug stays visible,
            // pinned at the nearer end.
            double raw = cy - (marks.bug - value) * pxPerUnit;
            float y = (float) AirframeMath.clamp(raw, inner.y + 3.0, inner.bottom() - 3.0);
            if (rightSide) {
                surface.tri(
                        rect.right() - 1,
                        y - 3,
                        -1854655,
                        rect.right() - 5,
                        y,
                        -1854655,
                        rect.right() - 1,
                        y + 3,
                        -1854655);
            } else {
                surface.tri(
                        rect.x + 1,
                        y - 3,
                        -1854655,
                        rect.x + 5,
                        y,
                        -1854655,
                        rect.x + 1,
                        y + 3,
                        -1854655);
            }
        }

        // trend vector (up/down), kept inside the tape
        if (Double.isFinite(marks.trend) && Math.abs(marks.trend) > 0.05) {
            // The trend line runs from centre to trend units away, clamped to the inner rect. It
            // is drawn only when |trend| exceeds 0.05.
            float ty = (float) AirframeMath.clamp(cy - marks.trend * pxPerUnit, inner.y, inner.bottom());
            float tx = rightSide ? rect.right() - 2 : rect.x + 2;
            Shapes.line(surface, tx, cy, tx, ty, 1.5F, -13315175);
        }

        // center readout box (at least as wide as the digits plus padding)
        String readout = Long.toString(Math.round(value));
        // The box is at least the tape width minus 4. It widens when the 1.5-scale digits plus 8
        // px of padding need more room, growing away from the tick side.
        float boxW = Math.max(rect.w - 4, surface.textWidth(readout, 1.5F) + 8);
        float bx = rightSide ? rect.x + 2 : rect.right() - 2 - boxW;
        Rect box = new Rect(bx, cy - 8, boxW, 16);
        Shapes.roundedRect(surface, box, 2, -16119026);
        Shapes.roundedRectOutline(surface, box, 2, 1.0F, marks.readoutColor);
        float ts = surface.textWidth(readout, 1.5F) <= box.w - 4 ? 1.5F : 1.0F;
        surface.textCenterV(readout, box.centerX(), box.centerY(), marks.readoutColor, ts);

        // unit above the tape, sub label below -- each only when it fits the tape width
        if (marks.unit != null && !marks.unit.isEmpty() && surface.textWidth(marks.unit, 0.75F) <= rect.w) {
            // The unit label sits 10 px above the tape and the sub label 3 px below it, both
            // outside the card.
            surface.textCenter(
                    marks.unit,
                    rect.centerX(),
                    rect.y - 10,
                    -10524813,
                    0.75F);
        }
        if (marks.sub != null
                && !marks.sub.isEmpty()
                && surface.textWidth(marks.sub, 0.75F) <= rect.w) {
            surface.textCenter(
                    marks.sub,
                    rect.centerX(),
                    rect.bottom() + 3,
                    -6774611,
                    0.75F);
        }
    }

    // ---------------- heading strip ----------------

    /**
     * A compass band centered on the heading, 60° across its width. Cardinals are lettered, the other
     * tens numbered; the bearing diamond and the bug mark are optional (NaN to skip).
     */
    public static void headingTape(
            PanelSurface surface,
            Rect rect,
            double heading,
            double bearing,
            double bug) {
        // The card is always drawn. A non-finite heading leaves it empty.
        Shapes.card(surface, rect, 3, -15658216, -14407374);
        if (!Double.isFinite(heading)) {
            return;
        }
        // Visible range is 60°: w=120 gives 2 px per degree. The loop runs ±35°, slightly past
        // both edges, and the edge test drops the extras.
        float pxPerDeg = rect.w / 60F; // 60° visible
        float cx = rect.centerX();

        for (int h = (int) Math.floor(heading) - 35; h <= (int) Math.ceil(heading) + 35; h++) {
            float x = cx + (float) (h - heading) * pxPerDeg;
            if (x <= rect.x + 2 || x >= rect.right() - 2) {
                continue;
            }
            // floorMod normalises negative and over-360 degrees: h=-10 becomes 350.
            int norm = Math.floorMod(h, 360);
            if (norm % 10 == 0) {
                Shapes.rect(surface, x, rect.bottom() - 5, 1, 4, -6774611);
                String lab = switch (norm) {
                    case 0 -> "N";
                    case 90 -> "E";
                    case 180 -> "S";
                    case 270 -> "W";
                    // Other tens show their first two digits, so 30 gives "03" and 350 gives "35".
                    default -> String.format(Locale.ROOT, "%02d", norm / 10);
                };
                // labels near the center are skipped: the readout box owns that space
                if (Math.abs(x - cx) > 14) {
                    // Cardinal letters, the only one-character labels, get the brighter tone.
                    int tone = lab.length() == 1 ? -1249550 : -6774611;
                    surface.textCenter(
                            lab,
                            x,
                            rect.y + 3,
                            tone,
                            0.75F);
                }
            } else if (norm % 5 == 0) {
                Shapes.rect(surface, x, rect.bottom() - 3, 1, 2, -10524813);
            }
        }

        // bearing pointer, an open diamond along the bottom edge
        if (Double.isFinite(bearing)) {
            // The diamond is shown only within 29° of the heading, just inside the 30° half-width.
            // Otherwise it is hidden.
            float rel = (float) AirframeMath.wrap180(bearing - heading);
            if (Math.abs(rel) < 29) {
                float x = cx + rel * pxPerDeg, y = rect.bottom() - 5;
                Shapes.line(surface, x, y - 4, x + 3, y, 1.0F, -13315175);
                Shapes.line(surface, x + 3, y, x, y + 4, 1.0F, -13315175);
                Shapes.line(surface, x, y + 4, x - 3, y, 1.0F, -13315175);
                Shapes.line(surface, x - 3, y, x, y - 4, 1.0F, -13315175);
            }
        }
        if (Double.isFinite(bug)) {
            // The bug is clamped to ±29°, so it is always drawn, pinned at the near edge when out
            // of view.
            float rel = (float) AirframeMath.clamp(AirframeMath.wrap180(bug - heading), -29, 29);
            float x = cx + rel * pxPerDeg;
            Shapes.rect(surface, x - 4, rect.bottom() - 3, 8, 3, -1854655);
        }

        // The % 360 turns a heading that rounds up to 360, such as 359.6, into "000°".
        String lab = String.format(Locale.ROOT, "%03d°", Math.round(heading) % 360);
        float boxW = surface.textWidth(lab, 1) + 8;
        // The box starts 7 px above the strip, so it overhangs the top edge.
        Rect box = new Rect(cx - boxW * 0.5F, rect.y - 7F, boxW, 12);
        Shapes.roundedRect(surface, box, 2, -16119026);
        Shapes.roundedRectOutline(surface, box, 2, 1.0F, -1249550);
        surface.textCenterV(lab, box.centerX(), box.centerY(), -1249550, 1.0F);
    }

    // ---------------- VSI ----------------

    /** Symmetric square-root VSI band; {@code scale} is the full-deflection rate. */
    public static void vsi(PanelSurface surface, Rect rect, double vs, double scale) {
        // The card and grid are drawn before the vs check, so a non-finite rate still shows the
        // dial without a needle.
        Shapes.card(surface, rect, 3, -15658216, -14407374);
        float cy = rect.centerY();
        // The usable half-height leaves a 7 px margin at each end.
        float half = rect.h * 0.5F - 7;
        // grid marks at 0, ±1, ±2, ±4 and ±6
        for (int m : new int[] {-6, -4, -2, -1, 0, 1, 2, 4, 6}) {
            float y = vsiY(m, scale, cy, half);
            // Even marks are 4 px long and odd marks 2 px. Only ±2 and ±4 are labelled, and only
            // when the band is wider than 14 px.
            float len = m % 2 == 0 ? 4 : 2;
            Shapes.rect(surface, rect.x + 1, y, len, 1, -10524813);
            if ((m == 2 || m == -2 || m == 4 || m == -4) && rect.w > 14) {
                surface.textV(
                        Integer.toString(Math.abs(m)),
                        rect.x + 6,
                        y,
                        -10524813,
                        0.75F);
            }
        }
        if (!Double.isFinite(vs)) {
            return;
        }
        float y = vsiY(vs, scale, cy, half);
        // Tone thresholds are vs > -2.5 for the first tone, -4 < vs ≤ -2.5 for the second, and
        // anything lower for the third.
        int vc = vs > -2.5 ? -13315175 : vs > -4 ? -278748 : -42425;
        // The needle pivots at the right edge on the centre line and ends near the left edge at
        // the mapped height.
        Shapes.line(surface, rect.right() - 1, cy, rect.x + 3, y, 1.6F, vc);
        // numeric readout past whichever end the needle is on
        String lab = String.format(Locale.ROOT, "%+.1f", vs);
        // The text sits 2 px below the top for rates of zero or more, and 9 px above the bottom
        // for negative rates.
        surface.textCenter(
                lab,
                rect.centerX(),
                vs >= 0 ? rect.y + 2 : rect.bottom() - 9,
                vc,
                0.75F);
    }

    private static float vsiY(double vs, double scale, float cy, float half) {
        // The rate is clamped to ±scale first, so anything beyond full deflection pins to the end.
        double n = AirframeMath.clamp(vs, -scale, scale);
        // square-root law: small rates get a larger share of the dial
        double frac = Math.copySign(Math.sqrt(Math.abs(n) / scale), n);
        return cy - (float) (frac * half);
    }

    // ---------------- glyphs and small marks ----------------

    /** A ring with an arrow pointing along {@code fromHeading} (north up). */
    public static void windArrow(
            PanelSurface surface, float cx, float cy, float radius, double fromHeading, int color) {
        // The ring is always drawn, and a non-finite heading leaves it without an arrow.
        Shapes.arc(surface, cx, cy, radius, 1.0F, 0, (float) (Math.PI * 2), -13486012);
        if (!Double.isFinite(fromHeading)) {
            return;
        }
        // The -90 offset makes 0 point up and 90 point right.
        float to = (float) Math.toRadians(fromHeading - 90);
        float dx = (float) Math.cos(to), dy = (float) Math.sin(to);
        float len = radius * 0.8F;
        // The shaft passes through the centre, 0.8·radius each way. A 4 px-long, 5 px-wide head
        // caps the pointed end.
        Shapes.line(surface, cx - dx * len, cy - dy * len, cx + dx * len, cy + dy * len, 1.4F, color);
        float px = -dy, py = dx, head = 4;
        float hx = cx + dx * len, hy = cy + dy * len;
        surface.tri(
                hx,
                hy,
                color,
                cx + dx * (len - head) + px * 2.5F,
                cy + dy * (len - head) + py * 2.5F,
                color,
                cx + dx * (len - head) - px * 2.5F,
                cy + dy * (len - head) - py * 2.5F,
                color);
    }

    /** A filled (or outlined) diamond. */
    public static void diamond(
            PanelSurface surface, float cx, float cy, float r, int color, boolean filled) {
        if (filled) {
            // Two triangles form the right and left halves, sharing the vertical diagonal.
            surface.tri(cx, cy - r, color, cx + r, cy, color, cx, cy + r, color);
            surface.tri(cx, cy - r, color, cx, cy + r, color, cx - r, cy, color);
        } else {
            Shapes.line(surface, cx, cy - r, cx + r, cy, 1.0F, color);
            Shapes.line(surface, cx + r, cy, cx, cy + r, 1.0F, color);
            Shapes.line(surface, cx, cy + r, cx - r, cy, 1.0F, color);
            Shapes.line(surface, cx - r, cy, cx, cy - r, 1.0F, color);
        }
    }

    /** A solid chevron pointing at {@code angle} (radians, clockwise from up). */
    public static void chevron(
            PanelSurface surface, float cx, float cy, float len, float angle, int color) {
        // (dx,dy) is the unit direction measured clockwise from screen-up. (px,py) is its
        // right-angle turn, used for the back corners.
        float dx = (float) Math.sin(angle), dy = (float) -Math.cos(angle);
        float px = -dy, py = dx;
        float tipX = cx + dx * len, tipY = cy + dy * len;
        // Both back corners sit 0.7·len behind the centre and 0.7·len to either side.
        float l = cx - dx * len * 0.7F + px * len * 0.7F, ly = cy - dy * len * 0.7F + py * len * 0.7F;
        float r = cx - dx * len * 0.7F - px * len * 0.7F, ry = cy - dy * len * 0.7F - py * len * 0.7F;
        // The inner point sits 0.25·len behind the centre. Two triangles from the tip to each back
        // corner leave the notch between them open.
        float innerX = cx - dx * len * 0.25F, innerY = cy - dy * len * 0.25F;
        surface.tri(tipX, tipY, color, l, ly, color, innerX, innerY, color);
        surface.tri(tipX, tipY, color, innerX, innerY, color, r, ry, color);
    }

    // ---------------- sparklines ----------------

    /**
     * A history trace (oldest left), optionally filled under with a vertical gradient. {@code refLine}
     * draws a dashed reference, clamped into the range, when it is finite.
     */
    public static void spark(
            PanelSurface surface,
            Rect rect,
            float[] values,
            int color,
            double min,
            double max,
            double refLine,
            boolean fill) {
        // Non-finite samples are skipped, but x still comes from their index, so the line bridges
        // the gap. For 5 values and w=100, x runs 0, 25, 50, 75, 100.
        float[] pts = new float[values.length * 2];
        int drawn = 0;
        // A range under 1e-6 uses a span of 1, which avoids dividing by zero.
        double span = max - min > 1.0e-6 ? max - min : 1;
        for (int i = 0; i < values.length; i++) {
            float v = values[i];
            if (!Float.isFinite(v)) {
                continue;
            }
            pts[drawn * 2] =
                    rect.x + (values.length == 1 ? 0 : (float) i / (values.length - 1) * rect.w);
            pts[drawn * 2 + 1] =
                    rect.bottom()
                            - (float) AirframeMath.clamp((v - min) / span, 0, 1) * rect.h;
            drawn++;
        }
        if (Double.isFinite(refLine)) {
            float y = rect.bottom()
                    - (float) AirframeMath.clamp((refLine - min) / span, 0, 1) * rect.h;
            // The reference line is 2.5 px dashes every 5 px, with the last one trimmed at the
            // right edge. It is drawn before the drawn<2 check, so it shows even while waiting.
            for (float x = rect.x; x < rect.right(); x += 5) {
                Shapes.rect(surface, x, y, Math.min(2.5F, rect.right() - x), 1, Tokens.alpha(-10524813, 0.8F));
            }
        }
        // A line needs at least two finite points. Otherwise only the message is drawn.
        if (drawn < 2) {
            surface.textCenterV(
                    "Waiting for history", rect.centerX(), rect.centerY(), -10524813, 0.75F);
            return;
        }
        if (fill) {
            // The fill reaches from the trace down to the rect bottom.
            Shapes.areaFill(
                    surface,
                    pts,
                    drawn,
                    rect.bottom(),
                    Tokens.alpha(color, 0.22F),
                    Tokens.alpha(color, 0.02F));
        }
        Shapes.polyline(surface, pts, drawn, 1.4F, color);
    }

    /**
     * The trace's auto range over already-collected samples, widened by {@code pad} of its span so
     * the line never touches the rails.
     */
    public static double[] range(float[] values, double pad) {
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        for (float v : values) {
            if (Float.isFinite(v)) {
                lo = Math.min(lo, v);
                hi = Math.max(hi, v);
            }
        }
        // With no finite samples, the default range is [0,1].
        if (!Double.isFinite(lo)) {
            return new double[] {0, 1};
        }
        // A flat series, spanning under 1e-3, is widened by 1 each way so the span is never zero.
        if (hi - lo < 1.0e-3) {
            lo -= 1.0;
            hi += 1.0;
        }
        // pad is a fraction of the span. lo 10, hi 20 and pad 0.1 give [9, 21].
        double span = (hi - lo) * pad;
        return new double[] {lo - span, hi + span};
    }

    // ---------------- formatting ----------------

    public static String num(double value, int decimals) {
        if (!Double.isFinite(value)) {
            return "--";
        }
        // Locale.ROOT keeps the decimal point as '.' whatever the user's locale.
        return String.format(Locale.ROOT, "%." + decimals + "f", value);
    }

    public static String signed(double value, int decimals) {
        if (!Double.isFinite(value)) {
            return "--";
        }
        // The '+' flag always prints a sign, including for zero.
        return String.format(Locale.ROOT, "%+." + decimals + "f", value);
    }

    public static String deg(double value) {
        if (!Double.isFinite(value)) {
            return "---";
        }
        // The % 360 maps a value that rounds up to 360 onto "000°".
        return String.format(Locale.ROOT, "%03d°", Math.round(AirframeMath.wrap360(value)) % 360);
    }

    public static String pct(double fraction) {
        if (!Double.isFinite(fraction)) {
            return "--";
        }
        // Rounds to a whole percent: 0.456 gives "46%".
        return Math.round(fraction * 100.0) + "%";
    }
}
