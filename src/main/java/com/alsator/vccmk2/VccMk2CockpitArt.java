/*
 * Draws a cockpit panel of instruments, levers and craft diagrams using only GuiGraphics pixel
 * fills and font text. A few shared primitives sit under every gauge: dim for shading, line and
 * lineT for Bresenham strokes, ring and ringEllipse for dotted outlines, renderOutline for boxes,
 * center for centred text and clamp01 for 0..1 inputs. Each public draw method is stateless and
 * takes its screen box or centre plus the live values, so one call paints one instrument. Within a
 * method, later fills paint over earlier ones, which is why backgrounds come first and needles,
 * hubs and labels last. Animated art takes a time value t and derives all motion from sines or
 * multiples of it, so the same t always gives the same frame.
 */
package com.alsator.vccmk2;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Cockpit artwork for the Mk II screen: round-dial instruments, an attitude
 * indicator, panel controls and per-profile craft graphics. Pure
 * {@link GuiGraphics} drawing built from pixel fills, rings and lines.
 */
final class VccMk2CockpitArt {
    // ── phosphor palette ──
    static final int GOLD = 0xFFF0CD78;
    static final int GOLD_DK = 0xFF8A6E3C;
    static final int CYAN = 0xFF78E6CD;
    static final int AMBER = 0xFFF5C064;
    static final int GREEN = 0xFF7BD68A;
    static final int RED = 0xFFE07070;
    static final int TXT = 0xFFE2E7ED;
    static final int DIM = 0xFF8A95A0;
    static final int INSTR_BG = 0xFF070B10;
    static final int METAL = 0xFF2A323D;
    static final int METAL_DK = 0xFF1A222C;
    // attitude ball sky / ground colors
    static final int SKY = 0xFF3E72A8;
    static final int GROUND = 0xFF7A5230;

    // Lever geometry: the rail starts 18px below the panel top, ends 16px
    // above the panel bottom, and the handle face is 14px tall.
    static final int LEVER_SLOT_TOP = 18;
    static final int LEVER_SLOT_BOT = 16;
    static final int LEVER_HANDLE = 14;

    /**
     * Holds only static helpers and constants, so instances are never needed.
     */
    private VccMk2CockpitArt() {}

    /** Scale a color's RGB channels by {@code f} (0..1), keeping alpha. */
    static int dim(int c, double f) {
        // Each RGB channel is multiplied by f and truncated, and alpha is copied unchanged; for
        // example dim(0xFFF0CD78, 0.5) gives channels 240→120, 205→102 and 120→60, which is
        // 0xFF78663C. Every caller here passes f within 0..1, which keeps each channel within
        // 0..255 so no bits spill into the neighbouring channel.
        int a = (c >>> 24) & 0xFF;
        int r = (int) (((c >> 16) & 0xFF) * f);
        int g = (int) (((c >> 8) & 0xFF) * f);
        int b = (int) ((c & 0xFF) * f);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Integer Bresenham line that plots both endpoints, one pixel per step. From (0,0) to (3,1):
     * dx=3, dy=-1, err starts at 2, and the loop plots (0,0), (1,0), (2,1) and (3,1), then stops
     * when it reaches the end. The error term decides per step whether to advance x, y or both, so
     * steep and shallow lines are both gap-free. The guard caps the loop at 4096 plots, so a
     * longer line is cut short rather than looping on.
     */
    static void line(GuiGraphics g, int x0, int y0, int x1, int y1, int c) {
        int dx = Math.abs(x1 - x0);
        int dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        int guard = 0;
        while (guard++ < 4096) {
            g.fill(x0, y0, x0 + 1, y0 + 1, c);
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x0 += sx; }
            if (e2 <= dx) { err += dx; y0 += sy; }
        }
    }

    /**
     * Thickens a line by redrawing it shifted one pixel right and one pixel down, giving a stroke
     * roughly two pixels wide for needles and spokes.
     */
    static void lineT(GuiGraphics g, int x0, int y0, int x1, int y1, int c) {
        line(g, x0, y0, x1, y1, c);
        line(g, x0 + 1, y0, x1 + 1, y1, c);
        line(g, x0, y0 + 1, x1, y1 + 1, c);
    }

    /** Pixel ring / circle outline. */
    static void ring(GuiGraphics g, int cx, int cy, int r, int c, int seg) {
        // Plots seg single pixels evenly around the circle, starting at angle 0 on the right and
        // going clockwise on screen because y grows downward. Nothing joins the dots, so a small
        // seg on a large radius leaves visible gaps; callers raise seg for larger rings.
        for (int i = 0; i < seg; i++) {
            double a = (Math.PI * 2 * i) / seg;
            int ex = (int) Math.round(cx + Math.cos(a) * r);
            int ey = (int) Math.round(cy + Math.sin(a) * r);
            g.fill(ex, ey, ex + 1, ey + 1, c);
        }
    }

    /**
     * Same dot sampling as ring but with separate x and y radii, so the points trace an ellipse.
     */
    static void ringEllipse(GuiGraphics g, int cx, int cy, int rx, int ry, int c, int seg) {
        for (int i = 0; i < seg; i++) {
            double a = (Math.PI * 2 * i) / seg;
            int ex = (int) Math.round(cx + Math.cos(a) * rx);
            int ey = (int) Math.round(cy + Math.sin(a) * ry);
            g.fill(ex, ey, ex + 1, ey + 1, c);
        }
    }

    /**
     * Vertical guarded toggle. The handle slides between the "O" mark at the
     * bottom and the "I" mark at the top of the slot.
     */
    static void drawToggle(GuiGraphics g, Font f, int x, int y, int w, int h,
                           String label, boolean on, double animated,
                           int accent, String activeText, String inactiveText,
                           boolean visible, boolean mine) {
        // The panel is laid out top to bottom: label, then a slot from y+18 that is h-38 tall,
        // then the state text near the bottom. The handle travels over slotH - handleH - 4 pixels;
        // animated 1 puts it at sy+2 (the "I" end) and 0 at the bottom ("O" end), and clamp01
        // keeps an out-of-range animation value inside the slot. Colors drop to dim greys when
        // mine is false, so a panel the viewer does not own is visibly inert. The accent outline
        // needs both visible and mine.
        g.fill(x, y, x + w, y + h, 0xFF12171F);
        int border = dim(GOLD_DK, 1.0);
        g.fill(x, y, x + w, y + 1, border);
        renderOutline(g, x, y, w, h, visible && mine ? accent : GOLD_DK);
        g.drawString(f, label, x + (w - f.width(label)) / 2, y + 5,
                mine ? GOLD : DIM, false);

        int slotW = 20;
        int slotH = h - 38;
        int sx = x + (w - slotW) / 2;
        int sy = y + 18;
        g.fill(sx, sy, sx + slotW, sy + slotH, 0xFF05080C);
        renderOutline(g, sx, sy, slotW, slotH, GOLD_DK);
        g.drawString(f, "I", sx - 7, sy + 1, on ? accent : DIM, false);
        g.drawString(f, "O", sx - 8, sy + slotH - 8, on ? DIM : AMBER, false);

        int handleH = 15;
        int inner = slotH - handleH - 4;
        // Example: slotH=60 gives inner=41; animated 0.25 puts the handle 0.75*41≈31 px below
        // sy+2.
        int handleY = sy + 2 + (int) Math.round((1.0 - clamp01(animated)) * inner);
        int handle = !mine ? 0xFF3A4250 : on ? accent : 0xFF6B7480;
        g.fill(sx + 2, handleY, sx + slotW - 2, handleY + handleH, handle);
        // A thin line two pixels into the handle and a darker band across its middle give the face
        // a grip pattern.
        g.fill(sx + 2, handleY + 2, sx + slotW - 2, handleY + 3, dim(handle, 0.8));
        g.fill(sx + 2, handleY + handleH / 2 - 1, sx + slotW - 2,
                handleY + handleH / 2 + 1, dim(handle, 0.55));

        // The small square in the top-right corner mirrors the on/off state as a lamp.
        int indicator = !mine ? METAL : on ? accent : 0xFF3A4250;
        g.fill(x + w - 13, y + 6, x + w - 6, y + 13, indicator);
        renderOutline(g, x + w - 13, y + 6, 7, 7, dim(indicator, 0.6));
        String state = on ? activeText : inactiveText;
        int stateColor = !mine ? DIM : on ? accent : AMBER;
        g.drawString(f, state, x + (w - f.width(state)) / 2, y + h - 11,
                stateColor, false);
    }

    /** Rotary profile selector drawn as a panel knob. */
    static void drawRotary(GuiGraphics g, Font f, int x, int y, int w, int h,
                           String label, int selected, String[] options,
                           int accent, boolean highlight, boolean mine) {
        // The knob sits in the lower-left of the panel, with its radius taken from the height but
        // held between 5 and 13 pixels. Option marks spread over a 240° arc from 150° (lower left,
        // screen y down) through the top to 390° (lower right). With three options the marks sit
        // at 150°, 270° and 390°, so index 1 points straight up. count is at least 1 and idx is
        // clamped into 0..count-1, so a selection past either end shows the nearest option.
        g.fill(x, y, x + w, y + h, 0xFF0E141B);
        renderOutline(g, x, y, w, h, highlight && mine ? accent : GOLD_DK);
        g.drawString(f, label, x + 4, y + 3, mine ? GOLD : DIM, false);

        int count = Math.max(1, options.length);
        int idx = Math.max(0, Math.min(selected, count - 1));
        int cx = x + 16;
        int cy = y + h - 16;
        // Example: h=40 gives min(16,13)=13; h=26 gives 2, which the next line raises to 5.
        int r = Math.min(h - 24, 13);
        if (r < 5) r = 5;

        ring(g, cx, cy, r + 1, GOLD_DK, 32);
        // Each pass fills a 2 px tall strip centred on cy, widest at i=r-1, so together they lay
        // one horizontal bar across the knob face.
        for (int i = 0; i < r; i++) {
            g.fill(cx - i, cy - 1, cx + i, cy + 1, 0xFF222A34);
        }
        ring(g, cx, cy, r, dim(accent, mine ? 0.9 : 0.5), 32);

        double start = Math.toRadians(150.0);
        double sweep = Math.toRadians(240.0);
        for (int i = 0; i < count; i++) {
            // With one option the divisor would be zero, so the single mark is pinned at the start
            // angle instead.
            double a = start + (count == 1 ? 0.0 : (sweep * i) / (count - 1));
            int tx = (int) Math.round(cx + Math.cos(a) * (r + 3));
            int ty = (int) Math.round(cy + Math.sin(a) * (r + 3));
            g.fill(tx, ty, tx + 1, ty + 1, i == idx ? accent : DIM);
        }
        double a = start + (count == 1 ? 0.0 : (sweep * idx) / (count - 1));
        int ex = (int) Math.round(cx + Math.cos(a) * (r - 2));
        int ey = (int) Math.round(cy + Math.sin(a) * (r - 2));
        // The pointer ends 2 px inside the rim so it does not overwrite the accent ring.
        lineT(g, cx, cy, ex, ey, mine ? accent : DIM);
        g.fill(cx - 2, cy - 2, cx + 2, cy + 2, GOLD);

        // Text sits to the right of the knob: the option name above, and a 1-based "n/count"
        // position below.
        g.drawString(f, options[idx], cx + r + 6, cy - 7, mine ? accent : DIM, false);
        g.drawString(f, (idx + 1) + "/" + count, cx + r + 6, cy + 2, DIM, false);
    }

    // ── attitude indicator (artificial horizon in a phosphor gimbal) ──
    static void drawAttitude(GuiGraphics g, Font f, int cx, int cy, int r, double pitchDeg, double rollDeg, boolean mine) {
        // Paints an artificial horizon inside a ring of radius r. Pitch moves the horizon by r/35
        // pixels per degree, so 35° of pitch shifts it a full radius. Roll tilts it with slope
        // tan(roll). Positive pitch moves the horizon down and enlarges the sky, as a nose-up
        // attitude would.
        ring(g, cx, cy, r + 3, METAL_DK, 72);
        ring(g, cx, cy, r + 2, GOLD_DK, 72);
        // sky/ground split
        double a = Math.tan(Math.toRadians(rollDeg));
        double pitchPx = pitchDeg * (r / 35.0);
        // Works one pixel column at a time: dy is the half-chord of the circle at that column, so
        // top and bot bound the disc. The horizon row is clamped into that span, sky is filled
        // above it and ground below it. Example with r=35, pitch 10, roll 0: the horizon sits 10
        // px below cy in every column.
        for (int x = -r; x <= r; x++) {
            int px = cx + x;
            double dy = Math.sqrt(Math.max(0, (double) r * r - (double) x * x));
            int top = (int) Math.round(cy - dy);
            int bot = (int) Math.round(cy + dy);
            int horizon = (int) Math.round(cy + pitchPx + x * a);
            if (horizon < top) horizon = top;
            if (horizon > bot) horizon = bot;
            if (horizon > top) g.fill(px, top, px + 1, horizon, SKY);
            if (bot > horizon) g.fill(px, horizon, px + 1, bot, GROUND);
            // The white horizon line is drawn only where the horizon falls strictly inside the
            // disc, so it never spills onto the bezel once pitch pushes it past the edge.
            if (horizon > top && horizon < bot) g.fill(px, horizon - 1, px + 1, horizon + 1, 0xFFFFFFFF);
        }
        // pitch ladder
        for (int pd = -20; pd <= 20; pd += 10) {
            if (pd == 0) continue;
            int py = (int) Math.round(cy + pitchPx - pd * (r / 35.0));
            if (py <= cy - r + 6 || py >= cy + r - 6) continue;
            g.fill(cx - 10, py, cx - 3, py + 1, 0xCCFFFFFF);
            g.fill(cx + 3, py, cx + 10, py + 1, 0xCCFFFFFF);
        }
        // roll scale
        for (int deg = -60; deg <= 60; deg += 30) {
            // Subtracting 90° puts zero roll at the top of the ring, so the five ticks run from
            // 60° left to 60° right of vertical.
            double ra = Math.toRadians(deg - 90);
            int tx = (int) Math.round(cx + Math.cos(ra) * (r - 2));
            int ty = (int) Math.round(cy + Math.sin(ra) * (r - 2));
            g.fill(tx, ty, tx + 1, ty + 1, DIM);
        }
        // fixed aircraft delta (wing + nose reference)
        g.fill(cx - 16, cy - 1, cx - 5, cy + 1, GOLD);
        g.fill(cx + 5, cy - 1, cx + 16, cy + 1, GOLD);
        g.fill(cx - 2, cy - 2, cx + 2, cy + 2, GOLD);
        // roll pointer
        int pr = (int) Math.round(cx + Math.cos(Math.toRadians(rollDeg - 90)) * (r - 4));
        int pr2 = (int) Math.round(cy + Math.sin(Math.toRadians(rollDeg - 90)) * (r - 4));
        g.fill(pr - 1, pr2 - 1, pr + 2, pr2 + 2, mine ? CYAN : AMBER);
        g.drawString(f, "ATTITUDE", cx - f.width("ATTITUDE") / 2, cy + r + 5, DIM, false);
    }

    // ── round dial instrument ──
    static void drawDial(GuiGraphics g, Font f, int cx, int cy, int r, double value, double max, String label, String unit, int accent) {
        // bezel
        ring(g, cx, cy, r + 2, GOLD_DK, 80);
        // A 270° dial runs from 135° (lower left, screen y down) clockwise through the top to 45°
        // (lower right). Eleven ticks sit at 10% steps; those at 80% and above are red, which is
        // the last three.
        ring(g, cx, cy, r, METAL_DK, 80);
        // ticks
        double start = Math.toRadians(135), span = Math.toRadians(270);
        int steps = 10;
        for (int i = 0; i <= steps; i++) {
            double a = start + span * i / steps;
            line(g, (int) Math.round(cx + Math.cos(a) * (r - 2)), (int) Math.round(cy + Math.sin(a) * (r - 2)),
                    (int) Math.round(cx + Math.cos(a) * (r - 7)), (int) Math.round(cy + Math.sin(a) * (r - 7)),
                    i >= steps * 0.8 ? RED : DIM);
        }
        // needle
        double frac = Math.max(0, Math.min(1, max <= 0 ? 0 : value / max));
        double na = start + span * frac;
        int nx = (int) Math.round(cx + Math.cos(na) * (r - 6));
        int ny = (int) Math.round(cy + Math.sin(na) * (r - 6));
        lineT(g, cx, cy, nx, ny, accent);
        g.fill(cx - 2, cy - 2, cx + 3, cy + 3, GOLD);
        // readout
        String val = String.format("%.0f", value);
        g.drawString(f, val, cx - f.width(val) / 2, cy + r / 3, accent, false);
        g.drawString(f, unit, cx - f.width(unit) / 2, cy + r / 3 + 10, DIM, false);
        g.drawString(f, label, cx - f.width(label) / 2, cy - r - 11, GOLD, false);
    }

    // ── car-style gauge: heavy outer ring, 270° sweep, redline band, labelled
    // major ticks + minor ticks, hub cap, digital readout
    static void drawCarGauge(GuiGraphics g, Font f, int cx, int cy, int r, double value,
                             double max, double redAbove, String label, String unit,
                             int accent, boolean live) {
        // Same 270° sweep as drawDial, but with 13 ticks: the even ones are major and labelled, so
        // seven labels sit at every sixth of max. Example: max=240 labels 0, 40, 80, …, 240.
        // redAbove is a fraction of the sweep; ticks at or past it, the band and the needle turn
        // red. live=false greys the needle and readout.
        ring(g, cx, cy, r + 3, METAL_DK, 96);
        ring(g, cx, cy, r + 2, GOLD_DK, 96);
        // heavy face rim
        for (int i = 0; i < r; i++) {
            if (i > r - 3) ring(g, cx, cy, i, dim(METAL, 0.7), 64);
        }
        double start = Math.toRadians(135), span = Math.toRadians(270);
        int steps = 12;
        for (int i = 0; i <= steps; i++) {
            double frac = (double) i / steps;
            double a = start + span * frac;
            boolean major = i % 2 == 0;
            // The small tolerance lets a tick whose computed fraction lands a hair below redAbove,
            // such as 10/12 against 0.8333…, still count as red.
            boolean red = frac >= redAbove - 1e-6;
            int len = major ? 8 : 5;
            int x0 = (int) Math.round(cx + Math.cos(a) * (r - 2));
            int y0 = (int) Math.round(cy + Math.sin(a) * (r - 2));
            int x1 = (int) Math.round(cx + Math.cos(a) * (r - 2 - len));
            int y1 = (int) Math.round(cy + Math.sin(a) * (r - 2 - len));
            if (major) lineT(g, x0, y0, x1, y1, red ? RED : GOLD);
            else line(g, x0, y0, x1, y1, red ? dim(RED, 0.8) : DIM);
            // numeric labels on major ticks
            if (major) {
                int n = (int) Math.round(max * frac);
                String s = Integer.toString(n);
                // Labels sit 8 px inside the tick's inner end and are shifted left by half their
                // width and up by 4 px, so each number is roughly centred on that point.
                int lx = (int) Math.round(cx + Math.cos(a) * (r - 2 - len - 8)) - f.width(s) / 2;
                int ly = (int) Math.round(cy + Math.sin(a) * (r - 2 - len - 8)) - 4;
                g.drawString(f, s, lx, ly, red ? RED : DIM, false);
            }
        }
        // redline band
        for (double frac = redAbove; frac <= 1.0; frac += 0.015) {
            double a = start + span * frac;
            int rx0 = (int) Math.round(cx + Math.cos(a) * (r - 1));
            int ry0 = (int) Math.round(cy + Math.sin(a) * (r - 1));
            g.fill(rx0, ry0, rx0 + 2, ry0 + 2, RED);
        }
        // needle (long, with a short tail behind the pivot)
        double frac = Math.max(0, Math.min(1, max <= 0 ? 0 : value / max));
        double na = start + span * frac;
        int nx = (int) Math.round(cx + Math.cos(na) * (r - 9));
        int ny = (int) Math.round(cy + Math.sin(na) * (r - 9));
        int needle = live ? (frac >= redAbove ? RED : accent) : DIM;
        lineT(g, cx, cy, nx, ny, needle);
        // The tail is the needle direction reversed, 9 px long, drawn from the pivot.
        int bx = (int) Math.round(cx - Math.cos(na) * 9);
        int by = (int) Math.round(cy - Math.sin(na) * 9);
        lineT(g, cx, cy, bx, by, needle);
        // hub cap
        g.fill(cx - 3, cy - 3, cx + 4, cy + 4, GOLD);
        ring(g, cx, cy, 4, GOLD_DK, 16);
        // digital readout under the needle pivot
        String val = String.format("%.0f", value);
        g.drawString(f, val, cx - f.width(val) / 2, cy + r / 2 - 2, live ? accent : DIM, false);
        // The unit line is skipped when unit is empty, so a unitless gauge shows just the number.
        if (!unit.isEmpty()) g.drawString(f, unit, cx - f.width(unit) / 2, cy + r / 2 + 8, DIM, false);
        g.drawString(f, label, cx - f.width(label) / 2, cy - r - 11, GOLD, false);
    }

    /**
     * Four fixed rows P, R, N, D, each h/4 pixels tall; leftover pixels from the integer division
     * stay blank at the bottom. gear is a row index 0..3. Only when live is the selected row boxed
     * and lit. When not live, that row's letter is kept at 60% brightness so the last gear stays
     * readable, and the others are dark. A gear outside 0..3 highlights no row.
     */
    static void drawGearStack(GuiGraphics g, Font f, int x, int y, int w, int h, int gear, boolean live) {
        String[] gears = {"P", "R", "N", "D"};
        int[] cols = {DIM, AMBER, CYAN, GREEN};
        int rows = gears.length;
        int cellH = h / rows;
        g.fill(x, y, x + w, y + h, 0xFF05080C);
        renderOutline(g, x, y, w, h, GOLD_DK);
        for (int i = 0; i < rows; i++) {
            int cy = y + i * cellH;
            boolean sel = i == gear && live;
            int col = cols[i];
            if (sel) {
                g.fill(x + 2, cy + 2, x + w - 2, cy + cellH - 2, dim(col, 0.32));
                renderOutline(g, x + 2, cy + 2, w - 4, cellH - 4, col);
            }
            g.drawString(f, gears[i], x + (w - f.width(gears[i])) / 2, cy + (cellH - 8) / 2,
                    sel ? col : (i == gear ? dim(col, 0.6) : 0xFF3A4250), false);
        }
    }


    /**
     * Bubble level: roll moves the bubble sideways and pitch moves it down, each clamped at ±30°
     * which maps to r-4 pixels. Example r=30, roll 15: 0.5*26=13 px right of centre. The two rings
     * and crosshair are fixed reference marks, and the text prints both angles rounded with
     * explicit signs.
     */
    static void drawInclinometer(GuiGraphics g, Font f, int x, int y, int w, int h, double pitch, double roll, boolean mine) {
        g.fill(x, y, x + w, y + h, 0xFF05080C);
        renderOutline(g, x, y, w, h, GOLD_DK);
        g.drawString(f, "INCLINE", x + 4, y + 3, GOLD, false);
        int cx = x + w / 2;
        int cy = y + h / 2 + 6;
        int r = Math.min(w, h) / 2 - 12;
        ring(g, cx, cy, r, GOLD_DK, 48);
        ring(g, cx, cy, r * 2 / 3, dim(GOLD_DK, 0.7), 36);
        g.fill(cx - r, cy, cx + r, cy + 1, dim(GOLD_DK, 0.8));
        g.fill(cx, cy - r, cx + 1, cy + r, dim(GOLD_DK, 0.8));
        // bubble (exaggerated for legibility)
        int bx = cx + (int) Math.round(Math.max(-1, Math.min(1, roll / 30.0)) * (r - 4));
        int by = cy + (int) Math.round(Math.max(-1, Math.min(1, pitch / 30.0)) * (r - 4));
        int col = mine ? CYAN : DIM;
        g.fill(bx - 3, by - 3, bx + 4, by + 4, col);
        renderOutline(g, bx - 3, by - 3, 7, 7, dim(col, 0.6));
        String rd = String.format("P%+d  R%+d", (int) Math.round(pitch), (int) Math.round(roll));
        g.drawString(f, rd, x + 4, y + h - 10, DIM, false);
    }

    // ── g-force meter (lateral ▸ longitudinal bubble) ──
    static void drawGMeter(GuiGraphics g, Font f, int x, int y, int w, int h, double gZ, double gX) {
        // Plots a g-force point: gX to the right and gZ upward (screen y is negated), each clamped
        // to ±1.5 and scaled so 1.5 g reaches the outer ring. Color comes from the unclamped
        // magnitude: above 0.9 red, above 0.5 amber, else cyan. Example: gZ 0.6, gX 0.3 gives
        // hypot≈0.67, which is amber. Only gZ is printed below.
        g.fill(x, y, x + w, y + h, 0xFF05080C);
        renderOutline(g, x, y, w, h, GOLD_DK);
        g.drawString(f, "G-FORCE", x + 4, y + 3, GOLD, false);
        int cx = x + w / 2;
        int cy = y + h / 2 + 6;
        int r = Math.min(w, h) / 2 - 12;
        ring(g, cx, cy, r, GOLD_DK, 40);
        ring(g, cx, cy, r * 2 / 3, dim(GOLD_DK, 0.7), 32);
        g.fill(cx - r, cy, cx + r, cy + 1, dim(GOLD_DK, 0.7));
        g.fill(cx, cy - r, cx + 1, cy + r, dim(GOLD_DK, 0.7));
        double gx = Math.max(-1.5, Math.min(1.5, gX)) / 1.5;
        double gz = Math.max(-1.5, Math.min(1.5, gZ)) / 1.5;
        int bx = cx + (int) Math.round(gx * r);
        int by = cy - (int) Math.round(gz * r);
        double g2 = Math.hypot(gZ, gX);
        int col = g2 > 0.9 ? RED : g2 > 0.5 ? AMBER : CYAN;
        line(g, cx, cy, bx, by, dim(col, 0.6));
        g.fill(bx - 2, by - 2, bx + 3, by + 3, col);
        g.drawString(f, String.format("%+.1f", gZ), x + 4, y + h - 10, DIM, false);
    }

    // ── pedal throttle bar ──
    static void drawPedalBar(GuiGraphics g, Font f, int x, int y, int w, int h, double value, String label, int col) {
        // The label takes the top 10 px and the box below it. The bar grows upward from 2 px above
        // the bottom by (h-14)*value, clamped to 0..1. Example: h=60, value 0.5 gives
        // round(46*0.5)=23 px.
        g.fill(x, y + 10, x + w, y + h, 0xFF05080C);
        renderOutline(g, x, y + 10, w, h - 10, GOLD_DK);
        int fill = (int) Math.round((h - 14) * Math.max(0, Math.min(1, value)));
        if (fill > 0) g.fill(x + 2, y + h - 2 - fill, x + w - 2, y + h - 2, col);
        g.drawString(f, label, x + (w - f.width(label)) / 2, y, GOLD, false);
    }

    /**
     * Fuel level readout: a fill bar next to the "FUEL" tag and a numeric line
     * underneath. Without a capacity reading it shows the raw amount, or a
     * dimmed note when there is no fuel at all.
     */
    static void drawFuelBar(GuiGraphics g, Font f, int x, int y, int w, float fu, float cap, boolean mine) {
        // The bar starts 6 px after the "FUEL" tag and fills the rest of w, but is never narrower
        // than 10 px. A capacity above 0.5 counts as known. Without it the fraction stays 0, so no
        // fill is drawn and the text falls back to the raw amount or the no-engine note.
        g.drawString(f, "FUEL", x, y, GOLD, false);
        int barX = x + f.width("FUEL") + 6;
        int barW = Math.max(10, w - (barX - x));
        int barY = y + 1;
        int barH = 6;
        g.fill(barX, barY, barX + barW, barY + barH, 0xFF05080C);
        renderOutline(g, barX, barY, barW, barH, GOLD_DK);
        boolean hasCap = cap > 0.5f;
        float frac = hasCap ? Math.max(0f, Math.min(1f, fu / cap)) : 0f;
        // Fill color thresholds: below 15% red, below 30% amber, otherwise green; when mine is
        // false the fill is dimmed to 60%.
        int col = frac < 0.15f ? RED : frac < 0.3f ? AMBER : GREEN;
        int fw = (int) ((barW - 2) * frac);
        if (fw > 0) g.fill(barX + 1, barY + 1, barX + 1 + fw, barY + barH - 1, mine ? col : dim(col, 0.6));
        String info;
        if (hasCap) {
            // Example: fu 300, cap 1000 prints "300 / 1000 mB  (30%)" with a green fill of 30% of
            // the inner width.
            info = String.format("%.0f / %.0f mB  (%.0f%%)", fu, cap, frac * 100f);
        } else if (fu > 0.5f) {
            info = String.format("%.0f mB", fu);
        } else {
            info = "no diesel engine on craft";
        }
        g.drawString(f, info, x, y + 10, !hasCap && !(fu > 0.5f) ? DIM : TXT, false);
    }

    // ── compass heading strip: scrolling degree tape with cardinals + needle ──
    static void drawHeadingTape(GuiGraphics g, Font f, int x, int y, int w, int h, double yawDeg) {
        // The tape shows ±90° around the heading at 2 px per degree, with a tick every 10°. Ticks
        // that would land within 4 px of either side are skipped. The fixed cyan needle at the
        // centre marks the current heading.
        g.fill(x, y, x + w, y + h, INSTR_BG);
        renderOutline(g, x, y, w, h, GOLD_DK);
        int cx = x + w / 2;
        double pxPerDeg = 2.0;
        for (int dd = -90; dd <= 90; dd += 10) {
            double deg = Math.floor(yawDeg / 10.0) * 10.0 + dd;
            int sx = (int) Math.round(cx + (deg - yawDeg) * pxPerDeg);
            if (sx < x + 4 || sx > x + w - 4) continue;
            int nd = (int) Math.round(deg);
            // The double modulo folds any integer, negative included, into 0..359; for example -90
            // becomes 270, which labels W.
            nd = ((nd % 360) + 360) % 360;
            boolean major = nd % 90 == 0;
            // Cardinal directions get a taller gold tick and a letter; all other ticks are short
            // and dim.
            g.fill(sx, y + 2, sx + 1, y + (major ? 10 : 6), major ? GOLD : DIM);
            if (major) {
                String lbl = nd == 0 ? "N" : nd == 90 ? "E" : nd == 180 ? "S" : "W";
                g.drawString(f, lbl, sx - f.width(lbl) / 2, y + 12, GOLD, false);
            }
        }
        g.fill(cx, y - 2, cx + 1, y + h - 2, CYAN);
        g.fill(cx - 2, y - 2, cx + 3, y, CYAN);
        // The readout also wraps into 0..359 and pads to three digits, so 7.4 prints "007" and -10
        // prints "350".
        String readout = String.format("%03.0f", (yawDeg % 360 + 360) % 360);
        g.drawString(f, readout, cx - f.width(readout) / 2, y + h - 10, CYAN, false);
    }

    // ── vertical throttle / thrust lever ──
    static void drawLever(GuiGraphics g, Font f, int x, int y, int w, int h, String label, double value, boolean reverseArmed, int col, boolean mine) {
        // The rail starts 18 px below the top and stops 16 px above the bottom, the same offsets
        // as LEVER_SLOT_TOP and LEVER_SLOT_BOT. The 14 px handle travels over the rest: value 1 is
        // at the top and 0 at the bottom, with clamp01 keeping it on the rail. Five detents mark
        // quarters. When reverseArmed, a wider centre mark is added and the readout becomes signed
        // around 0.5.
        g.fill(x, y, x + w, y + h, 0xFF0E141B);
        renderOutline(g, x, y, w, h, mine ? col : GOLD_DK);
        g.drawString(f, label, x + (w - f.width(label)) / 2, y + 4, GOLD, false);
        int rail = x + w / 2 - 3;
        int ly = y + 18;
        int seg = h - 18 - 16;
        g.fill(rail, ly, rail + 6, ly + seg, 0xFF05080C);
        renderOutline(g, rail, ly, 6, seg, GOLD_DK);
        // detents
        for (int i = 0; i <= 4; i++) {
            int dy = ly + seg * i / 4;
            g.fill(rail - 5, dy, rail - 2, dy + 1, DIM);
            g.fill(rail + 8, dy, rail + 11, dy + 1, DIM);
        }
        // centre detent for the bipolar lever
        if (reverseArmed) {
            int mid = ly + seg / 2;
            g.fill(rail - 6, mid, rail + 12, mid + 1, GOLD_DK);
        }
        // handle knob
        int handleY = ly + (int) Math.round((1.0 - clamp01(value)) * (seg - LEVER_HANDLE));
        g.fill(rail - 9, handleY, rail + 15, handleY + LEVER_HANDLE, METAL);
        renderOutline(g, rail - 9, handleY, 24, LEVER_HANDLE, col);
        g.fill(rail - 9, handleY + LEVER_HANDLE / 2 - 1, rail + 15, handleY + LEVER_HANDLE / 2 + 1, col);
        // Signed mode maps 0..1 to -100..+100, so 0.75 reads "+50" and 0.5 reads "+0"; otherwise
        // 0.75 reads "75%".
        String read = reverseArmed ? String.format("%+d", (int) Math.round((value - 0.5) * 200)) : ((int) Math.round(value * 100)) + "%";
        g.drawString(f, read, x + (w - f.width(read)) / 2, y + h - 10, col, false);
    }

    // ── steering wheel: ring with rotating spokes, value shown as lock angle ──
    static void drawWheel(GuiGraphics g, Font f, int cx, int cy, int r, String label, double yawAxis, int col, boolean mine) {
        // yawAxis 0..1 maps to a lock angle of -120°..+120° around the top, with 0.5 centred.
        // Example: 0.75 gives +60°, so the arc, main spoke and marker turn 60° clockwise from 12
        // o'clock. The readout has a dead band from 0.48 to 0.52 that shows CENTER; outside it the
        // side and size come from the offset doubled to a percentage, e.g. 0.7 reads "R 40".
        double lock = (yawAxis - 0.5) * Math.toRadians(240) ;
        // fixed top marker
        g.fill(cx - 1, cy - r - 4, cx + 2, cy - r + 2, AMBER);
        // outer ring
        ring(g, cx, cy, r, mine ? col : GOLD, 48);
        ring(g, cx, cy, r - 1, GOLD_DK, 48);
        // lock-angle arc fill (thin) on the ring
        int segs = 16;
        // Seventeen dots run from straight up to the lock angle, so the arc grows with steering
        // input and vanishes at centre.
        for (int i = 0; i <= segs; i++) {
            double a = -Math.PI / 2 + lock * i / segs;
            int ax = (int) Math.round(cx + Math.cos(a) * (r - 4));
            int ay = (int) Math.round(cy + Math.sin(a) * (r - 4));
            g.fill(ax, ay, ax + 1, ay + 1, dim(CYAN, 0.8));
        }
        // hub
        g.fill(cx - 6, cy - 6, cx + 6, cy + 6, METAL);
        renderOutline(g, cx - 6, cy - 6, 12, 12, GOLD_DK);
        // three spokes rotating with lock
        for (int i = 0; i < 3; i++) {
            // Spokes are 120° apart, and spoke 0 points along the lock direction, so it leads the
            // rotation.
            double a = lock + i * (Math.PI * 2 / 3) - Math.PI / 2;
            int sx = (int) Math.round(cx + Math.cos(a) * (r - 3));
            int sy = (int) Math.round(cy + Math.sin(a) * (r - 3));
            if (i == 0) {
                lineT(g, cx, cy, sx, sy, col);
                lineT(g, cx, cy, sx, sy, col);
            } else line(g, cx, cy, sx, sy, GOLD_DK);
        }
        // marker dot on the ring at the lock position
        double ma = lock - Math.PI / 2;
        int mx = (int) Math.round(cx + Math.cos(ma) * (r - 2));
        int my = (int) Math.round(cy + Math.sin(ma) * (r - 2));
        g.fill(mx - 3, my - 3, mx + 4, my + 4, col);
        renderOutline(g, mx - 3, my - 3, 7, 7, 0xFF0A0E13);
        center(g, f, label, cx, cy + r + 3, GOLD);
        String read = yawAxis > 0.52 ? ("R " + (int) Math.round((yawAxis - 0.5) * 200)) : yawAxis < 0.48 ? ("L " + (int) Math.round((0.5 - yawAxis) * 200)) : "CENTER";
        center(g, f, read, cx, cy + r + 13, col);
    }

    // ── joystick pad: square gate with crosshair + moving stick ──
    static void drawStick(GuiGraphics g, Font f, int x, int y, int w, int h, String label, double xAxis, double yAxis, int col, boolean mine) {
        // The pad is inset 8 px on the sides, 16 px from the top and 12 px from the bottom. Both
        // axes are 0..1 after clamp01 and place the 8 px stick square's top-left corner across
        // pw-8 and ph-8, so 0 is the left or top edge and 1 the opposite edge, with the square
        // always inside the pad. The trail runs from the pad centre to the square's centre (+4).
        g.fill(x, y, x + w, y + h, 0xFF0E141B);
        renderOutline(g, x, y, w, h, mine ? col : GOLD_DK);
        g.drawString(f, label, x + (w - f.width(label)) / 2, y + 4, GOLD, false);
        int px = x + 8;
        int py = y + 16;
        int pw = w - 16;
        int ph = h - 28;
        g.fill(px, py, px + pw, py + ph, 0xFF05080C);
        renderOutline(g, px, py, pw, ph, GOLD_DK);
        // crosshair gate
        g.fill(px, py + ph / 2, px + pw, py + ph / 2 + 1, dim(GOLD_DK, 0.8));
        g.fill(px + pw / 2, py, px + pw / 2 + 1, py + ph, dim(GOLD_DK, 0.8));
        int sx = px + (int) Math.round(clamp01(xAxis) * (pw - 8));
        int sy = py + (int) Math.round(clamp01(yAxis) * (ph - 8));
        // trail line from centre to stick
        line(g, px + pw / 2, py + ph / 2, sx + 4, sy + 4, dim(col, 0.7));
        g.fill(sx, sy, sx + 8, sy + 8, col);
        renderOutline(g, sx, sy, 8, 8, dim(col, 0.5));
    }

    // ── collective / flap shifter: vertical notched rail + labelled positions ──
    static void drawShifter(GuiGraphics g, Font f, int x, int y, int w, int h, String label, int step, String[] noun, int col, boolean mine) {
        // Positions are spaced evenly from the rail top (y+20) over rh = h-34 pixels, the first at
        // the top and the last at the bottom; with one entry everything sits at the top. The knob
        // is 10 px tall and centred on the step's tick by the -5 offset, and the matching label is
        // lit.
        g.fill(x, y, x + w, y + h, 0xFF0E141B);
        renderOutline(g, x, y, w, h, mine ? col : GOLD_DK);
        g.drawString(f, label, x + (w - f.width(label)) / 2, y + 4, GOLD, false);
        int n = Math.max(1, noun.length);
        int rail = x + w / 2 - 2;
        int ry = y + 20;
        int rh = h - 34;
        g.fill(rail, ry, rail + 4, ry + rh, 0xFF05080C);
        for (int i = 0; i < noun.length; i++) {
            int ty = ry + (n == 1 ? 0 : rh * i / (n - 1));
            g.fill(rail - 3, ty, rail - 1, ty + 1, DIM);
            g.drawString(f, noun[i], rail + 9, ty - 3, i == step ? col : DIM, false);
        }
        // Example: four nouns, rh=60, step 2 gives 60*2/3=40, so the knob's centre is 40 px below
        // ry.
        int ky = ry + (n == 1 ? 0 : rh * step / (n - 1)) - 5;
        g.fill(rail - 5, ky, rail + 9, ky + 10, METAL);
        renderOutline(g, rail - 5, ky, 14, 10, col);
    }

    // ── ship graphic: wireframe schematic per profile + animated control motion ──
    static void drawCraftGraphic(GuiGraphics g, Font f, VccMk2CraftProfile profile, int x, int y, int w, int h, double t) {
        // Fills the background box, then dispatches by profile to one schematic. Some take the
        // full box and some take a centre and radius r, which is half the smaller side minus 16.
        // MULTIROTOR and VTOL share the same four-rotor drawing here. The airship radius gets 6 px
        // more but is capped to fit the width. Any profile without its own case falls to the
        // generic gyro.
        g.fill(x, y, x + w, y + h, INSTR_BG);
        renderOutline(g, x, y, w, h, GOLD_DK);
        int cx = x + w / 2;
        int cy = y + h / 2;
        int r = Math.min(w, h) / 2 - 16;
        switch (profile) {
            case PLANE -> drawPlane(g, f, x, y, w, h, t);
            case MULTIROTOR -> drawRotors(g, f, cx, cy, r, 4, t);
            case VTOL -> drawRotors(g, f, cx, cy, r, 4, t);
            case OTOMOBIL -> drawSteering(g, f, cx, cy, r, t);
            case TANK -> drawTank(g, f, x, y, w, h, t);
            case AIRSHIP -> drawAirship(g, f, cx, cy, Math.min(r + 6, w / 2 - 10), t);
            case BOAT -> drawBoat(g, f, x, y, w, h, t);
            default -> drawGeneric(g, f, cx, cy, r, t);
        }
    }

    /**
     * A top-down plane with its nose up. Three sines of t at different rates and phases drive
     * bank, elevator and fin, so the surfaces do not move in lockstep. span is limited by both
     * half-width and half-height so the fuselage and wings fit the box.
     */
    private static void drawPlane(GuiGraphics g, Font f, int x, int y, int w, int h, double t) {
        int cx = x + w / 2;
        int cy = y + h / 2;
        int span = Math.min(w / 2 - 14, h / 2 - 6);
        double bank = Math.sin(t * 1.3) * 4;
        double elev = Math.sin(t * 0.9 + 1) * 3;

        double flap = Math.sin(t * 0.7 + 2) * 4;
        // fuselage spine
        g.fill(cx - 4, cy - span - 6, cx + 4, cy + span + 12, METAL);
        renderOutline(g, cx - 4, cy - span - 6, 8, span * 2 + 18, GOLD_DK);
        // main wing
        g.fill(cx - span, cy - 3, cx + span, cy + 3, METAL);
        renderOutline(g, cx - span, cy - 3, span * 2, 6, GOLD_DK);
        int tilt = (int) Math.round(bank);
        // aileron deflection shown as small flap nubs
        g.fill(cx - span, cy + 3, cx - span + 20, cy + 3 + Math.abs(tilt) + 1, tilt >= 0 ? CYAN : RED);
        g.fill(cx + span - 20, cy + 3, cx + span, cy + 3 + Math.abs(tilt) + 1, tilt >= 0 ? RED : CYAN);
        // tail / stabilisers (elevator flap wag)
        g.fill(cx - 16, cy + span, cx + 16, cy + span + 4, METAL);
        g.fill(cx - 16, cy + span + 4, cx + 16, cy + span + 5 + (int) Math.round(Math.abs(elev)), CYAN);
        // vertical fin
        g.fill(cx - 1, cy + span - 2, cx + 1 + (int) Math.round(flap), cy + span + 12, CYAN);
        // nose
        g.fill(cx - 3, cy - span - 10, cx + 3, cy - span - 6, GOLD);
        center(g, f, "CONTROL SURFACES", cx, y + h - 11, DIM);
    }

    /**
     * Rotors sit on diagonals starting at -45°, which gives an X layout for n=4. Each rotor draws
     * two full blades 90° apart through its hub, from the reflected endpoint to the endpoint.
     * Adding i to the spin phase offsets each rotor so they do not look synchronised.
     */
    private static void drawRotors(GuiGraphics g, Font f, int cx, int cy, int r, int n, double t) {
        double spin = t * 7.0;
        for (int i = 0; i < n; i++) {
            double a = (Math.PI * 2 * i) / n - Math.PI / 4;
            int rx = (int) Math.round(cx + Math.cos(a) * r);
            int ry = (int) Math.round(cy + Math.sin(a) * r);
            lineT(g, cx, cy, rx, ry, GOLD_DK);
            ring(g, rx, ry, 11, DIM, 24);
            for (int b = 0; b < 2; b++) {
                double ba = spin + i + b * (Math.PI / 2);
                int bx = (int) Math.round(rx + Math.cos(ba) * 10);
                int by = (int) Math.round(ry + Math.sin(ba) * 10);
                line(g, rx - (bx - rx), ry - (by - ry), bx, by, CYAN);
            }
        }
        g.fill(cx - 3, cy - 3, cx + 3, cy + 3, GOLD);
        center(g, f, "ROTORS", cx, cy + r + 13, DIM);
    }

    /**
     * The wheel sways by ±0.5 rad with a sine of t; three rings stacked one pixel apart make a
     * thick rim.
     */
    private static void drawSteering(GuiGraphics g, Font f, int cx, int cy, int r, double t) {
        double ang = Math.sin(t * 0.8) * 0.5;
        ring(g, cx, cy, r, GOLD, 56);
        ring(g, cx, cy, r - 1, GOLD_DK, 56);
        ring(g, cx, cy, r - 2, GOLD_DK, 56);
        g.fill(cx - 7, cy - 7, cx + 7, cy + 7, METAL);
        renderOutline(g, cx - 7, cy - 7, 14, 14, GOLD_DK);
        for (int i = 0; i < 3; i++) {
            double a = ang + i * (Math.PI * 2 / 3) - Math.PI / 2;
            int sx = (int) Math.round(cx + Math.cos(a) * (r - 3));
            int sy = (int) Math.round(cy + Math.sin(a) * (r - 3));
            lineT(g, cx, cy, sx, sy, GOLD);
        }
        center(g, f, "STEERING", cx, cy + r + 4, DIM);
    }

    /**
     * tread cycles through 0..7 as t grows, and the stripes start at that offset every 8 px, so
     * the track links appear to scroll. The body and tracks are capped at 70×54 px. The turret
     * barrel swings ±0.4 rad about straight up and reaches 12 px past the hull edge.
     */
    private static void drawTank(GuiGraphics g, Font f, int x, int y, int w, int h, double t) {
        int cx = x + w / 2;
        int cy = y + h / 2;
        int tw = Math.min(w - 40, 70);
        int th = Math.min(h - 30, 54);
        int tread = (int) (t * 14) % 8;
        for (int side = 0; side < 2; side++) {
            int sx = side == 0 ? cx - tw / 2 - 10 : cx + tw / 2 - 2;
            g.fill(sx, cy - th / 2, sx + 12, cy + th / 2, METAL_DK);
            renderOutline(g, sx, cy - th / 2, 12, th, GOLD_DK);
            for (int yy = cy - th / 2 + tread; yy < cy + th / 2; yy += 8) {
                g.fill(sx, yy, sx + 12, yy + 1, GOLD_DK);
            }
        }
        g.fill(cx - tw / 2, cy - th / 2, cx + tw / 2, cy + th / 2, METAL);
        renderOutline(g, cx - tw / 2, cy - th / 2, tw, th, GOLD_DK);
        double turret = Math.sin(t * 0.5) * 0.4 - Math.PI / 2;
        ring(g, cx, cy, 12, GOLD_DK, 24);
        lineT(g, cx, cy, (int) Math.round(cx + Math.cos(turret) * (th / 2 + 12)),
                (int) Math.round(cy + Math.sin(turret) * (th / 2 + 12)), GOLD);
        center(g, f, "TRACKS", cx, y + h - 11, DIM);
    }

    /**
     * The envelope is filled one column at a time with half-height ry*sqrt(1 - i²/rx²). Example
     * rx=20, ry=10, i=12: 1-144/400=0.64, sqrt 0.8, half 8 px. wob bobs the whole body ±2 px; the
     * tail block sits at the right end and the gondola under the belly.
     */
    private static void drawAirship(GuiGraphics g, Font f, int cx, int cy, int r, double t) {
        int wob = (int) Math.round(Math.sin(t * 1.1) * 2);
        int rxw = r;
        int ryw = Math.max(8, r / 2);
        for (int i = -rxw; i <= rxw; i++) {
            double norm = 1.0 - (double) (i * i) / (rxw * rxw);
            if (norm < 0) continue;
            int half = (int) Math.round(ryw * Math.sqrt(norm));
            int px = cx + i;
            g.fill(px, cy - half + wob, px + 1, cy + half + wob, METAL);
        }
        ringEllipse(g, cx, cy + wob, rxw, ryw, GOLD_DK, 80);
        g.fill(cx + rxw - 12, cy - 7 + wob, cx + rxw, cy + 7 + wob, GOLD_DK);
        g.fill(cx - 9, cy + ryw + wob, cx + 9, cy + ryw + 6 + wob, METAL_DK);
        renderOutline(g, cx - 9, cy + ryw + wob, 18, 6, GOLD_DK);
        center(g, f, "ENVELOPE", cx, cy + ryw + 15, DIM);
    }

    /**
     * Wake lines start at cy+hh and widen with distance (half = (yy-cy)/2). wave cycles 0..9 and
     * shifts every line up, so the wake appears to flow. The hull box is capped at 64×30 px. The
     * loop above it narrows each row by one pixel per side while rising a third of a pixel per
     * step, forming a pointed bow.
     */
    private static void drawBoat(GuiGraphics g, Font f, int x, int y, int w, int h, double t) {
        int cx = x + w / 2;
        int cy = y + h / 2;
        int hw = Math.min(w - 40, 64);
        int hh = Math.min(h - 30, 30);
        int wave = (int) (t * 16) % 10;
        for (int yy = cy + hh; yy < y + h - 8; yy += 10) {
            int half = (yy - cy) / 2;
            g.fill(cx - half, yy - wave, cx + half, yy - wave + 1, dim(CYAN, 0.5));
        }
        g.fill(cx - hw / 2, cy - hh / 2, cx + hw / 2, cy + hh / 2, METAL);
        for (int i = 0; i < hw / 2; i++) {
            int yy = cy - hh / 2 - i / 3;
            g.fill(cx - hw / 2 + i, yy, cx + hw / 2 - i, yy + 1, METAL);
        }
        renderOutline(g, cx - hw / 2, cy - hh / 2, hw, hh, GOLD_DK);
        double pitch = Math.sin(t * 0.9) * 5;
        g.fill(cx - 1, cy + hh / 2, cx + 1 + (int) Math.round(pitch), cy + hh / 2 + 10, CYAN);
        center(g, f, "HULL", cx, y + h - 11, DIM);
    }

    /**
     * Fallback art: a diameter that turns with t inside a ring.
     */
    private static void drawGeneric(GuiGraphics g, Font f, int cx, int cy, int r, double t) {
        ring(g, cx, cy, r, GOLD_DK, 48);
        double a = t * 1.5;
        lineT(g, cx, cy, (int) Math.round(cx + Math.cos(a) * r), (int) Math.round(cy + Math.sin(a) * r), CYAN);
        lineT(g, cx, cy, (int) Math.round(cx - Math.cos(a) * r), (int) Math.round(cy - Math.sin(a) * r), CYAN);
        g.fill(cx - 3, cy - 3, cx + 3, cy + 3, GOLD);
        center(g, f, "CUSTOM", cx, cy + r + 8, DIM);
    }

    // ── flight-plan route map: waypoint path with a progress cursor ──
    static void drawRouteMap(GuiGraphics g, Font f, int x, int y, int w, int h, double t, boolean active) {
        // The path is demo data: seven waypoints spread evenly across the width at heights from a
        // fixed sine, not real positions. When active, prog cycles 0..1 once every 20 units of t.
        // It is split into a segment index and a fraction within that segment; segments already
        // passed are dark green, the current one amber and later ones cyan.
        g.fill(x, y, x + w, y + h, INSTR_BG);
        renderOutline(g, x, y, w, h, active ? GREEN : GOLD_DK);
        // graticule
        for (int i = 0; i <= 6; i++) {
            int gx = x + w * i / 6;
            int gy = y + h * i / 6;
            g.fill(gx, y, gx + 1, y + h, 0xFF111A22);
            g.fill(x, gy, x + w, gy + 1, 0xFF111A22);
        }
        g.drawString(f, active ? "ROUTE" : "ROUTE  ·  STANDBY", x + 6, y + 4, active ? GREEN : DIM, false);
        // demo waypoints + path
        int wp = 7;
        int px[] = new int[wp], py[] = new int[wp];
        for (int i = 0; i < wp; i++) {
            px[i] = x + 18 + (w - 36) * i / (wp - 1);
            py[i] = y + h / 2 + (int) Math.round(Math.sin(i * 0.9 + 0.3) * (h * 0.22));
        }
        double prog = active ? (t * 0.05) % 1.0 : 0;
        // Capping at wp-2 keeps seg+1 a valid index for the cursor interpolation below. Example:
        // prog 0.5 gives 0.5*6=3, so seg 3 with frac 0.
        int seg = Math.min(wp - 2, (int) (prog * (wp - 1)));
        double frac = (prog * (wp - 1)) - seg;
        for (int i = 0; i < wp - 1; i++) {
            int col = i < seg ? 0xFF2E6F56 : i == seg ? AMBER : CYAN;
            line(g, px[i], py[i], px[i + 1], py[i + 1], col);
            // Each segment is drawn twice, one pixel apart vertically, for a thicker stroke.
            line(g, px[i], py[i] + 1, px[i + 1], py[i + 1] + 1, col);
        }
        for (int i = 0; i < wp; i++) {
            g.fill(px[i] - 1, py[i] - 1, px[i] + 2, py[i] + 2, DIM);
        }
        // start / end caps
        g.fill(px[0] - 2, py[0] - 2, px[0] + 3, py[0] + 3, GREEN);
        g.fill(px[wp - 1] - 2, py[wp - 1] - 2, px[wp - 1] + 3, py[wp - 1] + 3, AMBER);
        if (active) {
            int cxp = (int) Math.round(px[seg] + (px[seg + 1] - px[seg]) * frac);
            int cyp = (int) Math.round(py[seg] + (py[seg + 1] - py[seg]) * frac);
            // pulsing ring around the cursor
            ring(g, cxp, cyp, 2 + (int) (2.0 * (0.5 + 0.5 * Math.sin(t * 6))) + 2, CYAN, 12);
            g.fill(cxp - 3, cyp - 3, cxp + 4, cyp + 4, 0xFF0A0E13);
            renderOutline(g, cxp - 3, cyp - 3, 7, 7, CYAN);
        }
    }

    // ── thrust-assist bar chart: left/right propulsion split ──
    static void drawThrustAssist(GuiGraphics g, Font f, int x, int y, int w, int h, double t, double forward, double turn, boolean active) {
        // Mixes a forward command and a turn command into left and right pod values like
        // differential thrust: turn adds 70% to the left and subtracts it from the right, and each
        // side is clamped to ±1. Example: forward 0.5, turn 1 gives left 1.2, clamped to 1, and
        // right -0.2. The body width is capped at 150 px, and the pods sit just outside it.
        g.fill(x, y, x + w, y + h, INSTR_BG);
        renderOutline(g, x, y, w, h, active ? GREEN : GOLD_DK);
        g.drawString(f, active ? "THRUST ASSIST  ·  ONLINE" : "THRUST ASSIST  ·  STANDBY", x + 6, y + 4, active ? GREEN : DIM, false);
        int cx = x + w / 2;
        int by = y + h / 2 + 6;
        int bw = Math.min(w - 90, 150);
        int bh = 18;
        // central body between the two pods
        g.fill(cx - bw / 2, by - bh / 2, cx + bw / 2, by + bh / 2, METAL);
        renderOutline(g, cx - bw / 2, by - bh / 2, bw, bh, GOLD_DK);
        // vectoring cowl above
        g.fill(cx - bw / 4, by - bh / 2 - 8, cx + bw / 4, by - bh / 2, METAL_DK);
        // differential split line
        g.fill(cx, y + 20, cx + 1, y + h - 12, dim(GOLD_DK, 0.8));
        double l = Math.max(-1, Math.min(1, forward + turn * 0.7));
        double r = Math.max(-1, Math.min(1, forward - turn * 0.7));
        // left bar
        drawPod(g, f, cx - bw / 2 - 28, by, "L", l);
        // right bar
        drawPod(g, f, cx + bw / 2 + 12, by, "R", r);
        if (active) {
            // fading plume rising above the body
            for (int i = 0; i < 6; i++) {
                // Six dots are evenly staggered in phase and rise over 34% of the height as a goes
                // 0..1. Alpha 170*(1-a) is shifted into the top byte over a fixed green, so each
                // dot fades as it climbs and then restarts at the bottom.
                double a = (t * 0.8 + i / 6.0) % 1.0;
                int py = (int) (by - bh / 2 - a * (h * 0.34));
                g.fill(cx - 1, py, cx + 2, py + 3, ((int) (170 * (1 - a)) << 24) | 0x7BD68A);
            }
        }
    }

    /**
     * A centre-zero bar 46 px tall: positive v fills cyan upward from the midline and negative v
     * fills red downward. |v|=1 fills h/2-2 = 21 px; callers pass values already clamped to ±1.
     */
    private static void drawPod(GuiGraphics g, Font f, int x, int cy, String tag, double v) {
        int h = 46;
        int bw = 14;
        int top = cy - h / 2;
        g.fill(x, top, x + bw, top + h, 0xFF05080C);
        renderOutline(g, x, top, bw, h, GOLD_DK);
        int fill = (int) Math.round(Math.abs(v) * (h / 2 - 2));
        int col = v >= 0 ? CYAN : RED;
        if (v >= 0) g.fill(x + 2, cy - fill, x + bw - 2, cy, col);
        else g.fill(x + 2, cy, x + bw - 2, cy + fill, col);
        g.fill(x, cy, x + bw, cy + 1, GOLD_DK);
        center(g, f, tag, x + bw / 2, top - 10, GOLD);
    }

    // ── animated pocket icons: a tiny glyph per profile ──
    // `active` switches the accent to cyan and starts the little motion
    // (spin/hover); inactive icons are drawn frozen.
    static void drawProfileIcon(GuiGraphics g, VccMk2CraftProfile profile,
                                int x, int y, int w, int h, double t,
                                boolean active, int col) {
        // Inactive icons get t=0 and a dimmed accent, so every animated helper below draws its
        // rest pose. The radius is half the smaller side minus 2, but never below 6. The switch
        // mirrors drawCraftGraphic's profiles, except that VTOL adds a lift chevron here.
        double tt = active ? t : 0.0;
        int accent = active ? CYAN : dim(col, 0.8);
        int cx = x + w / 2;
        int cy = y + h / 2;
        int r = Math.max(6, Math.min(w, h) / 2 - 2);
        switch (profile) {
            case AIRSHIP -> iconAirship(g, cx, cy, r, tt, col, accent);
            case MULTIROTOR -> iconRotors(g, cx, cy, r, tt, col, accent, false);
            case VTOL -> iconRotors(g, cx, cy, r, tt, col, accent, true);
            case PLANE -> iconPlane(g, cx, cy, r, tt, col, accent);
            case OTOMOBIL -> iconCar(g, cx, cy, r, tt, col, accent);
            case TANK -> iconTank(g, cx, cy, r, tt, col, accent);
            case BOAT -> iconBoat(g, cx, cy, r, tt, col, accent);
            default -> iconCustom(g, cx, cy, r, tt, col, accent);
        }
    }

    // ── airship: bobbing envelope + gondola ──
    private static void iconAirship(GuiGraphics g, int cx, int cy, int r, double t, int col, int accent) {
        // Same column-by-column ellipse fill as drawAirship, scaled down, with a ±1.5 px bob
        // rounded to whole pixels.
        int bob = (int) Math.round(Math.sin(t * 1.2) * 1.5);
        int rx = r;
        int ry = Math.max(4, r / 2);
        for (int i = -rx; i <= rx; i++) {
            double n = 1.0 - (double) (i * i) / (rx * rx);
            if (n < 0) continue;
            int half = (int) Math.round(ry * Math.sqrt(n));
            g.fill(cx + i, cy - half + bob, cx + i + 1, cy + half + bob, METAL);
        }
        ringEllipse(g, cx, cy + bob, rx, ry, col, 56);
        g.fill(cx + rx - 4, cy - 3 + bob, cx + rx, cy + 3 + bob, accent); // tail fin
        g.fill(cx - 3, cy + ry + bob, cx + 3, cy + ry + 3 + bob, dim(col, 0.7)); // gondola
    }

    // ── multirotor / vtol: quad rotors (vtol adds a lift cue) ──
    private static void iconRotors(GuiGraphics g, int cx, int cy, int r, double t, int col, int accent, boolean vtol) {
        // Four diagonal arms, each ending in a small ring with two spinning blades the length of
        // the ring radius. The hub ring is at least 3 px, so tiny icons still show a visible
        // rotor.
        double spin = t * 7.0;
        int arm = r - 2;
        int hub = Math.max(3, r / 3);
        for (int i = 0; i < 4; i++) {
            double a = (Math.PI * i) / 2 - Math.PI / 4;
            int ax = (int) Math.round(cx + Math.cos(a) * arm);
            int ay = (int) Math.round(cy + Math.sin(a) * arm);
            line(g, cx, cy, ax, ay, dim(col, 0.7));
            ring(g, ax, ay, hub, dim(col, 0.85), 14);
            for (int b = 0; b < 2; b++) {
                double ba = spin + i + b * (Math.PI / 2);
                int bx = (int) Math.round(ax + Math.cos(ba) * hub);
                int by = (int) Math.round(ay + Math.sin(ba) * hub);
                line(g, ax - (bx - ax), ay - (by - ay), bx, by, accent);
            }
        }
        g.fill(cx - 2, cy - 2, cx + 2, cy + 2, col);
        if (vtol) {
            // up-chevron above = vertical lift available
            int tip = cy - r;
            // The chevron's tip sits one pixel above the top arm's reach.
            lineT(g, cx, tip - 1, cx - 4, tip + 4, accent);
            lineT(g, cx, tip - 1, cx + 4, tip + 4, accent);
        }
    }

    // ── plane: fuselage + wings with a fluttering aileron ──
    private static void iconPlane(GuiGraphics g, int cx, int cy, int r, double t, int col, int accent) {
        // flutter uses |sin|, so the ailerons only droop down, 0 to 3 px, never up.
        int span = r - 1;
        int flutter = (int) Math.round(Math.abs(Math.sin(t * 1.3)) * 3);
        g.fill(cx - 2, cy - span - 1, cx + 2, cy + span + 2, METAL); // fuselage
        renderOutline(g, cx - 2, cy - span - 1, 4, span * 2 + 3, dim(col, 0.7));
        g.fill(cx - span, cy - 2, cx + span, cy + 2, METAL); // wings
        renderOutline(g, cx - span, cy - 2, span * 2, 4, dim(col, 0.7));
        g.fill(cx - span, cy + 2, cx - span + 5, cy + 3 + flutter, accent); // aileron L
        g.fill(cx + span - 5, cy + 2, cx + span, cy + 3 + flutter, accent); // aileron R
        g.fill(cx - 5, cy + span - 2, cx + 5, cy + span + 1, METAL); // tail plane
        g.fill(cx - 2, cy - span - 3, cx + 2, cy - span - 1, col); // nose
    }

    // ── otomobil: boxy car with steering front wheels ──
    private static void iconCar(GuiGraphics g, int cx, int cy, int r, double t, int col, int accent) {
        // Both wheels with dys < 0 (the top pair) are shifted sideways by the wag, which shows
        // steering on the front axle; the rear pair stays fixed.
        double wag = Math.sin(t * 0.9) * 2;
        int bw = Math.max(5, r - 2);
        int bh = r;
        g.fill(cx - bw, cy - bh, cx + bw, cy + bh, METAL); // body
        renderOutline(g, cx - bw, cy - bh, bw * 2, bh * 2, col);
        g.fill(cx - bw + 2, cy - bh + 3, cx + bw - 2, cy - 1, dim(accent, 0.7)); // cabin
        // wheels (4 corners)
        for (int dxs = -1; dxs <= 1; dxs += 2) for (int dys = -1; dys <= 1; dys += 2) {
            int wx = cx + dxs * bw, wy = cy + dys * (bh - 3);
            g.fill(wx - 2 + (dys < 0 ? (int) Math.round(wag) : 0), wy - 3,
                   wx + 2 + (dys < 0 ? (int) Math.round(wag) : 0), wy + 3, METAL_DK);
            renderOutline(g, wx - 2 + (dys < 0 ? (int) Math.round(wag) : 0), wy - 3, 4, 6, dim(col, 0.7));
        }
    }

    // ── tank: hull with moving tread links and a turret gun ──
    private static void iconTank(GuiGraphics g, int cx, int cy, int r, double t, int col, int accent) {
        // Same scrolling-stripe trick as drawTank with a 6 px period. The hull is inset 2 px from
        // the track ends, and the gun follows the same ±0.4 rad sweep about straight up.
        int hw = Math.max(4, r - 4);
        int hh = r;
        int tread = (int) (t * 12) % 6;
        for (int s = -1; s <= 1; s += 2) { // left/right tracks
            int tx = s < 0 ? cx - hw - 5 : cx + hw - 1;
            g.fill(tx, cy - hh, tx + 6, cy + hh, METAL_DK);
            renderOutline(g, tx, cy - hh, 6, hh * 2, dim(col, 0.7));
            for (int yy = cy - hh + tread; yy < cy + hh; yy += 6) g.fill(tx, yy, tx + 6, yy + 1, dim(col, 0.6));
        }
        g.fill(cx - hw, cy - hh + 2, cx + hw, cy + hh - 2, METAL); // hull
        renderOutline(g, cx - hw, cy - hh + 2, hw * 2, hh * 2 - 4, col);
        double ta = Math.sin(t * 0.5) * 0.4 - Math.PI / 2; // turret + gun
        ring(g, cx, cy, Math.max(3, r / 3), dim(col, 0.8), 16);
        lineT(g, cx, cy, (int) Math.round(cx + Math.cos(ta) * (hh + 2)),
                (int) Math.round(cy + Math.sin(ta) * (hh + 2)), accent);
    }

    // ── boat: hull with a rippling wake + mast ──
    private static void iconBoat(GuiGraphics g, int cx, int cy, int r, double t, int col, int accent) {
        // Rows above centre (i < 0) are narrowed in proportion to their distance, up to hw/1.6 at
        // the bow. Example hw=8, hh=10, i=-10: 80/10/1.6=5, leaving a 6 px wide row. Rows at or
        // below centre are full width.
        int hw = Math.max(4, r - 2);
        int hh = r;
        // hull: tapers towards the bow (top)
        for (int i = -hh; i <= hh; i++) {
            int taper = i < 0 ? (int) ((double) (-i * hw) / hh / 1.6) : 0;
            g.fill(cx - hw + taper, cy + i, cx + hw - taper, cy + i + 1, METAL);
        }
        g.fill(cx - 1, cy - hh - 2, cx + 1, cy - hh, col); // mast
        renderOutline(g, cx - hw, cy - hh, hw * 2, hh * 2, dim(col, 0.7));
        // wake lines at the stern, rippling with t
        int wob = (int) (t * 14) % 8;
        for (int yy = cy + hh; yy < cy + hh + r; yy += 6) {
            int span = (yy - cy) / 2;
            g.fill(cx - span, yy - wob, cx + span, yy - wob + 1, dim(accent, 0.6));
        }
        // rudder wag at the stern
        g.fill(cx - 1, cy + hh, cx + 1 + (int) Math.round(Math.sin(t * 0.9) * 3), cy + hh + 4, accent);
    }

    // ── custom: orbiting gyro ──
    private static void iconCustom(GuiGraphics g, int cx, int cy, int r, double t, int col, int accent) {
        // Two opposite arms rotate with t, and a dimmer third arm sits about 90° ahead of them.
        ring(g, cx, cy, r - 1, dim(col, 0.6), 32);
        double a = t * 1.4;
        lineT(g, cx, cy, (int) Math.round(cx + Math.cos(a) * (r - 2)),
                (int) Math.round(cy + Math.sin(a) * (r - 2)), accent);
        lineT(g, cx, cy, (int) Math.round(cx - Math.cos(a) * (r - 2)),
                (int) Math.round(cy - Math.sin(a) * (r - 2)), accent);
        lineT(g, cx, cy, (int) Math.round(cx + Math.cos(a + 1.57) * (r - 2)),
                (int) Math.round(cy + Math.sin(a + 1.57) * (r - 2)), dim(accent, 0.7));
        g.fill(cx - 2, cy - 2, cx + 2, cy + 2, col);
    }

    /**
     * Centres text on cx using half the font width, rounded down by integer division.
     */
    private static void center(GuiGraphics g, Font f, String s, int cx, int y, int c) {
        g.drawString(f, s, cx - f.width(s) / 2, y, c, false);
    }

    /**
     * The four one-pixel edges lie inside the box, covering columns x..x+w-1 and rows y..y+h-1, so
     * an outline never grows the box it frames.
     */
    private static void renderOutline(GuiGraphics g, int x, int y, int w, int h, int c) {
        g.fill(x, y, x + w, y + 1, c);
        g.fill(x, y + h - 1, x + w, y + h, c);
        g.fill(x, y, x + 1, y + h, c);
        g.fill(x + w - 1, y, x + w, y + h, c);
    }

    /**
     * Limits a value to the closed range 0..1 for positions and fills that must stay inside their
     * track.
     */
    static double clamp01(double v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

}
