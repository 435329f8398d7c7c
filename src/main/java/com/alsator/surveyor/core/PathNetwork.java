/*
 * Builds a transit map over a set of pathways: of keeps every line with a usable spline and speed
 * plan, then join compares each pair of lines to find where they meet, creating transfers for
 * meetings whose headings agree within MAX_TURN and merging nearby meeting points into numbered
 * zones. route runs a Dijkstra search from a line and s across those transfers, timing each
 * stretch with the line's SpeedPlan, and build turns the winning chain of search states into legs.
 * The maps and lists are filled once during of.
 */
package com.alsator.surveyor.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Predicate;

/**
 * PURE CORE. The transit map.
 *
 * Finds where pathways meet, records the transfers a vehicle may make between them, groups nearby
 * meeting points into zones, and routes across lines to a named stop.
 */
public final class PathNetwork {

    /**
     * Where a vehicle may change from one line to another, with the turn between their headings in
     * degrees.
     */
    public record Transfer(UUID from, double fromS, UUID to, double toS, double turn, double x, double z) {
        /**
         * The lead-in distance for this turn at the given radius: the radius times the tangent of half
         * the turn.
         */
        public double leadIn(double distance) {
            // E.g. a 60 degree turn at distance 10 gives 10 × tan 30° ≈ 5.77; the sign of the turn
            // is ignored.
            return distance * Math.tan(Math.toRadians(Math.abs(turn)) / 2.0);
        }
    }

    /** One physical place two or more lines meet, with each line's s there. */
    public record Zone(int id, double x, double z, Map<UUID, Double> at) {
        /**
         * The slice of a line this zone occupies, {@link #ZONE_RADIUS} either side of its s, or null when
         * the line does not pass here. On a closed spline the ends wrap around the seam.
         */
        public double[] on(UUID line, PathSpline sp) {
            Double s = at.get(line);
            if (s == null) return null;
            // On an open spline the slice is clamped to the line, so s = 1 gives {0, 4}; on a
            // closed one each end wraps separately, so the first value can exceed the second
            // across the seam.
            return new double[]{
                    sp.closed() ? sp.wrap(s - ZONE_RADIUS) : Math.max(0, s - ZONE_RADIUS),
                    sp.closed() ? sp.wrap(s + ZONE_RADIUS) : Math.min(sp.length(), s + ZONE_RADIUS)
            };
        }
    }

    /**
     * Horizontal distance within which two nodes count as one junction; JOIN_DY is the matching
     * vertical allowance.
     */
    public static final double JOIN = 1.0;
    public static final double JOIN_DY = 1.5;
    /**
     * Largest heading change, in degrees, for which a meeting yields transfers.
     */
    public static final double MAX_TURN = 60.0;
    /** Half the length of line a zone covers. */
    public static final double ZONE_RADIUS = 3.0;
    /** Lateral distance within which one line's samples count as crossing another. Wider than JOIN. */
    public static final double CROSSING = 2.0;
    /** Extra cost, in seconds, of routing to a stop reported as held. */
    public static final double OCCUPIED_SECONDS = 30;
    /** The cost of one transfer between lines, in seconds. */
    public static final double TRANSFER_SECONDS = 1.5;

    /**
     * Insertion order fixes the order lines are paired in join, and so the zone ids and the
     * transfer order.
     */
    private final Map<UUID, Pathway> lines = new LinkedHashMap<>();
    private final Map<UUID, PathSpline> splines = new HashMap<>();
    private final Map<UUID, SpeedPlan> plans = new HashMap<>();
    private final List<Transfer> transfers = new ArrayList<>();
    private final List<Zone> zones = new ArrayList<>();

    private PathNetwork() {}

    public static PathNetwork of(Collection<Pathway> all) {
        PathNetwork net = new PathNetwork();
        for (Pathway p : all) {
            // Lines with fewer than two nodes or an empty spline are left out entirely, so later
            // lookups by their id return null.
            if (p.nodes().size() < 2) continue;
            PathSpline sp = PathSpline.of(p);
            if (sp.isEmpty()) continue;
            net.lines.put(p.id(), p);
            net.splines.put(p.id(), sp);
            net.plans.put(p.id(), SpeedPlan.of(sp, p));
        }
        // join runs only after every line and spline is stored, since meetings and add read both
        // maps for each pair.
        net.join();
        return net;
    }

    public Collection<Pathway> lines() { return lines.values(); }
    public PathSpline spline(UUID line) { return splines.get(line); }
    public List<Transfer> transfers() { return transfers; }
    public List<Zone> zones() { return zones; }

    public List<Transfer> from(UUID line) {
        List<Transfer> out = new ArrayList<>();
        // A linear scan over all transfers; route calls it at every expanded state.
        for (Transfer t : transfers) if (t.from().equals(line)) out.add(t);
        return out;
    }

    private void join() {
        // Every meeting point of every pair of lines.
        List<double[]> cross = new ArrayList<>();
        List<UUID[]> pairs = new ArrayList<>();
        List<UUID> ids = new ArrayList<>(lines.keySet());
        // Each unordered pair is compared once with the earlier line as A, so every entry is {x,
        // z, sA, sB} for the pair stored beside it.
        for (int i = 0; i < ids.size(); i++)
            for (int j = i + 1; j < ids.size(); j++)
                for (double[] x : meetings(ids.get(i), ids.get(j))) {
                    cross.add(x);
                    pairs.add(new UUID[]{ids.get(i), ids.get(j)});
                }

        // Nearby meeting points become one zone.
        List<double[]> merged = new ArrayList<>();
        List<Map<UUID, Double>> along = new ArrayList<>();
        for (int i = 0; i < cross.size(); i++) {
            double[] c = cross.get(i); UUID[] pr = pairs.get(i);
            int hit = -1;
            for (int m = 0; m < merged.size(); m++)
                if (Math.hypot(merged.get(m)[0] - c[0], merged.get(m)[1] - c[1]) < ZONE_RADIUS) { hit = m; break; }
            if (hit < 0) { merged.add(new double[]{c[0], c[1]}); along.add(new LinkedHashMap<>()); hit = merged.size() - 1; }
            // putIfAbsent keeps the first s recorded for a line in a zone, so a line touching the
            // same zone twice is held at its earlier point.
            along.get(hit).putIfAbsent(pr[0], c[2]);
            along.get(hit).putIfAbsent(pr[1], c[3]);
        }
        for (int i = 0; i < merged.size(); i++)
            zones.add(new Zone(i, merged.get(i)[0], merged.get(i)[1], Map.copyOf(along.get(i))));
    }

    /**
     * Every place line A touches line B: shared nodes, an open line's end on the other line, and
     * sampled crossings. Returns {x, z, sA, sB}.
     */
    private List<double[]> meetings(UUID aId, UUID bId) {
        List<double[]> out = new ArrayList<>();
        Pathway a = lines.get(aId), b = lines.get(bId);
        PathSpline sa = splines.get(aId), sb = splines.get(bId);

        // Shared junction nodes.
        for (int i = 0; i < a.nodes().size() && i < sa.nodeCount(); i++) {
            PathNode na = a.nodes().get(i);
            for (int j = 0; j < b.nodes().size() && j < sb.nodeCount(); j++) {
                PathNode nb = b.nodes().get(j);
                if (Math.hypot(na.x() - nb.x(), na.z() - nb.z()) > JOIN
                        || Math.abs(na.y() - nb.y()) > JOIN_DY) continue;
                // E.g. nodes 0.6 apart across and 1.0 apart in height pass both limits and meet at
                // A's node position.
                add(out, na.x(), na.z(), sa.nodeS(i), sb.nodeS(j), aId, bId);
            }
        }

        // An end of one line sitting on the other's span.
        endsOn(out, aId, bId, a, sa, sb, false);
        endsOn(out, bId, aId, b, sb, sa, true);

        // Sampled crossings of A onto B, away from points already found.
        for (int i = 0; i < sa.sampleCount(); i += 4) {
            double x = sa.sampleX(i), z = sa.sampleZ(i);
            PathProjection.Result p = PathProjection.global(sb, x, sa.sampleY(i), z,
                    0.0, 0.0, CROSSING, 2.5, 180.0);
            if (!p.found() || Math.abs(p.lateral()) > CROSSING) continue;
            boolean dup = false;
            for (double[] c : out) if (Math.hypot(c[0] - x, c[1] - z) < ZONE_RADIUS * 2) { dup = true; break; }
            // Stored directly instead of through add, so a sampled crossing helps form zones but
            // never creates transfers.
            if (!dup) out.add(new double[]{x, z, sa.sampleS(i), p.s()});
        }
        return out;
    }

    /**
     * Each end of the open pathway {@code p} that projects onto {@code other} within a block, unless a
     * meeting point is already that close. With {@code swap} the entry is recorded from {@code other}'s
     * side, so the result stays {x, z, sA, sB} for the caller's pair order.
     */
    private void endsOn(List<double[]> out, UUID line, UUID other, Pathway p,
                        PathSpline sp, PathSpline so, boolean swap) {
        if (p.closed()) return; // a ring has no ends.
        int last = p.nodes().size() - 1;
        for (int end : new int[]{0, last}) {
            PathNode n = p.nodes().get(end);
            PathProjection.Result r = PathProjection.global(so, n.x(), n.y(), n.z(),
                    0, 0, 1.0, JOIN_DY, 180);
            if (!r.found() || Math.abs(r.lateral()) > 1.0) continue;
            boolean dup = false;
            // An end within JOIN_DY of a recorded point is skipped, which stops a shared end node
            // counting twice.
            for (double[] c : out) if (Math.hypot(c[0] - n.x(), c[1] - n.z()) < JOIN_DY) { dup = true; break; }
            if (dup) continue;
            // An end index past the spline's node count falls back to the spline's start or full
            // length.
            double endS = end < sp.nodeCount() ? sp.nodeS(end) : (end == 0 ? 0 : sp.length());
            // With swap, p is line B of the caller's pair, so its end s fills the sB slot and the
            // projected s the sA slot.
            if (swap) add(out, n.x(), n.z(), r.s(), endS, other, line);
            else add(out, n.x(), n.z(), endS, r.s(), line, other);
        }
    }

    private void add(List<double[]> out, double x, double z, double sa, double sb, UUID aId, UUID bId) {
        // The meeting is recorded before the heading test, so a sharp crossing still feeds zones
        // though it gives no transfer.
        out.add(new double[]{x, z, sa, sb});
        // Only a meeting whose headings differ by at most MAX_TURN degrees gives transfers.
        double inH = PathSpline.heading(splines.get(aId).tangent(sa)[0], splines.get(aId).tangent(sa)[1]);
        double outH = PathSpline.heading(splines.get(bId).tangent(sb)[0], splines.get(bId).tangent(sb)[1]);
        // The reverse transfer below uses the negated turn.
        double turn = Math.toDegrees(PathSpline.wrapAngle(outH - inH));
        if (Math.abs(turn) > MAX_TURN) return;
        // One transfer each way, unless it would land within a block of the target line's open end.
        PathSpline bSp = splines.get(bId), aSp = splines.get(aId);
        // E.g. on an open target of length 50, landing at s 49.5 is refused since less than a
        // block remains ahead.
        if (bSp.closed() || sb < bSp.length() - 1.0)
            transfers.add(new Transfer(aId, sa, bId, sb, turn, x, z));
        if (aSp.closed() || sa < aSp.length() - 1.0)
            transfers.add(new Transfer(bId, sb, aId, sa, -turn, x, z));
    }

    /**
     * Earliest arrival at a stop whose name matches, allowing transfers. Each transfer costs
     * {@link #TRANSFER_SECONDS}; a stop {@code delayAt} reports as held costs {@link #OCCUPIED_SECONDS}
     * more.
     */
    public Route route(UUID fromLine, double fromS, Predicate<String> nameMatches,
                       BiFunction<UUID, Integer, Boolean> delayAt) {
        // Null both for an unknown start line and when no matching stop is reached.
        if (!lines.containsKey(fromLine)) return null;
        // Dijkstra over (line, s) states. The arena holds the states; the frontier orders indices into
        // it by arrival cost.
        List<State> arena = new ArrayList<>();
        PriorityQueue<Integer> frontier =
                new PriorityQueue<>((x, y) -> Double.compare(arena.get(x).cost(), arena.get(y).cost()));
        // Cheapest known arrival per target line and s rounded to a quarter block; e.g. toS 10.3
        // keys as line@41.
        Map<String, Double> best = new HashMap<>();
        arena.add(new State(fromLine, fromS, 0, -1, null));
        frontier.add(0);
        Route answer = null;
        int expanded = 0;

        while (!frontier.isEmpty()) {
            // A cap on expanded states, not a proof of optimality.
            if (expanded++ >= 4096) break;
            int at = frontier.poll();
            State s = arena.get(at);
            // The best finish is already cheaper than anything left.
            if (answer != null && s.cost() >= answer.seconds()) break;

            PathSpline sp = splines.get(s.line());
            SpeedPlan pl = plans.get(s.line());

            // Destination on this line, ahead of here.
            Pathway line = lines.get(s.line());
            for (int i = 0; i < line.nodes().size() && i < sp.nodeCount(); i++) {
                PathNode n = line.nodes().get(i);
                if (n.name().isEmpty() || !nameMatches.test(n.name())) continue;
                // A stop at exactly the current s counts as reachable.
                if (ahead(sp, s.s(), sp.nodeS(i)) < 0) continue;
                double c = s.cost() + pl.seconds(s.s(), sp.nodeS(i));
                // A stop reported as held gets a fixed penalty.
                if (delayAt != null && Boolean.TRUE.equals(delayAt.apply(line.id(), n.id())))
                    c += OCCUPIED_SECONDS;
                // Stops only update the answer and are never queued, so the search keeps expanding
                // transfers that might reach a cheaper stop.
                if (answer == null || c < answer.seconds())
                    answer = build(arena, at, s.line(), sp.nodeS(i), c, n.id());
            }

            // Transfers ahead of here.
            for (Transfer t : from(s.line())) {
                // Requiring half a block of forward travel keeps a state from changing line again
                // at the very point it arrived.
                if (ahead(sp, s.s(), t.fromS()) < 0.5) continue;
                double c = s.cost() + pl.seconds(s.s(), t.fromS()) + TRANSFER_SECONDS;
                String key = t.to() + "@" + Math.round(t.toS() * 4);
                // A state already reached as cheaply or cheaper is not queued again.
                if (best.containsKey(key) && best.get(key) <= c) continue;
                best.put(key, c);
                // The new state keeps its parent index and the transfer taken, which build follows
                // back.
                arena.add(new State(t.to(), t.toS(), c, at, t));
                frontier.add(arena.size() - 1);
            }
        }
        return answer;
    }

    private static double ahead(PathSpline sp, double from, double to) {
        // On an open line a negative result means the target lies behind.
        return sp.closed() ? sp.ahead(from, to) : to - from;
    }

    public record Leg(UUID pathway, double from, double to) {}

    public record Route(List<Leg> legs, List<Transfer> transfers, double seconds,
                        UUID station, int stationNode) {}

    private record State(UUID line, double s, double cost, int prev, Transfer via) {}

    private static Route build(List<State> arena, int end, UUID destLine, double destS,
                               double total, int destNode) {
        List<Leg> legs = new ArrayList<>();
        List<Transfer> changes = new ArrayList<>();
        double legEnd = destS;
        // Walks parent indices back to the start state, whose prev is -1, prepending so legs run
        // start to finish.
        for (int i = end; i >= 0; i = arena.get(i).prev()) {
            State s = arena.get(i);
            legs.add(0, new Leg(s.line(), s.s(), legEnd));
            if (s.via() != null) {
                changes.add(0, s.via());
                // A state reached by transfer began where that transfer left its previous line, so
                // the leg before it ends at the transfer's fromS.
                legEnd = s.via().fromS();
            }
        }
        return new Route(List.copyOf(legs), List.copyOf(changes), total, destLine, destNode);
    }
}
