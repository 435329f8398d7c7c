/*
 * Builds a graph of wire blocks, where two wires join when they share a face. Each connected
 * network gets a breadth-first hop count from its highest-flow wire. The constructor does all the
 * counting, and every query after that reads the fixed `nodes` and `hops` maps. Horizontal links
 * per Y band, up and down risers, line ends, downstream sets and routes back to a source are all
 * worked out from those hop counts. Positions are packed by `key` into one long.
 */
package com.alsator.gui.home;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wires joined face to face. Each connected network is numbered by hop count from
 * its wire with the highest flow, and those hops give every link a direction.
 */
public final class WireGraph {

    /**
     * Segments treat a negative flow as unknown.
     */
    public record Wire(int x, int y, int z, int flow) {}

    /**
     * `towards` is +1 when b is further from the source, -1 when it is nearer, and 0 when both
     * have equal hops.
     */
    public record Segment(int ax, int az, int bx, int bz, int y, int flow, int towards) {}

    /**
     * These are the six face neighbours. The first four are horizontal.
     */
    private static final int[][] SIX = {
            {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, 1, 0}, {0, -1, 0},
    };

    private final Map<Long, Wire> nodes = new HashMap<>();
    /**
     * After construction, every wire has an entry here, and the map never changes again.
     */
    private final Map<Long, Integer> hops = new HashMap<>();

    public WireGraph(Collection<Wire> wires) {
        // A second wire at the same position replaces the first.
        for (Wire w : wires) nodes.put(key(w.x(), w.y(), w.z()), w);
        Set<Long> left = new HashSet<>(nodes.keySet());
        while (!left.isEmpty()) {
            // The uncounted wire with the highest flow is the network's source;
            // ties go to the lowest key.
            long root = 0;
            int best = Integer.MIN_VALUE;
            for (long k : left) {
                int f = nodes.get(k).flow();
                if (f > best || (f == best && k < root)) { best = f; root = k; }
            }
            // Breadth-first search through all six faces, including vertical ones, gives each wire
            // its fewest hops to this root.
            ArrayDeque<Long> q = new ArrayDeque<>();
            q.add(root);
            hops.put(root, 0);
            // Visited wires leave `left`, so the outer loop next picks a root from a network not
            // yet counted.
            left.remove(root);
            while (!q.isEmpty()) {
                long k = q.poll();
                Wire w = nodes.get(k);
                for (int[] d : SIX) {
                    long n = key(w.x() + d[0], w.y() + d[1], w.z() + d[2]);
                    if (nodes.containsKey(n) && !hops.containsKey(n)) {
                        hops.put(n, hops.get(k) + 1);
                        left.remove(n);
                        q.add(n);
                    }
                }
            }
        }
    }

    public boolean isEmpty() {
        return nodes.isEmpty();
    }

    public int hops(int x, int y, int z) {
        Integer h = hops.get(key(x, y, z));
        // -1 means there is no wire at that position.
        return h == null ? -1 : h;
    }

    public Wire at(int x, int y, int z) {
        return nodes.get(key(x, y, z));
    }

    public List<Wire> band(int y0, int y1) {
        List<Wire> out = new ArrayList<>();
        for (Wire w : nodes.values())
            if (w.y() >= y0 && w.y() < y1) out.add(w);
        return out;
    }

    /**
     * Every horizontal link between neighbouring wires in this band, carrying the
     * smaller of the two known flows.
     */
    public List<Segment> segments(int y0, int y1) {
        List<Segment> out = new ArrayList<>();
        for (Wire w : band(y0, y1)) {
            // Only the +x and +z neighbours are checked, so each link appears once, listed from
            // its lower end.
            for (int[] d : new int[][]{{1, 0}, {0, 1}}) {
                Wire b = nodes.get(key(w.x() + d[0], w.y(), w.z() + d[1]));
                if (b == null) continue;
                // A negative flow is taken as unknown, and the other end's flow is used instead.
                // For example, -1 and 5 give 5, while 3 and 5 give 3.
                int f = w.flow() < 0 ? b.flow() : b.flow() < 0 ? w.flow() : Math.min(w.flow(), b.flow());
                // towards is the sign of the hop difference from a to b.
                int ha = hops(w.x(), w.y(), w.z());
                int hb = hops(b.x(), b.y(), b.z());
                out.add(new Segment(w.x(), w.z(), b.x(), b.z(), w.y(), f, Integer.compare(hb, ha)));
            }
        }
        return out;
    }

    /** Whether a wire in this column between {@code y0} and {@code y1} has a wire
     *  directly above or below it. */
    public boolean riser(int x, int z, int y0, int y1) {
        // Only positions in y0..y1-1 are tested, but the wire above or below may lie outside the
        // band.
        for (int y = y0; y < y1; y++) {
            if (nodes.containsKey(key(x, y, z))
                    && (nodes.containsKey(key(x, y + 1, z)) || nodes.containsKey(key(x, y - 1, z)))) return true;
        }
        return false;
    }

    /** Wires touching horizontally — degree 1 in a plan means an <i>end</i>. */
    public int degree(int x, int y, int z) {
        int n = 0;
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
            if (nodes.containsKey(key(x + d[0], y, z + d[1]))) n++;
        return n;
    }

    public boolean climbs(int x, int y, int z) {
        return nodes.containsKey(key(x, y + 1, z)) || nodes.containsKey(key(x, y - 1, z));
    }

    /** A wire with at most one horizontal neighbour and none above or below. */
    public boolean end(int x, int y, int z) {
        // A lone wire with no neighbours at all also counts as an end.
        return nodes.containsKey(key(x, y, z)) && degree(x, y, z) <= 1 && !climbs(x, y, z);
    }

    /**
     * Every wire reached from this one by stepping only to neighbours exactly one
     * hop further from the source, including the start itself.
     */
    public Set<Long> downstream(int x, int y, int z) {
        Set<Long> out = new HashSet<>();
        long start = key(x, y, z);
        // Empty when there is no wire at the start.
        if (!nodes.containsKey(start)) return out;
        ArrayDeque<Long> q = new ArrayDeque<>();
        out.add(start);
        q.add(start);
        while (!q.isEmpty()) {
            long k = q.poll();
            Wire w = nodes.get(k);
            int hop = hops.get(k);
            for (int[] d : SIX) {
                long n = key(w.x() + d[0], w.y() + d[1], w.z() + d[2]);
                Integer nh = hops.get(n);
                // Stepping only to hop+1 never turns back toward the source. `out.add` returning
                // false stops a wire reached twice from being queued again.
                if (nh != null && nh == hop + 1 && out.add(n)) q.add(n);
            }
        }
        return out;
    }

    /** Whether {@code cells} holds this position or one of its six neighbours. */
    public static boolean touches(Set<Long> cells, int x, int y, int z) {
        // The position itself counts, as well as its six neighbours.
        if (cells.contains(key(x, y, z))) return true;
        for (int[] d : SIX) {
            if (cells.contains(key(x + d[0], y + d[1], z + d[2]))) return true;
        }
        return false;
    }

    /** Every wire a network was counted from. */
    public List<Wire> entries() {
        List<Wire> out = new ArrayList<>();
        // Hop 0 is set only on the roots the constructor picked, one per network.
        for (Wire w : nodes.values()) if (hops(w.x(), w.y(), w.z()) == 0) out.add(w);
        return out;
    }

    /**
     * The route from the wire with the fewest hops on or beside {@code cells} back
     * to its network's source, start first. Empty if no wire is on or beside them.
     */
    public List<long[]> pathToEntry(List<int[]> cells) {
        Wire start = null;
        int hl = Integer.MAX_VALUE;
        // The cell itself is tried first, so it wins ties with its neighbours.
        for (int[] p : cells) {
            for (int[] d : new int[][]{{0, 0, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, 1, 0}, {0, -1, 0}}) {
                Wire w = nodes.get(key(p[0] + d[0], p[1] + d[1], p[2] + d[2]));
                // The strict < keeps the first wire found among equals: earlier cells in the list,
                // and within a cell the cell itself, then its neighbours in this order.
                if (w != null && hops(w.x(), w.y(), w.z()) < hl) { start = w; hl = hops(w.x(), w.y(), w.z()); }
            }
        }
        List<long[]> path = new ArrayList<>();
        if (start == null) return path;
        Wire cur = start;
        path.add(new long[]{cur.x(), cur.y(), cur.z()});
        int h = hops(cur.x(), cur.y(), cur.z());
        while (h > 0) {
            Wire step = null;
            // Neighbours are tried in SIX order, and the first one exactly one hop closer becomes
            // the next step.
            for (int[] d : SIX) {
                Wire n = nodes.get(key(cur.x() + d[0], cur.y() + d[1], cur.z() + d[2]));
                if (n != null && hops(n.x(), n.y(), n.z()) == h - 1) { step = n; break; }
            }
            if (step == null) break;
            cur = step;
            h--;
            path.add(new long[]{cur.x(), cur.y(), cur.z()});
        }
        return path;
    }

    static long key(int x, int y, int z) {
        // x and z take 26 bits each, at bits 38 and 12, and y takes the low 12 bits. Negative
        // values keep their low bits, so y = -1 packs as 0xFFF. Values differing by 2^26 in x or
        // z, or by 4096 in y, get the same key.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }
}
