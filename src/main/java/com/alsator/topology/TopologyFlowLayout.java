/*
 * Computes normalised 2D positions, each coordinate kept roughly within [0, 1], for the nodes of a
 * NetworkGraph keyed by BlockPos. layout builds an undirected adjacency list and picks roots. It
 * then grows a breadth-first spanning forest that honours each node's upstream position, and
 * derives depths, subtree sizes and lanes from that forest. The chosen TopologyLayoutMode then
 * routes to one of three placements: a radial one, a column one, or a force-directed refinement
 * that starts from a depth/lane grid, each followed by its own cleanup. Every stage mutates the
 * same float[2] arrays in place, so the stages must run in the order layout calls them.
 */
package com.alsator.topology;

import com.alsator.ModConfiguration;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

public final class TopologyFlowLayout {
    /**
     * Horizontal margin: every stage clamps x into [0.10, 0.90], so no node is drawn closer than a
     * tenth of the width to either side.
     */
    private static final float X_PADDING = 0.10f;
    /**
     * Vertical margin, clamping y into [0.12, 0.88]. The organic initial grid and the layered
     * column spacing also spread nodes over the 0.76-tall band between these limits.
     */
    private static final float Y_PADDING = 0.12f;
    /**
     * Margins handed to fitToBounds and fitUniformToBounds. They are wider than the clamp margins,
     * so after fitting nodes lie within [0.14, 0.86] in x and [0.16, 0.84] in y. That leaves later
     * nudges some room before the clamp takes effect.
     */
    private static final float FIT_PADDING_X = 0.14f;
    private static final float FIT_PADDING_Y = 0.16f;

    /**
     * Static utility; never instantiated.
     */
    private TopologyFlowLayout() {
    }

    /**
     * Convenience entry: organic mode, no seeds, and an iteration count that
     * configuredIterationCount scales down for large graphs. A null graph counts as zero nodes
     * here and then yields EMPTY.
     */
    public static LayoutResult layout(NetworkGraph graph) {
        return layout(graph, configuredIterationCount(graph != null ? graph.getNodes().size() : 0), null, TopologyLayoutMode.ORGANIC);
    }

    /**
     * Organic layout with an explicit iteration budget; a negative value is treated as zero later,
     * which skips refinement entirely.
     */
    public static LayoutResult layout(NetworkGraph graph, int iterations) {
        return layout(graph, iterations, null, TopologyLayoutMode.ORGANIC);
    }

    /**
     * Seed positions only matter in the force-directed branch, where each seeded node starts 82%
     * of the way toward its seed.
     */
    public static LayoutResult layout(NetworkGraph graph, int iterations, Map<BlockPos, float[]> seedPositions) {
        return layout(graph, iterations, seedPositions, TopologyLayoutMode.ORGANIC);
    }

    /**
     * Returns EMPTY for a null or node-less graph. Otherwise every node in graph.getNodes() gets a
     * position, because the outer loop keeps starting new trees from fallback roots until all
     * nodes are visited. A null mode is treated as ORGANIC, and seedPositions is only read, never
     * modified.
     */
    public static LayoutResult layout(NetworkGraph graph, int iterations, Map<BlockPos, float[]> seedPositions, TopologyLayoutMode mode) {
        if (graph == null || graph.isEmpty()) {
            return LayoutResult.EMPTY;
        }

        TopologyLayoutMode layoutMode = mode != null ? mode : TopologyLayoutMode.ORGANIC;
        Map<BlockPos, TopologyNode> nodes = graph.getNodes();
        // Undirected neighbour lists: both directions of every edge are recorded, so the traversal
        // ignores edge direction.
        Map<BlockPos, List<BlockPos>> adjacency = buildAdjacency(graph);
        // Ordered candidate roots. Their order fixes which root becomes the primary root in the
        // result and the order in which trees receive lanes.
        List<BlockPos> candidateRoots = chooseRoots(nodes.values(), adjacency, nodes);
        // Maps a node to its upstream node when that upstream is also in the graph, with cycles
        // broken, so every chain of preferred parents ends.
        Map<BlockPos, BlockPos> preferredParents = buildPreferredParents(nodes);

        Map<BlockPos, BlockPos> parents = new HashMap<>();
        Map<BlockPos, Integer> depths = new HashMap<>();
        // Collects the forest's parent-child pairs in direction-independent form; LayoutResult
        // uses it to tell tree edges from the remaining cross edges.
        LinkedHashSet<EdgeKey> primaryEdges = new LinkedHashSet<>();
        // Insertion-ordered, so the first candidate root stays first and fallback roots follow in
        // the order they were chosen.
        LinkedHashSet<BlockPos> rootSet = new LinkedHashSet<>();
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();

        // All candidate roots are seeded at depth 0 before any traversal, so the trees grow
        // together breadth-first. Apart from preferred-parent rules, a node between two roots
        // joins whichever reaches it in fewer hops, and a tie goes to the root dequeued earlier.
        for (BlockPos root : candidateRoots) {
            // Duplicate roots in the candidate list are skipped here.
            if (!visited.add(root)) {
                continue;
            }
            rootSet.add(root);
            parents.put(root, null);
            depths.put(root, 0);
            queue.add(root);
        }

        // Each pass drains the queue. If nodes remain unreached, for example another connected
        // component, the pass starts a new tree from the best-scoring unvisited node.
        while (visited.size() < nodes.size()) {
            while (!queue.isEmpty()) {
                BlockPos current = queue.removeFirst();
                int currentDepth = depths.getOrDefault(current, 0);

                // A node's preferred children are claimed first, even when no graph edge joins
                // them to current, so the upstream relation wins over plain adjacency. This scans
                // the whole preferredParents map for every dequeued node.
                List<BlockPos> childOrder = new ArrayList<>();
                for (Map.Entry<BlockPos, BlockPos> entry : preferredParents.entrySet()) {
                    if (current.equals(entry.getValue()) && !visited.contains(entry.getKey())) {
                        childOrder.add(entry.getKey());
                    }
                }
                // Subtree sizes are not known yet, so the empty map makes every size 1. Children
                // therefore sort transfer-organ first, then by descending neighbour count, then by
                // packed position.
                childOrder.sort(childComparator(nodes, adjacency, Collections.emptyMap()));
                for (BlockPos child : childOrder) {
                    if (!visited.add(child)) {
                        continue;
                    }
                    parents.put(child, current);
                    depths.put(child, currentDepth + 1);
                    primaryEdges.add(EdgeKey.of(current, child));
                    queue.addLast(child);
                }

                // Remaining neighbours are visited transfer-organ first, then source-like nodes,
                // then others, with ties going to higher degree.
                List<BlockPos> neighbors = new ArrayList<>(adjacency.getOrDefault(current, Collections.emptyList()));
                neighbors.sort(neighborComparator(nodes, adjacency));
                for (BlockPos next : neighbors) {
                    BlockPos preferredParent = preferredParents.get(next);
                    // Skipping here means a node with a preferred parent enters the forest only
                    // under that parent, as a candidate root, or as a fallback root.
                    if (preferredParent != null && !preferredParent.equals(current)) {
                        continue;
                    }
                    if (visited.add(next)) {
                        parents.put(next, current);
                        depths.put(next, currentDepth + 1);
                        primaryEdges.add(EdgeKey.of(current, next));
                        queue.addLast(next);
                    }
                }
            }

            // The queue is empty at this point; stop once every node has a depth.
            if (visited.size() >= nodes.size()) {
                break;
            }

            // The null check ends the loop if no unvisited node is left to start a tree from.
            BlockPos fallbackRoot = selectFallbackRoot(nodes.keySet(), visited, adjacency, nodes);
            if (fallbackRoot == null) {
                break;
            }

            // The fallback root is marked visited before it is queued, so the next drain cannot
            // add it a second time.
            rootSet.add(fallbackRoot);
            visited.add(fallbackRoot);
            parents.put(fallbackRoot, null);
            depths.put(fallbackRoot, 0);
            queue.addLast(fallbackRoot);
        }

        // Inverts parents into child lists, with an empty list for every node so leaves are
        // present. The lists follow the HashMap's iteration order, and assignLane and the radial
        // placement re-sort them.
        Map<BlockPos, List<BlockPos>> childrenByParent = new LinkedHashMap<>();
        for (BlockPos pos : nodes.keySet()) {
            childrenByParent.put(pos, new ArrayList<>());
        }
        for (Map.Entry<BlockPos, BlockPos> entry : parents.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            childrenByParent.computeIfAbsent(entry.getValue(), ignored -> new ArrayList<>()).add(entry.getKey());
        }

        // A subtree size counts a node plus all its descendants, so a leaf is 1. Sizes weight the
        // arcs in radial mode and order children in assignLane.
        Map<BlockPos, Integer> subtreeSizes = new HashMap<>();
        for (BlockPos root : rootSet) {
            computeSubtreeSize(root, childrenByParent, nodes, subtreeSizes);
        }

        // Lanes are integer rows: leaves take consecutive numbers in depth-first order and parents
        // sit among their children. nextLane is a one-element array so the recursive calls share
        // one counter.
        Map<BlockPos, Integer> lanes = new HashMap<>();
        int[] nextLane = new int[]{0};
        for (BlockPos root : rootSet) {
            assignLane(root, childrenByParent, nodes, adjacency, subtreeSizes, lanes, nextLane);
            // Advancing after each tree leaves one empty lane between neighbouring trees. For
            // example, a first tree using lanes 0-2 makes the second tree start at lane 4.
            nextLane[0]++;
        }

        // maxDepth and maxLane normalise depth and lane to [0, 1]; both stay 0 for a single-node
        // forest, which the placement code treats as centred.
        int maxDepth = 0;
        int maxLane = 0;
        for (int depth : depths.values()) {
            maxDepth = Math.max(maxDepth, depth);
        }
        for (int lane : lanes.values()) {
            maxLane = Math.max(maxLane, lane);
        }

        Map<BlockPos, float[]> positions;
        // Radial and layered modes place nodes deterministically from the forest and ignore both
        // seedPositions and iterations. Every other mode goes through the force-directed path.
        switch (layoutMode) {
            case SOURCE_FOCUS -> {
                positions = buildRadialPositions(nodes, depths, childrenByParent, subtreeSizes, new ArrayList<>(rootSet), lanes, maxDepth, false);
                cleanupRadialLayout(positions, depths, maxDepth, false);
            }
            case SOURCE_RINGS -> {
                positions = buildRadialPositions(nodes, depths, childrenByParent, subtreeSizes, new ArrayList<>(rootSet), lanes, maxDepth, true);
                cleanupRadialLayout(positions, depths, maxDepth, true);
            }
            case LINEAR -> {
                positions = buildLayeredPositions(nodes, depths, parents, lanes, maxDepth);
                cleanupLayeredLayout(positions, depths, maxDepth);
            }
            default -> {
                // Starts from the depth/lane grid, pulls it toward any previous positions, then
                // refines it with forces. The candidate root list is used only for its size.
                positions = buildInitialPositions(nodes, depths, lanes, maxDepth, maxLane, candidateRoots, layoutMode);
                blendSeedPositions(positions, seedPositions);
                // Negative iteration counts become zero, which makes refinement return
                // immediately.
                refinePositions(graph, positions, Math.max(0, iterations), layoutMode);
            }
        }

        // The constructor copies these collections, so the local structures built above are not
        // shared with the result.
        return new LayoutResult(positions, primaryEdges, new ArrayList<>(rootSet));
    }

    /**
     * Places each node from its normalised depth (depthT) and lane (laneT). In the default grid, x
     * = 0.1 + 0.8·depthT and y = 0.12 + 0.76·laneT. With maxDepth 4 and maxLane 6, a node at depth
     * 2 in lane 3 lands at (0.5, 0.5). The radial cases turn laneT into an angle starting at −π/2
     * and depth into a radius. Nodes missing from depths or lanes count as depth 0, lane 0.
     */
    private static Map<BlockPos, float[]> buildInitialPositions(
        Map<BlockPos, TopologyNode> nodes,
        Map<BlockPos, Integer> depths,
        Map<BlockPos, Integer> lanes,
        int maxDepth,
        int maxLane,
        List<BlockPos> roots,
        TopologyLayoutMode mode
    ) {
        Map<BlockPos, float[]> positions = new LinkedHashMap<>();
        // Keeps the root-count comparisons below meaningful when the root list is empty.
        int rootCount = Math.max(1, roots.size());

        for (BlockPos pos : nodes.keySet()) {
            int depth = depths.getOrDefault(pos, 0);
            int lane = lanes.getOrDefault(pos, 0);
            // A single lane collapses to the middle and a single depth to the start, instead of
            // dividing by zero.
            float laneT = maxLane == 0 ? 0.5f : lane / (float) Math.max(1, maxLane);
            float depthT = maxDepth == 0 ? 0.0f : depth / (float) Math.max(1, maxDepth);

            float px;
            float py;
            switch (mode) {
                case SOURCE_FOCUS -> {
                    float angle = (laneT * (float) (Math.PI * 2.0D)) - (float) (Math.PI / 2.0D);
                    // The exponent 0.78 gives inner rings a larger share of the radius than a
                    // linear map would. For example, depthT 0.5 gives 0.10 + 0.25·0.58 ≈ 0.246.
                    // Several roots sit slightly off centre so they do not coincide.
                    float radius = depth == 0 ? (rootCount > 1 ? 0.045f : 0.0f) : 0.10f + (0.25f * (float) Math.pow(depthT, 0.78D));
                    px = 0.5f + ((float) Math.cos(angle) * radius);
                    py = 0.5f + ((float) Math.sin(angle) * radius);
                }
                case SOURCE_RINGS -> {
                    float angle = (laneT * (float) (Math.PI * 2.0D)) - (float) (Math.PI / 2.0D);
                    float radius = depth == 0 ? (rootCount > 1 ? 0.050f : 0.0f) : 0.11f + (0.27f * depthT);
                    px = 0.5f + ((float) Math.cos(angle) * radius);
                    py = 0.5f + ((float) Math.sin(angle) * radius);
                }
                case LINEAR -> {
                    px = maxDepth == 0 ? 0.5f : 0.12f + (0.76f * depthT);
                    py = maxLane == 0 ? 0.5f : 0.1f + ((0.8f) * laneT);
                }
                default -> {
                    px = maxDepth == 0 ? 0.5f : 0.1f + (0.8f * depthT);
                    py = maxLane == 0 ? 0.5f : Y_PADDING + ((1.0f - Y_PADDING * 2.0f) * laneT);
                }
            }

            // Clamping keeps even the radial cases inside the padding band.
            positions.put(pos, new float[]{
                clamp(px, X_PADDING, 1.0f - X_PADDING),
                clamp(py, Y_PADDING, 1.0f - Y_PADDING)
            });
        }

        return positions;
    }

    /**
     * Moves each node 82% of the way back to its seed position. For example, a seed x of 0.40 and
     * a fresh x of 0.60 give 0.40·0.82 + 0.60·0.18 = 0.436. Nodes without a seed, or with a seed
     * array shorter than two, keep the fresh grid position. The blended points also become the
     * anchors that refinePositions pulls toward.
     */
    private static void blendSeedPositions(Map<BlockPos, float[]> positions, Map<BlockPos, float[]> seedPositions) {
        if (seedPositions == null || seedPositions.isEmpty()) {
            return;
        }
        for (Map.Entry<BlockPos, float[]> entry : positions.entrySet()) {
            float[] previous = seedPositions.get(entry.getKey());
            if (previous == null || previous.length < 2) {
                continue;
            }
            float[] current = entry.getValue();
            current[0] = clamp(previous[0] * 0.82f + current[0] * 0.18f, X_PADDING, 1.0f - X_PADDING);
            current[1] = clamp(previous[1] * 0.82f + current[1] * 0.18f, Y_PADDING, 1.0f - Y_PADDING);
        }
    }

    /**
     * Gives each root an equal slice of the full circle, in lane order, and lays its tree out
     * inside 90% of that slice, leaving a gap between neighbouring trees. With four roots each
     * slice is π/2 and each span 0.45π. The first slice is centred on −π/2, which points toward
     * smaller y.
     */
    private static Map<BlockPos, float[]> buildRadialPositions(
        Map<BlockPos, TopologyNode> nodes,
        Map<BlockPos, Integer> depths,
        Map<BlockPos, List<BlockPos>> childrenByParent,
        Map<BlockPos, Integer> subtreeSizes,
        List<BlockPos> roots,
        Map<BlockPos, Integer> lanes,
        int maxDepth,
        boolean ringsOnly
    ) {
        Map<BlockPos, float[]> positions = new LinkedHashMap<>();
        // If no roots were given, every node is treated as a root.
        List<BlockPos> radialRoots = new ArrayList<>(roots.isEmpty() ? nodes.keySet() : roots);
        // Sorting by lane and then by packed position keeps the tree order consistent with the
        // lane numbering and deterministic.
        radialRoots.sort(Comparator.comparingInt((BlockPos pos) -> lanes.getOrDefault(pos, 0)).thenComparingLong(BlockPos::asLong));
        if (radialRoots.isEmpty()) {
            return positions;
        }

        float sweep = (float) (Math.PI * 2.0D);
        float slice = sweep / radialRoots.size();
        for (int i = 0; i < radialRoots.size(); i++) {
            float center = -((float) Math.PI / 2.0f) + (slice * i);
            float span = slice * 0.9f;
            layoutRadialSubtree(radialRoots.get(i), center - span * 0.5f, center + span * 0.5f, depths, childrenByParent, subtreeSizes, lanes, positions, maxDepth, ringsOnly, radialRoots.size());
        }

        return positions;
    }

    /**
     * Places pos at the middle of its angular range, at a radius set by depth, then splits the
     * range among its children in proportion to subtree size and recurses. Depth 0 sits at radius
     * 0.055 when there are several roots, otherwise at the centre. Ring mode uses 0.12 +
     * 0.30·depthT, and focus mode uses 0.085 + 0.31·depthT^0.82, which pushes shallow levels
     * outward relative to a linear map.
     */
    private static void layoutRadialSubtree(
        BlockPos pos,
        float startAngle,
        float endAngle,
        Map<BlockPos, Integer> depths,
        Map<BlockPos, List<BlockPos>> childrenByParent,
        Map<BlockPos, Integer> subtreeSizes,
        Map<BlockPos, Integer> lanes,
        Map<BlockPos, float[]> positions,
        int maxDepth,
        boolean ringsOnly,
        int rootCount
    ) {
        int depth = depths.getOrDefault(pos, 0);
        float angle = (startAngle + endAngle) * 0.5f;
        float radius;
        float depthT = maxDepth <= 0 ? 0.0f : depth / (float) maxDepth;
        if (depth == 0) {
            radius = rootCount > 1 ? 0.055f : 0.0f;
        } else if (ringsOnly) {
            radius = 0.12f + (0.30f * depthT);
        } else {
            radius = 0.085f + (0.31f * (float) Math.pow(depthT, 0.82f));
        }

        positions.put(pos, new float[]{
            clamp(0.5f + ((float) Math.cos(angle) * radius), X_PADDING, 1.0f - X_PADDING),
            clamp(0.5f + ((float) Math.sin(angle) * radius), Y_PADDING, 1.0f - Y_PADDING)
        });

        List<BlockPos> children = new ArrayList<>(childrenByParent.getOrDefault(pos, Collections.emptyList()));
        if (children.isEmpty()) {
            return;
        }
        // Largest subtrees come first, then lower lane, then packed position, so the heaviest
        // branch starts at the beginning of the parent's arc.
        children.sort(Comparator.comparingInt((BlockPos child) -> -subtreeSizes.getOrDefault(child, 1))
            .thenComparingInt(child -> lanes.getOrDefault(child, 0))
            .thenComparingLong(BlockPos::asLong));

        // Gaps between sibling arcs are 6% of the parent arc, capped at 0.08 radians. The usable
        // arc never drops below 0.15 radians, so in narrow arcs children can extend past the
        // parent's end angle. Example: a 1.0-radian arc with children of sizes 3, 1 and 1 has
        // padding 0.06 and usable arc 0.88, giving child arcs of 0.528, 0.176 and 0.176.
        float arcPadding = Math.min(0.08f, (endAngle - startAngle) * 0.06f);
        float usableArc = Math.max(0.15f, (endAngle - startAngle) - (arcPadding * Math.max(0, children.size() - 1)));
        float totalWeight = 0.0f;
        for (BlockPos child : children) {
            totalWeight += Math.max(1, subtreeSizes.getOrDefault(child, 1));
        }

        float cursor = startAngle;
        for (BlockPos child : children) {
            float weight = Math.max(1, subtreeSizes.getOrDefault(child, 1));
            // Weights are at least 1 so a child without a size still gets a share, and the max on
            // totalWeight guards the division.
            float childArc = usableArc * (weight / Math.max(1.0f, totalWeight));
            layoutRadialSubtree(child, cursor, cursor + childArc, depths, childrenByParent, subtreeSizes, lanes, positions, maxDepth, ringsOnly, rootCount);
            cursor += childArc + arcPadding;
        }
    }

    /**
     * Puts each depth in its own column at x = 0.12 + 0.76·depth/maxDepth and spaces that column's
     * nodes evenly in y. Each column from depth 1 on is re-sorted by its members' parent
     * positions, so children line up beside their parents and fewer edges cross between columns.
     * The depth-0 column is never re-sorted and keeps lane order.
     */
    private static Map<BlockPos, float[]> buildLayeredPositions(
        Map<BlockPos, TopologyNode> nodes,
        Map<BlockPos, Integer> depths,
        Map<BlockPos, BlockPos> parents,
        Map<BlockPos, Integer> lanes,
        int maxDepth
    ) {
        Map<Integer, List<BlockPos>> nodesByDepth = new LinkedHashMap<>();
        for (BlockPos pos : nodes.keySet()) {
            nodesByDepth.computeIfAbsent(depths.getOrDefault(pos, 0), ignored -> new ArrayList<>()).add(pos);
        }
        for (List<BlockPos> depthNodes : nodesByDepth.values()) {
            depthNodes.sort(Comparator.comparingInt((BlockPos pos) -> lanes.getOrDefault(pos, 0)).thenComparingLong(BlockPos::asLong));
        }

        Map<BlockPos, Integer> orderByNode = new HashMap<>();
        // orderByNode holds each node's index within its column from the latest sort. A parent
        // without an index (any depth-0 node, or a node alone in its column) falls back to its
        // lane number.
        for (int pass = 0; pass < 3; pass++) {
            for (int depth = 1; depth <= maxDepth; depth++) {
                List<BlockPos> depthNodes = nodesByDepth.get(depth);
                if (depthNodes == null || depthNodes.size() < 2) {
                    continue;
                }
                depthNodes.sort(Comparator.comparingDouble((BlockPos pos) -> {
                    BlockPos parent = parents.get(pos);
                    return parent != null
                        ? orderByNode.getOrDefault(parent, lanes.getOrDefault(parent, 0))
                        : lanes.getOrDefault(pos, 0);
                }).thenComparingInt(pos -> lanes.getOrDefault(pos, 0)).thenComparingLong(BlockPos::asLong));
                for (int i = 0; i < depthNodes.size(); i++) {
                    orderByNode.put(depthNodes.get(i), i);
                }
            }
        }

        Map<BlockPos, float[]> positions = new LinkedHashMap<>();
        for (Map.Entry<Integer, List<BlockPos>> entry : nodesByDepth.entrySet()) {
            int depth = entry.getKey();
            List<BlockPos> depthNodes = entry.getValue();
            float x = maxDepth <= 0 ? 0.5f : 0.12f + (0.76f * (depth / (float) maxDepth));
            int count = depthNodes.size();
            for (int i = 0; i < count; i++) {
                // y is spread over the padded band at fractions (i+1)/(count+1): three nodes sit
                // at 0.31, 0.50 and 0.69, and a lone node is centred.
                float y = count <= 1 ? 0.5f : Y_PADDING + ((1.0f - Y_PADDING * 2.0f) * ((i + 1) / (float) (count + 1)));
                positions.put(depthNodes.get(i), new float[]{
                    clamp(x, X_PADDING, 1.0f - X_PADDING),
                    clamp(y, Y_PADDING, 1.0f - Y_PADDING)
                });
            }
        }
        return positions;
    }

    /**
     * Force-directed relaxation: every pair of nodes repels, every graph edge attracts, and nodes
     * are pushed off edges they do not belong to. Each node is also pulled toward its starting
     * anchor and toward the centre. Each iteration, a node's summed displacement is capped by a
     * temperature that falls linearly to zero over the budget. Graphs with fewer than three nodes,
     * or a zero budget, keep their initial positions and also skip cleanupLayout.
     */
    private static void refinePositions(NetworkGraph graph, Map<BlockPos, float[]> positions, int iterations, TopologyLayoutMode mode) {
        int nodeCount = positions.size();
        if (nodeCount < 3) {
            return;
        }
        if (iterations <= 0) {
            return;
        }

        TopologyLayoutMode layoutMode = mode != null ? mode : TopologyLayoutMode.ORGANIC;
        float width = 1.0f - X_PADDING * 2.0f;
        float effectiveHeight = 1.0f - Y_PADDING * 2.0f;
        float area = Math.max(0.1f, width * effectiveHeight);
        // The ideal spacing k grows with the free area per node; organic mode with 10 nodes gives
        // 0.85·sqrt(0.8·0.76/10) ≈ 0.21. Repulsion is k²/d and attraction 0.35·d²/k. Ignoring
        // anchors and gravity, two linked nodes therefore balance at d³ = k³/0.35, about 1.42·k.
        float baseK = modeSpringConstant(layoutMode) * (float) Math.sqrt(area / nodeCount);
        float temperature = modeTemperatureStart(layoutMode);
        float anchorBiasX = modeAnchorX(layoutMode);
        float anchorBiasY = modeAnchorY(layoutMode);
        float gravity = modeGravity(layoutMode);
        List<BlockPos> keys = new ArrayList<>(positions.keySet());
        // Anchors snapshot the starting positions. The deltas are reused arrays that collect one
        // iteration's forces and are zeroed at its start.
        Map<BlockPos, float[]> anchors = new HashMap<>();
        Map<BlockPos, float[]> deltas = new HashMap<>();
        for (Map.Entry<BlockPos, float[]> entry : positions.entrySet()) {
            float[] pos = entry.getValue();
            anchors.put(entry.getKey(), new float[]{pos[0], pos[1]});
            deltas.put(entry.getKey(), new float[2]);
        }

        for (int iteration = 0; iteration < iterations; iteration++) {
            for (float[] delta : deltas.values()) {
                delta[0] = 0.0f;
                delta[1] = 0.0f;
            }

            float maxMove = 0.0f;
            // Each unordered pair is visited once and receives equal and opposite forces.
            for (int i = 0; i < keys.size(); i++) {
                BlockPos aPos = keys.get(i);
                float[] a = positions.get(aPos);
                float[] aDelta = deltas.get(aPos);
                TopologyNode aNode = graph.getNodes().get(aPos);
                for (int j = i + 1; j < keys.size(); j++) {
                    BlockPos bPos = keys.get(j);
                    float[] b = positions.get(bPos);
                    float[] bDelta = deltas.get(bPos);
                    TopologyNode bNode = graph.getNodes().get(bPos);

                    float dx = a[0] - b[0];
                    float dy = a[1] - b[1];
                    // Distance is floored at 0.001 to keep the division finite for nearly
                    // coincident nodes.
                    float distance = Math.max(0.001f, (float) Math.sqrt(dx * dx + dy * dy));
                    float repulsion = (baseK * baseK) / distance;
                    // Pairs involving a root-like node repel 35% harder, giving roots more room.
                    if ((aNode != null && aNode.isRootLike()) || (bNode != null && bNode.isRootLike())) {
                        repulsion *= 1.35f;
                    }
                    float minimumDistance = minimumNodeDistance(aNode, bNode);
                    // Overlap of the drawn radii adds 5.5 per unit of overlap on top of the smooth
                    // repulsion. For example, two plain nodes 0.05 apart against a minimum of
                    // 0.062 gain 0.066.
                    if (distance < minimumDistance) {
                        repulsion += (minimumDistance - distance) * 5.5f;
                    }

                    float fx = (dx / distance) * repulsion;
                    float fy = (dy / distance) * repulsion;
                    aDelta[0] += fx;
                    aDelta[1] += fy;
                    bDelta[0] -= fx;
                    bDelta[1] -= fy;
                }
            }

            // Node-edge forces only add to deltas, so the order of the force passes within an
            // iteration does not matter; positions change only in the move loop below.
            applyNodeEdgeRepulsion(graph, positions, deltas);

            for (TopologyEdge edge : graph.getEdges()) {
                float[] from = positions.get(edge.getFrom());
                float[] to = positions.get(edge.getTo());
                float[] fromDelta = deltas.get(edge.getFrom());
                float[] toDelta = deltas.get(edge.getTo());
                if (from == null || to == null || fromDelta == null || toDelta == null) {
                    continue;
                }
                float dx = to[0] - from[0];
                float dy = to[1] - from[1];
                float distance = Math.max(0.001f, (float) Math.sqrt(dx * dx + dy * dy));
                // Edge springs pull the two endpoints together along the edge. Edges whose
                // endpoints have no position or delta are ignored.
                float attraction = (distance * distance) / Math.max(0.001f, baseK) * 0.35f;
                float fx = (dx / distance) * attraction;
                float fy = (dy / distance) * attraction;
                fromDelta[0] += fx;
                fromDelta[1] += fy;
                toDelta[0] -= fx;
                toDelta[1] -= fy;
            }

            for (BlockPos pos : keys) {
                float[] anchor = anchors.get(pos);
                float[] current = positions.get(pos);
                float[] delta = deltas.get(pos);
                if (anchor == null || current == null || delta == null) {
                    continue;
                }
                // Anchor pull has separate x and y strengths per mode, and in every mode x is held
                // at least as firmly as y. Gravity then draws every node toward (0.5, 0.5).
                delta[0] += (anchor[0] - current[0]) * anchorBiasX;
                delta[1] += (anchor[1] - current[1]) * anchorBiasY;
                delta[0] += (0.5f - current[0]) * gravity;
                delta[1] += (0.5f - current[1]) * gravity;
            }

            for (BlockPos pos : keys) {
                float[] point = positions.get(pos);
                float[] delta = deltas.get(pos);
                if (point == null || delta == null) {
                    continue;
                }
                // The step follows the force direction, but its length is capped at the current
                // temperature. For example, a delta of length 0.3 at temperature 0.11 moves the
                // node only 0.11.
                float length = (float) Math.sqrt(delta[0] * delta[0] + delta[1] * delta[1]);
                if (length > 0.0f) {
                    float capped = Math.min(length, temperature);
                    point[0] += (delta[0] / length) * capped;
                    point[1] += (delta[1] / length) * capped;
                    maxMove = Math.max(maxMove, capped);
                }
                // Clamp into the padding band after every move.
                point[0] = Math.max(X_PADDING, Math.min(1.0f - X_PADDING, point[0]));
                point[1] = Math.max(Y_PADDING, Math.min(1.0f - Y_PADDING, point[1]));
            }

            // Linear cooling: with 100 iterations in organic mode, the cap is 0.1089 after the
            // first iteration and 0 after the last.
            temperature = modeTemperatureStart(layoutMode) * (1.0f - ((iteration + 1) / (float) iterations));
            // Stop early once no node moved more than 0.0008 in this iteration.
            if (maxMove < 0.0008f) {
                break;
            }
        }

        // Refined layouts are then stretched, de-overlapped and fitted again.
        cleanupLayout(graph, positions);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Initial per-iteration step cap for each mode; the default covers ORGANIC and any other
     * unlisted mode.
     */
    private static float modeTemperatureStart(TopologyLayoutMode mode) {
        return switch (mode) {
            case LINEAR -> 0.072f;
            case SOURCE_FOCUS -> 0.095f;
            case SOURCE_RINGS -> 0.082f;
            default -> 0.110f;
        };
    }

    /**
     * Strength of the pull back toward a node's starting x; higher values keep the layout closer
     * to its initial grid.
     */
    private static float modeAnchorX(TopologyLayoutMode mode) {
        return switch (mode) {
            case LINEAR -> 0.180f;
            case SOURCE_FOCUS -> 0.110f;
            case SOURCE_RINGS -> 0.140f;
            default -> 0.065f;
        };
    }

    /**
     * Strength of the pull toward the starting y; in each mode it is no stronger than the x pull.
     */
    private static float modeAnchorY(TopologyLayoutMode mode) {
        return switch (mode) {
            case LINEAR -> 0.120f;
            case SOURCE_FOCUS -> 0.085f;
            case SOURCE_RINGS -> 0.120f;
            default -> 0.030f;
        };
    }

    /**
     * Fraction of the offset from (0.5, 0.5) added to a node's force each iteration.
     */
    private static float modeGravity(TopologyLayoutMode mode) {
        return switch (mode) {
            case LINEAR -> 0.012f;
            case SOURCE_FOCUS -> 0.045f;
            case SOURCE_RINGS -> 0.032f;
            default -> 0.028f;
        };
    }

    /**
     * Multiplier on the ideal spacing k; smaller values pack nodes more tightly.
     */
    private static float modeSpringConstant(TopologyLayoutMode mode) {
        return switch (mode) {
            case LINEAR -> 0.70f;
            case SOURCE_FOCUS -> 0.80f;
            case SOURCE_RINGS -> 0.75f;
            default -> 0.85f;
        };
    }

    /**
     * First stretches the point cloud on each axis independently to fill the fit margins. It then
     * runs up to 14 passes of overlap, node-edge and crossing removal, each followed by recentring
     * the centroid and clamping. The loop ends when every resolver's largest push in a pass is
     * below 0.0006. Because resolveEdgeCrossings reports 0.014 whenever it moved something, any
     * remaining crossing keeps the passes going until the limit. A final fit and clamp restore the
     * margins.
     */
    private static void cleanupLayout(NetworkGraph graph, Map<BlockPos, float[]> positions) {
        if (positions.size() < 2) {
            return;
        }

        fitToBounds(positions, FIT_PADDING_X, FIT_PADDING_Y);

        for (int pass = 0; pass < 14; pass++) {
            float pushedNodes = resolveNodeCollisions(graph, positions);
            float pushedEdges = resolveNodeEdgeCollisions(graph, positions);
            float pushedCrossings = resolveEdgeCrossings(graph, positions);
            recenterPositions(positions);
            clampPositions(positions);
            if (Math.max(0.0f, pushedNodes) < 0.0006f && Math.max(pushedEdges, pushedCrossings) < 0.0006f) {
                break;
            }
        }

        fitToBounds(positions, FIT_PADDING_X, FIT_PADDING_Y);
        clampPositions(positions);
    }

    /**
     * Runs five passes that sort nodes by depth and then by angle around (0.5, 0.5). Consecutive
     * same-depth nodes closer than 0.055 are pushed apart along the tangent at the second node,
     * each by half the shortfall, so a 0.035 gap moves each node 0.01. Moving tangentially keeps
     * nodes near their ring. Ring mode snaps everything back onto exact ring radii after each
     * pass.
     */
    private static void cleanupRadialLayout(Map<BlockPos, float[]> positions, Map<BlockPos, Integer> depths, int maxDepth, boolean ringsOnly) {
        if (positions.size() < 2) {
            return;
        }

        for (int pass = 0; pass < 5; pass++) {
            List<Map.Entry<BlockPos, float[]>> entries = new ArrayList<>(positions.entrySet());
            entries.sort(Comparator.comparingInt((Map.Entry<BlockPos, float[]> entry) ->
                    depths.getOrDefault(entry.getKey(), 0))
                .thenComparingDouble(entry -> Math.atan2(entry.getValue()[1] - 0.5f, entry.getValue()[0] - 0.5f)));

            for (int i = 1; i < entries.size(); i++) {
                BlockPos leftPos = entries.get(i - 1).getKey();
                BlockPos rightPos = entries.get(i).getKey();
                // In the sorted list, nodes of different depths meet only at depth boundaries;
                // those pairs are skipped.
                if (depths.getOrDefault(leftPos, 0).intValue() != depths.getOrDefault(rightPos, 0).intValue()) {
                    continue;
                }

                float[] left = entries.get(i - 1).getValue();
                float[] right = entries.get(i).getValue();
                float dx = right[0] - left[0];
                float dy = right[1] - left[1];
                float distance = (float) Math.sqrt(dx * dx + dy * dy);
                float minimumSeparation = 0.055f;
                if (distance >= minimumSeparation) {
                    continue;
                }

                float push = (minimumSeparation - distance) * 0.5f;
                float tangentX = -(right[1] - 0.5f);
                float tangentY = right[0] - 0.5f;
                float tangentLength = Math.max(0.0001f, (float) Math.sqrt(tangentX * tangentX + tangentY * tangentY));
                left[0] -= (tangentX / tangentLength) * push;
                left[1] -= (tangentY / tangentLength) * push;
                right[0] += (tangentX / tangentLength) * push;
                right[1] += (tangentY / tangentLength) * push;
            }

            if (ringsOnly) {
                projectToDepthRings(positions, depths, maxDepth);
            }
            clampPositions(positions);
        }

        // Scales both axes equally into the fit margins so circles stay circles. In ring mode the
        // projection and the fit are repeated, because projecting changes the extent.
        fitUniformToBounds(positions, FIT_PADDING_X, FIT_PADDING_Y);
        if (ringsOnly) {
            projectToDepthRings(positions, depths, maxDepth);
            fitUniformToBounds(positions, FIT_PADDING_X, FIT_PADDING_Y);
        }
        clampPositions(positions);
    }

    /**
     * Re-spaces each depth column evenly while keeping its current top-to-bottom order. Each
     * column ends exactly at x = 0.12 + 0.76·depth/maxDepth with even gaps, matching
     * buildLayeredPositions.
     */
    private static void cleanupLayeredLayout(Map<BlockPos, float[]> positions, Map<BlockPos, Integer> depths, int maxDepth) {
        if (positions.isEmpty()) {
            return;
        }

        Map<Integer, List<Map.Entry<BlockPos, float[]>>> byDepth = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, float[]> entry : positions.entrySet()) {
            byDepth.computeIfAbsent(depths.getOrDefault(entry.getKey(), 0), ignored -> new ArrayList<>()).add(entry);
        }

        for (Map.Entry<Integer, List<Map.Entry<BlockPos, float[]>>> entry : byDepth.entrySet()) {
            List<Map.Entry<BlockPos, float[]>> depthEntries = entry.getValue();
            depthEntries.sort(Comparator.comparingDouble(a -> a.getValue()[1]));
            float x = maxDepth <= 0 ? 0.5f : 0.12f + (0.76f * (entry.getKey() / (float) maxDepth));
            int count = depthEntries.size();
            for (int i = 0; i < count; i++) {
                float[] point = depthEntries.get(i).getValue();
                point[0] = x;
                point[1] = count <= 1 ? 0.5f : Y_PADDING + ((1.0f - Y_PADDING * 2.0f) * ((i + 1) / (float) (count + 1)));
            }
        }

        clampPositions(positions);
    }

    /**
     * Pushes every overlapping pair apart, each node moving half the shortfall against
     * minimumNodeDistance, so before clamping the pair ends exactly at that distance. Pairs are
     * processed in key order and move immediately, so later pairs see earlier moves. Returns the
     * largest single push, which cleanupLayout uses as its convergence measure.
     */
    private static float resolveNodeCollisions(NetworkGraph graph, Map<BlockPos, float[]> positions) {
        float maxPush = 0.0f;
        List<BlockPos> keys = new ArrayList<>(positions.keySet());
        for (int i = 0; i < keys.size(); i++) {
            BlockPos aPos = keys.get(i);
            float[] a = positions.get(aPos);
            TopologyNode aNode = graph.getNodes().get(aPos);
            if (a == null) {
                continue;
            }
            for (int j = i + 1; j < keys.size(); j++) {
                BlockPos bPos = keys.get(j);
                float[] b = positions.get(bPos);
                TopologyNode bNode = graph.getNodes().get(bPos);
                if (b == null) {
                    continue;
                }

                float dx = a[0] - b[0];
                float dy = a[1] - b[1];
                float distance = (float) Math.sqrt(dx * dx + dy * dy);
                float minimumDistance = minimumNodeDistance(aNode, bNode);
                if (distance >= minimumDistance) {
                    continue;
                }

                if (distance < 0.0001f) {
                    float angle = (i * 37 + j * 53) * 0.17364818f;
                    dx = (float) Math.cos(angle) * 0.0001f;
                    dy = (float) Math.sin(angle) * 0.0001f;
                    distance = 0.0001f;
                }

                float push = (minimumDistance - distance) * 0.5f;
                float ux = dx / distance;
                float uy = dy / distance;
                a[0] += ux * push;
                a[1] += uy * push;
                b[0] -= ux * push;
                b[1] -= uy * push;
                maxPush = Math.max(maxPush, push);
            }
        }
        return maxPush;
    }

    /**
     * Moves a node off any edge it is not an endpoint of once it comes within nodeEdgeClearance of
     * the segment. The node moves the full shortfall away from the closest point, and both edge
     * endpoints move 20% of it the other way. Example: a plain node 0.021 from an edge, with
     * clearance 0.041, moves 0.020 while each endpoint moves 0.004. Returns the largest push.
     */
    private static float resolveNodeEdgeCollisions(NetworkGraph graph, Map<BlockPos, float[]> positions) {
        float maxPush = 0.0f;
        for (Map.Entry<BlockPos, TopologyNode> entry : graph.getNodes().entrySet()) {
            BlockPos nodePos = entry.getKey();
            float[] point = positions.get(nodePos);
            if (point == null) {
                continue;
            }

            float clearance = nodeEdgeClearance(entry.getValue());
            for (TopologyEdge edge : graph.getEdges()) {
                if (edge.getFrom().equals(nodePos) || edge.getTo().equals(nodePos)) {
                    continue;
                }

                float[] from = positions.get(edge.getFrom());
                float[] to = positions.get(edge.getTo());
                if (from == null || to == null) {
                    continue;
                }

                float[] closest = closestPointOnSegment(point[0], point[1], from[0], from[1], to[0], to[1]);
                float dx = point[0] - closest[0];
                float dy = point[1] - closest[1];
                float distance = (float) Math.sqrt(dx * dx + dy * dy);
                if (distance >= clearance) {
                    continue;
                }

                if (distance < 0.0001f) {
                    dx = to[1] - from[1];
                    dy = from[0] - to[0];
                    float normalLength = Math.max(0.0001f, (float) Math.sqrt(dx * dx + dy * dy));
                    dx = dx / normalLength * 0.0001f;
                    dy = dy / normalLength * 0.0001f;
                    distance = 0.0001f;
                }

                float push = clearance - distance;
                float ux = dx / distance;
                float uy = dy / distance;
                point[0] += ux * push;
                point[1] += uy * push;
                float anchorPush = push * 0.20f;
                from[0] -= ux * anchorPush;
                from[1] -= uy * anchorPush;
                to[0] -= ux * anchorPush;
                to[1] -= uy * anchorPush;
                maxPush = Math.max(maxPush, push);
            }
        }
        return maxPush;
    }

    /**
     * Looks for pairs of edges that share no endpoint and intersect. For each, it shifts the first
     * edge 0.014 along its unit normal and the second 0.014 the opposite way. The signs come from
     * which side of the first edge the second edge's midpoint lies on, so the edges move apart.
     * One step need not undo a crossing; the repeated passes in cleanupLayout apply it again.
     * Returns 0.014 if any pair was moved, else 0.
     */
    private static float resolveEdgeCrossings(NetworkGraph graph, Map<BlockPos, float[]> positions) {
        float maxPush = 0.0f;
        List<TopologyEdge> edges = graph.getEdges();
        for (int i = 0; i < edges.size(); i++) {
            TopologyEdge first = edges.get(i);
            float[] a0 = positions.get(first.getFrom());
            float[] a1 = positions.get(first.getTo());
            if (a0 == null || a1 == null) {
                continue;
            }

            for (int j = i + 1; j < edges.size(); j++) {
                TopologyEdge second = edges.get(j);
                if (sharesEndpoint(first, second)) {
                    continue;
                }

                float[] b0 = positions.get(second.getFrom());
                float[] b1 = positions.get(second.getTo());
                if (b0 == null || b1 == null || !segmentsIntersect(a0, a1, b0, b1)) {
                    continue;
                }

                float normalX = -(a1[1] - a0[1]);
                float normalY = a1[0] - a0[0];
                float normalLength = Math.max(0.0001f, (float) Math.sqrt(normalX * normalX + normalY * normalY));
                normalX /= normalLength;
                normalY /= normalLength;

                float midAX = (a0[0] + a1[0]) * 0.5f;
                float midAY = (a0[1] + a1[1]) * 0.5f;
                float midBX = (b0[0] + b1[0]) * 0.5f;
                float midBY = (b0[1] + b1[1]) * 0.5f;
                float side = Math.signum(((midBX - midAX) * normalX) + ((midBY - midAY) * normalY));
                // A midpoint exactly on the first edge's line gives sign 0; using 1 still picks a
                // direction.
                if (side == 0.0f) {
                    side = 1.0f;
                }

                float push = 0.014f;
                a0[0] -= normalX * push * side;
                a0[1] -= normalY * push * side;
                a1[0] -= normalX * push * side;
                a1[1] -= normalY * push * side;
                b0[0] += normalX * push * side;
                b0[1] += normalY * push * side;
                b1[0] += normalX * push * side;
                b1[1] += normalY * push * side;
                maxPush = Math.max(maxPush, push);
            }
        }
        return maxPush;
    }

    /**
     * Force form of the node-edge clearance rule, used inside refinement. It only adds to deltas:
     * 2.4 per unit of shortfall on the node, and 35% of that, in the opposite direction, on each
     * endpoint of the edge.
     */
    private static void applyNodeEdgeRepulsion(
        NetworkGraph graph,
        Map<BlockPos, float[]> positions,
        Map<BlockPos, float[]> deltas
    ) {
        for (Map.Entry<BlockPos, TopologyNode> entry : graph.getNodes().entrySet()) {
            BlockPos nodePos = entry.getKey();
            float[] point = positions.get(nodePos);
            float[] pointDelta = deltas.get(nodePos);
            if (point == null || pointDelta == null) {
                continue;
            }

            float clearance = nodeEdgeClearance(entry.getValue());
            for (TopologyEdge edge : graph.getEdges()) {
                if (edge.getFrom().equals(nodePos) || edge.getTo().equals(nodePos)) {
                    continue;
                }

                float[] from = positions.get(edge.getFrom());
                float[] to = positions.get(edge.getTo());
                float[] fromDelta = deltas.get(edge.getFrom());
                float[] toDelta = deltas.get(edge.getTo());
                if (from == null || to == null || fromDelta == null || toDelta == null) {
                    continue;
                }

                float[] closest = closestPointOnSegment(point[0], point[1], from[0], from[1], to[0], to[1]);
                float dx = point[0] - closest[0];
                float dy = point[1] - closest[1];
                float distance = (float) Math.sqrt(dx * dx + dy * dy);
                if (distance >= clearance) {
                    continue;
                }

                if (distance < 0.0001f) {
                    dx = to[1] - from[1];
                    dy = from[0] - to[0];
                    float normalLength = Math.max(0.0001f, (float) Math.sqrt(dx * dx + dy * dy));
                    dx = dx / normalLength * 0.0001f;
                    dy = dy / normalLength * 0.0001f;
                    distance = 0.0001f;
                }

                float force = (clearance - distance) * 2.40f;
                float ux = dx / distance;
                float uy = dy / distance;
                pointDelta[0] += ux * force;
                pointDelta[1] += uy * force;
                float anchorForce = force * 0.35f;
                fromDelta[0] -= ux * anchorForce;
                fromDelta[1] -= uy * anchorForce;
                toDelta[0] -= ux * anchorForce;
                toDelta[1] -= uy * anchorForce;
            }
        }
    }

    /**
     * Rescales each axis independently so the bounding box exactly fills the padded square; aspect
     * ratio is not kept. Spans are floored at 0.001, so if all nodes share an x they all move to
     * paddingX. Example: x values from 0.3 to 0.5 with paddingX 0.14 map 0.3 to 0.14, 0.4 to 0.5
     * and 0.5 to 0.86.
     */
    private static void fitToBounds(Map<BlockPos, float[]> positions, float paddingX, float paddingY) {
        if (positions.isEmpty()) {
            return;
        }

        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;

        for (float[] point : positions.values()) {
            minX = Math.min(minX, point[0]);
            maxX = Math.max(maxX, point[0]);
            minY = Math.min(minY, point[1]);
            maxY = Math.max(maxY, point[1]);
        }

        float spanX = Math.max(0.001f, maxX - minX);
        float spanY = Math.max(0.001f, maxY - minY);
        float targetSpanX = Math.max(0.001f, 1.0f - paddingX * 2.0f);
        float targetSpanY = Math.max(0.001f, 1.0f - paddingY * 2.0f);

        for (float[] point : positions.values()) {
            point[0] = paddingX + ((point[0] - minX) / spanX) * targetSpanX;
            point[1] = paddingY + ((point[1] - minY) / spanY) * targetSpanY;
        }
    }

    /**
     * Scales both axes about the bounding-box centre by the smaller of the two fit ratios and
     * moves that centre to (0.5, 0.5). Example: a box 0.4 wide and 0.2 tall with margins 0.14 and
     * 0.16 gets scale min(0.72/0.4, 0.68/0.2) = 1.8, so it fills the width and becomes 0.36 tall.
     * If all points coincide, they all land on (0.5, 0.5).
     */
    private static void fitUniformToBounds(Map<BlockPos, float[]> positions, float paddingX, float paddingY) {
        if (positions.isEmpty()) {
            return;
        }

        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;

        for (float[] point : positions.values()) {
            minX = Math.min(minX, point[0]);
            maxX = Math.max(maxX, point[0]);
            minY = Math.min(minY, point[1]);
            maxY = Math.max(maxY, point[1]);
        }

        float spanX = Math.max(0.001f, maxX - minX);
        float spanY = Math.max(0.001f, maxY - minY);
        float targetSpanX = Math.max(0.001f, 1.0f - paddingX * 2.0f);
        float targetSpanY = Math.max(0.001f, 1.0f - paddingY * 2.0f);
        float scale = Math.min(targetSpanX / spanX, targetSpanY / spanY);
        float centerX = (minX + maxX) * 0.5f;
        float centerY = (minY + maxY) * 0.5f;

        for (float[] point : positions.values()) {
            point[0] = 0.5f + (point[0] - centerX) * scale;
            point[1] = 0.5f + (point[1] - centerY) * scale;
        }
    }

    /**
     * Translates all nodes so their mean position is (0.5, 0.5) without changing the shape; the
     * clamp that follows in cleanupLayout may then trim outliers.
     */
    private static void recenterPositions(Map<BlockPos, float[]> positions) {
        if (positions.isEmpty()) {
            return;
        }

        float sumX = 0.0f;
        float sumY = 0.0f;
        for (float[] point : positions.values()) {
            sumX += point[0];
            sumY += point[1];
        }

        float shiftX = 0.5f - (sumX / positions.size());
        float shiftY = 0.5f - (sumY / positions.size());
        for (float[] point : positions.values()) {
            point[0] += shiftX;
            point[1] += shiftY;
        }
    }

    /**
     * Clamps into the padding band; unlike fitting, this can flatten nodes against the border.
     */
    private static void clampPositions(Map<BlockPos, float[]> positions) {
        for (float[] point : positions.values()) {
            point[0] = clamp(point[0], X_PADDING, 1.0f - X_PADDING);
            point[1] = clamp(point[1], Y_PADDING, 1.0f - Y_PADDING);
        }
    }

    /**
     * Moves each node radially onto the circle for its depth, radius 0.12 + 0.30·depth/maxDepth,
     * keeping its angle; with maxDepth 3, a depth-2 node goes to radius 0.32. Every depth-0 node
     * is placed exactly at (0.5, 0.5). The 0.0001 floor on length keeps the division finite for a
     * node at the centre.
     */
    private static void projectToDepthRings(Map<BlockPos, float[]> positions, Map<BlockPos, Integer> depths, int maxDepth) {
        for (Map.Entry<BlockPos, float[]> entry : positions.entrySet()) {
            int depth = depths.getOrDefault(entry.getKey(), 0);
            float[] point = entry.getValue();
            float dx = point[0] - 0.5f;
            float dy = point[1] - 0.5f;
            float length = Math.max(0.0001f, (float) Math.sqrt(dx * dx + dy * dy));
            float baseRadius = depth == 0 ? 0.0f : 0.12f + (0.30f * (depth / (float) Math.max(1, maxDepth)));
            if (baseRadius <= 0.0f) {
                point[0] = 0.5f;
                point[1] = 0.5f;
                continue;
            }
            point[0] = 0.5f + (dx / length) * baseRadius;
            point[1] = 0.5f + (dy / length) * baseRadius;
        }
    }

    /**
     * Two nodes should stay at least their drawn radii plus 0.016 apart. Two plain nodes need
     * 0.062, and a source next to a plain node needs 0.077.
     */
    private static float minimumNodeDistance(TopologyNode a, TopologyNode b) {
        float radiusA = nodeVisualRadius(a);
        float radiusB = nodeVisualRadius(b);
        return radiusA + radiusB + 0.016f;
    }

    /**
     * Gap a node keeps from edges it is not part of: its radius plus 0.018.
     */
    private static float nodeEdgeClearance(TopologyNode node) {
        return nodeVisualRadius(node) + 0.018f;
    }

    /**
     * Drawn radius in normalised units. The checks run in order, so a node that is both a source
     * and root-like gets the source size. A node missing from the graph gets 0.022.
     */
    private static float nodeVisualRadius(TopologyNode node) {
        if (node == null) {
            return 0.022f;
        }
        if (node.isSource()) {
            return 0.038f;
        }
        if (node.isRootLike()) {
            return 0.034f;
        }
        if (node.getType().showLabel()) {
            return 0.029f;
        }
        if (node.getType().isObserverLike()) {
            return 0.027f;
        }
        return 0.023f;
    }

    /**
     * Projects p onto segment ab; t is the projection parameter clamped to [0, 1], so points
     * beyond an end snap to that end. Example: with a (0,0) and b (1,0), p (0.3, 0.2) gives (0.3,
     * 0) and p (1.5, 0.2) gives (1, 0). A segment shorter than 0.001 returns a.
     */
    private static float[] closestPointOnSegment(float px, float py, float ax, float ay, float bx, float by) {
        float abx = bx - ax;
        float aby = by - ay;
        float lengthSq = abx * abx + aby * aby;
        if (lengthSq < 0.000001f) {
            return new float[]{ax, ay};
        }

        float t = ((px - ax) * abx + (py - ay) * aby) / lengthSq;
        t = clamp(t, 0.0f, 1.0f);
        return new float[]{ax + abx * t, ay + aby * t};
    }

    /**
     * Edges touching the same node always meet there, so they are not treated as crossings.
     */
    private static boolean sharesEndpoint(TopologyEdge first, TopologyEdge second) {
        return first.getFrom().equals(second.getFrom())
            || first.getFrom().equals(second.getTo())
            || first.getTo().equals(second.getFrom())
            || first.getTo().equals(second.getTo());
    }

    private static boolean segmentsIntersect(float[] a0, float[] a1, float[] b0, float[] b1) {
        return linesIntersect(a0[0], a0[1], a1[0], a1[1], b0[0], b0[1], b1[0], b1[1]);
    }

    /**
     * Orientation test: d1 and d2 give the side of segment 3-4 on which points 1 and 2 lie, and d3
     * and d4 the side of segment 1-2 for points 3 and 4. Opposite signs in both pairs mean a
     * proper crossing. A zero means an endpoint is collinear with the other segment; it then
     * counts only if it falls within that segment's bounding box, with a tolerance of 0.0001.
     */
    private static boolean linesIntersect(
        float x1, float y1, float x2, float y2,
        float x3, float y3, float x4, float y4
    ) {
        float d1 = direction(x3, y3, x4, y4, x1, y1);
        float d2 = direction(x3, y3, x4, y4, x2, y2);
        float d3 = direction(x1, y1, x2, y2, x3, y3);
        float d4 = direction(x1, y1, x2, y2, x4, y4);

        if (((d1 > 0.0f && d2 < 0.0f) || (d1 < 0.0f && d2 > 0.0f))
            && ((d3 > 0.0f && d4 < 0.0f) || (d3 < 0.0f && d4 > 0.0f))) {
            return true;
        }

        return d1 == 0.0f && onSegment(x3, y3, x4, y4, x1, y1)
            || d2 == 0.0f && onSegment(x3, y3, x4, y4, x2, y2)
            || d3 == 0.0f && onSegment(x1, y1, x2, y2, x3, y3)
            || d4 == 0.0f && onSegment(x1, y1, x2, y2, x4, y4);
    }

    /**
     * Negated cross product of (b − a) and (p − a); callers use only its sign and whether it is
     * zero.
     */
    private static float direction(float ax, float ay, float bx, float by, float px, float py) {
        return (px - ax) * (by - ay) - (py - ay) * (bx - ax);
    }

    /**
     * Bounding-box test with a 0.0001 tolerance. It identifies a point on the segment only because
     * callers apply it to points already known to be collinear.
     */
    private static boolean onSegment(float ax, float ay, float bx, float by, float px, float py) {
        return px >= Math.min(ax, bx) - 0.0001f
            && px <= Math.max(ax, bx) + 0.0001f
            && py >= Math.min(ay, by) - 0.0001f
            && py <= Math.max(ay, by) + 0.0001f;
    }

    /**
     * Reads the configured base iteration count, falling back to 150 if reading it throws, and
     * raises it to at least 10. Above 220 nodes it is scaled by 220/nodeCount, with 12 as the
     * floor. With base 150, 200 nodes give 150, 440 give 75 and 5000 give 12.
     */
    public static int configuredIterationCount(int nodeCount) {
        int base;
        try {
            base = ModConfiguration.COMMON.topologyLayoutIterations.get();
        } catch (Exception ignored) {
            base = 150;
        }
        int adaptiveBase = Math.max(10, base);
        float scale = Math.min(1.0f, 220.0f / Math.max(220, nodeCount));
        return Math.max(12, Math.round(adaptiveBase * scale));
    }

    /**
     * Every node gets a list even when isolated, and each edge is added in both directions. Edge
     * endpoints that are not nodes still get lists, and repeated edges repeat neighbours, which
     * raises the degree used in sorting.
     */
    private static Map<BlockPos, List<BlockPos>> buildAdjacency(NetworkGraph graph) {
        Map<BlockPos, List<BlockPos>> adjacency = new LinkedHashMap<>();
        for (BlockPos pos : graph.getNodes().keySet()) {
            adjacency.put(pos, new ArrayList<>());
        }

        for (TopologyEdge edge : graph.getEdges()) {
            adjacency.computeIfAbsent(edge.getFrom(), ignored -> new ArrayList<>()).add(edge.getTo());
            adjacency.computeIfAbsent(edge.getTo(), ignored -> new ArrayList<>()).add(edge.getFrom());
        }

        return adjacency;
    }

    /**
     * Picks roots by tier: all root-like nodes; if none, all source-like nodes; if none, all
     * observer-like nodes. The chosen tier is sorted by nodeComparator so the highest-priority,
     * best-connected node comes first. When no node fits any tier, a single fallback root is
     * chosen, so a non-empty graph always gets at least one root.
     */
    private static List<BlockPos> chooseRoots(Collection<TopologyNode> nodes, Map<BlockPos, List<BlockPos>> adjacency, Map<BlockPos, TopologyNode> nodesByPos) {
        List<BlockPos> roots = new ArrayList<>();
        for (TopologyNode node : nodes) {
            if (node.isRootLike()) {
                roots.add(node.getPos());
            }
        }

        if (roots.isEmpty()) {
            for (TopologyNode node : nodes) {
                if (node.isSourceLike()) {
                    roots.add(node.getPos());
                }
            }
        }

        if (roots.isEmpty()) {
            for (TopologyNode node : nodes) {
                if (node.getType().isObserverLike()) {
                    roots.add(node.getPos());
                }
            }
        }

        roots.sort(nodeComparator(nodesByPos, adjacency));
        if (!roots.isEmpty()) {
            return roots;
        }

        BlockPos fallback = selectFallbackRoot(nodesByPos.keySet(), Collections.emptySet(), adjacency, nodesByPos);
        if (fallback != null) {
            roots.add(fallback);
        }
        return roots;
    }

    /**
     * Orders by rootPriority ascending, then by neighbour count descending, then by packed
     * position for a stable total order.
     */
    private static Comparator<BlockPos> nodeComparator(Map<BlockPos, TopologyNode> nodesByPos, Map<BlockPos, List<BlockPos>> adjacency) {
        return Comparator.<BlockPos>comparingInt(pos -> rootPriority(nodesByPos.get(pos)))
            .thenComparing((a, b) -> Integer.compare(adjacency.getOrDefault(b, Collections.emptyList()).size(),
                adjacency.getOrDefault(a, Collections.emptyList()).size()))
            .thenComparingLong(BlockPos::asLong);
    }

    /**
     * Lower values sort earlier. The checks run in sequence and the first match wins, so a speed
     * controller that is also machine-like gets 4, not 6.
     */
    private static int rootPriority(TopologyNode node) {
        if (node == null) {
            return 5;
        }
        if (node.isSource()) {
            return 0;
        }
        if (node.isRootLike()) {
            return 1;
        }
        if (node.isSourceLike()) {
            return 2;
        }
        if (node.getType().isObserverLike()) {
            return 3;
        }
        if (node.getType().isMachineLike()) {
            return 4;
        }
        if (node.getType() == NodeType.SPEED_CONTROLLER) {
            return 6;
        }
        if (node.getType().isTransferOrgan()) {
            return 5;
        }
        return 4;
    }

    /**
     * Orders the breadth-first expansion: transfer-organ nodes first, then source-like nodes, then
     * everything else. Ties go to more neighbours, then packed position. Nodes are marked visited
     * in this order, so earlier neighbours are queued first.
     */
    private static Comparator<BlockPos> neighborComparator(Map<BlockPos, TopologyNode> nodesByPos, Map<BlockPos, List<BlockPos>> adjacency) {
        return Comparator.<BlockPos>comparingInt(pos -> {
                TopologyNode node = nodesByPos.get(pos);
                if (node != null && node.getType().isTransferOrgan()) {
                    return 0;
                }
                if (node != null && node.isSourceLike()) {
                    return 1;
                }
                return 2;
            })
            .thenComparing((a, b) -> Integer.compare(adjacency.getOrDefault(b, Collections.emptyList()).size(),
                adjacency.getOrDefault(a, Collections.emptyList()).size()))
            .thenComparingLong(BlockPos::asLong);
    }

    /**
     * Scores each unvisited candidate as 8 per neighbour plus a type bonus: source +20, root-like
     * +18, source-like +16, observer-like +14, machine-like +8, speed controller −12, transfer
     * organ −4. It returns the highest. Example: a source with 2 neighbours scores 36 and loses to
     * a machine-like node with 4 neighbours at 40. Ties keep the earlier candidate, and the result
     * is null only when every candidate is visited.
     */
    private static BlockPos selectFallbackRoot(Collection<BlockPos> candidates, Set<BlockPos> visited, Map<BlockPos, List<BlockPos>> adjacency, Map<BlockPos, TopologyNode> nodesByPos) {
        BlockPos best = null;
        int bestScore = Integer.MIN_VALUE;
        for (BlockPos candidate : candidates) {
            if (visited.contains(candidate)) {
                continue;
            }
            TopologyNode node = nodesByPos.get(candidate);
            int score = adjacency.getOrDefault(candidate, Collections.emptyList()).size() * 8;
            if (node != null) {
                if (node.isSource()) {
                    score += 20;
                } else if (node.isRootLike()) {
                    score += 18;
                } else if (node.isSourceLike()) {
                    score += 16;
                } else if (node.getType().isObserverLike()) {
                    score += 14;
                } else if (node.getType().isMachineLike()) {
                    score += 8;
                } else if (node.getType() == NodeType.SPEED_CONTROLLER) {
                    score -= 12;
                } else if (node.getType().isTransferOrgan()) {
                    score -= 4;
                }
            }
            if (score > bestScore || best == null) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Root-like nodes never get a preferred parent, and neither does a node whose upstream is
     * itself or is not in the graph.
     */
    private static Map<BlockPos, BlockPos> buildPreferredParents(Map<BlockPos, TopologyNode> nodes) {
        Map<BlockPos, BlockPos> preferredParents = new HashMap<>();
        for (TopologyNode node : nodes.values()) {
            if (node.isRootLike()) {
                continue;
            }
            BlockPos upstream = node.getUpstreamPos();
            if (upstream != null && !upstream.equals(node.getPos()) && nodes.containsKey(upstream)) {
                preferredParents.put(node.getPos(), upstream);
            }
        }

        breakParentCycles(preferredParents);
        return preferredParents;
    }

    /**
     * Walks each chain of preferred parents, and when a node repeats it removes that node's entry,
     * cutting the loop where it closes. Example: with A→B and B→A, starting at A the walk sees A,
     * then B, then A again. A's entry is removed and B→A remains, so later starts find chains that
     * end.
     */
    private static void breakParentCycles(Map<BlockPos, BlockPos> preferredParents) {
        for (BlockPos start : new ArrayList<>(preferredParents.keySet())) {
            Set<BlockPos> seen = new HashSet<>();
            BlockPos current = start;
            while (current != null && preferredParents.containsKey(current)) {
                if (!seen.add(current)) {
                    preferredParents.remove(current);
                    break;
                }
                current = preferredParents.get(current);
            }
        }
    }

    /**
     * Post-order recursion: a node's size is 1 plus the sizes of its children, and every node
     * reached gets an entry. Recursion depth equals tree depth.
     */
    private static int computeSubtreeSize(
        BlockPos pos,
        Map<BlockPos, List<BlockPos>> childrenByParent,
        Map<BlockPos, TopologyNode> nodes,
        Map<BlockPos, Integer> subtreeSizes
    ) {
        List<BlockPos> children = childrenByParent.getOrDefault(pos, Collections.emptyList());
        if (children.isEmpty()) {
            subtreeSizes.put(pos, 1);
            return 1;
        }

        int size = 1;
        for (BlockPos child : children) {
            size += computeSubtreeSize(child, childrenByParent, nodes, subtreeSizes);
        }
        subtreeSizes.put(pos, size);
        return size;
    }

    /**
     * Assigns lanes depth-first, and a leaf takes the next free lane. For an inner node, the
     * children are sorted transfer-organ first, then by larger subtree. The first transfer-organ
     * child is held back, the other children are split into an upper half (rounded up) and a lower
     * half, and the transfer child goes between them. The parent then takes the transfer child's
     * lane, keeping that chain on one row, or otherwise the rounded midpoint of its children's
     * lanes.
     */
    private static void assignLane(
        BlockPos pos,
        Map<BlockPos, List<BlockPos>> childrenByParent,
        Map<BlockPos, TopologyNode> nodes,
        Map<BlockPos, List<BlockPos>> adjacency,
        Map<BlockPos, Integer> subtreeSizes,
        Map<BlockPos, Integer> lanes,
        int[] nextLane
    ) {
        List<BlockPos> children = new ArrayList<>(childrenByParent.getOrDefault(pos, Collections.emptyList()));
        if (children.isEmpty()) {
            lanes.put(pos, nextLane[0]++);
            return;
        }

        children.sort(childComparator(nodes, adjacency, subtreeSizes));
        BlockPos transferChild = null;
        for (BlockPos child : children) {
            TopologyNode childNode = nodes.get(child);
            if (childNode != null && childNode.getType().isTransferOrgan()) {
                transferChild = child;
                break;
            }
        }

        List<BlockPos> stackable = new ArrayList<>(children);
        // Without a transfer child this removes null, which matches no element, so the list is
        // unchanged.
        stackable.remove(transferChild);

        // The upper half gets the extra child for odd counts: five stackable children place three
        // above the transfer child and two below.
        int topCount = (stackable.size() + 1) / 2;
        for (int i = 0; i < topCount; i++) {
            assignLane(stackable.get(i), childrenByParent, nodes, adjacency, subtreeSizes, lanes, nextLane);
        }
        if (transferChild != null) {
            assignLane(transferChild, childrenByParent, nodes, adjacency, subtreeSizes, lanes, nextLane);
        }
        for (int i = topCount; i < stackable.size(); i++) {
            assignLane(stackable.get(i), childrenByParent, nodes, adjacency, subtreeSizes, lanes, nextLane);
        }

        if (transferChild != null) {
            lanes.put(pos, lanes.getOrDefault(transferChild, 0));
            return;
        }

        int minLane = Integer.MAX_VALUE;
        int maxLane = Integer.MIN_VALUE;
        for (BlockPos child : children) {
            int lane = lanes.getOrDefault(child, 0);
            minLane = Math.min(minLane, lane);
            maxLane = Math.max(maxLane, lane);
        }
        if (minLane == Integer.MAX_VALUE) {
            lanes.put(pos, nextLane[0]++);
        } else {
            // Example: children in lanes 2 and 5 put the parent in lane round(3.5) = 4.
            lanes.put(pos, Math.round((minLane + maxLane) * 0.5f));
        }
    }

    /**
     * Orders transfer-organ nodes first, then larger subtrees, more neighbours and packed
     * position. Missing sizes count as 1, so with an empty size map the second key never decides.
     */
    private static Comparator<BlockPos> childComparator(
        Map<BlockPos, TopologyNode> nodes,
        Map<BlockPos, List<BlockPos>> adjacency,
        Map<BlockPos, Integer> subtreeSizes
    ) {
        return Comparator.<BlockPos>comparingInt(pos -> {
                TopologyNode node = nodes.get(pos);
                if (node != null && node.getType().isTransferOrgan()) {
                    return 0;
                }
                return 1;
            })
            .thenComparing((a, b) -> Integer.compare(subtreeSizes.getOrDefault(b, 1), subtreeSizes.getOrDefault(a, 1)))
            .thenComparing((a, b) -> Integer.compare(adjacency.getOrDefault(b, Collections.emptyList()).size(),
                adjacency.getOrDefault(a, Collections.emptyList()).size()))
            .thenComparingLong(BlockPos::asLong);
    }

    /**
     * Direction-free key for an edge: the two packed positions are stored smaller first, so (a, b)
     * and (b, a) give equal keys.
     */
    private record EdgeKey(long first, long second) {
        private static EdgeKey of(BlockPos a, BlockPos b) {
            long aLong = a.asLong();
            long bLong = b.asLong();
            return aLong <= bLong ? new EdgeKey(aLong, bLong) : new EdgeKey(bLong, aLong);
        }
    }

    /**
     * Snapshot of the layout. Its maps, sets and lists are copies, but the float[] position arrays
     * are the same ones the layout produced, so writing into them changes what getPositions
     * returns.
     */
    public static final class LayoutResult {
        /**
         * Shared result for empty input: no positions, no primary edges, and a null primary root.
         */
        private static final LayoutResult EMPTY = new LayoutResult(Collections.emptyMap(), Collections.emptySet(), Collections.emptyList());

        private final Map<BlockPos, float[]> positions;
        private final Set<EdgeKey> primaryEdges;
        private final List<BlockPos> roots;

        private LayoutResult(Map<BlockPos, float[]> positions, Set<EdgeKey> primaryEdges, List<BlockPos> roots) {
            this.positions = Collections.unmodifiableMap(new LinkedHashMap<>(positions));
            this.primaryEdges = Collections.unmodifiableSet(new LinkedHashSet<>(primaryEdges));
            this.roots = Collections.unmodifiableList(new ArrayList<>(roots));
        }

        public Map<BlockPos, float[]> getPositions() {
            return positions;
        }

        /**
         * True when the edge joined a node to its parent in the layout forest, in either
         * direction.
         */
        public boolean isPrimaryEdge(TopologyEdge edge) {
            return primaryEdges.contains(EdgeKey.of(edge.getFrom(), edge.getTo()));
        }

        /**
         * The first entry of the root list, which is the top-sorted candidate root; it is null
         * only for EMPTY.
         */
        public BlockPos getPrimaryRoot() {
            return roots.isEmpty() ? null : roots.get(0);
        }

        public boolean isPrimaryRoot(BlockPos pos) {
            BlockPos primaryRoot = getPrimaryRoot();
            return primaryRoot != null && primaryRoot.equals(pos);
        }
    }
}
