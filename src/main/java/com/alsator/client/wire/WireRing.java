/*
 * Computes, without touching the game classes, where the hub, each panel, the dotted wire runs and
 * the hint sit for a given screen size, and paints them through a WireCanvas. Frame.of fixes the
 * ellipse once, and every box, dot and pick is then derived from it and each Panel's angle. pick
 * maps a cursor offset from the centre to a panel index, or -1 for the hub. draw uses that same
 * index to highlight one piece: -1 lights the hub, and an index lights that panel. The small box
 * helpers repeat drawPanel's offsets, so the two must change together.
 */
package com.alsator.client.wire;

import com.alsator.power.WireTension;

import java.util.List;
import java.util.Locale;

/**
 * The ring's arithmetic and painting, with the Minecraft classes kept out of it:
 * where each panel and the hub sit, which panel an aim picks, and how they are
 * drawn on a {@link WireCanvas}.
 *
 * <p>The ring is one wire run per panel, out from the hub to the ellipse,
 * dotted on the way out.</p>
 */
public final class WireRing {

    /**
     * Fixed height of every panel; the layout and pip offsets below are measured against it.
     */
    public static final int PANEL_H = 34;
    /** Smallest width a panel gets. */
    public static final int PANEL_MIN_W = 76;

    public static final double MIN_GAP = Math.toRadians(40);

    /** Distance of the hint line above the bottom of the screen. */
    public static final int HINT_FROM_BOTTOM = 34;
    /** Room kept free below the lowest panel. */
    public static final int PANEL_FLOOR = 40;
    /** Horizontal distance from one pip to the next. */
    public static final int PIP_PITCH = 10;

    /**
     * Opaque ARGB colours; bevel and pips switch between pairs of them depending on the hot or lit
     * state.
     */
    public static final int OUTLINE = 0xFF000000;
    public static final int HIGHLIGHT = 0xFFFFFFFF;
    public static final int FACE = 0xFFC6C6C6;
    public static final int FACE_HOT = 0xFFD8D8D8;
    public static final int RECESSED = 0xFF8B8B8B;
    public static final int SHADOW = 0xFF555555;
    public static final int LABEL = 0xFF404040;
    public static final int HINT = 0xFFFFFFFF;

    /**
     * Translation keys; levelKey builds the per-level keys from the same prefix.
     */
    public static final String SPAN_KEY = "create_stats.wire_tension.span";
    public static final String ALL_KEY = "create_stats.wire_tension.all";
    public static final String MIXED_KEY = "create_stats.wire_tension.mixed";
    public static final String HINT_KEY = "create_stats.wire_tension.hint";

    private WireRing() {}

    public static String levelKey(WireTension tension) {
        // Relies on tension.key() giving the suffix, so the levels share the wire_tension prefix.
        return "create_stats.wire_tension." + tension.key();
    }

    /** The span rounded to a whole number and the sag over it to one decimal. */
    public static Object[] spanArgs(double meters, WireTension tension) {
        // Locale.ROOT keeps a dot as the decimal mark for every player; 12.4 m gives "12" plus the
        // sag over 12.4 formatted to one decimal.
        return new Object[] {
                String.format(Locale.ROOT, "%.0f", meters),
                String.format(Locale.ROOT, "%.1f", tension.sagOver(meters))
        };
    }

    /**
     * What one panel shows: the tension colour, the level label and the span
     * text, the lit pip {@code pip} out of {@code pips}, and the panel's angle
     * on the ring.
     */
    public record Panel(int[] swatch, String level, String span, int pip, int pips, double angle) {
    }

    /** The oval the hub sits in and the panels walk around, laid out once a screen size is known. */
    public record Frame(int width, int height, int cx, int cy, int rx, int ry) {

        /**
         * With 427×240, ry = max(50, min(84, 120−34−12 = 74)) = 74 and rx = max(74, min(125,
         * 213−50 = 163)) = 125; on a 150-high screen ry bottoms out at 50 even though that crowds
         * the panels.
         */
        public static Frame of(int width, int height) {
            // Vertical radius, kept between 50 and 84 and clear of a panel's height.
            int ry = Math.max(50, Math.min(84, height / 2 - PANEL_H - 12));
            // Panels are wider than tall, so the orbit may stretch sideways.
            int rx = Math.max(ry, Math.min((int) (ry * 1.7), width / 2 - 50));
            return new Frame(width, height, width / 2, height / 2, rx, ry);
        }

        /**
         * Angle 0 lies right of centre, and because screen y grows downward, positive angles turn
         * clockwise on screen.
         */
        public int ax(double a) {
            return (int) Math.round(cx + Math.cos(a) * rx);
        }

        public int ay(double a) {
            return (int) Math.round(cy + Math.sin(a) * ry);
        }
    }

    public static final int HUB_RADIUS = 24;
    public static final int HUB_H = 30;

    /**
     * A panel's width: room for the swatch and level, or for the span, plus
     * padding, but never below {@link #PANEL_MIN_W}.
     */
    public static int panelWidth(WireCanvas canvas, String level, String span) {
        // The 10 covers the swatch column and the 4 the gap after the level. With a level 30 wide
        // and a span 50 wide, max(44, 50) + 12 = 62, which is raised to 76.
        return Math.max(PANEL_MIN_W, Math.max(10 + canvas.width(level) + 4, canvas.width(span)) + 12);
    }

    /**
     * Where a panel at this angle goes: centred on its point of the ellipse,
     * clamped to stay on screen and above the floor.
     */
    public static int[] panelBox(WireCanvas canvas, Frame frame, Panel panel) {
        int w = panelWidth(canvas, panel.level(), panel.span());
        int x = frame.ax(panel.angle()) - w / 2;
        // Keeps a 4-pixel margin on both sides; if the panel is wider than the screen minus 8, the
        // outer max wins and the panel pins to the left edge.
        x = Math.max(4, Math.min(frame.width() - w - 4, x));
        int y = frame.ay(panel.angle()) - PANEL_H / 2;
        // The lower bound leaves PANEL_FLOOR free so panels stay above the hint line, which sits
        // HINT_FROM_BOTTOM up.
        y = Math.max(4, Math.min(frame.height() - PANEL_H - PANEL_FLOOR, y));
        return new int[] {x, y, w, PANEL_H};
    }

    /** The hub in the middle, wide enough for the wider of its two lines. */
    public static int[] hubBox(WireCanvas canvas, Frame frame, String title, String links) {
        // Centred on the frame centre, with 14 pixels of padding across both sides; the height
        // stays fixed at HUB_H.
        int w = Math.max(canvas.width(title), canvas.width(links)) + 14;
        return new int[] {frame.cx() - w / 2, frame.cy() - HUB_H / 2, w, HUB_H};
    }

    /** The hint line, centred near the bottom of the screen. */
    public static int[] hintBox(WireCanvas canvas, Frame frame, String text) {
        int w = canvas.width(text);
        // A height of 8 is the text line height used for every text box here.
        return new int[] {frame.cx() - w / 2, frame.height() - HINT_FROM_BOTTOM, w, 8};
    }

    // Where each piece of a panel lands, measured from the panel's own corner.

    public static int[] swatchBox(int[] panel) {
        // Matches the outline square drawPanel paints at +5..+12.
        return new int[] {panel[0] + 5, panel[1] + 5, 7, 7};
    }

    public static int[] levelBox(WireCanvas canvas, int[] panel, String level) {
        return new int[] {panel[0] + 15, panel[1] + 5, canvas.width(level), 8};
    }

    public static int[] spanBox(WireCanvas canvas, int[] panel, String span) {
        return new int[] {panel[0] + 6, panel[1] + 15, canvas.width(span), 8};
    }

    public static int[] pipsBox(int[] panel, int pips) {
        // A pitch of 10 with 8-wide pips means the last pip ends 2 short of the pitch, so 3 pips
        // span 28.
        return new int[] {panel[0] + 6, panel[1] + PANEL_H - 8, pips * PIP_PITCH - 2, 4};
    }

    /** Dots every four pixels from the hub out towards a panel, skipping the first three. */
    public static int[][] dots(Frame frame, double angle) {
        int cx = frame.cx();
        int cy = frame.cy();
        int ax = frame.ax(angle);
        int ay = frame.ay(angle);
        // From (200,120) to (300,120), the distance is 100, giving steps = 25; i runs 3..24 for 22
        // dots from 12 to 96 pixels out, and the panel point itself is never dotted.
        int steps = (int) (Math.hypot(ax - cx, ay - cy) / 4.0);
        // When the panel point lies within 12 pixels of the centre, steps < 3 and the array is
        // empty instead of negative-sized.
        int[][] out = new int[Math.max(0, steps - 3)][];
        for (int i = 3; i < steps; i++) {
            int x = (int) Math.round(cx + (double) (ax - cx) * i / steps);
            int y = (int) Math.round(cy + (double) (ay - cy) * i / steps);
            out[i - 3] = new int[] {x, y};
        }
        return out;
    }

    /**
     * The panel a cursor offset from the hub's centre reaches: nearest by angle
     * around the hub, and only once the cursor has left the hub — inside it
     * there is no direction yet, only the dead zone.
     */
    public static int pick(Frame frame, List<Panel> panels, int dx, int dy) {
        // Comparing squares avoids a square root; a radius of 24 covers offsets up to 24 in any
        // direction.
        if (dx * dx + dy * dy <= HUB_RADIUS * HUB_RADIUS || panels.isEmpty()) {
            return -1;
        }
        // Dividing by the radii measures the aim in the ellipse's own parameter, the same angle ax
        // and ay take; dx = rx, dy = ry gives π/4, where a panel at π/4 is drawn.
        double aim = Math.atan2((double) dy / frame.ry(), (double) dx / frame.rx());
        int best = -1;
        double nearest = Double.MAX_VALUE;
        for (int i = 0; i < panels.size(); i++) {
            double away = WireRingLayout.between(aim, panels.get(i).angle());
            // A strict comparison means that on a tie the lower index wins.
            if (away < nearest) {
                nearest = away;
                best = i;
            }
        }
        return best;
    }

    public static void draw(WireCanvas canvas, Frame frame, List<Panel> panels, String title, String links,
            String hint, int hot) {
        // Wires are drawn first so the panels and the hub paint over their inner ends; each dot
        // gets a dark pixel down-right, then a light one.
        for (Panel panel : panels) {
            for (int[] dot : dots(frame, panel.angle())) {
                canvas.fill(dot[0] + 1, dot[1] + 1, dot[0] + 2, dot[1] + 2, OUTLINE);
                canvas.fill(dot[0], dot[1], dot[0] + 1, dot[1] + 1, HIGHLIGHT);
            }
        }

        for (int i = 0; i < panels.size(); i++) {
            drawPanel(canvas, frame, panels.get(i), i == hot);
        }

        int[] hub = WireRing.hubBox(canvas, frame, title, links);
        // The hub only looks hot when no panel is picked.
        WireRing.bevel(canvas, hub[0], hub[1], hub[2], hub[3], hot == -1);
        canvas.text(title, frame.cx() - canvas.width(title) / 2, hub[1] + 5, LABEL);
        canvas.text(links, frame.cx() - canvas.width(links) / 2, hub[1] + 16, LABEL);

        int[] hintBox = WireRing.hintBox(canvas, frame, hint);
        canvas.shadowText(hint, hintBox[0], hintBox[1], HINT);
    }

    private static void drawPanel(WireCanvas canvas, Frame frame, Panel panel, boolean hot) {
        int[] box = WireRing.panelBox(canvas, frame, panel);
        WireRing.bevel(canvas, box[0], box[1], box[2], box[3], hot);

        // Expects at least three channel values, each 0–255, packed as opaque RGB.
        int swatch = 0xFF000000 | panel.swatch()[0] << 16 | panel.swatch()[1] << 8 | panel.swatch()[2];
        canvas.fill(box[0] + 5, box[1] + 5, box[0] + 12, box[1] + 12, OUTLINE);
        canvas.fill(box[0] + 6, box[1] + 6, box[0] + 11, box[1] + 11, swatch);

        canvas.text(panel.level(), box[0] + 15, box[1] + 5, LABEL);
        canvas.text(panel.span(), box[0] + 6, box[1] + 15, LABEL);
        pips(canvas, box[0] + 6, box[1] + PANEL_H - 8, panel.pip(), panel.pips());
    }

    /** A row of {@code total} pips, the one at {@code at} lit. */
    public static void pips(WireCanvas canvas, int x, int y, int at, int total) {
        // An at value outside 0..total−1 leaves every pip unlit.
        for (int i = 0; i < total; i++) {
            int px = x + i * PIP_PITCH;
            boolean here = i == at;
            canvas.fill(px, y, px + 8, y + 4, here ? OUTLINE : SHADOW);
            canvas.fill(px + 1, y + 1, px + 7, y + 3, here ? HIGHLIGHT : RECESSED);
        }
    }

    public static void bevel(WireCanvas canvas, int x, int y, int w, int h, boolean hot) {
        // The outer fill becomes the border once the face covers all but one pixel, and it turns
        // light when hot; the top and left highlights come next, and the bottom and right shadows
        // last so they overlap the corners.
        canvas.fill(x, y, x + w, y + h, hot ? HIGHLIGHT : OUTLINE);
        canvas.fill(x + 1, y + 1, x + w - 1, y + h - 1, hot ? FACE_HOT : FACE);
        canvas.fill(x + 1, y + 1, x + w - 1, y + 2, HIGHLIGHT);
        canvas.fill(x + 1, y + 1, x + 2, y + h - 1, HIGHLIGHT);
        canvas.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, SHADOW);
        canvas.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, SHADOW);
    }
}
