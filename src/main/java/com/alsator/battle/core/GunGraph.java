/*
 * The kinetic network around a ship's cannon mounts, as GunFinder walks it: nodes are kinetic
 * blocks (flagged when they generate), terminals are a mount's yaw or pitch interface, and edges
 * join them both ways. Nodes and terminals share one id space; a position gets one node id and a
 * mount axis one terminal id however often they are added. Each governor is recorded with the
 * graph terms on its two sides and the side its input comes from. solve floods each governor's
 * output side, never passing through a terminal or another governor, and collects the terminals it
 * reaches. When the input side is unknown, the side holding a generator is taken as the input;
 * with no way to tell, both sides count as outputs. A mount axis reached by one governor is driven
 * by it; reached by several, it is in conflict and gets none; one governor reaching both axes of a
 * mount drives both, which is flagged as shared.
 */
package com.alsator.battle.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Which RPM governor drives each cannon mount's yaw and pitch interface.
 */
public final class GunGraph {

    /** Marks a missing governor in a {@link Drive}. */
    public static final long NONE = Long.MIN_VALUE;

    /**
     * One mount's drives: the governor positions (NONE when absent or in conflict), whether more
     * than one governor reaches an axis, and whether one governor reaches both.
     */
    public record Drive(long yaw, long pitch, boolean yawConflict, boolean pitchConflict, boolean shared) {}

    private record Governor(long pos, int plus, int minus, int input) {}

    /** Per id: its links, its position, and for a terminal its mount axis (-1 for a node). */
    private final List<List<Integer>> links = new ArrayList<>();
    private final List<Long> at = new ArrayList<>();
    private final List<Integer> axisOf = new ArrayList<>();
    private final BitSet generating = new BitSet();
    private final Map<Long, Integer> nodes = new HashMap<>();
    private final Map<Long, int[]> terminals = new HashMap<>();
    private final List<Governor> governors = new ArrayList<>();

    public GunGraph() {}

    /**
     * A governor and its side terms (graph ids, -1 for nothing); inputSide 0 means the input is on
     * the plus side, 1 on the minus side, -1 unknown.
     */
    public void governor(long pos, int plus, int minus, int inputSide) {
        governors.add(new Governor(pos, plus, minus, inputSide));
    }

    /** The node id of a kinetic block, added on first sight. */
    public int node(long pos, boolean generating) {
        Integer known = nodes.get(pos);
        if (known != null) return known;
        int id = add(pos, -1);
        if (generating) this.generating.set(id);
        nodes.put(pos, id);
        return id;
    }

    /** The terminal id of a mount's yaw (0) or pitch (1) interface, added on first sight. */
    public int terminal(long pos, int axis) {
        int[] ids = terminals.computeIfAbsent(pos, p -> new int[] {-1, -1});
        if (ids[axis] < 0) ids[axis] = add(pos, axis);
        return ids[axis];
    }

    /** Joins two ids both ways; a negative id joins nothing. */
    public void edge(int a, int b) {
        if (a < 0 || b < 0 || a == b) return;
        links.get(a).add(b);
        links.get(b).add(a);
    }

    private int add(long pos, int axis) {
        links.add(new ArrayList<>());
        at.add(pos);
        axisOf.add(axis);
        return links.size() - 1;
    }

    /** The drives of each mount in keys, in the same order. */
    public List<Drive> solve(long[] keys) {
        Set<Long> govAt = new HashSet<>();
        for (Governor g : governors) govAt.add(g.pos());
        // terminal id -> governors reaching it, in scan order
        Map<Integer, Set<Long>> drivenBy = new HashMap<>();
        for (Governor g : governors) {
            boolean[] genPlus = {false}, genMinus = {false};
            Set<Integer> plus = flood(g.plus(), govAt, genPlus), minus = flood(g.minus(), govAt, genMinus);
            List<Set<Integer>> outs = new ArrayList<>(2);
            if (g.input() == 0) outs.add(minus);
            else if (g.input() == 1) outs.add(plus);
            else if (genPlus[0] != genMinus[0]) outs.add(genPlus[0] ? minus : plus);
            else { outs.add(plus); outs.add(minus); }
            for (Set<Integer> out : outs)
                for (int t : out) drivenBy.computeIfAbsent(t, x -> new LinkedHashSet<>()).add(g.pos());
        }
        List<Drive> drives = new ArrayList<>(keys.length);
        for (long key : keys) {
            int[] ids = terminals.get(key);
            Set<Long> yaw = ids == null || ids[0] < 0 ? Set.of() : drivenBy.getOrDefault(ids[0], Set.of());
            Set<Long> pitch = ids == null || ids[1] < 0 ? Set.of() : drivenBy.getOrDefault(ids[1], Set.of());
            boolean shared = false;
            for (long p : yaw) shared |= pitch.contains(p);
            drives.add(new Drive(only(yaw), only(pitch), yaw.size() > 1, pitch.size() > 1, shared));
        }
        return drives;
    }

    private static long only(Set<Long> govs) {
        return govs.size() == 1 ? govs.iterator().next() : NONE;
    }

    /**
     * The terminals reachable from start. Terminals and governor nodes are reached but not passed
     * through; gen[0] is set when a generating node is reached.
     */
    private Set<Integer> flood(int start, Set<Long> govAt, boolean[] gen) {
        Set<Integer> found = new HashSet<>();
        if (start < 0) return found;
        BitSet seen = new BitSet();
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        seen.set(start);
        queue.add(start);
        while (!queue.isEmpty()) {
            int id = queue.poll();
            if (axisOf.get(id) >= 0) { found.add(id); continue; }
            if (generating.get(id)) gen[0] = true;
            if (govAt.contains(at.get(id))) continue;
            for (int n : links.get(id)) {
                if (!seen.get(n)) { seen.set(n); queue.add(n); }
            }
        }
        return found;
    }
}
