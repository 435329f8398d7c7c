/*
 * Turns one route's ordered stops into cumulative distance along it and places trains on that
 * distance axis. build walks consecutive stop pairs, takes each leg's length from legLength (the
 * map edge or a straight-line fallback), and sums them into chain. chainageOf and startIndex then
 * find a train either at the stop it stands on or partway along the leg between its origin node
 * and its destination station's node. Routes that cross or reverse visit a node more than once, so
 * node lookups pick one occurrence using the destination or a nearby index. A loop repeats its
 * first stop at the end, which circular and wrapPartner detect.
 */
package com.alsator.train.map;

import com.alsator.train.smart.RailSnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * A chart line's domain: arc-length chainage along ONE route.
 * Each leg uses the edge's traced length when one is known, the
 * straight-line distance (at least 16) otherwise — each leg reports
 * whether it is surveyed.
 */
public final class LineChainage {
    /** Node id per stop. */
    public final int[] stops;
    /** Chainage (blocks) at each stop; {@code chain[0] == 0}. */
    public final float[] chain;
    /** {@code surveyed[i]} = the leg stops[i] → stops[i+1] has traced length. */
    public final boolean[] surveyed;
    public final float total;
    public final int lineIndex;
    /**
     * Resolves node ids and stations at query time; it is null only in EMPTY, and every query
     * checks for that first.
     */
    private final RailMap map;

    private LineChainage(RailMap map, int lineIndex, int[] stops, float[] chain, boolean[] surveyed) {
        this.map = map;
        this.lineIndex = lineIndex;
        this.stops = stops;
        this.chain = chain;
        this.surveyed = surveyed;
        // The last cumulative value is the whole route length; with no stops it is zero.
        this.total = chain.length == 0 ? 0f : chain[chain.length - 1];
    }

    public static final LineChainage EMPTY =
            new LineChainage(null, -1, new int[0], new float[0], new boolean[0]);

    /**
     * With fewer than two stops there is no leg to measure or to place a train on.
     */
    public boolean isEmpty() { return stops.length < 2; }

    public int stopCount() { return stops.length; }

    /** The node a stop stands for, or null for an unknown index. */
    public RailMap.Node node(int i) {
        if (map == null || i < 0 || i >= stops.length) return null;
        return map.node(stops[i]);
    }

    /** A detected line's stop sequence (the closing point appended for loops). */
    public static LineChainage of(RailMap map, int lineIndex) {
        if (map == null || lineIndex < 0 || lineIndex >= map.lines().size()) return EMPTY;
        RailMap.Line line = map.lines().get(lineIndex);
        List<Integer> seq = new ArrayList<>(line.nodes);
        // Appending the first node closes the loop, so nodes [4,7,9] become [4,7,9,4] and the leg
        // 9→4 is measured too; circular then reports true.
        if (line.loop && seq.size() > 1) seq.add(seq.get(0));
        return build(map, lineIndex, seq);
    }

    /** An arbitrary node-id sequence. */
    public static LineChainage ofNodes(RailMap map, List<Integer> nodeIds) {
        return build(map, -1, nodeIds);
    }

    private static LineChainage build(RailMap map, int lineIndex, List<Integer> seq) {
        if (map == null || seq == null || seq.size() < 2) return EMPTY;
        int[] stops = new int[seq.size()];
        float[] chain = new float[seq.size()];
        // For n stops there are n-1 legs, each indexed by its starting stop; the array always has
        // at least one slot.
        boolean[] surveyed = new boolean[Math.max(1, seq.size() - 1)];
        for (int i = 0; i < stops.length; i++) stops[i] = seq.get(i);
        float sum = 0f;
        // chain[0] keeps its default of 0, and each later entry adds the leg that ends there: legs
        // of 100 and 40 give chain [0,100,140].
        for (int i = 1; i < stops.length; i++) {
            sum += legLength(map, stops[i - 1], stops[i], surveyed, i - 1);
            chain[i] = sum;
        }
        return new LineChainage(map, lineIndex, stops, chain, surveyed);
    }

    private static float legLength(RailMap map, int a, int b, boolean[] surveyed, int leg) {
        RailMap.Edge edge = map.edgeBetween(a, b);
        // The edge length is used only when it exceeds one block; otherwise the leg falls through
        // to the straight-line estimate.
        if (edge != null && edge.length > 1d) {
            surveyed[leg] = edge.surveyed();
            return (float) edge.length;
        }
        RailMap.Node na = map.node(a), nb = map.node(b);
        // With an unknown endpoint the leg still counts 16 blocks, so the stops do not collapse
        // onto one chainage.
        if (na == null || nb == null) return 16f;
        surveyed[leg] = false;
        // Horizontal x/z distance only, floored at 16: nodes 5 blocks apart give 16, and nodes 30
        // apart give 30.
        return (float) Math.max(16d, Math.hypot(nb.x - na.x, nb.z - na.z));
    }

    /** The train's chainage along the line, or NaN when it cannot be placed. */
    public float chainageOf(RailSnapshot.TrainState ts) {
        if (ts == null || isEmpty() || map == null) return Float.NaN;
        // At a station: chainage of the stop it stands on.
        if (ts.currentStation != null) {
            int at = standingAt(map.nodeOfStation(ts.currentStation), ts);
            if (at >= 0) return chain[at];
        }
        // In motion: between the last node it left and its scheduled next stop,
        // at its position along the current leg.
        int prev = map.originNodeOf(ts);
        int next = ts.destinationStation == null ? -1 : map.nodeOfStation(ts.destinationStation);
        if (prev < 0 || next < 0) return Float.NaN;
        int leg = legIndexOf(prev, next);
        if (leg < 0) return Float.NaN;
        // Legs are stored in stop order, so a train travelling a leg backwards interpolates from
        // the higher chainage down: with chain 100 and 140 and progress 0.25 in reverse, it sits
        // at 140 + (100 − 140) × 0.25 = 130.
        boolean forward = stops[leg] == prev;
        float from = chain[forward ? leg : leg + 1];
        float to = chain[forward ? leg + 1 : leg];
        return from + (to - from) * ts.legProgress();
    }

    /**
     * The stop a train stands on. Where the line crosses or reverses through a
     * station the station has one stop per pass, so "at {@code node}" alone is
     * two different answers on two different trains — the one about to leave
     * is the occurrence next to the train's destination.
     */
    private int standingAt(int node, RailSnapshot.TrainState ts) {
        if (node < 0) return -1;
        int dest = ts.destinationStation == null ? -1 : map.nodeOfStation(ts.destinationStation);
        int first = -1;
        for (int i = 0; i < stops.length; i++) {
            if (stops[i] != node) continue;
            if (first < 0) first = i;
            // The pass with the destination on either side is the one the train is about to leave
            // on; with no such pass, the first occurrence is used.
            if (dest >= 0 && ((i + 1 < stops.length && stops[i + 1] == dest)
                    || (i > 0 && stops[i - 1] == dest))) return i;
        }
        return first;
    }

    /** Occurrence of {@code node} nearest index {@code near} (crossing stops repeat). */
    private int indexOf(int node, int near) {
        int best = -1, bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < stops.length; i++) {
            if (stops[i] != node) continue;
            int dist = Math.abs(i - near);
            // Strict < keeps the lower index when two occurrences are equally near.
            if (dist < bestDist) { bestDist = dist; best = i; }
        }
        return best;
    }

    /** Chart-local leg joining two stops, whichever direction, or {@code -1}. */
    public int legIndexOf(int a, int b) {
        for (int i = 0; i + 1 < stops.length; i++) {
            // The first matching leg in stop order wins, so a pair that repeats on the route
            // resolves to its earliest leg.
            if ((stops[i] == a && stops[i + 1] == b) || (stops[i] == b && stops[i + 1] == a)) return i;
        }
        return -1;
    }

    /** Nearest stop to a chainage. */
    public int stopNear(float chainage) {
        int best = -1;
        float bestDist = Float.MAX_VALUE;
        // Ties go to the earlier stop; on EMPTY the loop never runs and -1 is returned.
        for (int i = 0; i < chain.length; i++) {
            float d = Math.abs(chain[i] - chainage);
            if (d < bestDist) { bestDist = d; best = i; }
        }
        return best;
    }

    public float chainAt(int index) {
        return index < 0 || index >= chain.length ? Float.NaN : chain[index];
    }

    public int nodeOfFilter(String trainFilter, String lineLabel) {
        return map == null ? -1 : map.nodeOfFilter(trainFilter, lineLabel);
    }

    /** The stop index a train is at or last left, or -1 when it cannot be placed. */
    public int startIndex(RailSnapshot.TrainState ts) {
        if (ts == null || map == null || isEmpty()) return -1;
        if (ts.currentStation != null) {
            int at = standingAt(map.nodeOfStation(ts.currentStation), ts);
            if (at >= 0) return at;
        }
        int prev = map.originNodeOf(ts);
        int legIndex = legIndexOf(prev, ts.destinationStation == null
                ? -1 : map.nodeOfStation(ts.destinationStation));
        if (legIndex < 0) return -1;
        // Returns the end the train left from: the leg's first stop when it travels forward,
        // otherwise the second.
        return stops[legIndex] == prev ? legIndex : legIndex + 1;
    }

    /**
     * The stop index a train occupies after arriving at {@code node} from stop
     * {@code from}: the same stop or an adjacent one, or -1 when {@code node}
     * is neither.
     */
    public int stepTo(int from, int node) {
        if (from < 0 || from >= stops.length || node < 0) return -1;
        // Checks run in the order same stop, next stop, then previous stop, so forward wins when
        // both neighbours are the node.
        if (stops[from] == node) return from;
        if (from + 1 < stops.length && stops[from + 1] == node) return from + 1;
        if (from > 0 && stops[from - 1] == node) return from - 1;
        return -1;
    }

    /** Overlap index of the segment endpoint — {@code 0} ↔ {@code size-1} on a loop. */
    public int wrapPartner(int index) {
        int last = stops.length - 1;
        // Only a closed sequence, whose first and last stops are the same node, has overlapping
        // endpoints.
        if (last < 1 || stops[0] != stops[last]) return -1;
        if (index == 0) return last;
        if (index == last) return 0;
        return -1;
    }

    public boolean circular() {
        int last = stops.length - 1;
        return last >= 1 && stops[0] == stops[last];
    }
}
