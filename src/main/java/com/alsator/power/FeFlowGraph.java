/*
 * Traces the conductor flow of one wire network over the spanning tree its walk found. Each node
 * has a parent (the origin is its own); attachments hang off the node that owns them. After a
 * solve, recompute takes each node's net FE (+ received, − given), the seam gains, a boundary flow
 * entering at one node and any explicit path moves, and works out the flow on every tree edge as
 * the net of the subtree below it. flowThrough and edgeFlow answer for the tick last computed and
 * −1 for any other tick or for keys that are not in the tree.
 */
package com.alsator.power;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Per-edge and per-node flow of a network's tree, recomputed every tick. */
public final class FeFlowGraph {

    /** Child → parent, parents before children; attachments after the walk's nodes. */
    private final LinkedHashMap<Long, Long> parent = new LinkedHashMap<>();
    private final Map<Long, List<Long>> children = new HashMap<>();
    /** Net of each node's subtree for {@link #tick}: FE flowing from the parent into the subtree. */
    private final Map<Long, Integer> subtree = new HashMap<>();
    private long tick = Long.MIN_VALUE;

    private FeFlowGraph() {
    }

    public static FeFlowGraph of(Map<Long, Long> parentOf, Map<Long, Long> attachedTo) {
        FeFlowGraph graph = new FeFlowGraph();
        graph.parent.putAll(parentOf);
        for (Map.Entry<Long, Long> e : attachedTo.entrySet()) graph.parent.putIfAbsent(e.getKey(), e.getValue());
        for (Map.Entry<Long, Long> e : graph.parent.entrySet()) {
            if (!e.getKey().equals(e.getValue())) graph.children.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey());
        }
        return graph;
    }

    public void recompute(Map<Long, Integer> nodeNet, Map<Long, Integer> seamSeeds, long tick) {
        recompute(nodeNet, seamSeeds, Long.MIN_VALUE, 0, new long[0], new long[0], new int[0], 0, tick);
    }

    /**
     * {@code boundaryFlow} enters the network at {@code boundaryKey} (none when Long.MIN_VALUE);
     * each of the first {@code moves} moves carries its FE from one node to another along the tree.
     */
    public void recompute(Map<Long, Integer> seeds, Map<Long, Integer> seams, long boundaryKey, int boundaryFlow,
                          long[] moveFrom, long[] moveTo, int[] moveFe, int moves, long tick) {
        Map<Long, Integer> net = new HashMap<>();
        seeds.forEach((k, v) -> net.merge(k, v, Integer::sum));
        seams.forEach((k, v) -> net.merge(k, v, Integer::sum));
        if (boundaryKey != Long.MIN_VALUE) net.merge(boundaryKey, -boundaryFlow, Integer::sum);
        for (int i = 0; i < moves && i < moveFrom.length && i < moveTo.length && i < moveFe.length; i++) {
            net.merge(moveFrom[i], -moveFe[i], Integer::sum);
            net.merge(moveTo[i], moveFe[i], Integer::sum);
        }
        subtree.clear();
        List<Long> order = new ArrayList<>(parent.keySet());
        // Children come after their parents, so walking backwards sums each subtree before its parent needs it.
        for (int i = order.size() - 1; i >= 0; i--) {
            long node = order.get(i);
            int sum = subtree.getOrDefault(node, 0) + net.getOrDefault(node, 0);
            subtree.put(node, sum);
            long up = parent.get(node);
            if (up != node) subtree.merge(up, sum, Integer::sum);
        }
        this.tick = tick;
    }

    /** FE passing through {@code node} at {@code tick}: the larger of what flows in and what flows out. */
    public int flowThrough(long node, long tick) {
        if (tick != this.tick || !subtree.containsKey(node)) return -1;
        long in = 0, out = 0;
        Long up = parent.get(node);
        if (up != null && up != node) {
            int fromParent = subtree.get(node);
            if (fromParent > 0) in += fromParent; else out -= fromParent;
        }
        for (long child : children.getOrDefault(node, List.of())) {
            int toChild = subtree.getOrDefault(child, 0);
            if (toChild > 0) out += toChild; else in -= toChild;
        }
        return (int) Math.min(Integer.MAX_VALUE, Math.max(in, out));
    }

    /** FE on the tree edge between two neighbouring nodes at {@code tick}, whichever way it runs. */
    public int edgeFlow(long from, long to, long tick) {
        if (tick != this.tick) return -1;
        Long upOfFrom = parent.get(from);
        if (upOfFrom != null && upOfFrom == to && from != to) return Math.abs(subtree.getOrDefault(from, 0));
        Long upOfTo = parent.get(to);
        if (upOfTo != null && upOfTo == from && from != to) return Math.abs(subtree.getOrDefault(to, 0));
        return -1;
    }
}
