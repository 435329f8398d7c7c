/*
 * Draws the wait-for overlay for a list of stalls. For each stall it looks up every train's point
 * through a Locator, fits a circle around the located trains, and skips the stall if that circle
 * is well off the area. It then draws a crawling ring for a circular wait, one bowed or straight
 * arrow per waitsOn entry with its points clamped inside the area, a marker on the blocking train,
 * and an optional label chip. arrowPath, enclose and bowSign are pure helpers that only do the
 * geometry for the drawing steps.
 */
package com.alsator.train.map;

import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Shapes;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;
import com.alsator.train.smart.TrainIntel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The wait-for overlay's art: arrows that run from each waiting train to the train it waits on, a
 * dashed ring around a circular wait, and an optional label per stall.
 *
 * <p>Everything takes a {@link PanelSurface} that says which buffer the glyphs land in and a
 * {@link Rect} that says where.
 */
public final class WaitForArt {

    /**
     * All members are static, so no instances are made.
     */
    private WaitForArt() {
    }

    /** How far each arrow end pulls back from its train, before scaling. */
    private static final float GAP = 8f;
    /** How far an arrow in a circular wait is bowed sideways, before scaling. */
    private static final float BOW = 9f;
    /** Number of dashes in a circular-wait ring. */
    private static final int RING_DASHES = 11;
    private static final float TAU = 6.2831855f;

    /**
     * Draws every stall in the list.
     *
     * @param out the surface to rasterise into
     * @param area the rectangle on that output that the picture is allowed to fill
     * @param stalls stalls to draw
     * @param where position lookup for a train id in the coordinate space of `area`
     * @param phase time value driving the ring's dash crawl
     * @param mapScale multiplier for stroke weight and sizes, floored at 0.35
     * @param withLabels whether to label each stall
     */
    public static void draw(PanelSurface out, Rect area, List<TrainIntel.Stall> stalls, Locator where,
            float phase, float mapScale, boolean withLabels) {
        if (area == null || area.isEmpty() || stalls == null || stalls.isEmpty()) return;
        // The scale is floored once here, so every size below is at least 0.35 of its base value.
        for (TrainIntel.Stall s : stalls) draw(out, area, s, where, phase, Math.max(0.35f, mapScale),
                withLabels);
    }

    private static void draw(PanelSurface out, Rect area, TrainIntel.Stall stall, Locator where,
            float phase, float scale, boolean withLabel) {
        // pull the trains we know a position for; a stall missing one is drawn from what remains
        Map<UUID, float[]> at = new HashMap<>();
        List<float[]> found = new ArrayList<>();
        for (UUID id : stall.trains) {
            float[] p = where.at(id);
            if (p != null) {
                at.put(id, p);
                found.add(p);
            }
        }
        // Two located trains are needed to draw anything, and this also keeps enclose from
        // dividing by zero.
        if (found.size() < 2) return;

        float[] pts = new float[found.size() * 2];
        for (int i = 0; i < found.size(); i++) {
            pts[i * 2] = found.get(i)[0];
            pts[i * 2 + 1] = found.get(i)[1];
        }
        float[] c = new float[3];
        // c receives the centre x, centre y and radius.
        enclose(pts, found.size(), c);
        // skip stalls whose enclosing circle lies well outside the area
        float slack = c[2] + 40f;
        if (c[0] < area.x - slack || c[0] > area.right() + slack) return;
        if (c[1] < area.y - slack || c[1] > area.bottom() + slack) return;

        int ink = stall.circular ? 0xFFFF5A47 : 0xFFFBBF24;
        // This one size is both the arrowhead length and the clamp inset, and it is 5.4 at scale
        // 1.
        float radius = Math.max(4.6f, 5.4f * scale);
        // Arrow points are clamped to stay inside the area by an arrowhead's size plus a pixel.
        float insetX = area.x + radius + 1f;
        float outX = area.right() - radius - 1f;
        float insetY = area.y + radius + 1f;
        float outY = area.bottom() - radius - 1f;

        // ring radius: a margin past the trains, but kept inside the area
        float ringRadius = Math.min(c[2] + 13f * scale, Math.min(Math.min(c[0] - area.x,
                area.right() - c[0]), Math.min(c[1] - area.y, area.bottom() - c[1])) - 2f * scale);

        // The ring is drawn only with more than 5 * scale clearance past the trains, so the 18 in
        // the example above (less than 35) draws no ring.
        if (stall.circular && ringRadius > c[2] + 5f * scale) {
            drawRing(out, c[0], c[1], ringRadius, scale, phase, ink);
        }

        // Stroke width, with a floor of 1.6 at small scales.
        float grit = Math.max(1.6f, 2.1f * scale);
        float[] arrow = new float[6];
        for (Map.Entry<UUID, UUID> e : stall.waitsOn.entrySet()) {
            float[] from = at.get(e.getKey());
            float[] to = at.get(e.getValue());
            // An edge with an unlocated end is skipped, while the rest of the stall still draws.
            if (from == null || to == null) continue;
            // arrows in a circular wait bow to the side chosen from the chord and the centre
            float bow = stall.circular ? BOW * scale * bowSign(from, to, c) : 0f;
            int n = arrowPath(from[0], from[1], to[0], to[1], bow, GAP * scale, arrow);
            // Only the n points that were written are clamped, so the third slot is left alone for
            // a two-point arrow.
            for (int i = 0; i < n; i++) {
                arrow[i * 2] = clamp(arrow[i * 2], insetX, outX);
                arrow[i * 2 + 1] = clamp(arrow[i * 2 + 1], insetY, outY);
            }
            // This darker stroke is two units wider and drawn first, so it shows as a border
            // around the coloured line.
            Shapes.polyline(out, arrow, n, grit + 2f, Tokens.alpha(0xFF0A0B0E, 0.85f));
            Shapes.polyline(out, arrow, n, grit, ink);
            // The head is drawn from the clamped points, so it points along the clamped last
            // segment.
            head(out, arrow, n, radius, ink);
        }

        // label anchor: above the stall, or just above the train causing it
        float lx = c[0];
        // Uses whichever is higher on screen, the top of the ring or the top of the enclosing
        // circle plus 6 * scale.
        float ly = c[1] - Math.max(ringRadius, c[2] + 6f * scale);
        if (!stall.circular) {
            // If the cause has no located position, the label keeps the stall's centre anchor.
            float[] blame = at.get(stall.cause());
            if (blame != null) {
                lx = blame[0];
                ly = blame[1] - 9f * scale;
                // ring the blocking train unless the stall marks its cause unhealthy
                if (!stall.causeUnhealthy) {
                    // Clamped like the arrow points so the marker stays inside the area.
                    float bx = clamp(blame[0], insetX, outX);
                    float by = clamp(blame[1], insetY, outY);
                    Shapes.circle(out, bx, by, 8f * scale, Tokens.alpha(ink, 0.20f));
                    Shapes.arc(out, bx, by, 7f * scale, Math.max(1.4f, 1.8f * scale),
                            0f, TAU, ink);
                }
            }
        }
        if (withLabel) {
            label(out, area, stall, lx, ly, scale, ink);
        }
    }

    /** Clamps v into [lo, hi], or returns the midpoint when the range is empty. */
    private static float clamp(float v, float lo, float hi) {
        // With lo 10 and hi 6 the result is 8, whatever v is.
        return lo > hi ? (lo + hi) * 0.5f : Math.max(lo, Math.min(v, hi));
    }

    /** The crawling dashed ring around a circular wait. */
    private static void drawRing(PanelSurface out, float cx, float cy, float r, float scale,
            float phase, int ink) {
        Shapes.circle(out, cx, cy, r, Tokens.alpha(0xFF0A0B0E, 0.22f));
        Shapes.circle(out, cx, cy, r, Tokens.alpha(ink, 0.05f));
        // crawl the ring by offsetting where the dashes start; dashes are spaced TAU / RING_DASHES apart
        float spin = phase * 0.6f;
        for (int i = 0; i < RING_DASHES; i++) {
            Shapes.arc(out, cx, cy, r, Math.max(1.6f, 2.1f * scale), spin + i * 0.5711987f,
                    0.3141593f, ink);
        }
    }

    /** What is waiting, and for how long. */
    private static void label(PanelSurface out, Rect area, TrainIntel.Stall stall, float x, float y,
            float scale, int ink) {
        String word = TrainIntel.duration(stall.longestHold / 20f);
        String text;
        if (stall.circular) {
            text = stall.trains.size() + " trains deadlocked  .  " + word;
        } else {
            // One train counts as the one the others are behind, so 3 trains read "2 trains held
            // behind", and the count never drops below 1.
            int behind = Math.max(1, stall.trains.size() - 1);
            // The last name in the list is the one shown, and an empty list falls back to "a
            // train".
            String who = stall.names.isEmpty() ? "a train" : stall.names.get(stall.names.size() - 1);
            text = behind + (behind == 1 ? " train held behind " : " trains held behind ") + who
                    + "  .  " + word;
        }

        float em = 0.75f;
        float h = Text.lineHeight(em);
        float w = out.textWidth(text, em);
        // Label text is never truncated, so a chip that would not fit is left out completely.
        if (w + 12f > area.w) return; // too wide for the area

        // The chip goes above the anchor when there is room, otherwise below it, and is then
        // clamped vertically inside the area.
        float ty = y - h - 6f * scale;
        if (ty < area.y + 3f) ty = y + 12f * scale;
        ty = Math.max(area.y + 3f, Math.min(ty, area.bottom() - h - 3f));
        // Centred on x and kept 5 units inside each side.
        float tx = Math.max(area.x + 5f, Math.min(x - w * 0.5f, area.right() - w - 5f));

        // Pads the text by 5 on each side, 3 above and 2 below.
        Rect chip = new Rect(tx - 5f, ty - 3f, w + 10f, h + 5f);
        Shapes.roundedRect(out, chip, 3f, 0xFF1E222B);
        Shapes.roundedRectOutline(out, chip, 3f, 1f, Tokens.alpha(ink, 0.5f));
        out.text(text, tx, ty, Tokens.alpha(ink, 0.95f), em);
    }

    // --- pure geometry ---------------------------------------------------------------------------

    /**
     * Writes the points of an arrow from (x0,y0) to (x1,y1) into `out` as x,y pairs, with the
     * middle point pushed sideways along (-dy, dx) by `bow` (0 draws a straight line).
     * Returns the number of POINTS written: 2 when the endpoints coincide, 3 otherwise.
     *
     * <p>Both endpoints pull back from the trains by {@code gap}, capped at 40% of the chord.
     */
    public static int arrowPath(float x0, float y0, float x1, float y1, float bow, float gap,
            float[] out) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // The two points are written without any pull-back.
        if (len < 0.001f) { // two trains stacked: no direction to pull back along
            out[0] = x0;
            out[1] = y0;
            out[2] = x1;
            out[3] = y1;
            return 2;
        }
        float ux = dx / len;
        float uy = dy / len;
        // Capping at 40% keeps the two ends from crossing: a chord of 15 with gap 8 pulls each end
        // back 6, leaving 3 between them.
        float pull = Math.min(gap, len * 0.4f);
        float ax = x0 + ux * pull;
        float ay = y0 + uy * pull;
        float bx = x1 - ux * pull;
        float by = y1 - uy * pull;
        out[0] = ax;
        out[1] = ay;
        // (-uy, ux) is the chord's perpendicular, so for a left-to-right chord (ux 1, uy 0) and
        // bow 9 the middle point moves 9 down in y.
        out[2] = (ax + bx) * 0.5f + -uy * bow;
        out[3] = (ay + by) * 0.5f + ux * bow;
        out[4] = bx;
        out[5] = by;
        return 3;
    }

    /** Centroid and radius of an enclosing circle, good enough to place a ring around the trains. */
    public static void enclose(float[] pts, int n, float[] out) {
        // The centre is the mean of the points and the radius is the largest distance from it, so
        // every point lies inside, but the circle is not the smallest one possible. n must be at
        // least 1.
        float cx = 0;
        float cy = 0;
        for (int i = 0; i < n; i++) {
            cx += pts[i * 2];
            cy += pts[i * 2 + 1];
        }
        cx /= n;
        cy /= n;
        float r = 0;
        for (int i = 0; i < n; i++) {
            r = Math.max(r, (float) Math.hypot(pts[i * 2] - cx, pts[i * 2 + 1] - cy));
        }
        out[0] = cx;
        out[1] = cy;
        out[2] = r;
    }

    /**
     * +1 or -1: the side an arrow bows to, from the sign of the cross product of the chord and the
     * chord midpoint's offset from the centre. A midpoint within a unit of the centre gives +1.
     */
    private static float bowSign(float[] from, float[] to, float[] c) {
        float mx = (from[0] + to[0]) * 0.5f - c[0];
        float my = (from[1] + to[1]) * 0.5f - c[1];
        // Very near the centre the direction is unreliable, so the sign is fixed.
        if (mx * mx + my * my < 1f) return 1f;
        // A zero cross product, when the midpoint lies on the chord's own line, also gives +1.
        return Math.signum((to[0] - from[0]) * my - (to[1] - from[1]) * mx) >= 0f ? 1f : -1f;
    }

    /** A triangular arrowhead pointing along the last segment of the polyline. */
    private static void head(PanelSurface out, float[] pts, int n, float size, int colour) {
        // Needs at least two points, and a two-point arrow from stacked trains has zero length, so
        // it gets no head.
        float ex = pts[(n - 1) * 2];
        float ey = pts[(n - 1) * 2 + 1];
        float tx = ex - pts[(n - 2) * 2];
        float ty = ey - pts[(n - 2) * 2 + 1];
        float len = (float) Math.sqrt(tx * tx + ty * ty);
        if (len < 0.001f) return;
        tx /= len;
        ty /= len;
        float px = -ty;
        float py = tx;
        // The tip sits on the endpoint, and the base is size back along the segment with a
        // half-width of 0.62 * size.
        out.tri(ex, ey, colour, ex - tx * size + px * size * 0.62f,
                ey - ty * size + py * size * 0.62f, colour,
                ex - tx * size - px * size * 0.62f, ey - ty * size - py * size * 0.62f, colour);
    }

    /** Resolves a train id to a point in whatever space the caller is drawing into. */
    @FunctionalInterface
    public interface Locator {
        /**
         * A null result means the position is unknown, and draw then leaves that train out.
         */
        float[] at(UUID id);
    }
}
