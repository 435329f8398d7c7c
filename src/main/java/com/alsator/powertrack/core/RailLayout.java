/*
 * Turns extracted rail centrelines into one normalised Shape per endpoint pair. From their
 * geometry it derives per-node flags and junction gaps, then hands the resulting edges, the cuts
 * and the flagged node set to SectionGraph.build. Only powered sections are then written into a
 * uniform grid of CELL-sized squares. Each cell holds packed (shape index, segment index) entries,
 * so nearest tests just the segments listed in the query point's own cell. Shapes do not change
 * after build, and each Hit ties a grid hit back to the graph through pieceAt. fingerprint digests
 * the same inputs that build consumes, without regard to their order.
 */
package com.alsator.powertrack.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Geometry of the extracted rail network: one shape per section, the
 * {@link SectionGraph} built from them, and a grid index over the powered
 * sections for nearest-point lookups.
 */
public final class RailLayout {

    /** Padding around each segment when indexing, and the largest lateral reach of a search. */
    public static final double INDEX_PAD = 2.0;
    /** Least junction gap at a node flagged in {@code noOverlap}. */
    public static final double GRADE_GAP = 1.5;
    /**
     * Pitch change, in degrees, above which a node is flagged in noOverlap, both at a plain
     * two-section join and for a nearly straight pair at a larger junction.
     */
    public static final double KINK_DEG = 5.0;
    /** Largest height deviation of a sample from the end-to-end chord for an even climb. */
    public static final double CLIMB_TOLERANCE = 2.0 / 64.0;


    /**
     * A section as handed over: endpoint indices, a length, a power flag and
     * the centreline as a flat {@code x,y,z} point array running from
     * {@code a} to {@code b}.
     */
    public record EdgeIn(int a, int b, double length, boolean power, double[] xyz) {}

    /**
     * One section as the layout sees it: normalised endpoints and a
     * height-aware centreline that may be sampled by arclength.
     */
    public static final class Shape {
        /**
         * build always gives lo < hi, reversing the samples when the input ran from the larger
         * index.
         */
        private final int lo, hi;
        private final double length;
        /** Flat {@code x,y,z} samples, {@code lo}->{@code hi}. */
        private final double[] xyz;
        /**
         * Number of whole samples; point needs at least two, which build guarantees by dropping
         * inputs with fewer than six coordinates.
         */
        private final int count;

        Shape(int lo, int hi, double length, double[] xyz) {
            this.lo = lo;
            this.hi = hi;
            // A negative length clamps to zero, and point then pins every query to the first
            // sample.
            this.length = Math.max(0.0, length);
            this.xyz = xyz;
            this.count = xyz.length / 3;
        }

        public int lo() { return lo; }
        public int hi() { return hi; }
        public double length() { return length; }
        public int samples() { return count; }

        /** Position at {@code along}, interpolated between the neighbouring samples. */
        public double[] point(double along) {
            // Arclength maps linearly onto the sample index, so samples are treated as evenly
            // spaced: with length 8 and 5 samples, along 5 gives t 0.625 and exact 2.5, halfway
            // between samples 2 and 3.
            double t = length <= 0 ? 0 : Math.max(0, Math.min(1, along / length));
            double exact = t * (count - 1);
            // Clamping to count - 2 keeps j + 5 in range at the far end, where exact equals count
            // - 1 and f becomes 1.
            int i = Math.min(count - 2, (int) Math.floor(exact));
            double f = exact - i;
            int j = 3 * i;
            return new double[]{xyz[j] + (xyz[j + 3] - xyz[j]) * f,
                                xyz[j + 1] + (xyz[j + 4] - xyz[j + 1]) * f,
                                xyz[j + 2] + (xyz[j + 5] - xyz[j + 2]) * f};
        }

        /** Horizontal travel direction at {@code along}, unit length, world orientation. */
        public double[] tangent(double along) {
            // Differences are taken over at most a quarter block around along, shrunk near the
            // ends by clamping to the section; short sections use length/8, but never less than
            // 0.001.
            double reach = Math.min(0.125, Math.max(0.001, length / 8.0));
            double lo = Math.max(0, along - reach), hi = Math.min(length, along + reach);
            double[] a = point(lo), b = point(hi);
            double dx = b[0] - a[0], dz = b[2] - a[2];
            double d = Math.sqrt(dx * dx + dz * dz);
            // A degenerate or vertical stretch falls back to the +x direction.
            return d < 1e-9 ? new double[]{1, 0} : new double[]{dx / d, dz / d};
        }

        /**
         * Exact equality of endpoints, length and every sample coordinate, with no tolerance.
         */
        public boolean sameLine(Shape other) {
            return other != null
                    && lo == other.lo && hi == other.hi
                    && Double.compare(length, other.length) == 0
                    && Arrays.equals(xyz, other.xyz);
        }

        /** {@code [minX, minZ, maxX, maxZ]} of the centreline. */
        public double[] bounds() {
            // Bounds start inverted so that the first sample sets all four.
            double x0 = Double.MAX_VALUE, z0 = Double.MAX_VALUE;
            double x1 = -Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
            for (int i = 0; i < count; i++) {
                x0 = Math.min(x0, sx(i)); x1 = Math.max(x1, sx(i));
                z0 = Math.min(z0, sz(i)); z1 = Math.max(z1, sz(i));
            }
            return new double[]{x0, z0, x1, z1};
        }

        double sx(int i) { return xyz[3 * i]; }
        double sy(int i) { return xyz[3 * i + 1]; }
        double sz(int i) { return xyz[3 * i + 2]; }
    }

    /**
     * Result of a nearest-section lookup.
     *
     * @param lo,hi   section endpoints, {@code lo < hi}
     * @param at      arclength of the closest point along the section
     * @param lateral horizontal distance from the centreline
     * @param floorY  centreline height at the closest point
     * @param piece   the section graph piece at {@code at}
     * @param x,z     the closest point itself
     * @param tx,tz   horizontal direction of the hit segment (unit, world orientation)
     */
    public record Hit(int lo, int hi, double at, double lateral, double floorY,
                      SectionGraph.Piece piece, double x, double z,
                      double tx, double tz) {
        /**
         * Contact needs a graph piece, and that piece must report rail at the hit's arclength.
         */
        public boolean contact() { return piece != null && piece.railAt(at); }
        public int section() { return piece == null ? -1 : piece.section(); }

        /** Height of the rail top under {@code at} where there is contact; NaN otherwise. */
        public double railTopY() {
            if (!contact()) return Double.NaN;
            // RailProfile.topPx is divided by 16 before being added to the centreline height.
            return floorY + RailProfile.topPx(piece, at) / 16.0;
        }
    }


    private final SectionGraph sections;
    private final List<Shape> shapes;
    /**
     * Holds only the indexed shapes, so shape(lo, hi) finds powered sections only.
     */
    private final Map<Long, Shape> byKey;
    /**
     * Packed cell coordinate mapped to packed entries, each the shape's index in shapes in the
     * high 32 bits and the segment index in the low 32 bits.
     */
    private final Map<Long, long[]> cells;
    /** Edge length of an index cell. */
    static final double CELL = 4.0;

    private RailLayout(SectionGraph sections, List<Shape> shapes, Map<Long, long[]> cells) {
        this.sections = sections;
        this.shapes = shapes;
        this.byKey = new HashMap<>();
        for (Shape s : shapes) byKey.put(SectionGraph.key(s.lo, s.hi), s);
        this.cells = cells;
    }

    /**
     * No sections, no shapes and no cells, so nearest always returns null.
     */
    public static RailLayout empty() {
        return new RailLayout(SectionGraph.empty(), List.of(), Collections.emptyMap());
    }


    public SectionGraph sections() { return sections; }
    public List<Shape> shapes() { return shapes; }

    public Shape shape(int lo, int hi) {
        return byKey.get(SectionGraph.key(lo, hi));
    }

    /**
     * Builds the layout: normalises the shapes, flags nodes where the pitch
     * kinks or an unevenly climbing power section ends, measures junction
     * gaps for power sections, builds the section graph and indexes the
     * power sections on a grid.
     *
     * @param edges extracted centrelines (unordered, any orientation)
     * @param cuts  cuts handed to the section graph
     */
    public static RailLayout build(Collection<EdgeIn> edges, Collection<SectionGraph.Cut> cuts) {
        // One shape per endpoint pair; parallel duplicates keep the first piece.
        Map<Long, Shape> sharedShapes = new TreeMap<>();
        Map<Long, Boolean> power = new HashMap<>();
        for (EdgeIn e : edges) {
            // Self-loops, missing centrelines and centrelines with fewer than two points are
            // skipped, so they appear neither in the graph nor in the index.
            if (e.a() == e.b() || e.xyz() == null || e.xyz().length < 6) continue;
            long k = SectionGraph.key(e.a(), e.b());
            // The first edge seen for a key wins, and its power flag is the one kept.
            if (sharedShapes.containsKey(k)) continue;
            boolean flipped = e.a() > e.b();
            sharedShapes.put(k, new Shape(Math.min(e.a(), e.b()), Math.max(e.a(), e.b()),
                    e.length(), flipped ? reversed(e.xyz()) : e.xyz().clone()));
            power.put(k, e.power());
        }

        // Each node maps to the keys of its incident sections, in TreeMap key order, which fixes
        // the pair order that pitchChange and throughKink see.
        Map<Integer, List<Long>> byNode = new HashMap<>();
        for (Map.Entry<Long, Shape> en : sharedShapes.entrySet()) {
            byNode.computeIfAbsent(en.getValue().lo, n -> new ArrayList<>()).add(en.getKey());
            byNode.computeIfAbsent(en.getValue().hi, n -> new ArrayList<>()).add(en.getKey());
        }

        // Power sections whose height strays from the straight chord.
        Set<Long> uneven = new HashSet<>();
        for (Map.Entry<Long, Shape> en : sharedShapes.entrySet()) {
            // Every key in sharedShapes was given a power entry alongside its shape, so unboxing
            // here never meets null.
            if (power.get(en.getKey()) && climbsUnevenly(en.getValue())) uneven.add(en.getKey());
        }

        // Nodes where the pitch kinks, or that an uneven power section touches.
        Set<Integer> noOverlap = new HashSet<>();
        for (Map.Entry<Integer, List<Long>> en : byNode.entrySet()) {
            List<Long> incident = en.getValue();
            // A node joining exactly two sections is flagged when the pitch changes by more than
            // KINK_DEG across it; leaving pitches of +3 and +4 degrees give 7 and flag it.
            if (incident.size() == 2
                    && pitchChange(sharedShapes.get(incident.get(0)),
                            sharedShapes.get(incident.get(1)), en.getKey()) > KINK_DEG) {
                noOverlap.add(en.getKey());
            } else if (incident.size() >= 3 && throughKink(sharedShapes, power, incident, en.getKey())) {
                noOverlap.add(en.getKey());
            }
            // Apart from the kink tests, touching an uneven power section always flags the node.
            for (long k : incident) if (uneven.contains(k)) { noOverlap.add(en.getKey()); }
        }

        // Power sections get measured junction gaps, at least GRADE_GAP at
        // flagged nodes; other sections keep zero.
        List<SectionGraph.Edge> built = new ArrayList<>(sharedShapes.size());
        for (Map.Entry<Long, Shape> en : sharedShapes.entrySet()) {
            Shape s = en.getValue();
            boolean standing = power.get(en.getKey());
            double lo = 0, hi = 0;
            if (standing) {
                // Measured gaps only arise where three or more sections meet; elsewhere
                // junctionGap gives 0 and only the GRADE_GAP floor below can raise it.
                lo = junctionGap(sharedShapes, byNode, en.getKey(), s.lo);
                hi = junctionGap(sharedShapes, byNode, en.getKey(), s.hi);
                if (noOverlap.contains(s.lo)) lo = Math.max(lo, GRADE_GAP);
                if (noOverlap.contains(s.hi)) hi = Math.max(hi, GRADE_GAP);
            }
            built.add(new SectionGraph.Edge(s.lo, s.hi, s.length, standing, lo, hi,
                    uneven.contains(en.getKey())));
        }
        // The flagged nodes reach the graph directly as well as through the raised gaps.
        SectionGraph sections = SectionGraph.build(built, cuts, noOverlap);

        // Spatial index over the power sections' segments, padded by INDEX_PAD.
        List<Shape> indexed = new ArrayList<>();
        Map<Long, List<Long>> tmp = new HashMap<>();
        Set<Long> touched = new HashSet<>();
        // Only powered shapes are indexed, and a shape's position in indexed becomes the high half
        // of each of its packed entries, so nearest must read this same list.
        for (Map.Entry<Long, Shape> en : sharedShapes.entrySet()) {
            if (!power.get(en.getKey())) continue;
            Shape s = en.getValue();
            int idx = indexed.size();
            indexed.add(s);
            for (int i = 0; i + 1 < s.count; i++) {
                double ax = s.sx(i), az = s.sz(i), bx = s.sx(i + 1), bz = s.sz(i + 1);
                // A long segment is cut into pieces no longer than CELL, so each piece's padded
                // box stays small; a 9-block segment gives 3 pieces of 3 blocks.
                int steps = Math.max(1, (int) Math.ceil(Math.hypot(bx - ax, bz - az) / CELL));
                // Masking keeps the segment index in the low 32 bits, which nearest recovers with
                // an int cast.
                long packed = ((long) idx << 32) | (i & 0xFFFFFFFFL);
                // Cleared per segment, so a cell may list several segments of one shape, but each
                // segment only once.
                touched.clear();
                for (int k = 0; k < steps; k++) {
                    double sax = ax + (bx - ax) * k / steps, saz = az + (bz - az) * k / steps;
                    double sbx = ax + (bx - ax) * (k + 1) / steps, sbz = az + (bz - az) * (k + 1) / steps;
                    // Each piece's axis-aligned box grows by INDEX_PAD on every side, so any point
                    // within INDEX_PAD of the piece falls in a cell that lists it.
                    int x0 = cellOf(Math.min(sax, sbx) - INDEX_PAD), x1 = cellOf(Math.max(sax, sbx) + INDEX_PAD);
                    int z0 = cellOf(Math.min(saz, sbz) - INDEX_PAD), z1 = cellOf(Math.max(saz, sbz) + INDEX_PAD);
                    for (int cx = x0; cx <= x1; cx++) for (int cz = z0; cz <= z1; cz++) {
                        long c = cell(cx, cz);
                        // A cell touched twice by one segment gains nothing.
                        if (touched.add(c)) tmp.computeIfAbsent(c, key -> new ArrayList<>()).add(packed);
                    }
                }
            }
        }
        // Each cell's list is turned into a long array, which is what nearest iterates.
        Map<Long, long[]> grid = new HashMap<>(tmp.size() * 2);
        for (Map.Entry<Long, List<Long>> e : tmp.entrySet()) {
            long[] v = e.getValue().stream().mapToLong(Long::longValue).toArray();
            grid.put(e.getKey(), v);
        }
        return new RailLayout(sections, Collections.unmodifiableList(indexed), grid);
    }

    /**
     * Floor rather than truncation keeps negative coordinates in the right cell: -0.5 goes to cell
     * -1, not 0.
     */
    private static int cellOf(double v) { return (int) Math.floor(v / CELL); }

    /**
     * The indexed segment closest to a point: within {@code lateralLimit}
     * (at most {@link #INDEX_PAD}) horizontally and with the point's height
     * above the centreline between {@code minDy} and {@code maxDy}.
     * Returns null when nothing qualifies.
     */
    public Hit nearest(double x, double y, double z, double lateralLimit,
                       double minDy, double maxDy) {
        // Only the query point's own cell is scanned; the INDEX_PAD padding at build time makes
        // that enough for any candidate up to INDEX_PAD away.
        long[] here = cells.get(cell(cellOf(x), cellOf(z)));
        if (here == null) return null;
        double windowReach = Math.min(lateralLimit, INDEX_PAD);
        double best = Double.MAX_VALUE;
        Hit bestHit = null;
        for (long packed : here) {
            Shape s = shapes.get((int) (packed >>> 32));
            int i = (int) packed;
            double ax = s.sx(i), az = s.sz(i), bx = s.sx(i + 1), bz = s.sz(i + 1);
            double dx = bx - ax, dz = bz - az, len2 = dx * dx + dz * dz;
            // Projects the point onto the segment in the horizontal plane, clamped to its ends; a
            // zero-length segment projects onto its start.
            double t = len2 < 1e-12 ? 0 : ((x - ax) * dx + (z - az) * dz) / len2;
            t = Math.max(0, Math.min(1, t));
            double cx = ax + dx * t, cz = az + dz * t;
            double lateral = Math.sqrt((x - cx) * (x - cx) + (z - cz) * (z - cz));
            // Height uses the same t, so dy is measured against the centreline at the closest
            // point.
            double cy = s.sy(i) + (s.sy(i + 1) - s.sy(i)) * t, dy = y - cy;
            if (lateral > windowReach || dy < minDy || dy > maxDy) continue;
            // Lateral distance dominates; the height offset from the middle
            // of the allowed range decides between close candidates.
            double score = lateral * 64 + Math.abs(dy - 0.5 * (minDy + maxDy));
            // Only a strictly smaller score replaces the best, so ties keep the earlier candidate;
            // lateral 0.1 with dy 0.3 off the middle scores 6.7 and beats a dead-centre lateral
            // 0.2, which scores 12.8.
            if (score < best) {
                best = score;
                // Arclength assumes evenly spaced samples, as point does: segment 2 at t 0.5 of a
                // 5-sample shape of length 8 gives at 5.
                double at = s.length * ((i + t) / (s.count - 1));
                double leg = Math.sqrt(len2);
                bestHit = new Hit(s.lo, s.hi, at, lateral, cy,
                        sections.pieceAt(s.lo, s.hi, at), cx, cz,
                        leg < 1e-9 ? 1 : dx / leg, leg < 1e-9 ? 0 : dz / leg);
            }
        }
        return bestHit;
    }


    /**
     * Largest {@link JunctionClearance} needed by the section {@code key}
     * against every other section at {@code node}; zero unless at least
     * three sections meet there.
     */
    private static double junctionGap(Map<Long, Shape> shapes,
                                      Map<Integer, List<Long>> byNode, long key, int node) {
        Shape own = shapes.get(key);
        List<Long> here = byNode.get(node);
        // A node missing from byNode, or with fewer than three sections, needs no gap.
        if (here == null || here.size() < 3) return 0;
        double gap = 0;
        for (long q : here) {
            if (q == key) continue;
            Shape other = shapes.get(q);
            // Both sections are walked outward from the shared node, and the largest clearance
            // over all other sections is kept.
            gap = Math.max(gap, JunctionClearance.clearing(
                    walker(own, node), own.length, walker(other, node), other.length));
        }
        return gap;
    }

    /** Horizontal position at an arclength measured from {@code node}, for {@link JunctionClearance}. */
    private static JunctionClearance.Walk walker(Shape s, int node) {
        // Any node other than lo is treated as the hi end.
        boolean atLo = node == s.lo;
        return (arclength, out) -> {
            // From the hi end the arclength is mirrored, so the walk still starts at the node.
            double[] p = s.point(atLo ? arclength : s.length - arclength);
            out[0] = p[0];
            out[1] = p[2];
        };
    }

    /**
     * True when some interior sample's height is off the end-to-end chord
     * by more than {@link #CLIMB_TOLERANCE}.
     */
    static boolean climbsUnevenly(Shape s) {
        // With only the two endpoints there is no interior sample to stray.
        if (s.count <= 2) return false;
        double y0 = s.sy(0), y1 = s.sy(s.count - 1);
        for (int i = 1; i < s.count - 1; i++) {
            // Heights running from 0 to 1 over 5 samples put the chord at 0.5 for sample 2, which
            // counts as uneven if that sample sits more than 1/32 away.
            double chord = y0 + (y1 - y0) * i / (s.count - 1.0);
            if (Math.abs(s.sy(i) - chord) > CLIMB_TOLERANCE) return true;
        }
        return false;
    }

    /** Pitch change at {@code node}, combining both sections' leaving pitches. */
    static double pitchChange(Shape a, Shape b, int node) {
        // Both pitches are measured away from the node, so a steady slope gives opposite signs
        // that cancel: -3 and +3 give 0, while +3 and +4 form a dip and give 7.
        return Math.abs(pitchLeaving(a, node) + pitchLeaving(b, node));
    }

    /**
     * True when two incident sections, at least one of them powered, leave
     * the node in nearly opposite horizontal directions and their pitch
     * change exceeds {@link #KINK_DEG}.
     */
    static boolean throughKink(Map<Long, Shape> shapes, Map<Long, Boolean> power,
                               List<Long> incident, int node) {
        for (int i = 0; i < incident.size(); i++) {
            for (int j = i + 1; j < incident.size(); j++) {
                long qi = incident.get(i), qj = incident.get(j);
                // A pair of two unpowered sections never counts.
                if (!power.get(qi) && !power.get(qj)) continue;
                Shape a = shapes.get(qi), b = shapes.get(qj);
                double[] ta = leaving(a, node), tb = leaving(b, node);
                double cos = ta[0] * tb[0] + ta[1] * tb[1];
                // A cosine below -0.7 means the leaving directions are more than about 134 degrees
                // apart, so the pair runs nearly straight through the node.
                if (cos < -0.7 && pitchChange(a, b, node) > KINK_DEG) return true;
            }
        }
        return false;
    }

    /** Horizontal unit vector leaving the node. */
    private static double[] leaving(Shape s, int node) {
        boolean atLo = node == s.lo;
        // Direction is read over the first half block, or over the whole section if it is shorter.
        double reach = Math.min(0.5, s.length);
        double[] at = s.point(atLo ? 0 : s.length);
        double[] away = s.point(atLo ? reach : s.length - reach);
        double dx = away[0] - at[0], dz = away[2] - at[2];
        double d = Math.hypot(dx, dz);
        // Coincident samples give a zero vector, whose dot product of 0 always fails the cosine
        // test.
        return d < 1e-9 ? new double[]{0, 0} : new double[]{dx / d, dz / d};
    }

    /** Signed pitch (degrees from horizontal) leaving the node — up positive. */
    private static double pitchLeaving(Shape s, int node) {
        boolean atLo = node == s.lo;
        // Same half-block window as leaving, so direction and pitch describe the same stretch.
        double reach = Math.min(0.5, s.length);
        double[] at = s.point(atLo ? 0 : s.length);
        double[] away = s.point(atLo ? reach : s.length - reach);
        double run = Math.hypot(away[0] - at[0], away[2] - at[2]);
        double rise = away[1] - at[1];
        // The run floor keeps the result finite for a vertical or degenerate stretch.
        return Math.toDegrees(Math.atan2(rise, Math.max(1e-9, run)));
    }

    /**
     * Horizontal positions every 1/32 block from {@code node} along the
     * section, clamped to its length, as {@code [x,z,...]} pairs.
     */
    static double[] walk(Shape s, int node) {
        int n = JunctionClearance.samples(s.length);
        double[] out = new double[2 * n];
        boolean atLo = node == s.lo;
        for (int i = 0; i < n; i++) {
            // The sample count comes from JunctionClearance.samples, and steps past the section's
            // length repeat its far end.
            double along = Math.min(s.length, i * 0.03125);
            double[] p = s.point(atLo ? along : s.length - along);
            out[2 * i] = p[0];
            out[2 * i + 1] = p[2];
        }
        return out;
    }

    /**
     * Reverses whole x,y,z triples so each point's own coordinates keep their order, and drops
     * trailing values beyond the last whole triple.
     */
    private static double[] reversed(double[] src) {
        int n = src.length / 3;
        double[] out = new double[n * 3];
        for (int i = 0; i < n; i++) {
            System.arraycopy(src, 3 * (n - 1 - i), out, 3 * i, 3);
        }
        return out;
    }

    private static long cell(int cx, int cz) {
        // The mask stops a negative cz from sign-extending over cx in the high half.
        return (((long) cx) << 32) | (cz & 0xFFFFFFFFL);
    }

    /** Order-independent digest of the extracted edges and the cut set. */
    public static int fingerprint(Collection<EdgeIn> edges, Collection<SectionGraph.Cut> cuts) {
        // Values are sorted, then folded in one at a time by xor and multiply, so input order
        // never changes the digest.
        long h = 1469598103934665603L;
        long[] me = new long[edges.size()];
        int n = 0;
        for (EdgeIn e : edges) {
            me[n++] = (SectionGraph.key(e.a(), e.b()) * 31L + (e.power() ? 7 : 3)) * 31L
                    + Double.hashCode(Math.round(e.length() * 1024) / 1024.0);
        }
        Arrays.sort(me);
        for (long v : me) h = (h ^ v) * 0x100000001B3L;
        long[] mc = new long[cuts.size()];
        n = 0;
        for (SectionGraph.Cut c : cuts) {
            // A cut's position is negated when given from the larger endpoint, then quantised to
            // 1/4096.
            double signed = c.a() < c.b() ? c.at() : -c.at();
            mc[n++] = SectionGraph.key(c.a(), c.b()) * 131L + Math.round(signed * 4096);
        }
        Arrays.sort(mc);
        for (long v : mc) h = (h ^ v) * 0x100000001B3L;
        // Both 32-bit halves are folded into the int result.
        return (int) (h ^ (h >>> 32));
    }
}
