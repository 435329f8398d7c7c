/*
 * Turns a sampled scan graph into normalised [0,1]² positions under one of four lenses, along with
 * the branch structure behind them. layout builds an undirected adjacency and picks a root. A
 * breadth-first walk from that root gives each element a hop rank, a single parent and the primary
 * edge set, and any element it cannot reach is pushed into the deepest layer. From that tree it
 * derives child lists, per-subtree stress sums and the world bounding box, then groups elements
 * into rank layers and reorders them with barycentre sweeps. One placement routine fills the
 * position map, and everything is frozen into a Result that callers query.
 */
package com.alsator.netscan.scan;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Lays a {@link ScanGraph} out for reading, four ways.
 *
 * <p>This is presentation, not measurement. Nothing here invents a stress value or a
 * capacity: every number comes from the graph the scanner already sampled and is merely
 * <b>arranged</b>.
 *
 * <h3>The four lenses</h3>
 * <ul>
 *   <li><b>Drive</b> — columns of hop distance from the source, so the figure reads depth
 *       left to right.</li>
 *   <li><b>Ring</b> — the source at the centre, one ring per hop, each subtree confined to
 *       its own angular wedge in proportion to how many leaves it contains.</li>
 *   <li><b>Power</b> — band height for each branch is proportional to the {@code drawnStress}
 *       its subtree carries, so load visibly concentrates and splits down the tree.</li>
 *   <li><b>Plan</b> — the world's own X/Z coordinates, looking straight down.</li>
 * </ul>
 *
 * <h3>Branch lineage</h3>
 * <p>The network is walked breadth-first from the source, so {@link Result#parent(BlockPos)}
 * names a single upstream and a hop rank falls out. That spanning <em>primary tree</em> is
 * what gives every branch a lineage; the full edge list remains the graph of what is
 * actually connected.
 */
public final class ScanLayout {

    /** Barycentre sweeps for crossing reduction. */
    private static final int BARYCENTRE_SWEEPS = 4;

    /** Outermost ring radius in {@link ScanLayoutMode#RING}, as a fraction of the figure. */
    private static final float RING_MAX_RADIUS = 0.46f;

    /** Floor on an element's band in {@link ScanLayoutMode#POWER}, as a fraction of its layer's heaviest. */
    private static final float POWER_MIN_SHARE = 0.06f;

    /**
     * Static entry points only; never instantiated.
     */
    private ScanLayout() {
    }

    /** Where every element sits in one mode, plus the branch structure behind it. All coordinates are [0,1]². */
    public static final class Result {
        private final ScanLayoutMode mode;
        private final Map<BlockPos, float[]> positions;
        private final Map<BlockPos, Integer> ranks;
        private final Map<BlockPos, BlockPos> parents;
        private final Map<BlockPos, List<BlockPos>> children;
        private final Map<BlockPos, Float> subtreeStress;
        /**
         * Ordered long keys from key(), stored in both orientations so that isPrimaryEdge matches
         * an edge whichever way round it is given.
         */
        private final Set<Long> primaryEdges;
        private final BlockPos primaryRoot;
        private final int depth;
        /**
         * The graph's content hash as passed in, returned by graphHash.
         */
        private final int hash;
        private final float maxSubtreeStress;
        /**
         * Six entries in the order {w, h, d, minY, minX, minZ}; all zero for an empty graph.
         */
        private final int[] span;

        /**
         * The maps are wrapped unmodifiable, but primaryEdges and span are kept as given;
         * worldSpan hands out a clone of span.
         */
        Result(ScanLayoutMode mode, Map<BlockPos, float[]> positions, Map<BlockPos, Integer> ranks,
               Map<BlockPos, BlockPos> parents, Map<BlockPos, List<BlockPos>> children,
               Map<BlockPos, Float> subtreeStress, Set<Long> primaryEdges,
               BlockPos primaryRoot, int depth, int hash, float maxSubtreeStress, int[] span) {
            this.mode = mode;
            this.positions = Collections.unmodifiableMap(positions);
            this.ranks = Collections.unmodifiableMap(ranks);
            this.parents = Collections.unmodifiableMap(parents);
            this.children = Collections.unmodifiableMap(children);
            this.subtreeStress = Collections.unmodifiableMap(subtreeStress);
            this.primaryEdges = primaryEdges;
            this.primaryRoot = primaryRoot;
            this.depth = depth;
            this.hash = hash;
            this.maxSubtreeStress = maxSubtreeStress;
            this.span = span;
        }

        public ScanLayoutMode mode() { return mode; }

        public Map<BlockPos, float[]> positions() { return positions; }

        /** Normalised [0,1]² position of an element, or null if it is not in the graph. */
        public float[] position(BlockPos pos) { return positions.get(pos); }

        /**
         * Hop count from the source, or 0 for an unknown element; orphans report the rank one past
         * the deepest reached rank.
         */
        public int rank(BlockPos pos) { return ranks.getOrDefault(pos, 0); }

        public BlockPos primaryRoot() { return primaryRoot; }

        /**
         * False for null, and always false on an empty figure, whose root is null.
         */
        public boolean isPrimaryRoot(BlockPos pos) { return pos != null && pos.equals(primaryRoot); }

        /** Number of hop layers in the figure. */
        public int depth() { return depth; }

        public int graphHash() { return hash; }

        /** The single upstream an element is reached by, or null at the source and off isolated nodes. */
        public BlockPos parent(BlockPos pos) { return parents.get(pos); }

        /**
         * Tree children in node order; an empty list for leaves and unknown elements.
         */
        public List<BlockPos> children(BlockPos pos) { return children.getOrDefault(pos, List.of()); }

        /**
         * The element and every ancestor back to the source, inclusive.
         * <p>Guards against a parent cycle rather than looping on one.
         */
        public List<BlockPos> pathToRoot(BlockPos pos) {
            List<BlockPos> path = new ArrayList<>();
            Set<BlockPos> seen = new HashSet<>();
            BlockPos cur = pos;
            // The walk normally ends when parents has no entry, at the source or an orphan; if an
            // element repeats, seen.add returns false and the loop stops instead of cycling.
            while (cur != null && seen.add(cur)) {
                path.add(cur);
                cur = parents.get(cur);
            }
            return path;
        }

        /** Stress carried by an element's whole subtree — the quantity {@link ScanLayoutMode#POWER} sizes by. */
        public float subtreeStress(BlockPos pos) { return subtreeStress.getOrDefault(pos, 0f); }

        /** The heaviest branch in the figure, for normalising weights. */
        public float maxSubtreeStress() { return maxSubtreeStress; }

        /** True when this edge is part of the primary tree. */
        public boolean isPrimaryEdge(ScanEdge edge) {
            // Both orientations of each primary edge are stored, so the direction of the ScanEdge
            // does not matter here.
            return primaryEdges.contains(key(edge.from(), edge.to()));
        }

        /**
         * The stress carried by one edge — i.e. by the subtree below it.
         *
         * @return the load the edge carries, from the subtree beyond it, or {@code 0}
         *         when the edge is not one of the spanning tree's
         */
        public float carried(ScanEdge edge) {
            BlockPos a = edge.from();
            BlockPos b = edge.to();
            // Only parent-child edges from the breadth-first tree carry load, and the child end
            // supplies its subtree total. An edge marked primary only through a declared upstream,
            // or a cross link, yields 0.
            if (a.equals(parents.get(b))) return subtreeStress(b);
            if (b.equals(parents.get(a))) return subtreeStress(a);
            return 0f;
        }

        /** Spatial extent {w, h, d, minY, minX, minZ}; all zero for an empty figure. */
        public int[] worldSpan() { return span.clone(); }

        /**
         * Where an element sits through the volume, as a height fraction: 1 at the highest
         * element, 0 at the lowest, and a neutral 0.5 when every element sits on one plane.
         */
        public float elevation(BlockPos pos) {
            // span[1] is the height, and zero means a single flat plane, so the division is
            // skipped. Example: minY 60, height 20 and y 65 give 0.25.
            if (pos == null || span[1] <= 0) return 0.5f;
            return clamp01((pos.getY() - span[3]) / (float) span[1]);
        }
    }

    /** Lay the graph out in the default {@link ScanLayoutMode#DRIVE} view. */
    public static Result layout(ScanGraph graph) {
        return layout(graph, ScanLayoutMode.DRIVE);
    }

    /**
     * Lay the graph out in the requested mode.
     *
     * @return no positions and an empty tree for a null or empty graph
     */
    public static Result layout(ScanGraph graph, ScanLayoutMode mode) {
        // A null mode falls back to Drive.
        ScanLayoutMode lens = mode == null ? ScanLayoutMode.DRIVE : mode;
        Map<BlockPos, float[]> positions = new LinkedHashMap<>();
        Map<BlockPos, Integer> ranks = new HashMap<>();
        Set<Long> primary = new HashSet<>();
        // Empty input still yields a usable Result: no positions, a null root, depth 0, an
        // all-zero span and a max stress of 0.
        if (graph == null || graph.isEmpty()) {
            return new Result(lens, positions, ranks, Map.of(), Map.of(), Map.of(),
                    primary, null, 0, graph == null ? 0 : graph.contentHash(), 0f, new int[6]);
        }

        // Undirected neighbour lists, so the walk can cross an edge in either direction.
        Map<BlockPos, List<BlockPos>> adj = adjacency(graph);
        List<BlockPos> nodes = new ArrayList<>(graph.nodes().keySet());
        Map<BlockPos, Integer> indexOf = new HashMap<>();
        // indexOf fixes each element's place in the graph's node order, and later sorts use it to
        // break ties, so the same node order always gives the same figure.
        for (int i = 0; i < nodes.size(); i++) indexOf.put(nodes.get(i), i);

        // ---- Spanning tree by breadth-first hop rank ----
        BlockPos source = chooseRoot(graph, nodes);
        // Breadth-first from the source: an element is ranked and parented by the first dequeued
        // neighbour that reaches it, so its rank is its shortest hop count and its parent sits
        // exactly one rank lower.
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(source);
        ranks.put(source, 0);
        Map<BlockPos, BlockPos> parents = new HashMap<>();
        // Starts at 1 so that a lone source still forms one layer, and ends as the deepest rank
        // plus one.
        int depth = 1;
        while (!queue.isEmpty()) {
            BlockPos cur = queue.poll();
            int r = ranks.get(cur);
            depth = Math.max(depth, r + 1);
            for (BlockPos n : adj.getOrDefault(cur, List.of())) {
                if (ranks.containsKey(n)) continue;
                ranks.put(n, r + 1);
                parents.put(n, cur);          // BFS guarantees a rank-minus-one parent
                queue.add(n);
            }
        }
        // Any element the source cannot reach (a detached island) still needs a home.
        List<BlockPos> orphans = new ArrayList<>();
        for (BlockPos n : nodes) {
            if (!ranks.containsKey(n)) {
                ranks.put(n, depth);
                orphans.add(n);
            }
        }
        // Equals depth here, since depth starts at 1; the floor keeps the layer arithmetic from
        // seeing zero layers.
        int layers = Math.max(depth, 1);

        // Record each tree edge in both orientations, since key() depends on the order.
        for (Map.Entry<BlockPos, BlockPos> e : parents.entrySet()) {
            primary.add(key(e.getValue(), e.getKey()));
            primary.add(key(e.getKey(), e.getValue()));
        }
        // A node's declared upstream also counts as primary when it sits at a lower rank.
        for (BlockPos n : nodes) {
            ScanNode sn = graph.node(n);
            BlockPos up = sn == null ? null : sn.upstream();
            if (up != null && ranks.containsKey(up) && ranks.get(up) < ranks.getOrDefault(n, 0)) {
                primary.add(key(up, n));
                primary.add(key(n, up));
            }
        }

        // Children must exist before subtree sums, which fold each element's children into it.
        Map<BlockPos, List<BlockPos>> children = childrenOf(nodes, parents);
        Map<BlockPos, Float> subtree = subtreeStress(graph, nodes, ranks, children);
        float max = 0f;
        // Heaviest subtree total over all elements, orphans included, returned for normalising
        // weights.
        for (Float f : subtree.values()) max = Math.max(max, f);
        int[] span = worldSpan(nodes);

        // ---- Layer membership + crossing reduction (shared by the layered modes) ----
        List<List<BlockPos>> layerLists = new ArrayList<>();
        for (int i = 0; i < layers; i++) layerLists.add(new ArrayList<>());
        // Each element lands in the layer of its rank, clamped to the last layer so that orphans
        // land there too.
        for (BlockPos n : nodes) layerLists.get(Math.min(layers - 1, ranks.getOrDefault(n, 0))).add(n);
        // Sorts the layer lists in place; Drive, Ring and Power read this order, while Plan
        // ignores it.
        reduceCrossings(layerLists, adj, indexOf);

        // DRIVE and any unlisted mode share the column layout.
        switch (lens) {
            case RING -> placeRing(positions, layerLists, children, source, orphans, layers);
            case POWER -> placePower(positions, layerLists, subtree, indexOf, layers);
            case PLAN -> placePlan(positions, nodes, span);
            default -> placeDrive(positions, layerLists, layers);
        }

        // layers is stored as the Result's depth, the number of hop layers.
        return new Result(lens, positions, ranks, parents, children, subtree,
                primary, source, layers, graph.contentHash(), max, span);
    }

    // ---- Drive: columns ----
    private static void placeDrive(Map<BlockPos, float[]> positions, List<List<BlockPos>> layers, int depth) {
        // Columns run evenly from x 0 to 1; with depth 3, ranks 0, 1 and 2 sit at 0, 0.5 and 1.
        // Element j of n sits at y (j + 0.5)/n, so four elements land at 0.125, 0.375, 0.625 and
        // 0.875.
        for (int rank = 0; rank < layers.size(); rank++) {
            List<BlockPos> layer = layers.get(rank);
            float x = depth == 1 ? 0.5f : rank / (float) (depth - 1);
            for (int j = 0; j < layer.size(); j++) {
                float y = layer.size() == 1 ? 0.5f : (j + 0.5f) / (float) Math.max(1, layer.size());
                positions.put(layer.get(j), new float[]{x, y});
            }
        }
    }

    // ---- Ring: angular wedges, one radius per hop ----
    private static void placeRing(Map<BlockPos, float[]> positions, List<List<BlockPos>> layerLists,
                                  Map<BlockPos, List<BlockPos>> children, BlockPos source,
                                  List<BlockPos> orphans, int depth) {
        // Each element's slot in its crossing-reduced layer, used to order siblings around the
        // ring.
        Map<BlockPos, Integer> indexInLayer = new HashMap<>();
        for (List<BlockPos> layer : layerLists)
            for (int i = 0; i < layer.size(); i++) indexInLayer.put(layer.get(i), i);

        Map<BlockPos, Integer> leaves = new HashMap<>();
        // Fills leaves for every element reachable down the tree from the source; the returned
        // total is not needed.
        leafCount(source, children, leaves, new HashSet<>());

        // The source takes the centre and owns one full turn starting at −π/2, and its children
        // are placed at level 1.
        positions.put(source, new float[]{0.5f, 0.5f});
        allocate(source, -(float) Math.PI / 2f, 3f * (float) Math.PI / 2f, 1,
                positions, children, leaves, indexInLayer, depth);

        // Unreachable elements go on an outer circle beyond the last ring.
        for (int i = 0; i < orphans.size(); i++) {
            // Orphans are spaced evenly on radius 0.485, just outside the outermost ring at 0.46,
            // each at the middle of its 1/n slice; two orphans sit at π/2 and 3π/2.
            float ang = (float) (2 * Math.PI * (i + 0.5f) / Math.max(1, orphans.size()));
            positions.put(orphans.get(i), new float[]{
                    0.5f + (float) Math.cos(ang) * 0.485f,
                    0.5f + (float) Math.sin(ang) * 0.485f});
        }
    }

    /** Split {@code node}'s wedge among its children by leaf count, recursing outward. */
    private static void allocate(BlockPos node, float a0, float a1, int level,
                                 Map<BlockPos, float[]> positions, Map<BlockPos, List<BlockPos>> children,
                                 Map<BlockPos, Integer> leaves, Map<BlockPos, Integer> indexInLayer, int depth) {
        // Copied before sorting so the shared child list in children keeps its node order.
        List<BlockPos> kids = new ArrayList<>(children.getOrDefault(node, List.of()));
        if (kids.isEmpty()) return;
        kids.sort((a, b) -> Integer.compare(indexInLayer.getOrDefault(a, 0), indexInLayer.getOrDefault(b, 0)));
        int total = 0;
        // Each child's weight is its leaf count, at least 1.
        for (BlockPos k : kids) total += Math.max(1, leaves.getOrDefault(k, 1));
        // Radius grows linearly with level up to RING_MAX_RADIUS at the last layer: with depth 3,
        // level 1 sits at 0.23 and level 2 at 0.46.
        float r = depth <= 1 ? 0f : RING_MAX_RADIUS * Math.min(1f, level / (float) (depth - 1));
        float a0k = a0;
        for (BlockPos k : kids) {
            // A child's wedge is its share of the parent's leaves; children with 3 and 1 leaves
            // split a full turn into 3π/2 and π/2. The child sits at the wedge's middle angle, and
            // its own children subdivide that wedge.
            float share = (a1 - a0) * (Math.max(1, leaves.getOrDefault(k, 1)) / (float) Math.max(1, total));
            float ang = a0k + share * 0.5f;
            positions.put(k, new float[]{
                    0.5f + (float) Math.cos(ang) * r,
                    0.5f + (float) Math.sin(ang) * r});
            allocate(k, a0k, a0k + share, level + 1, positions, children, leaves, indexInLayer, depth);
            a0k += share;
        }
    }

    /**
     * Records in memo the number of leaves under each element, a leaf counting 1. stack is only
     * ever added to, so an element met a second time contributes 0 rather than recursing again.
     */
    private static int leafCount(BlockPos node, Map<BlockPos, List<BlockPos>> children,
                                 Map<BlockPos, Integer> memo, Set<BlockPos> stack) {
        if (!stack.add(node)) return 0;   // tree should be acyclic; guard regardless
        List<BlockPos> kids = children.getOrDefault(node, List.of());
        if (kids.isEmpty()) {
            memo.put(node, 1);
            return 1;
        }
        int n = 0;
        for (BlockPos k : kids) n += leafCount(k, children, memo, stack);
        memo.put(node, Math.max(1, n));
        return Math.max(1, n);
    }

    // ---- Power: stacked bands, height proportional to subtree stress ----
    private static void placePower(Map<BlockPos, float[]> positions, List<List<BlockPos>> layerLists,
                                   Map<BlockPos, Float> subtree, Map<BlockPos, Integer> indexOf, int depth) {
        for (int rank = 0; rank < layerLists.size(); rank++) {
            // Sorts a copy, so the crossing-reduced order that other modes read stays untouched.
            List<BlockPos> layer = new ArrayList<>(layerLists.get(rank));
            if (layer.isEmpty()) continue;
            // Heaviest branch first.
            layer.sort((a, b) -> {
                int s = Float.compare(subtree.getOrDefault(b, 0f), subtree.getOrDefault(a, 0f));
                return s != 0 ? s : Integer.compare(indexOf.getOrDefault(a, 0), indexOf.getOrDefault(b, 0));
            });
            float x = depth == 1 ? 0.5f : rank / (float) (depth - 1);
            // A lone element is centred.
            if (layer.size() == 1) {
                positions.put(layer.get(0), new float[]{x, 0.5f});
                continue;
            }
            // A floor so an idle branch still gets a band.
            float layerMax = 0f;
            for (BlockPos n : layer) layerMax = Math.max(layerMax, subtree.getOrDefault(n, 0f));
            // The floor guarantees each band at least 6% of the layer's heaviest.
            float floor = layerMax * POWER_MIN_SHARE;
            float sum = 0f;
            for (BlockPos n : layer) sum += Math.max(floor, subtree.getOrDefault(n, 0f));
            // Also covers an all-zero layer, where the floor is 0 too.
            if (sum <= 0f) {
                // No stress anywhere in the layer; fall back to even bands.
                for (int j = 0; j < layer.size(); j++)
                    positions.put(layer.get(j), new float[]{x, (j + 0.5f) / layer.size()});
                continue;
            }
            // Bands stack from the top, and each element sits at its band's middle. Stresses 100,
            // 50 and 0 get floor 6 and sum 156, giving y 0.321, 0.801 and 0.981.
            float cursor = 0f;
            for (BlockPos n : layer) {
                float w = Math.max(floor, subtree.getOrDefault(n, 0f)) / sum;
                positions.put(n, new float[]{x, clamp01(cursor + w * 0.5f)});
                cursor += w;
            }
        }
    }

    // ---- Plan: real world X/Z, straight down ----
    private static void placePlan(Map<BlockPos, float[]> positions, List<BlockPos> nodes, int[] span) {
        // Uniform scale so 1 metre is the same distance in X and Z: a square rig stays square.
        float scale = Math.max(1f, Math.max(span[0], span[2]));
        // Centre of the bounding box; with the 0.92 factor, world coordinates map into roughly
        // [0.04, 0.96].
        float cx = span[4] + span[0] * 0.5f;
        float cz = span[5] + span[2] * 0.5f;
        // Two elements on the same metre column would be one dot; spread them on a
        // deterministic golden-angle spiral.
        Map<Long, Integer> columns = new HashMap<>();
        for (BlockPos n : nodes) {
            // Column key packs X into the high bits and Z into the low 32 bits. k counts earlier
            // elements already in this column: 0 for the first.
            int k = columns.merge(((long) n.getX() << 32) ^ (n.getZ() & 0xffffffffL), 1, Integer::sum) - 1;
            // Golden angle in radians, so successive points on the spiral do not line up.
            float theta = k * 2.399963f;
            // Radius grows as 0.006·√k; the first element stays on its true spot.
            float r = k == 0 ? 0f : 0.006f * (float) Math.sqrt(k);
            positions.put(n, new float[]{
                    clamp01(0.5f + (n.getX() - cx) / scale * 0.92f + (float) Math.cos(theta) * r),
                    clamp01(0.5f + (n.getZ() - cz) / scale * 0.92f + (float) Math.sin(theta) * r)});
        }
    }

    // ---- shared structure ----

    private static Map<BlockPos, List<BlockPos>> childrenOf(List<BlockPos> nodes, Map<BlockPos, BlockPos> parents) {
        // Insertion-ordered, and each list follows node order.
        Map<BlockPos, List<BlockPos>> out = new LinkedHashMap<>();
        for (BlockPos n : nodes) {
            BlockPos p = parents.get(n);
            if (p != null) out.computeIfAbsent(p, k -> new ArrayList<>()).add(n);
        }
        return out;
    }

    /** Each element's own draw plus everything hanging beneath it. Deepest ranks fold first. */
    private static Map<BlockPos, Float> subtreeStress(ScanGraph graph, List<BlockPos> nodes,
                                                      Map<BlockPos, Integer> ranks,
                                                      Map<BlockPos, List<BlockPos>> children) {
        Map<BlockPos, Float> out = new HashMap<>();
        List<BlockPos> byDepth = new ArrayList<>(nodes);
        // Deepest rank first, so every child, one rank deeper, is summed before its parent reads
        // it.
        byDepth.sort((a, b) -> Integer.compare(ranks.getOrDefault(b, 0), ranks.getOrDefault(a, 0)));
        for (BlockPos n : byDepth) {
            ScanNode sn = graph.node(n);
            float total = sn == null ? 0f : sn.drawnStress();
            // A missing node record counts as zero draw. Orphans have no children and keep only
            // their own draw.
            for (BlockPos c : children.getOrDefault(n, List.of())) total += out.getOrDefault(c, 0f);
            out.put(n, total);
        }
        return out;
    }

    /** Bounding box as {w, h, d, minY, minX, minZ}; all zero over an empty graph. */
    private static int[] worldSpan(List<BlockPos> nodes) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BlockPos p : nodes) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
            maxZ = Math.max(maxZ, p.getZ());
        }
        // minX still above maxX means the loop never ran, so the list was empty.
        if (minX > maxX) return new int[]{0, 0, 0, 0, 0, 0};
        return new int[]{maxX - minX, maxY - minY, maxZ - minZ, minY, minX, minZ};
    }

    /**
     * Reorder each layer by the average position of its neighbours in the adjacent layer,
     * alternating sweep direction, so fewer edges cross. A fixed sweep count keeps it cheap
     * and deterministic.
     */
    private static void reduceCrossings(List<List<BlockPos>> layers, Map<BlockPos, List<BlockPos>> children,
                                        Map<BlockPos, Integer> indexOf) {
        // Current index of each element within its layer, updated after every reorder.
        Map<BlockPos, Integer> pos = new HashMap<>();
        for (List<BlockPos> layer : layers)
            for (int i = 0; i < layer.size(); i++) pos.put(layer.get(i), i);

        for (int sweep = 0; sweep < BARYCENTRE_SWEEPS; sweep++) {
            // Even sweeps go top-down, with each layer ordered against the one above; odd sweeps
            // go bottom-up against the one below, down to layer 0.
            boolean down = (sweep % 2 == 0);
            int start = down ? 1 : layers.size() - 2;
            int end = down ? layers.size() : 0;
            for (int li = start; down ? li < end : li >= end; li += down ? 1 : -1) {
                List<BlockPos> layer = layers.get(li);
                int referenceLayer = down ? li - 1 : li + 1;
                if (referenceLayer < 0 || referenceLayer >= layers.size()) continue;

                Map<BlockPos, Float> bary = new HashMap<>();
                for (BlockPos n : layer) {
                    float sum = 0f;
                    int count = 0;
                    // The caller passes the full adjacency here, so these are all neighbours. Only
                    // those found in the reference layer count toward the mean index.
                    for (BlockPos c : children.getOrDefault(n, List.of())) {
                        Integer p = pos.get(c);
                        if (p != null && layers.get(referenceLayer).contains(c)) {
                            sum += p;
                            count++;
                        }
                    }
                    // An element with no neighbour in the reference layer keeps its current index
                    // as its barycentre.
                    bary.put(n, count == 0 ? pos.getOrDefault(n, 0) : sum / count);
                }
                // Ties on barycentre fall back to node order, keeping the result deterministic.
                layer.sort((a, b) -> {
                    int s = Float.compare(bary.get(a), bary.get(b));
                    return s != 0 ? s : Integer.compare(indexOf.getOrDefault(a, 0), indexOf.getOrDefault(b, 0));
                });
                // Refreshes indices before the next layer reads them as its reference.
                for (int i = 0; i < layer.size(); i++) pos.put(layer.get(i), i);
            }
        }
    }

    private static Map<BlockPos, List<BlockPos>> adjacency(ScanGraph graph) {
        Map<BlockPos, List<BlockPos>> adj = new LinkedHashMap<>();
        // Every node gets an entry, even one with no edges.
        for (BlockPos n : graph.nodes().keySet()) adj.put(n, new ArrayList<>());
        for (ScanEdge e : graph.edges()) {
            List<BlockPos> a = adj.get(e.from());
            List<BlockPos> b = adj.get(e.to());
            // Duplicate edges add a neighbour once. An edge whose endpoint is not in nodes is
            // skipped on that side.
            if (a != null && !a.contains(e.to())) a.add(e.to());
            if (b != null && !b.contains(e.from())) b.add(e.from());
        }
        return adj;
    }

    /** A mechanical source if one exists, else the first element that has no upstream, else the first element. */
    private static BlockPos chooseRoot(ScanGraph graph, List<BlockPos> nodes) {
        // Scans in node order, so the first source found wins when there are several.
        for (BlockPos n : nodes) {
            ScanNode node = graph.node(n);
            if (node != null && node.isSource()) return n;
        }
        for (BlockPos n : nodes) {
            ScanNode node = graph.node(n);
            if (node != null && node.upstream() == null) return n;
        }
        return nodes.get(0);
    }

    private static float clamp01(float value) {
        return value < 0f ? 0f : (value > 1f ? 1f : value);
    }

    /** Ordered key for a block pair; both orientations are stored where either may be asked. */
    private static long key(BlockPos a, BlockPos b) {
        // Ordered: swapping a and b generally changes the value, which is why both orientations
        // are stored.
        return a.asLong() * 31L ^ b.asLong();
    }
}
