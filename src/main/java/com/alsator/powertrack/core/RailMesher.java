/*
 * Builds the rail geometry for one edge as a flat list of quads. meshEdge creates a mesher bound
 * to an origin, and railRun sweeps each railed piece in slices about 4 px apart to emit walls,
 * ledges and the top band. It then adds end caps, insulator blocks, jumpers and crib chairs, and
 * feederTap adds a lug, pot and cable for each matching tap. All geometry is built as world-space
 * doubles and passes through quadAt, which fixes winding against the requested normal, subtracts
 * the origin and appends to the shared list. Crib and chair placement come from static grid
 * helpers that depend only on the shape.
 */
package com.alsator.powertrack.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure mesher for one electrical edge's rail. Emits quads in a
 * renderer-independent form (positions relative to an origin, normal, atlas UV,
 * and a light sample position) so the emission logic is unit-testable without
 * Minecraft classes.
 */
public final class RailMesher {

    /** A mesh-local quad: four positions relative to the mesher origin, wound
     *  counter-clockwise viewed from the normal's side, the normal, atlas UV
     *  rect, and the block-light sample position. */
    public record Quad(
        float[] xyz, float nx, float ny, float nz, float[] uv,
        int lightX, int lightY, int lightZ) {}

    /** A tap on the edge {@code lo}–{@code hi} at {@code at}; {@code side}
     *  (±1) picks the rail side the tap sits on. */
    public record Tap(int lo, int hi, double at, int side) {}

    /**
     * Filled by quadAt in emission order and handed back as-is by meshEdge.
     */
    private final List<Quad> out = new ArrayList<>();
    /**
     * Subtracted from every vertex before narrowing to float, so vertex values stay small and keep
     * float precision even at large world coordinates.
     */
    private final double ox, oy, oz;

    /** The rail's atlas rects, in px. */
    public static final float[] UV_SIDE = {0.0F, 0.0F, 16.0F, 3.5F};
    /**
     * Each emitted Quad holds a reference to one of these shared arrays, not a copy, so writing
     * into an element changes the UV of every quad built from it.
     */
    public static final float[] UV_TOP  = {0.0F, 4.5F, 16.0F, 6.0F};
    public static final float[] UV_CAP_SIDE = {0.0F, 4.0F, 16.0F, 5.0F};
    public static final float[] UV_PORCELAIN = {0.0F, 6.0F, 6.0F, 10.0F};
    public static final float[] UV_IRON = {0.0F, 10.0F, 6.0F, 12.0F};
    public static final float[] UV_CABLE = {0.0F, 12.0F, 16.0F, 14.0F};
    public static final float[] UV_LUG = {0.0F, 14.0F, 4.0F, 16.0F};
    public static final float[] UV_WHITE = {4.0F, 14.0F, 8.0F, 16.0F};
    public static final float[] UV_POT = {8.0F, 14.0F, 12.0F, 16.0F};
    public static final float[] UV_END = {12.0F, 14.0F, 16.0F, 16.0F};

    /** Lowest bottom height, in px above the base, of an insulated end block. */
    static final double CLEAR_Y = 2.2800000000000002;

    /**
     * Only meshEdge creates instances, one per call.
     */
    private RailMesher(double ox, double oy, double oz) {
        this.ox = ox; this.oy = oy; this.oz = oz;
    }

    /**
     * Rail quads are all emitted before any tap quads. mesherOrigin must hold at least three
     * values (x, y, z). Empty piece or tap lists contribute nothing, and an edge with no railed
     * piece yields an empty list.
     */
    public static List<Quad> meshEdge(RailLayout.Shape shape, List<SectionGraph.Piece> edge,
                                      List<Tap> taps, double[] mesherOrigin) {
        RailMesher m = new RailMesher(mesherOrigin[0], mesherOrigin[1], mesherOrigin[2]);
        for (SectionGraph.Piece p : edge) {
            if (p.hasRail()) m.railRun(shape, p);
        }
        for (Tap t : taps) {
            // Only taps whose lo/hi pair equals the shape's own are drawn, so taps belonging to
            // other edges are skipped, and a tap with lo and hi swapped does not match.
            if (t.lo() == shape.lo() && t.hi() == shape.hi()) {
                // This may still emit nothing when no piece's rail covers t.at().
                m.feederTap(shape, t.at(), t.side(), edge);
            }
        }
        return m.out;
    }

    /** True when two edges' pieces rasterise to the same rail — the geometry
     *  fields only, which is what the mesh depends on. */
    public static boolean sameRail(List<SectionGraph.Piece> a, List<SectionGraph.Piece> b) {
        // Pieces are compared pairwise in order, so the same pieces in a different order count as
        // different.
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            SectionGraph.Piece x = a.get(i), y = b.get(i);
            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. Only these
            // six fields are compared; every other piece field is ignored.
            if (Double.compare(x.from(), y.from()) != 0
                || Double.compare(x.to(), y.to()) != 0
                || Double.compare(x.railFrom(), y.railFrom()) != 0
                || Double.compare(x.railTo(), y.railTo()) != 0
                || x.fromEnd() != y.fromEnd() || x.toEnd() != y.toEnd()) return false;
        }
        return true;
    }

    // ── the boxed rail ────────────────────────────────────────────────────────

    private void railRun(RailLayout.Shape shape, SectionGraph.Piece p) {
        // Positions along the shape are in blocks, while widths and heights are in px and divided
        // by 16. There is one step per 4 px of rail, with at least one: a run from 0.0 to 1.0
        // block is 16 px, which gives 4 steps and 5 slices.
        double r0 = p.railFrom(), r1 = p.railTo();
        int steps = Math.max(1, (int) Math.ceil((r1 - r0) * 16 / 4.0));
        // Quads start from the second slice, and each one spans the previous slice and the current
        // one.
        Slice prev = null;
        for (int i = 0; i <= steps; i++) {
            Slice cur = slice(shape, p, r0 + (r1 - r0) * i / steps);
            if (prev != null) {
                // Side -1 and then +1 mirrors every wall across the centreline. The normal is side
                // times the slice's horizontal normal, so each wall faces away from the
                // centreline.
                for (int side = -1; side <= 1; side += 2) {
                    // Outer wall at ±1.4 px from bottom to body, cap wall at
                    // ±1.0 px from body to top.
                    double[] pa = off(prev, side * 2.8 / 2);
                    double[] pb = off(cur, side * 2.8 / 2);
                    quad(new double[][]{
                            {pa[0], prev.bottom, pa[1]}, {pb[0], cur.bottom, pb[1]},
                            {pb[0], cur.body, pb[1]}, {pa[0], prev.body, pa[1]}},
                        side * cur.nx, 0, side * cur.nz, UV_SIDE, cur, side < 0);
                    double[] qa = off(prev, side * 2.0 / 2);
                    double[] qb = off(cur, side * 2.0 / 2);
                    quad(new double[][]{
                            {qa[0], prev.body, qa[1]}, {qb[0], cur.body, qb[1]},
                            {qb[0], cur.top, qb[1]}, {qa[0], prev.top, qa[1]}},
                        side * cur.nx, 0, side * cur.nz, UV_CAP_SIDE, cur, side < 0);
                    // The upward ledge at body height between the two walls.
                    double[] hiA = off(prev, side * 2.8 / 2), hiB = off(prev, side * 2.0 / 2);
                    // The ledge's inner edge at 1.0 px and outer edge at 1.4 px are taken at both
                    // slices, so it follows any change in body height between them.
                    double[] loA = off(cur, side * 2.8 / 2), loB = off(cur, side * 2.0 / 2);
                    quad(new double[][]{
                            {hiA[0], prev.body, hiA[1]}, {loA[0], cur.body, loA[1]},
                            {loB[0], cur.body, loB[1]}, {hiB[0], prev.body, hiB[1]}},
                        0, 1, 0, UV_SIDE, cur, side > 0);
                }
                // The top band spans ±1.0 px, matching the cap walls. Its normal comes from
                // slopeNormal because the top height can differ between the two slices.
                double[] a0 = off(prev, -1.0), a1 = off(prev, 1.0);
                double[] b0 = off(cur, -1.0), b1 = off(cur, 1.0);
                double[] n = slopeNormal(prev, cur);
                quad(new double[][]{
                        {a0[0], prev.top, a0[1]}, {b0[0], cur.top, b0[1]},
                        {b1[0], cur.top, b1[1]}, {a1[0], prev.top, a1[1]}},
                    n[0], n[1], n[2], UV_TOP, cur, true);
            }
            prev = cur;
        }
        // Ends of the run.
        endOf(shape, p, r0, -1, p.fromEnd());
        // The railFrom end faces backwards (dir -1) and the railTo end faces forwards (dir +1).
        endOf(shape, p, r1, 1, p.toEnd());
        // Crib chairs: a porcelain pad with an iron cap.
        for (double s : chairPositions(shape, r0, r1)) {
            Slice c = slice(shape, p, s);
            double py = c.topPx - 1.8999999999999995;
            if (py < 3.6500000000000004) continue;
            // The porcelain pad is 3.2 px square from 2.08 to 3.3 px and has no bottom face. The
            // iron cap sits on the pad's top, 3.6 px square up to 3.7 px, overhanging it by 0.2 px
            // per side.
            box(c, 0, 3.2, 3.2, 2.08, 3.3, UV_PORCELAIN, UV_PORCELAIN, null, false);
            box(c, 0, 3.6, 3.6, 3.3, 3.7, UV_IRON, UV_IRON, null, true);
        }
    }

    /**
     * s is where the run stops and dir points outward. A THROUGH end emits nothing.
     */
    private void endOf(RailLayout.Shape shape, SectionGraph.Piece p, double s, int dir,
                       SectionGraph.RailEnd end) {
        if (end == SectionGraph.RailEnd.THROUGH) return;
        Slice c = slice(shape, p, s);
        // The cap spans the full 2.8 px outer width from bottom to top, and its normal points
        // outward along the tangent.
        double[] l = off(c, -1.4), r = off(c, 1.4);
        // Every non-through end gets an end cap except an insulated one,
        // which gets a white block instead; a jumpered end also gets a jumper.
        if (end != SectionGraph.RailEnd.RAMP_INSULATED) {
            quad(new double[][]{
                    {l[0], c.bottom, l[1]}, {r[0], c.bottom, r[1]},
                    {r[0], c.top, r[1]}, {l[0], c.top, l[1]}},
                dir * c.tx, 0, dir * c.tz, UV_END, c, dir < 0);
        }
        if (end == SectionGraph.RailEnd.RAMP_INSULATED) {
            // White insulator block set 1/16 block back from the end.
            Slice inset = slice(shape, p, s - dir * 0.0625);
            // The block is sampled 1 px back into the run and is 2.0 px along by 3.4 px across,
            // wider than the 2.8 px rail. Its bottom is never below CLEAR_Y: with a bottomPx of
            // 1.5, it starts at 2.28 rather than 1.3.
            box(inset, 0, 2.0, 3.4, Math.max(c.bottomPx - 0.2, RailMesher.CLEAR_Y), c.topPx + 0.3,
                UV_WHITE, UV_WHITE, null, true);
        } else if (end == SectionGraph.RailEnd.RAMP_JUMPERED) {
            jumper(shape, p, s, dir);
        }
    }

    /**
     * A jumpered end: a bond lug beside the rail near the end, a pot on the
     * nearest crib position past the end, and a sagging cable between them.
     */
    private void jumper(RailLayout.Shape shape, SectionGraph.Piece p, double s, int dir) {
        Slice c = slice(shape, p, s);
        // ha is in blocks and takes the sign opposite to dir, so the lug moves back into the run,
        // away from the end.
        double ha = -dir * 1.2 / 16;                       // centre along, 1.2px in from the end
        // This evaluates to 2.78 px and serves as both the lug's centre height and the cable's
        // start height.
        double trunkFloor = Math.max(2.7800000000000002, 1.65);
        // Bond lug beside the rail.
        double[] so = new double[]{c.x + c.tx * ha + c.nx * 0.10625,
            c.z + c.tz * ha + c.nz * 0.10625};
        // The lug sits 0.10625 block (1.7 px) along +normal whatever dir is. It is 1.6 px along by
        // 0.6 px across, spans 2.28 to 3.28 px, and is lit from the end slice.
        boxAt(so[0], so[1], c, 1.6, 0.6, trunkFloor - 0.5, trunkFloor + 0.5, UV_LUG, c.lx, c.ly, c.lz);
        // The pot: on the nearest crib position at least 1.5 px past the end,
        // 3.6 px off the centreline.
        Frame t = frame(shape, crib(shape, s + dir * 3.0 / 16, s, dir));
        // The pot centre is 3.6 px along the crib frame's +normal, on the same side as the lug.
        double[] po = new double[]{t.x + t.nx * 3.6 / 16, t.z + t.nz * 3.6 / 16};
        double sag = -0.96;
        // The cable has 7 points. At u = 0.5 the height is 2.78 + 0.15 - 0.96 = 1.97, which the
        // floor raises to 3.03. The first point, at 2.78, is also raised to 3.03, because only the
        // last point is exempt.
        cable(so, trunkFloor, po, 3.08, sag, c, 7);
        // The pot is 3.6 px along by 3.0 px across and spans 0.08 to 3.48 px above the crib
        // frame's baseY, so the cable's 3.08 px end lies inside it.
        orientedBox(po[0], po[1], t.tx, t.tz, 3.6, 3.0, 0.08000000000000007, 3.48,
            t.baseY, UV_POT, UV_POT, UV_POT, c.lx, c.ly, c.lz);
    }

    // ── feeder taps ───────────────────────────────────────────────────────────

    /**
     * A feeder tap: a bond lug beside the rail at {@code s}, a pot on the
     * nearest crib position on the tapped side, and a sagging cable from the
     * lug to the pot.
     */
    private void feederTap(RailLayout.Shape shape, double s, int side,
                           List<SectionGraph.Piece> edge) {
        // The piece whose rail covers the tap; without one there is no tap.
        SectionGraph.Piece host = null;
        // The first piece in list order whose rail covers s becomes the host.
        for (SectionGraph.Piece p : edge) if (p.railAt(s)) { host = p; break; }
        if (host == null) return;

        Slice c = slice(shape, host, s);
        // bondX is in blocks, so for side -1 the lug is 0.10625 block along -normal.
        double bondX = side * 1.7 / 16;   // lug 1.7 px off the centreline on the tapped side
        double[] so = new double[]{c.x + c.nx * bondX, c.z + c.nz * bondX};
        // The lug is 2.0 px along by 0.6 px across and spans 3.8 to 4.9 px.
        boxAt(so[0], so[1], c, 2.0, 0.6, 3.8000000000000003, 4.9, UV_LUG, c.lx, c.ly, c.lz);
        // The pot sits 5 px off the centreline at the nearest crib position.
        Frame t = frame(shape, crib(shape, s, s, 0));
        // Passing dir 0 to crib accepts any grid position, including one before s. Without a grid
        // the pot stays at s, 5 px out on the tapped side.
        double[] po = new double[]{t.x + t.nx * side * 5.0 / 16, t.z + t.nz * side * 5.0 / 16};
        orientedBox(po[0], po[1], t.tx, t.tz, 3.2, 2.6, 0.08000000000000007, 3.2800000000000002,
            t.baseY, UV_POT, UV_POT, UV_POT, c.lx, c.ly, c.lz);
        // The cable has 6 points running from 4.3 px down to the pot's 3.28 px top. At u = 0.4 the
        // height is 4.3 - 0.408 - 0.8 × 0.951 ≈ 3.13 px.
        cable(so, 4.3, po, 3.2800000000000002, -0.8, c, 6);
    }

    /** A square-section cable of {@code segs} points between two points,
     *  heights in px above the slice's base, bent by {@code bowPx} mid-span. */
    private void cable(double[] from, double fromY, double[] to, double toY, double bowPx,
                       Slice near, int segs) {
        // segs must be at least 2, because with 1 the division for u is 0/0.
        double[][] p = new double[segs][];
        for (int i = 0; i < segs; i++) {
            // u runs from 0 to 1 in equal steps. The sine term is zero at both ends and largest at
            // u = 0.5, so a negative bowPx makes the middle sag.
            double u = i / (double) (segs - 1);
            double y = fromY + (toY - fromY) * u + bowPx * Math.sin(u * Math.PI);
            // All but the last point stay at or above 3.03 px.
            if (i < segs - 1) y = Math.max(y, 3.0300000000000002);
            p[i] = new double[]{from[0] + (to[0] - from[0]) * u,
                y, from[1] + (to[1] - from[1]) * u};
        }
        double[][][] ring = new double[segs][4][];
        double[][] lat = new double[segs][];
        for (int i = 0; i < segs; i++) {
            // The direction at each point comes from its two neighbours, one-sided at the ends,
            // and is horizontal only. The 1e-9 floor keeps a purely vertical span from dividing by
            // zero, leaving a zero direction.
            double[] a = p[Math.max(0, i - 1)], b = p[Math.min(segs - 1, i + 1)];
            double dx = b[0] - a[0], dz = b[2] - a[2], len = Math.max(1e-9, Math.sqrt(dx * dx + dz * dz));
            // (rz, -rx) turns the run direction the same way frame and slice turn the tangent into
            // their normal.
            double rx = dx / len, rz = dz / len, ux = rz, uz = -rx; // run direction and its horizontal perpendicular
            lat[i] = new double[]{ux, uz, rx, rz};
            // The cross-section is 1.2 px square. Heights are measured from near.baseY, so both
            // ends use one base even when the pot's frame has a different base.
            double yb = near.baseY + (p[i][1] - 0.6) / 16, yt = near.baseY + (p[i][1] + 0.6) / 16;
            double r = 0.6 / 16.0;
            ring[i][0] = new double[]{p[i][0] - ux * r, yb, p[i][2] - uz * r};
            ring[i][1] = new double[]{p[i][0] + ux * r, yb, p[i][2] + uz * r};
            ring[i][2] = new double[]{p[i][0] + ux * r, yt, p[i][2] + uz * r};
            ring[i][3] = new double[]{p[i][0] - ux * r, yt, p[i][2] - uz * r};
        }
        for (int i = 0; i + 1 < segs; i++) {
            double[][] a = ring[i], b = ring[i + 1];
            // Each side face uses the mean of its two rings' sideways directions as its normal.
            double lx = (lat[i][0] + lat[i + 1][0]) / 2, lz = (lat[i][1] + lat[i + 1][1]) / 2;
            quadAt(new double[][]{a[0], b[0], b[1], a[1]}, 0, -1, 0, UV_CABLE, near.lx, near.ly, near.lz);
            quadAt(new double[][]{a[1], b[1], b[2], a[2]}, lx, 0, lz, UV_CABLE, near.lx, near.ly, near.lz);
            quadAt(new double[][]{a[2], b[2], b[3], a[3]}, 0, 1, 0, UV_CABLE, near.lx, near.ly, near.lz);
            quadAt(new double[][]{a[3], b[3], b[0], a[0]}, -lx, 0, -lz, UV_CABLE, near.lx, near.ly, near.lz);
        }
        // Only the first ring gets a cap, facing back along the run; in both callers that ring is
        // at the lug.
        double[][] e0 = ring[0];
        quadAt(new double[][]{e0[0], e0[1], e0[2], e0[3]}, -lat[0][2], 0, -lat[0][3], UV_CABLE, near.lx, near.ly, near.lz);
    }

    // ── crib chairs ───────────────────────────────────────────────────────────

    /** The crib-grid position nearest {@code s}. With {@code dir} non-zero,
     *  only positions at least 1.5 px beyond {@code wreathPos} in that
     *  direction count. Returns {@code s} when the shape has no grid. */
    static double crib(RailLayout.Shape shape, double s, double wreathPos, int dir) {
        double[] grid = cribPhase(shape);
        if (grid == null) return s;
        double g = grid[1];
        // k0 is the grid index nearest s, and checking k0±3 leaves room to step past wreathPos.
        // Example: with grid {0, 8}, shape length 1.0, s = 19/16 and wreathPos 1.0 at dir +1, 16
        // px is too close and 24 px lies past the length, so s is returned.
        double k0 = Math.round((s * 16 - grid[0]) / g);
        double best = s;
        double bestDist = Double.MAX_VALUE;
        for (int k = -3; k <= 3; k++) {
            double t = (grid[0] + g * (k0 + k)) / 16;
            // Candidates outside the shape's [0, length] range never count.
            if (t < 0 || t > shape.length()) continue;
            if (dir != 0 && dir * (t - wreathPos) < 1.5 / 16) continue;
            if (Math.abs(t - s) < bestDist) {
                bestDist = Math.abs(t - s);
                best = t;
            }
        }
        return best;
    }

    /** The crib grid {@code {offset px, spacing px}} of a shape, or
     *  {@code null} when it has none. Shapes with more than two samples get
     *  an even grid along their length; level axis-aligned straights get an
     *  8 px grid anchored in world coordinates. */
    static double[] cribPhase(RailLayout.Shape shape) {
        // For example, a length of 2.3 gives 4 gaps and a 9.2 px spacing. A length under 0.5 gives
        // a single gap as long as the whole shape.
        if (shape.samples() > 2) {
            // Even spacing of about 8 px along the shape, starting at 0.
            int gaps = Math.max(1, (int) (shape.length() * 2));
            return new double[]{0, shape.length() * 16.0 / gaps};
        }
        double[] t0 = shape.tangent(0);
        double[] join = shape.point(0);
        // The shape counts as level when its start and end heights differ by under 1e-6.
        // tangent()[0] and [1] are the x and z components.
        if (Math.abs(shape.point(shape.length())[1] - join[1]) < 1e-6
            && (Math.abs(t0[0]) > 0.999 || Math.abs(t0[1]) > 0.999)) {
            boolean x = Math.abs(t0[0]) > 0.999;
            double base = (x ? join[0] : join[2]) * 16;
            double along = x ? t0[0] : t0[1];
            // The offset puts grid lines on world multiples of 8 px. For a start at x = 10.25
            // blocks (164 px) heading +x, floorMod(-164, 8) = 4, so the lines fall at 4 and 12 px
            // along, which are world 168 and 176.
            return new double[]{floorMod(along > 0 ? -base : base, 8), 8};
        }
        // Sloped or diagonal two-sample shapes have no grid, so crib returns its input unchanged.
        return null;
    }

    /** Chair positions, in blocks along the shape, within {@code [from, to]}:
     *  every second step of the even grid on shapes with more than two
     *  samples, otherwise every 16 px on a world-anchored grid. */
    static List<Double> chairPositions(RailLayout.Shape shape, double from, double to) {
        List<Double> out = new ArrayList<>();
        // For example, a length of 2.0 gives 4 gaps and an 8 px step, so chairs go at 4 and 20 px
        // if they lie 1.5 px inside the range.
        if (shape.samples() > 2) {
            int gaps = Math.max(1, (int) (shape.length() * 2));
            double step = shape.length() * 16.0 / gaps;
            for (int k = 0; k < gaps; k += 2) {   // every second grid position
                double at = k * step + 4.0;
                if (at >= from * 16.0 + 1.5 && at <= to * 16.0 - 1.5) out.add(at / 16.0);
            }
            return out;
        }
        double[] start = shape.point(0);
        double[] t0 = shape.tangent(0);
        double first;
        // Unlike cribPhase, there is no level check here, so a sloped axis-aligned straight still
        // gets world-anchored chairs.
        if (Math.abs(t0[0]) > 0.999 || Math.abs(t0[1]) > 0.999) {
            boolean x = Math.abs(t0[0]) > 0.999;
            double base = (x ? start[0] : start[2]) * 16;
            double along = x ? t0[0] : t0[1];
            // first is the distance along the shape to where the world coordinate is 4 mod 16. At
            // base 164 heading +x, floorMod(-160, 16) = 0, so chairs sit at 0 and 16 px along
            // (world 164 and 180).
            first = along > 0 ? floorMod(4 - base, 16) : floorMod(base - 4, 16);
        } else first = 4;
        // One chair every 16 px, kept 1.5 px inside the range.
        for (double pos = first; pos < to * 16; pos += 16)
            if (pos >= from * 16 + 1.5 && pos <= to * 16 - 1.5)
                out.add(pos / 16);
        return out;
    }

    private static double floorMod(double a, double n) {
        // Java's % keeps the sign of a, and adding n moves a negative remainder into [0, n): -164
        // % 8 = -4, which becomes 4.
        double r = a % n;
        return r < 0 ? r + n : r;
    }

    // ── span boxes ────────────────────────────────────────────────────────────

    private static final class Slice {
        double x, z, baseY;
        double tx, tz, nx, nz;
        double topPx, bottomPx;
        double top, body, bottom;
        int lx, ly, lz;
    }

    /** An orientation frame on the shape, without rail heights. */
    private static final class Frame {
        double x, z, baseY, tx, tz, nx, nz;
    }

    /**
     * shape.point gives (x, y, z) while shape.tangent gives an (x, z) pair. The normal (tz, -tx)
     * is the tangent turned a quarter turn in the horizontal plane.
     */
    private static Frame frame(RailLayout.Shape shape, double s) {
        double[] pt = shape.point(s), tan = shape.tangent(s);
        Frame f = new Frame();
        f.x = pt[0]; f.z = pt[2]; f.baseY = pt[1];
        f.tx = tan[0]; f.tz = tan[1]; f.nx = tan[1]; f.nz = -tan[0];
        return f;
    }

    private Slice slice(RailLayout.Shape shape, SectionGraph.Piece p, double s) {
        double[] pt = shape.point(s), tan = shape.tangent(s);
        Slice c = new Slice();
        c.x = pt[0]; c.z = pt[2]; c.baseY = pt[1];
        c.tx = tan[0]; c.tz = tan[1]; c.nx = tan[1]; c.nz = -tan[0];
        // RailProfile heights are in px above the base and are turned into absolute block heights
        // in the lines below.
        c.topPx = RailProfile.topPx(p, s);
        c.bottomPx = RailProfile.bottomPx(c.topPx);
        c.top = pt[1] + c.topPx / 16;
        c.body = pt[1] + RailProfile.bodyTopPx(c.topPx) / 16;
        c.bottom = pt[1] + RailProfile.bottomPx(c.topPx) / 16;
        c.lx = (int) Math.floor(pt[0]);
        // Light is sampled 0.3 block above the base, so a base of 64.8 samples block 65.
        c.ly = (int) Math.floor(pt[1] + 0.3);
        c.lz = (int) Math.floor(pt[2]);
        return c;
    }

    /** The point {@code px} pixels from the centreline, along the slice's
     *  horizontal normal. */
    private static double[] off(Slice c, double px) {
        // px is signed, and negative values go along -normal.
        return new double[]{c.x + c.nx * px / 16, c.z + c.nz * px / 16};
    }

    /** Normal of the (possibly sloped) band quad through two slices. */
    private static double[] slopeNormal(Slice a, Slice b) {
        // The normal is the cross product of the run vector u (including the height change) and
        // the lateral vector (vx, 0, vz), then flipped to point up. A flat run along +x, with
        // normal (0, -1), gives ny = d and so (0, 1, 0). If the slices coincide it falls back to
        // straight up.
        double ux = b.x - a.x, uy = b.top - a.top, uz = b.z - a.z;
        double vx = b.nx, vz = b.nz; // the band's lateral direction
        double nx = uy * vz - uz * 0, ny = uz * vx - ux * vz, nz = ux * 0 - uy * vx;
        if (ny < 0) { nx = -nx; ny = -ny; nz = -nz; }
        double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
        return len < 1e-9 ? new double[]{0, 1, 0} : new double[]{nx / len, ny / len, nz / len};
    }

    private void box(Slice c, double along, double w, double d, double y0, double y1,
                     float[] sides, float[] caps, float[] ends, boolean bottom) {
        // along is in px along the tangent. A null ends array falls back to sides, and light comes
        // from the slice.
        orientedBox(c.x + c.tx * along / 16, c.z + c.tz * along / 16, c.tx, c.tz, w, d,
            y0, y1, c.baseY, sides, caps, ends == null ? sides : ends, c.lx, c.ly, c.lz, bottom);
    }

    private void boxAt(double px, double pz, Slice c, double w, double d, double y0, double y1,
                       float[] uv, int lx, int ly, int lz) {
        // The caller supplies the centre and light position; the bottom face is always drawn.
        orientedBox(px, pz, c.tx, c.tz, w, d, y0, y1, c.baseY, uv, uv, uv, lx, ly, lz, true);
    }

    private void orientedBox(double cx, double cz, double tx, double tz, double w, double d,
                             double y0px, double y1px, double baseY,
                             float[] sides, float[] caps, float[] ends, int lx, int ly, int lz) {
        // This overload always draws the bottom face.
        orientedBox(cx, cz, tx, tz, w, d, y0px, y1px, baseY, sides, caps, ends, lx, ly, lz, true);
    }

    /** An upright box of {@code w} × {@code d} px around a centre point,
     *  oriented along {@code (tx, tz)}, from {@code y0px} to {@code y1px}
     *  above {@code baseY}. The bottom face is emitted only when
     *  {@code drawBottom} is set. */
    private void orientedBox(double cx, double cz, double tx, double tz, double w, double d,
                             double y0px, double y1px, double baseY,
                             float[] sides, float[] caps, float[] ends, int lx, int ly, int lz,
                             boolean drawBottom) {
        // Horizontal normal of the box's orientation.
        double nx = tz, nz = -tx;
        // w and d are full sizes in px, so w/32 is half of w in blocks: a w of 3.2 gives 0.1
        // block. w runs along the tangent and d along the normal.
        double hw = w / 32, hd = d / 32;
        double y0 = baseY + y0px / 16, y1 = baseY + y1px / 16;
        double[][] c = new double[4][];
        // The corners go once around the box, and side face k spans corner k to corner k+1.
        double[][] s = {{-hw, -hd}, {hw, -hd}, {hw, hd}, {-hw, hd}};
        for (int k = 0; k < 4; k++) c[k] = new double[]{cx + tx * s[k][0] + nx * s[k][1],
            cz + tz * s[k][0] + nz * s[k][1]};
        // Top face.
        quadAt(new double[][]{
                {c[0][0], y1, c[0][1]}, {c[3][0], y1, c[3][1]}, {c[2][0], y1, c[2][1]}, {c[1][0], y1, c[1][1]}},
            0, 1, 0, caps, lx, ly, lz);
        if (drawBottom) {
            quadAt(new double[][]{
                    {c[0][0], y0, c[0][1]}, {c[1][0], y0, c[1][1]}, {c[2][0], y0, c[2][1]}, {c[3][0], y0, c[3][1]}},
                0, -1, 0, caps, lx, ly, lz);
        }
        // Faces 0 and 2 sit at ∓hd across the normal and use sides. Faces 1 and 3 sit at ±hw along
        // the tangent and use ends.
        double[][] nrm = {{-nx, -nz}, {tx, tz}, {nx, nz}, {-tx, -tz}};
        for (int k = 0; k < 4; k++) {
            double[] a = c[k], b = c[(k + 1) % 4];
            quadAt(new double[][]{
                    {a[0], y0, a[1]}, {b[0], y0, b[1]}, {b[0], y1, b[1]}, {a[0], y1, a[1]}},
                nrm[k][0], 0, nrm[k][1], (k % 2 == 0) ? sides : ends, lx, ly, lz);
        }
    }

    private void quad(double[][] pts, double nx, double ny, double nz, float[] uv,
                      Slice c, boolean flipWinding) {
        // The light position comes from the slice.
        quadAt(pts, nx, ny, nz, uv, c.lx, c.ly, c.lz);
    }

    /** Emit a quad; if its winding disagrees with the given normal, the four
     *  positions are re-ordered (not the normal flipped) so the lit side is
     *  always the one the caller named. */
    private void quadAt(double[][] pts, double nx, double ny, double nz, float[] uv,
                        int lx, int ly, int lz) {
        double[] e1 = {pts[1][0] - pts[0][0], pts[1][1] - pts[0][1], pts[1][2] - pts[0][2]};
        double[] e2 = {pts[2][0] - pts[0][0], pts[2][1] - pts[0][1], pts[2][2] - pts[0][2]};
        // The cross product of the first two edges gives the face direction implied by the point
        // order. A negative dot with the requested normal means the order is reversed to 3, 2, 1,
        // 0. The normal itself is stored unchanged and is not normalised here.
        double cx = e1[1] * e2[2] - e1[2] * e2[1], cy = e1[2] * e2[0] - e1[0] * e2[2],
            cz = e1[0] * e2[1] - e1[1] * e2[0];
        boolean flip = cx * nx + cy * ny + cz * nz < 0;
        float[] xyz = new float[12];
        for (int k = 0; k < 4; k++) {
            double[] p = pts[flip ? 3 - k : k];
            // The origin is subtracted in double before the float cast, so large world coordinates
            // don't lose precision.
            xyz[3 * k] = (float) (p[0] - ox);
            xyz[3 * k + 1] = (float) (p[1] - oy);
            xyz[3 * k + 2] = (float) (p[2] - oz);
        }
        out.add(new Quad(xyz, (float) nx, (float) ny, (float) nz, uv, lx, ly, lz));
    }
}
