/*
 * Turns a Scene into flat coloured quads over a path, with no renderer involved. paint() walks the
 * spline samples to emit edge lines and a moving centre dash, then hands off to hatching, stop
 * bays, arrows and limit digits. Sample-indexed arrays (height, level, flow) are read by sample
 * index, and arc-length positions go through at() and height() to land on the surface. Every quad
 * goes to the Sink as four corners and an ARGB colour. Each kind of mark gets its own small lift
 * above the road.
 */
package com.alsator.surveyor.core;

import java.util.List;

/**
 * The road surface markings, as flat quads laid along a {@link PathSpline}:
 * edge lines, a dashed centre line, hatched red runs, stop bays, direction
 * arrows and painted speed limits.
 *
 * <p>This class turns the {@link Scene} into quads and hands each one to a
 * {@link Sink}, so the geometry can be built without a renderer.
 */
public final class RoadPaint {

    /** How far above the road surface the marks are meant to ride. */
    public static final float LIFT = 0.035f;

    /** Marks are only laid within this distance (blocks) of the camera. */
    public static final double NEAR = 48.0;

    /** One arrow per this many blocks. */
    public static final double ARROW_EVERY = 16.0;

    static final double EDGE_W = 0.14;     // boundary line width
    static final double DASH_W = 0.14;     // centre divider width
    static final double BAR_W = 0.32;
    static final double BAY_W = 0.10;
    static final double CELL = 0.24;       // one cell of the limit digits
    /**
     * Stripes start every HATCH_PITCH blocks, the first HATCH_W of each is filled, and the far
     * edge is pushed HATCH_LEAN blocks along the path to slant it.
     */
    static final double HATCH_PITCH = 1.0;
    static final double HATCH_W = 0.45;    // filled part of each stripe
    static final double HATCH_LEAN = 1.2;  // blocks the stripe leans over
    static final int WHITE = 0xf2f2ee;
    static final int YELLOW = 0xf2c94c;
    static final int AMBER = 0xffaa00;
    static final int RED = 0xe03a2a;
    static final int GREY = 0x9a9a9a;

    /** Receives one quad: four corners and an ARGB colour. */
    public interface Sink {
        void quad(float x0, float y0, float z0, float x1, float y1, float z1,
                  float x2, float y2, float z2, float x3, float y3, float z3, int argb);
    }

    /** Everything the painter needs, gathered before the buffer is touched. */
    public record Scene(
            PathSpline sp,
            double[] height,
            int[] level,
            double[] flow,
            double time,
            int colour,
            int alpha,
            double half,
            boolean warnings,
            double camX, double camZ,
            double range,
            List<StopMark> stops,
            List<LimitMark> limits,
            double period) {
    }

    /** A stop bay at arc length s, reaching front ahead and rear behind. */
    public record StopMark(double s, double front, double rear) {
    }

    /** A speed limit at arc length s. */
    public record LimitMark(double s, double speed) {
    }

    private RoadPaint() {
    }

    /**
     * Quads are emitted in this order: edge lines and divider, then hatching, stop bays, arrows
     * and limits. Their lifts (0, 0.0005, 0.001, 0.0015, 0.002) keep overlapping marks apart.
     */
    public static void paint(Scene scene, Sink sink) {
        PathSpline path = scene.sp();
        int n = path.sampleCount();
        if (n < 2) {
            return;
        }
        boolean closed = path.closed();
        // A closed path also draws the segment from the last sample back to sample 0.
        int last = closed ? n : n - 1;
        double rangeSq = scene.range() * scene.range();
        double nearSq = NEAR * NEAR;
        // Alpha is packed into the top byte, so it is expected within 0..255.
        int boundaryColour = (scene.alpha() << 24) | (scene.colour() & 0xffffff);
        // Samples per block: a sample step of 0.25 gives 4, so far segments skip ahead about one
        // block at a time.
        int step = Math.max(1, (int) Math.round(1.0 / Math.max(1e-6, path.step())));

        // Boundaries: one line on each road edge; far segments are drawn coarser.
        for (int i = 0; i < last; i++) {
            // Samples beyond range are skipped; beyond NEAR, only every stride-th sample is drawn,
            // spanning stride samples in one quad.
            double distance = dist2(path, i, scene.camX(), scene.camZ());
            if (distance > rangeSq) {
                continue;
            }
            boolean near = distance <= nearSq;
            int stride = near ? 1 : step;
            if (!near && i % stride != 0) {
                continue;
            }
            // On a closed path the wrap can land back on i itself, as when stride equals the
            // sample count, and such a segment is skipped.
            int j = closed ? (i + stride) % n : Math.min(n - 1, i + stride);
            if (j == i) {
                continue;
            }

            // A level array shorter than the samples reads as level 0 past its end.
            int level = i < scene.level().length ? scene.level()[i] : 0;
            int colour = boundaryColour;
            if (level == 1) {
                // Level 1 is drawn grey, and dashed when near.
                if ((i / 4) % 2 == 1 && near) {
                    continue;
                }
                colour = (scene.alpha() << 24) | GREY;
            } else if (level == 3) {
                colour = (scene.alpha() << 24) | RED;
            } else if (level == 2 && scene.warnings()) {
                colour = (scene.alpha() << 24) | AMBER;
            }
            // Each edge line is EDGE_W wide, centred on the lateral offsets -half and +half.
            strip(scene, i, j, -scene.half() - EDGE_W / 2, -scene.half() + EDGE_W / 2, 0.0, colour, sink);
            strip(scene, i, j, scene.half() - EDGE_W / 2, scene.half() + EDGE_W / 2, 0.0, colour, sink);

            // Centre divider: a white line dashed by flow phase, moving with time.
            if (near && level != 1 && level != 3) {
                // Only the first half of each period is drawn. Example: flow 3, time 1 and period
                // 4 give phase 0.5, a gap. As time grows, the dashes shift toward higher flow.
                double phase = (scene.flow()[i] - scene.time()) / scene.period();
                // Using floor keeps the fraction within 0..1 for negative phases too.
                if (phase - Math.floor(phase) < 0.5) {
                    strip(scene, i, j, -DASH_W / 2, DASH_W / 2, 0.001,
                            (Math.min(255, scene.alpha() + 20) << 24) | WHITE, sink);
                }
            }
        }

        hatching(scene, sink);

        for (StopMark stop : scene.stops()) {
            stopMarks(scene, stop, sink);
        }
        arrows(scene, sink);
        for (LimitMark limit : scene.limits()) {
            limit(scene, limit, sink);
        }
    }

    /**
     * Paint every run of level-3 samples as a translucent red fill with
     * leaning white stripes across it, when either end of the run is near.
     */
    private static void hatching(Scene scene, Sink sink) {
        PathSpline path = scene.sp();
        int n = path.sampleCount();
        double nearSq = NEAR * NEAR;
        int i = 0;
        while (i < n) {
            // Samples past the end of the level array never start a run.
            if (scene.level().length <= i || scene.level()[i] != 3) {
                i++;
                continue;
            }
            int runEnd = i;
            while (runEnd + 1 < n && scene.level().length > runEnd + 1
                    && scene.level()[runEnd + 1] == 3) {
                runEnd++;
            }
            double startS = path.sampleS(i);
            // The run ends at the sample after its last level-3 sample, so the final segment is
            // covered.
            double endS = path.sampleS(Math.min(n - 1, runEnd + 1));
            // A whole run is skipped when neither end is within NEAR, even if its middle passes
            // near the camera.
            if (!(dist2(path, i, scene.camX(), scene.camZ()) <= nearSq
                    || dist2(path, runEnd, scene.camX(), scene.camZ()) <= nearSq)) {
                i = runEnd + 1;
                continue;
            }

            // The fill is 90 less opaque than the boundaries, never below 0.
            int fillColour = (Math.max(0, scene.alpha() - 90) << 24) | RED;
            // segment + 1 < n keeps the fill off the closing segment of a closed path.
            for (int segment = i; segment <= runEnd && segment + 1 < n; segment++) {
                strip(scene, segment, segment + 1, -scene.half(), scene.half(), 0.0005, fillColour, sink);
            }
            int stripeColour = (Math.min(255, scene.alpha() + 20) << 24) | WHITE;
            // Stripes sit on fixed multiples of HATCH_PITCH along the path and are clipped to the
            // run. Example: startS 3.3 gives base 3, a = 3.3 and b = 3.45, a sliver.
            double first = Math.floor(startS / HATCH_PITCH) * HATCH_PITCH;
            for (double base = first; base < endS; base += HATCH_PITCH) {
                double a = Math.max(startS, base);
                double b = Math.min(endS, base + HATCH_W);
                if (b <= a) continue;
                // The far-edge corners are shifted HATCH_LEAN ahead but clamped to endS, so
                // stripes near the run's end lean less.
                double d = Math.min(endS, a + HATCH_LEAN);
                double e = Math.min(endS, b + HATCH_LEAN);
                quadAt(scene, a, -scene.half(), b, -scene.half(), e, scene.half(), d, scene.half(), 0.0015, stripeColour, sink);
            }
            i = runEnd + 1;
        }
    }

    // -- stop marks -----------------------------------------------------

    private static void stopMarks(Scene scene, StopMark stop, Sink sink) {
        PathSpline path = scene.sp();
        if (!near(scene, stop.s())) {
            return;
        }
        // The stop bar and bay lines are drawn slightly more opaque than the boundaries, capped at
        // 255.
        int plate = (Math.min(255, scene.alpha() + 30) << 24) | WHITE;
        int line = (Math.min(255, scene.alpha() + 20) << 24) | YELLOW;

        // A white bar 0.32 long across the full road width at the stop.
        quadAt(scene, stop.s() - 0.16, -scene.half(), stop.s() + 0.16, -scene.half(),
                stop.s() + 0.16, scene.half(), stop.s() - 0.16, scene.half(), 0.002, plate, sink);

        // The bay reaches rear blocks behind the stop and front ahead of it.
        double start = stop.s() - stop.rear();
        double end = stop.s() + stop.front();
        // On an open path the bay is clamped to the path; on a closed one at() wraps it.
        if (!path.closed()) {
            start = Math.max(0.0, start);
            end = Math.min(path.length(), end);
        }

        // Yellow bay lines just outside both edges, in half-block pieces,
        // closed by a bar across the road at each end.
        double near = scene.half() + 0.06;
        // The bay lines run from half + 0.06 to half + 0.16 out from the centre, on both sides.
        double far = near + BAY_W;
        // The 1e-6 keeps rounding from adding a near-empty last piece.
        for (double s = start; s < end - 1e-6; s += 0.5) {
            double e = Math.min(end, s + 0.5);
            quadAt(scene, s, near, e, near, e, far, s, far, 0.002, line, sink);
            quadAt(scene, s, -far, e, -far, e, -near, s, -near, 0.002, line, sink);
        }
        // End bars 0.1 long close the bay across the full width between both bay lines.
        quadAt(scene, start, -far, start + .1, -far, start + .1, far, start, far, 0.002, line, sink);
        quadAt(scene, end - .1, -far, end, -far, end, far, end - .1, far, 0.002, line, sink);
    }

    // -- direction arrows -----------------------------------------------

    private static void arrows(Scene scene, Sink sink) {
        PathSpline path = scene.sp();
        int arrow = (Math.min(255, scene.alpha() + 20) << 24) | WHITE;
        // Arrows go at 8, 24, 40 and so on, stopping 2 blocks before the end: a 40-block path gets
        // arrows at 8 and 24.
        for (double s = 8.0; s < path.length() - 2.0; s += ARROW_EVERY) {
            // clear() answers true when something is in the way, so a true result skips the arrow.
            if (!near(scene, s) || clear(scene, s, 4.0)) {
                continue;
            }
            // Shaft, then a head pointing in the travel direction.
            quadAt(scene, s - 0.8, -0.07, s + 0.15, -0.07, s + 0.15, 0.07, s - 0.8, 0.07, 0.002, arrow, sink);
            // Two corners meet at the tip, s + 0.9, so this quad draws a triangular head 0.9 wide
            // at its base.
            quadAt(scene, s + 0.15, -0.45, s + 0.90, 0.0, s + 0.90, 0.0, s + 0.15, 0.45, 0.002, arrow, sink);
        }
    }

    /** True where an arrow would meet a stop bay, a painted limit or a level-3 run. */
    private static boolean clear(Scene scene, double s, double gap) {
        for (StopMark stop : scene.stops()) {
            // An arrow is blocked within gap of a stop or anywhere inside its bay.
            if (Math.abs(stop.s() - s) < gap || s > stop.s() - stop.rear() && s < stop.s() + stop.front()) {
                return true;
            }
        }
        for (LimitMark limit : scene.limits()) {
            // The test uses where the limit is painted, not the limit's own arc length.
            if (Math.abs(paintAt(scene, limit) - s) < gap) {
                return true;
            }
        }
        PathSpline path = scene.sp();
        // The samples spanning s - 1 to s + 1 blocks are checked for level 3.
        int first = (int) Math.floor((s - 1.0) / path.step());
        int last = (int) Math.ceil((s + 1.0) / path.step());
        for (int i = Math.max(0, first); i <= Math.min(path.sampleCount() - 1, last); i++) {
            if (scene.level().length > i && scene.level()[i] == 3) {
                return true;
            }
        }
        return false;
    }

    static double paintAt(Scene scene, LimitMark limit) {
        // Digits are painted 2.5 blocks before the limit. On an open path, when that falls under
        // 1.0, they go 1.5 after it instead: a limit at 3 is painted at 4.5.
        double at = limit.s() - 2.5;
        if (at < 1.0 && !scene.sp().closed()) {
            at = limit.s() + 1.5;
        }
        return scene.sp().closed() ? scene.sp().wrap(at) : at;
    }

    // -- speed limits -----------------------------------------------------

    private static void limit(Scene scene, LimitMark limit, Sink sink) {
        double s = paintAt(scene, limit);
        if (!near(scene, s)) {
            return;
        }
        // Whole speeds print without a fraction: 20.0 gives "20" and 12.5 gives "12.5".
        String number = limit.speed() == Math.rint(limit.speed())
                ? String.valueOf((long) limit.speed()) : String.valueOf(limit.speed());
        int value = (Math.min(255, scene.alpha() + 20) << 24) | WHITE;

        // Digits centred across the lane, each filled cell its own small quad.
        int width = 0;
        // The width in cells is the glyph widths plus one gap cell each, minus the trailing gap.
        // For "12.5" that is 4+4+2+4−1 = 13 cells, so x0 = −13 × 0.24 / 2 = −1.56.
        for (char symbol : number.toCharArray()) width += glyphWidth(symbol) + 1;
        width -= 1;
        double x0 = -(width * CELL) / 2.0;
        int column = 0;
        for (char symbol : number.toCharArray()) {
            String[] rows = glyph(symbol);
            int gw = glyphWidth(symbol);
            for (int r = 0; r < 5; r++) {
                for (int c = 0; c < gw; c++) {
                    if (rows[r].charAt(c) != '#') {
                        continue;
                    }
                    double a = x0 + (column + c) * CELL;
                    double b = a + CELL;
                    // Rows run along the path with row 0 furthest ahead, so the five rows span s −
                    // 0.6 to s + 0.6; columns run across the road.
                    double top = s + (2.5 - r) * CELL;
                    double bottom = top - CELL;
                    quadAt(scene, bottom, a, top, a, top, b, bottom, b, 0.002, value, sink);
                }
            }
            column += gw + 1;
        }
    }

    private static int glyphWidth(char symbol) {
        // A dot is one cell wide; every other character takes three.
        return symbol == '.' ? 1 : 3;
    }

    /** 3x5 digit shapes; '#' draws a cell, anything else is empty. */
    static String[] glyph(char symbol) {
        return switch (symbol) {
            case '1' -> new String[]{".#.", "##.", ".#.", ".#.", "###"};
            case '2' -> new String[]{"###", "..#", "###", "#..", "###"};
            case '3' -> new String[]{"###", "..#", ".##", "..#", "###"};
            case '4' -> new String[]{"#.#", "#.#", "###", "..#", "..#"};
            case '5' -> new String[]{"###", "#..", "###", "..#", "###"};
            case '6' -> new String[]{"###", "#..", "###", "#.#", "###"};
            case '7' -> new String[]{"###", "..#", "..#", ".#.", ".#."};
            case '8' -> new String[]{"###", "#.#", "###", "#.#", "###"};
            case '9' -> new String[]{"###", "#.#", "###", "..#", "###"};
            case '0' -> new String[]{"###", "#.#", "#.#", "#.#", "###"};
            case '.' -> new String[]{".", ".", ".", ".", "#"};
            // Unlisted characters, such as a minus sign, draw nothing but still take three
            // columns.
            default -> new String[]{"...", "...", "...", "...", "..."};
        };
    }

    // -- geometry ---------------------------------------------------------

    private static double dist2(PathSpline path, int i, double x, double z) {
        // The squared distance uses only x and z.
        double dx = path.sampleX(i) - x, dz = path.sampleZ(i) - z;
        return dx * dx + dz * dz;
    }

    /**
     * Unlike dist2, this evaluates the spline at arc length s, not at a sample.
     */
    private static boolean near(Scene scene, double s) {
        PathSpline p = scene.sp();
        double dx = p.x(s) - scene.camX(), dz = p.z(s) - scene.camZ();
        return dx * dx + dz * dz <= NEAR * NEAR;
    }

    /** One ribbon quad between lateral offsets a and w, from sample i to sample j. */
    private static void strip(Scene scene, int i, int j, double a, double w, double dy,
                              int colour, Sink sink) {
        PathSpline p = scene.sp();
        // The corners are the sample points pushed a and w along the normal (−tangentZ, tangentX)
        // at each end, so the strip follows the curve's bend.
        double y0 = scene.height()[i] + dy, y1 = scene.height()[j] + dy;
        double nx0 = -p.tangentZ(i), nz0 = p.tangentX(i);
        double nx1 = -p.tangentZ(j), nz1 = p.tangentX(j);
        double ax = p.sampleX(i), az = p.sampleZ(i);
        double bx = p.sampleX(j), bz = p.sampleZ(j);
        sink.quad((float) (ax + nx0 * a), (float) y0, (float) (az + nz0 * a),
                (float) (ax + nx0 * w), (float) y0, (float) (az + nz0 * w),
                (float) (bx + nx1 * w), (float) y1, (float) (bz + nz1 * w),
                (float) (bx + nx1 * a), (float) y1, (float) (bz + nz1 * a), colour);
    }

    /** A four-corner quad at the given arc lengths and lateral offsets. */
    private static void quadAt(Scene scene, double s0, double a0, double s1, double a1,
                               double s2, double a2, double s3, double a3, double dy,
                               int colour, Sink sink) {
        float[] p0 = at(scene, s0, a0, dy), p1 = at(scene, s1, a1, dy),
                p2 = at(scene, s2, a2, dy), p3 = at(scene, s3, a3, dy);
        sink.quad(p0[0], p0[1], p0[2], p1[0], p1[1], p1[2], p2[0], p2[1], p2[2], p3[0], p3[1], p3[2], colour);
    }

    private static float[] at(Scene scene, double s, double a, double dy) {
        PathSpline p = scene.sp();
        // A closed path wraps s; an open path clamps it to 0..length, so marks past an end pile up
        // at that end.
        double ss = p.closed() ? p.wrap(s) : Math.max(0.0, Math.min(p.length(), s));
        double[] t = p.tangent(ss);
        // Uses the same normal as strip(), so lateral offsets agree between the two.
        double x = p.x(ss) - t[1] * a, z = p.z(ss) + t[0] * a;
        return new float[]{(float) x, (float) (height(scene, ss) + dy), (float) z};
    }

    /** Height by arc length, interpolated between the even samples. */
    static double height(Scene scene, double s) {
        PathSpline p = scene.sp();
        int n = p.sampleCount();
        // Example: step 0.5 and s 1.2 give f = 2.4, i0 = 2 and t = 0.4, so the height is 0.6 ×
        // h[2] + 0.4 × h[3].
        double f = s / Math.max(1e-9, p.step());
        int i0 = (int) Math.floor(f);
        double t = f - i0;
        if (p.closed()) {
            // floorMod keeps negative indices in range, and the last sample blends into sample 0.
            int a = Math.floorMod(i0, n), b = (a + 1) % n;
            return scene.height()[a] * (1 - t) + scene.height()[b] * t;
        }
        // Open paths hold the end heights outside the sampled range.
        if (i0 < 0) {
            return scene.height()[0];
        }
        if (i0 >= n - 1) {
            return scene.height()[n - 1];
        }
        return scene.height()[i0] * (1 - t) + scene.height()[i0 + 1] * t;
    }
}
