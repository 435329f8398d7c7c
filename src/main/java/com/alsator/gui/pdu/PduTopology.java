/*
 * Builds a parent-linked tree from a flat list of discovered fabric nodes, using a breadth-first
 * search from a root position. A node's neighbours are its six face-adjacent positions plus its
 * links, looked up in a position-to-index map. Positions not in the list are ignored. Output nodes
 * are in visit order, with parentIndex pointing into that same output list, and the search stops
 * at a cap given by the caller.
 */
package com.alsator.gui.pdu;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Topology discovery: a breadth-first walk over the PDU fabric that turns the
 * discovered branch nodes into the tree the explorer draws.
 *
 * <p>All adjacency comes from {@link #neighbours} - six facing faces plus the
 * linked positions of each node - and paths are not recorded: each node's parent
 * is the node that first reached it. Works on positions and kinds only, not a level.
 */
public final class PduTopology {

    private PduTopology() {}

    /** Upper bound on discovered nodes; beyond it the tree truncates. */
    public static final int MAX_NODES = 256;

    /**
     * Functional kind of a discovered fabric node. Out-of-range ordinals fall
     * back to {@link #CABLE}.
     */
    public enum Kind {
        PDU,        // the supplying pdu (root when present)
        CABLE,      // cable, covered tray
        TRAY,       // open tray / ladder
        SWITCH,     // filtered switch
        CONNECTOR,  // cross-network connector: a boundary, not an endpoint
        DEVICE,     // a branch device electrically attached to this pdu
        DUCT,       // a datapipe duct
        TRUNK;      // a downstream trunk pdu
        public static Kind byOrdinal(int i) {
            Kind[] v = values();
            // Any ordinal outside the enum, such as -1 or 8, maps to CABLE.
            return i >= 0 && i < v.length ? v[i] : CABLE;
        }
    }

    /** Raw discovery input. */
    public record RawNode(BlockPos pos, byte kind, byte tier, boolean open, List<BlockPos> links) {}

    /** One tree element. {@code parentIndex} is {@code -1} for the root. */
    public record BranchNode(BlockPos pos, byte kind, byte tier, boolean open, int parentIndex) {
        public Kind kindEnum() { return Kind.byOrdinal(kind); }
    }

    /** The built tree: unique nodes in BFS order (parents before descendants) plus whether the cap cut it. */
    public record Result(List<BranchNode> nodes, boolean truncated) {
        public static final Result EMPTY = new Result(List.of(), false);
    }

    /** The six face-adjacent positions plus the node's linked positions. */
    private static List<BlockPos> neighbours(RawNode n) {
        List<BlockPos> out = new ArrayList<>(6 + n.links().size());
        for (Direction d : Direction.values()) {
            out.add(n.pos().relative(d));
        }
        out.addAll(n.links());
        return out;
    }

    /**
     * Breadth-first over {@code discovered}, rooted at {@code rootPos}. Each node's
     * parent is the neighbour that first reached it; positions outside the discovered
     * set are not expanded further. The BFS stops once {@code cap} nodes are in the
     * tree - reporting truncation if it had more to find.
     */
    public static Result build(List<RawNode> discovered, BlockPos rootPos, int cap) {
        if (discovered.isEmpty()) {
            return Result.EMPTY;
        }
        Map<BlockPos, Integer> idxOf = new HashMap<>();
        for (int i = 0; i < discovered.size(); i++) {
            // When positions repeat, only the first entry is reachable; later entries with the
            // same position are never visited.
            idxOf.putIfAbsent(discovered.get(i).pos(), i);
        }
        // If the root position is not among the discovered nodes, the result is empty rather than
        // rooted somewhere else.
        Integer startIdx = idxOf.get(rootPos);
        if (startIdx == null) {
            return Result.EMPTY;
        }

        int total = discovered.size();
        int[] parentIdx = new int[total];
        // parentIdx holds -2 for unvisited, -1 for the root, and otherwise the discovered index of
        // the node that reached it.
        Arrays.fill(parentIdx, -2); // -2 = not visited
        // Output index per discovered node, assigned as nodes enter the result so
        // parents map to their position in the (possibly truncated) tree.
        int[] finalIdx = new int[total];
        Arrays.fill(finalIdx, -1);
        Deque<Integer> queue = new ArrayDeque<>();
        parentIdx[startIdx] = -1;
        queue.add(startIdx);

        List<BranchNode> result = new ArrayList<>();
        boolean truncated = false;
        while (!queue.isEmpty()) {
            int i = queue.poll();
            // The cap is tested on dequeue, so truncated is true only when a node was still
            // waiting. Exactly cap reachable nodes gives a full tree with truncated false.
            if (result.size() >= cap) {
                truncated = true;
                break;
            }
            finalIdx[i] = result.size();
            RawNode n = discovered.get(i);
            // The parent was added to result before this node was queued, so its finalIdx is
            // already set.
            int parent = parentIdx[i] < 0 ? -1 : finalIdx[parentIdx[i]];
            result.add(new BranchNode(n.pos(), n.kind(), n.tier(), n.open(), parent));
            for (BlockPos nb : neighbours(n)) {
                Integer j = idxOf.get(nb);
                // Nodes are marked visited when queued, not when output, so each is queued once
                // and its parent is the earliest node in BFS order that reached it.
                if (j != null && parentIdx[j] == -2) {
                    parentIdx[j] = i;
                    queue.add(j);
                }
            }
        }
        return new Result(result, truncated);
    }
}
