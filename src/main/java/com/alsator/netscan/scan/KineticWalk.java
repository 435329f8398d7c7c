/*
 * Runs a breadth-first walk from one seed position over whatever connectivity a NeighbourSource
 * reports, and collects probed nodes, deduplicated edges and unloaded boundary positions. The
 * caller calls step repeatedly, one batch per call, until it returns false, and then calls build
 * once to get a ScanGraph. Every collection here is shared across step calls, so the walk resumes
 * where the previous batch stopped. Edges are recorded as soon as a neighbour is seen, and build
 * later keeps only those whose two ends were both probed successfully.
 */
package com.alsator.netscan.scan;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Breadth-first traversal over kinetic connectivity. {@link NeighbourSource} abstracts block
 * probing and neighbour expansion, so the walk itself does not touch a level.
 *
 * <p>The walk is driven by {@link #step(int, NeighbourSource)} so callers can spread the work over
 * several calls. Hitting the node budget trims the result and flags {@code truncated}; neighbours
 * in unloaded chunks are reported as boundary data instead of being probed.
 */
public final class KineticWalk {

    /**
     * Backend contract the walk needs from the world.
     */
    public interface NeighbourSource {
        /** Probe the block at {@code pos}, or null if it carries no kinetic participation. */
        ScanNode probe(BlockPos pos);

        /** Connected neighbours of {@code pos}. */
        List<BlockPos> neighbours(BlockPos pos);

        /** Speed ratio of the connection from {@code from} to {@code neighbour}. */
        float ratio(BlockPos from, BlockPos neighbour);

        /** True if {@code pos} lies in a chunk that is not loaded; it joins the boundary, not the frontier. */
        default boolean unloaded(BlockPos pos) { return false; }
    }

    /**
     * Stored as an immutable copy so a mutable position passed in cannot change the walk's start
     * later; null is kept and makes the walk end as a dead seed.
     */
    private final BlockPos seed;
    private final int budget;

    /**
     * Positions waiting to be probed, in the order they were found.
     */
    private final ArrayDeque<BlockPos> frontier = new ArrayDeque<>();
    /**
     * Everything ever enqueued; entries stay after polling, so together with visited it stops a
     * position from being enqueued twice.
     */
    private final Set<BlockPos> queued = new HashSet<>();
    /**
     * Insertion order records probe order, and ScanGraph keeps that order for its parallel live
     * arrays.
     */
    private final Map<BlockPos, ScanNode> visited = new LinkedHashMap<>();
    private final List<ScanEdge> edges = new ArrayList<>();
    /**
     * Directed edges already recorded; addEdge also checks the reverse direction here.
     */
    private final Set<ScanEdge> seenEdges = new HashSet<>();
    /**
     * Unloaded neighbours; they are never queued or probed, so a set keeps repeat sightings to one
     * entry.
     */
    private final Set<BlockPos> boundary = new LinkedHashSet<>();
    private boolean started;
    private boolean truncated;
    private boolean deadSeed;

    public KineticWalk(BlockPos seed, int nodeBudget) {
        this.seed = seed == null ? null : seed.immutable();
        // Clamped to 1..4096: a budget of 0 becomes 1 and 10000 becomes 4096.
        this.budget = Math.max(1, Math.min(4096, nodeBudget));
    }

    public BlockPos seed() { return seed; }
    public int budget() { return budget; }
    public int visitedCount() { return visited.size(); }

    /** True once the frontier is exhausted or the budget is reached. */
    public boolean done() { return started && (frontier.isEmpty() || visited.size() >= budget); }
    public boolean truncated() { return truncated; }
    public boolean deadSeed() { return deadSeed; }

    /**
     * Process up to {@code maxSteps} frontier nodes. Returns true while more work remains.
     */
    public boolean step(int maxSteps, NeighbourSource source) {
        if (seed == null || source == null) {
            started = true;
            deadSeed = true;
            return false;
        }
        if (!started) {
            started = true;
            frontier.add(seed);
            queued.add(seed);
        }
        // A non-positive maxSteps still processes one node, so every call makes progress.
        int processed = Math.max(1, maxSteps);
        while (processed-- > 0 && !frontier.isEmpty()) {
            // The budget is checked before polling, so at most budget nodes are ever visited.
            if (visited.size() >= budget) {
                truncated = true;
                // Remaining frontier is dropped; the result is flagged as partial.
                frontier.clear();
                queued.clear();
                return false;
            }
            BlockPos pos = frontier.poll();
            ScanNode node = source.probe(pos);
            if (node == null) {
                // Any other failed probe is dropped quietly, but a failed seed flags the whole
                // walk as dead.
                if (pos.equals(seed)) deadSeed = true;
                continue; // a dead frontier member is skipped, not an error
            }
            visited.put(pos, node);
            for (BlockPos candidate : source.neighbours(pos)) {
                if (candidate == null) continue;
                BlockPos neighbour = candidate.immutable();
                // The edge is added before the visited and queued checks, so links back to nodes
                // already seen are recorded too, once per pair.
                float ratio = source.ratio(pos, neighbour);
                addEdge(pos, neighbour, ratio);
                if (visited.containsKey(neighbour) || queued.contains(neighbour)) continue;
                if (source.unloaded(neighbour)) {
                    boundary.add(neighbour);
                } else {
                    frontier.add(neighbour);
                    queued.add(neighbour);
                }
            }
        }
        // An empty frontier ends the walk untruncated even when visited equals the budget: with
        // budget 2 and a seed that has one neighbour, both nodes are visited and nothing is
        // flagged.
        if (frontier.isEmpty()) return false;
        if (visited.size() >= budget) {
            truncated = true;
            frontier.clear();
            queued.clear();
            return false;
        }
        return true;
    }

    /**
     * Dedupe ignores direction and ratio, because ScanEdge equality compares only endpoints: once
     * A to B is stored, B to A is rejected whatever its ratio.
     */
    private void addEdge(BlockPos a, BlockPos b, float ratio) {
        ScanEdge edge = new ScanEdge(a, b, ratio);
        ScanEdge reverse = new ScanEdge(b, a, ratio);
        if (seenEdges.contains(edge) || seenEdges.contains(reverse)) return;
        seenEdges.add(edge);
        edges.add(edge);
    }

    /** Assemble the final graph. Edges touching unvisited endpoints are dropped. */
    public ScanGraph build(long networkId, long tick) {
        // Edges to boundary positions or to positions whose probe failed are filtered out here.
        List<ScanEdge> kept = new ArrayList<>(edges.size());
        for (ScanEdge edge : edges) {
            if (visited.containsKey(edge.from()) && visited.containsKey(edge.to())) kept.add(edge);
        }
        return new ScanGraph(visited, kept, networkId, tick, truncated, boundary);
    }
}
