/*
 * Splits powered track into sections and answers where along an edge the rail is and which section
 * a point belongs to. build drops self-loops and repeated pairs, then counts node degree over all
 * edges. It turns cuts into sorted offsets measured from the lower-numbered node and slices each
 * power edge at them. Slices whose outer ends meet at a shared node are joined into one section by
 * union-find. Each slice becomes a Piece whose rail extent is set by how its ends finish. Queries
 * accept an edge in either direction and flip coordinates when a > b.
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
 * Splits an undirected graph of track edges into powered sections.
 *
 * <p>Takes the edges (each with its measured length) plus manual cut points, groups the powered pieces that
 * meet at shared nodes into sections, and works out where along each piece the rail starts and ends.
 * Every coordinate handled here is an arc length along an edge.
 */
public final class SectionGraph {

    /** An edge between nodes {@code a} and {@code b}. Only edges with {@code power} set contribute to a
     * section. */
    public record Edge(int a, int b, double length, boolean power, double junctionGapA, double junctionGapB, boolean bare) {
        /**
         * Shorter forms default both junction gaps to zero and bare to false.
         */
        public Edge(int a, int b, double length, boolean power) { this(a, b, length, power, 0.0, 0.0, false); }
        public Edge(int a, int b, double length, boolean power, double junctionGapA, double junctionGapB) {
            this(a, b, length, power, junctionGapA, junctionGapB, false);
        }
    }

    /** A manual cut between nodes {@code a} and {@code b}, {@code at} blocks in from {@code a}. */
    public record Cut(int a, int b, double at) {}

    /** How a rail sub-segment ends: straight through to the next edge, or with a ramp of some kind. */
    public enum RailEnd {
        THROUGH, RAMP_JUMPERED, RAMP_INSULATED, RAMP_END;

        /** Any end other than {@code THROUGH}. */
        public boolean ramped() { return this != THROUGH; }
    }

    /** One sub-segment of an edge between consecutive cuts, measured along the edge's canonical
     * orientation (lo→hi): its section, its extent, the extent of its rail, and how each end is finished. */
    public record Piece(int section, double from, double to, double railFrom, double railTo, RailEnd fromEnd, RailEnd toEnd) {
        /**
         * The tolerance means a rail squeezed to zero length, as build does for bare or too-short
         * pieces, counts as no rail.
         */
        public boolean hasRail() { return railTo - railFrom > 1e-6; }
        /**
         * The bounds are inclusive, with EPS slack at both ends.
         */
        public boolean railAt(double at) { return hasRail() && at >= railFrom - 1e-6 && at <= railTo + 1e-6; }
        /** The same piece measured from the other end of its edge. */
        public Piece flipped(double length) {
            // Example with length 10: from 2 to 5 with rail 2.5..4.5 becomes from 5 to 8 with rail
            // 5.5..7.5, and the two end kinds swap.
            return new Piece(section, length - to, length - from, length - railTo, length - railFrom, toEnd, fromEnd);
        }
    }

    /** Why a point is off the rail. */
    public enum Gap {
        /** On the rail, or not on a power edge. */
        NONE,
        /** At a ramp next to a manual cut. */
        INSULATED,
        /** At a jumpered ramp on a node with three or more edges. */
        JUNCTION,
        /** At a jumpered ramp elsewhere. */
        GRADE,
        /** On a bare power edge. */
        CLIMBING_CURVE,
        /** On a piece too short to carry any rail. */
        SHORT,
        /** At a ramp at a dead end. */
        END,
    }

    /** Shortest rail left between two ramped ends before the piece is treated as having no rail. */
    public static final double MIN_STUB = 2;

    public static final double INSULATOR_GAP = 1.0;

    /** Gap left at a dead end and at each side of a manual cut. */
    public static final double END_GAP = 0.5;

    /** Minimum gap at a jumpered end. */
    public static final double JUNCTION_GAP_MIN = 1.25;

    public static final double RAMP = 0.75;

    /**
     * Tolerance for comparing positions when merging cuts, finding the piece at a point and
     * testing rail bounds.
     */
    static final double EPS = 1e-6;

    /**
     * Only power edges have an entry; each array is ordered lo to hi, one piece per slice between
     * cuts.
     */
    private final Map<Long, Piece[]> pieces;
    /**
     * Canonical lengths of the power edges, never negative.
     */
    private final Map<Long, Double> lengths;
    private final int sections;
    /**
     * Counts every distinct non-loop edge at a node, powered or not.
     */
    private final Map<Integer, Integer> degree;
    /** Keys of the power edges flagged {@link Edge#bare()}. */
    private final Set<Long> bareEdges;

    private SectionGraph(Map<Long, Piece[]> pieces, Map<Long, Double> lengths, int sections,
            Map<Integer, Integer> degree, Set<Long> bareEdges) {
        this.pieces = pieces;
        this.lengths = lengths;
        this.sections = sections;
        this.degree = degree;
        this.bareEdges = bareEdges;
    }

    /**
     * The smaller id goes in the high 32 bits, so key(7, 3) == key(3, 7) == 3L << 32 | 7. The mask
     * stops a negative larger id from sign-extending over the high half.
     */
    public static long key(int a, int b) {
        return ((long) Math.min(a, b) << 32) | (Math.max(a, b) & 0xFFFFFFFFL);
    }

    /**
     * Every edge reads as non-power and there are no sections.
     */
    public static SectionGraph empty() {
        return new SectionGraph(Collections.emptyMap(), Collections.emptyMap(), 0, Collections.emptyMap(), Set.of());
    }

    public static SectionGraph build(Collection<Edge> edges, Collection<Cut> cuts) {
        return build(edges, cuts, Set.of());
    }

    /** {@code jumperNodes}: nodes whose ends get a jumpered ramp where they would otherwise run straight
     * through. */
    public static SectionGraph build(Collection<Edge> edges, Collection<Cut> cuts, Set<Integer> jumperNodes) {
        // A TreeMap iterates in key order, so slot and section ids come out the same for the same
        // input. The first edge given for a node pair wins.
        Map<Long, Edge> byKey = new TreeMap<>();
        for (Edge e : edges) {
            if (e.a() == e.b()) continue;
            byKey.putIfAbsent(key(e.a(), e.b()), e);
        }

        Map<Integer, Integer> degree = new HashMap<>();
        // True only while every edge seen at the node is powered, because the merge ANDs the
        // flags.
        Map<Integer, Boolean> powerAtNode = new HashMap<>();
        Set<Integer> jumpers = new HashSet<>(jumperNodes);
        for (Edge e : byKey.values()) {
            for (int n : new int[] { e.a(), e.b() }) {
                degree.merge(n, 1, Integer::sum);
                powerAtNode.merge(n, e.power(), (x, y) -> x && y);
                // Any bare power edge reaching a node is treated as a jumper there.
                if (e.power() && e.bare()) jumpers.add(n);
            }
        }

        // Cut offsets per power edge, measured from the lo node, sorted, with no two within EPS.
        Map<Long, double[]> cutPoints = new HashMap<>();
        {
            Map<Long, List<Double>> collected = new HashMap<>();
            for (Cut c : cuts) {
                long k = key(c.a(), c.b());
                Edge e = byKey.get(k);
                // Cuts on unknown or unpowered edges are dropped.
                if (e == null || !e.power()) continue;
                Canon cn = canon(e);
                // Measure from the lo node and clip to the edge's length.
                double toLo = (c.a() == cn.lo()) ? c.at() : cn.length() - c.at();
                double clipped = Math.max(0, Math.min(cn.length(), toLo));
                collected.computeIfAbsent(k, x -> new ArrayList<>()).add(clipped);
            }
            for (var en : collected.entrySet()) {
                double[] sorted = en.getValue().stream().mapToDouble(Double::doubleValue).sorted().toArray();
                double[] deduped = new double[sorted.length];
                int n = 0;
                // Values within EPS of the last kept one are merged. A cut at 0 or at the full
                // length still stays and makes a zero-length slice.
                for (double v : sorted) if (n == 0 || v - deduped[n - 1] > EPS) deduped[n++] = v;
                cutPoints.put(en.getKey(), Arrays.copyOf(deduped, n));
            }
        }

        // spans and slots are parallel lists indexed by slot id: span is the [from, to] extent,
        // slot is the edge key and slice index.
        List<double[]> spans = new ArrayList<>();
        List<long[]> slots = new ArrayList<>();
        Map<Long, int[]> sliceIndex = new HashMap<>();
        Map<Integer, List<Integer>> endpointSlots = new HashMap<>();
        for (var en : byKey.entrySet()) {
            Edge e = en.getValue();
            if (!e.power()) continue;
            Canon cn = canon(e);
            // An edge with no cuts gets a single slice covering the whole edge.
            double[] cuts_ = cutPoints.getOrDefault(en.getKey(), new double[0]);
            int[] slice = new int[cuts_.length + 1];
            for (int i = 0; i < slice.length; i++) {
                double from = (i == 0) ? 0 : cuts_[i - 1];
                double to = (i == slice.length - 1) ? cn.length() : cuts_[i];
                slice[i] = slots.size();
                slots.add(new long[] { en.getKey(), i });
                spans.add(new double[] { from, to });
            }
            sliceIndex.put(en.getKey(), slice);
            // Only the first and last slices register at nodes. A slice between two cuts therefore
            // joins nothing and becomes its own section.
            endpointSlots.computeIfAbsent(cn.lo(), x -> new ArrayList<>()).add(slice[0]);
            endpointSlots.computeIfAbsent(cn.hi(), x -> new ArrayList<>()).add(slice[slice.length - 1]);
        }

        // Slices meeting at a node belong to the same section.
        int[] parent = new int[slots.size()];
        // Each slot starts as its own root.
        for (int i = 0; i < parent.length; i++) parent[i] = i;
        // Joining every slot at a node to the first one puts all of them in one set.
        for (var run : endpointSlots.values())
            for (int i = 1; i < run.size(); i++)
                union(parent, run.get(0), run.get(i));

        // Maps a union-find root to a dense section id, numbered in the order roots are first met.
        Map<Integer, Integer> sectionIds = new HashMap<>();
        Map<Long, Piece[]> pieceMap = new HashMap<>();
        Map<Long, Double> lengthMap = new HashMap<>();
        for (var en : byKey.entrySet()) {
            Edge e = en.getValue();
            if (!e.power()) continue;
            Canon cn = canon(e);
            int[] slice = sliceIndex.get(en.getKey());
            Piece[] ps = new Piece[slice.length];
            for (int i = 0; i < slice.length; i++) {
                // The lambda runs before the insert, so size() is the next unused id: 0, 1, 2 and
                // so on.
                int sid = sectionIds.computeIfAbsent(find(parent, slice[i]), x -> sectionIds.size());
                double from = spans.get(slice[i])[0];
                double to = spans.get(slice[i])[1];
                // Ends at the edge's nodes depend on the node; ends at a cut are always RAMP_INSULATED.
                RailEnd fe = i == 0 ? nodeEnd(cn.lo(), degree, powerAtNode, jumpers) : RailEnd.RAMP_INSULATED;
                RailEnd te = i == slice.length - 1 ? nodeEnd(cn.hi(), degree, powerAtNode, jumpers) : RailEnd.RAMP_INSULATED;
                // Only ends at the edge's own nodes use that node's junction gap; a cut end always
                // gets END_GAP, whatever junction gap is passed in.
                double railFrom = from + gap(fe, gapAt(e, cn.lo()));
                double railTo = to - gap(te, gapAt(e, cn.hi()));
                // Bare edges and pieces too short between two ramps carry no rail.
                boolean tooShort = fe.ramped() && te.ramped() && railTo - railFrom < MIN_STUB;
                // Taking the max keeps railTo from falling below railFrom. Setting railTo to
                // railFrom gives a piece with no rail.
                railTo = !e.bare() && !tooShort ? Math.max(railFrom, railTo) : railFrom;
                ps[i] = new Piece(sid, from, to, railFrom, railTo, fe, te);
            }
            pieceMap.put(en.getKey(), ps);
            lengthMap.put(en.getKey(), cn.length());
        }
        // These hold the same keys as the bare power edges that gapAt checks.
        Set<Long> boundKeys = new HashSet<>();
        for (var en : byKey.entrySet()) if (en.getValue().power() && en.getValue().bare()) boundKeys.add(en.getKey());
        return new SectionGraph(pieceMap, lengthMap, sectionIds.size(), degree, boundKeys);
    }

    private static Canon canon(Edge e) {
        // A negative length is clamped to 0.
        return new Canon(Math.min(e.a(), e.b()), Math.max(e.a(), e.b()), Math.max(0, e.length()));
    }

    private static double gapAt(Edge e, int node) {
        // The edge's A gap applies when the node is a; any other node gets the B gap.
        return node == e.a() ? e.junctionGapA() : e.junctionGapB();
    }

    /** How an edge ends at a node: jumpered at a junction of three or more edges, straight through (or
     * jumpered, for a jumper node) between two powered edges, otherwise a dead end. */
    private static RailEnd nodeEnd(int node, Map<Integer, Integer> degree,
                                   Map<Integer, Boolean> powerAtNode, Set<Integer> jumpers) {
        // Degree counts unpowered edges too. So a degree-2 node shared with an unpowered edge is
        // not all-powered and gets RAMP_END.
        int deg = degree.getOrDefault(node, 0);
        if (deg >= 3) return RailEnd.RAMP_JUMPERED;
        return deg == 2 && powerAtNode.getOrDefault(node, false)
                ? jumpers.contains(node) ? RailEnd.RAMP_JUMPERED : RailEnd.THROUGH
                : RailEnd.RAMP_END;
    }

    /**
     * Example: a jumpered end with junction gap 2 gets 2, and with 0.5 gets the 1.25 floor. A dead
     * end with gap 0 gets 0.5.
     */
    private static double gap(RailEnd end, double junctionGap) {
        return switch (end) {
            case THROUGH -> 0.0;
            case RAMP_JUMPERED -> Math.max(JUNCTION_GAP_MIN, junctionGap);
            case RAMP_INSULATED -> END_GAP;
            case RAMP_END -> Math.max(END_GAP, junctionGap);
        };
    }

    private static int find(int[] parent, int i) {
        // Path halving: each visited node is pointed at its grandparent on the way up.
        while (parent[i] != i) { parent[i] = parent[parent[i]]; i = parent[i]; }
        return i;
    }

    private static void union(int[] parent, int a, int b) {
        int ra = find(parent, a), rb = find(parent, b);
        // The larger root goes under the smaller, so a set's root is always its lowest slot id.
        if (ra != rb) parent[Math.max(ra, rb)] = Math.min(ra, rb);
    }

    public int sectionCount() { return sections; }
    /**
     * True only for powered edges, in either direction.
     */
    public boolean isPower(int a, int b) { return pieces.containsKey(key(a, b)); }

    /**
     * at is measured from a. It is converted to the canonical lo-based offset, the piece is found
     * there, and the piece is flipped back if a > b.
     */
    public Piece pieceAt(int a, int b, double at) {
        long k = key(a, b);
        Piece[] ps = pieces.get(k);
        if (ps == null) return null;
        double len = lengths.get(k);
        boolean rev = a > b;
        double c = rev ? len - at : at;
        Piece hit = ps[ps.length - 1];
        // Picks the first piece whose end reaches c. Points before 0 land in the first piece, and
        // points past the length fall back to the last.
        for (Piece p : ps) if (c <= p.to() + EPS) { hit = p; break; }
        return rev ? hit.flipped(len) : hit;
    }

    /** Which section the point sits in, or {@code -1} for a non-power edge. */
    public int sectionAt(int a, int b, double at) {
        Piece p = pieceAt(a, b, at);
        return p == null ? -1 : p.section();
    }

    /** Whether a shoe at this point touches the rail. */
    public boolean contact(int a, int b, double at) {
        Piece p = pieceAt(a, b, at);
        return p != null && p.railAt(at);
    }

    /** Why a point on an edge is off the rail; {@link Gap#NONE} when it is on the rail or the edge
     * isn't a power edge. */
    public Gap gapAt(int a, int b, double at) {
        Piece p = pieceAt(a, b, at);
        // at and the piece are both in the caller's orientation, since pieceAt flips the piece.
        if (p == null || p.railAt(at)) return Gap.NONE;
        // Bare edges are reported before the no-rail check; bare pieces never have rail.
        if (bareEdges.contains(key(a, b))) return Gap.CLIMBING_CURVE;
        if (!p.hasRail()) return Gap.SHORT;
        double len = lengths.get(key(a, b));
        // Off the rail and before railFrom means the fromEnd side; otherwise it is the toEnd side.
        boolean fromSide = at < p.railFrom();
        RailEnd end = fromSide ? p.fromEnd() : p.toEnd();
        // The node this end sits on, or -1 if the end lies at a cut inside the edge.
        int node = fromSide
                ? (p.from() <= EPS ? a : -1)
                : (p.to() >= len - EPS ? b : -1);
        return switch (end) {
            case THROUGH -> Gap.NONE;
            // A jumpered end at a cut has no node (-1), so it reports GRADE.
            case RAMP_JUMPERED -> node >= 0 && degree.getOrDefault(node, 0) >= 3 ? Gap.JUNCTION : Gap.GRADE;
            case RAMP_INSULATED -> Gap.INSULATED;
            case RAMP_END -> Gap.END;
        };
    }

    /** The edge's pieces, ordered from {@code a} to {@code b} (empty for a non-power edge). */
    public List<Piece> pieces(int a, int b) {
        long k = key(a, b);
        Piece[] ps = pieces.get(k);
        if (ps == null) return List.of();
        // Stored order already runs lo to hi, so it is returned as is.
        if (a < b) return List.of(ps);
        double len = lengths.get(k);
        List<Piece> reversed = new ArrayList<>(ps.length);
        // Walking backwards and flipping each piece gives pieces ordered from a with offsets
        // measured from a.
        for (int i = ps.length - 1; i >= 0; i--) reversed.add(ps[i].flipped(len));
        return reversed;
    }

    /** Ordered (lo, hi) node pair plus the edge's non-negative length. */
    private record Canon(int lo, int hi, double length) {}
}
