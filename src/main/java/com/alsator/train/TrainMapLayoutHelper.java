/*
 * Turns station and train data into 2D map positions, one per merged node, with each coordinate
 * between 0.06 and 0.94. buildGraph averages the world X/Z of stations that share an effective id.
 * It then links nodes that follow each other on a train's resolved route. computeLayout hands that
 * snapshot to one of three layouts: a force-directed pass seeded from world positions, a
 * world-scaled placement with overlap relaxation, or breadth-first columns inside per-component
 * bands. The last two build a map of mutable float[] positions that relaxOverlaps and then
 * fitToBounds change in place.
 */
package com.alsator.train;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * Holds only static methods and no state, so calls share nothing but the snapshot, arrays and maps
 * they pass to each other.
 */
public final class TrainMapLayoutHelper {
    /**
     * Limits for every output coordinate; each layout clamps its final positions into this range.
     */
    private static final float MIN_BOUND = 0.06f;
    private static final float MAX_BOUND = 0.94f;

    private TrainMapLayoutHelper() {
    }

    /**
     * Builds the graph once and picks the layout by mode. Any mode other than REAL_WORLD and
     * SCHEMATIC falls to the force-directed layout, the only one that reads iterations; there a
     * negative count acts as zero. With no stations the result is an empty map. Keys are merged
     * node ids, not raw station ids.
     */
    public static Map<UUID, float[]> computeLayout(TrainMapData data, Map<UUID, UUID> effectiveMap, TrainMapViewMode mode, int iterations) {
        GraphSnapshot graph = buildGraph(data, effectiveMap);
        if (graph.nodeIds.isEmpty()) {
            return new LinkedHashMap<>();
        }

        return switch (mode) {
            case REAL_WORLD -> computeRealWorldLayout(graph);
            case SCHEMATIC -> computeSchematicLayout(graph);
            default -> computeOriginalLayout(graph, iterations);
        };
    }

    /**
     * Returns nodes keyed by effective id, plus a symmetric adjacency matrix and a degree array
     * whose indices follow the node list order.
     */
    private static GraphSnapshot buildGraph(TrainMapData data, Map<UUID, UUID> effectiveMap) {
        Map<UUID, NodeInfo> nodes = new LinkedHashMap<>();
        Map<String, TrainMapData.StationEntry> byName = new LinkedHashMap<>();
        Map<UUID, TrainMapData.StationEntry> byId = new LinkedHashMap<>();

        // Sorting by name ignoring case, then by id, makes node order, index assignment and the
        // first-station-wins name lookup repeatable for the same set of stations, whatever order
        // getStations returns.
        List<TrainMapData.StationEntry> orderedStations = new ArrayList<>(data.getStations());
        orderedStations.sort(Comparator
                .comparing((TrainMapData.StationEntry station) -> station.name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(station -> station.id));

        // Stations mapped to the same effective id are merged into one node at their average position
        for (TrainMapData.StationEntry station : orderedStations) {
            // Only the first station in sorted order is kept under each exact name, so name
            // lookups for duplicated names resolve to it.
            byName.putIfAbsent(station.name, station);
            byId.put(station.id, station);
            // A station with no entry in effectiveMap forms its own node; the node's position
            // later becomes its coordinate sums divided by weight.
            UUID nodeId = effectiveMap.getOrDefault(station.id, station.id);
            NodeInfo node = nodes.computeIfAbsent(nodeId, id -> new NodeInfo(id));
            node.worldX += station.x;
            node.worldZ += station.z;
            node.weight++;
        }

        // A node's index here is its row and column in adjacency and its slot in degrees and in
        // every per-node array the layouts create.
        List<UUID> nodeIds = new ArrayList<>(nodes.keySet());
        int nodeCount = nodeIds.size();
        Map<UUID, Integer> indices = new HashMap<>();
        for (int i = 0; i < nodeCount; i++) {
            indices.put(nodeIds.get(i), i);
        }

        // Boolean cells collapse repeated links from several trains into one edge; memory and the
        // later scans grow with the square of the node count.
        boolean[][] adjacency = new boolean[nodeCount][nodeCount];
        for (TrainMapData.TrainEntry train : data.getTrains()) {
            List<TrainMapData.StationEntry> route = resolveRoute(train, byName, byId);
            for (int i = 0; i < route.size(); i++) {
                TrainMapData.StationEntry from = route.get(i);
                // The modulo joins the last stop back to the first, so each route is treated as a
                // loop: A, B, C adds A-B, B-C and C-A. A two-stop route adds A-B twice. A one-stop
                // route pairs the station with itself and is skipped below.
                TrainMapData.StationEntry to = route.get((i + 1) % route.size());
                UUID fromId = effectiveMap.getOrDefault(from.id, from.id);
                UUID toId = effectiveMap.getOrDefault(to.id, to.id);
                // Stations merged into the same node would otherwise create a self edge.
                if (fromId.equals(toId)) {
                    continue;
                }

                Integer fromIndex = indices.get(fromId);
                Integer toIndex = indices.get(toId);
                if (fromIndex == null || toIndex == null || fromIndex.equals(toIndex)) {
                    continue;
                }

                adjacency[fromIndex][toIndex] = true;
                adjacency[toIndex][fromIndex] = true;
            }
        }

        // Degree counts distinct neighbours, since each edge is stored once per direction.
        int[] degrees = new int[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            for (int j = 0; j < nodeCount; j++) {
                if (adjacency[i][j]) {
                    degrees[i]++;
                }
            }
        }

        return new GraphSnapshot(nodeIds, nodes, adjacency, degrees);
    }

    /**
     * Seeds positions from scaled world coordinates so the result keeps the rough geography. It
     * then runs a cooled force simulation and finally recentres and rescales into the bounds.
     */
    private static Map<UUID, float[]> computeOriginalLayout(GraphSnapshot graph, int iterations) {
        int n = graph.nodeIds.size();
        if (n == 1) {
            return singletonLayout(graph.nodeIds.get(0));
        }

        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;

        for (UUID nodeId : graph.nodeIds) {
            NodeInfo node = graph.nodes.get(nodeId);
            minX = Math.min(minX, node.avgX());
            maxX = Math.max(maxX, node.avgX());
            minZ = Math.min(minZ, node.avgZ());
            maxZ = Math.max(maxZ, node.avgZ());
        }

        // A floor of 1 avoids division by zero when all nodes share an X or Z. scaleFactor grows
        // the starting square with node count: 20 nodes give sqrt(4) = 2, while 5 or fewer stay at
        // 1.
        double rangeX = Math.max(1.0, maxX - minX);
        double rangeZ = Math.max(1.0, maxZ - minZ);
        float scaleFactor = (float) Math.max(1.0, Math.sqrt(n / 5.0));

        float[] px = new float[n];
        float[] py = new float[n];
        for (int i = 0; i < n; i++) {
            NodeInfo layoutNode = graph.nodes.get(graph.nodeIds.get(i));
            px[i] = (float) ((layoutNode.avgX() - minX) / rangeX) * scaleFactor;
            py[i] = (float) ((layoutNode.avgZ() - minZ) / rangeZ) * scaleFactor;
        }

        // optimalDistance is the ideal spacing for the area: 20 nodes give area 4 and sqrt(4/20) ≈
        // 0.447. repulsionScale stays at 3 until ln(n + 1) passes it, which first happens at n =
        // 20 (ln 21 ≈ 3.04).
        float area = scaleFactor * scaleFactor;
        float optimalDistance = (float) Math.sqrt(area / n);
        float repulsionScale = Math.max(3.0f, (float) Math.log(n + 1));

        // Real-world lengths are stored only for linked pairs; maxWorldDistance starts at 1 so the
        // later division never hits zero.
        Map<Long, Float> worldDistances = new HashMap<>();
        double maxWorldDistance = 1.0;
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                if (!graph.adjacency[i][j]) {
                    continue;
                }
                NodeInfo a = graph.nodes.get(graph.nodeIds.get(i));
                NodeInfo b = graph.nodes.get(graph.nodeIds.get(j));
                double dx = a.avgX() - b.avgX();
                double dz = a.avgZ() - b.avgZ();
                float distance = (float) Math.sqrt(dx * dx + dz * dz);
                worldDistances.put(pairKey(i, j, n), distance);
                maxWorldDistance = Math.max(maxWorldDistance, distance);
            }
        }

        // Temperature caps how far any node moves in one iteration and shrinks 3% each round.
        // After 100 rounds it is about 0.048 of its start, so late iterations only fine-tune.
        float temperature = 0.3f * (float) Math.sqrt(area);
        float cooling = 0.97f;

        // Force-directed layout: pairwise repulsion, attraction along edges, weak pull to the centre
        for (int iteration = 0; iteration < Math.max(0, iterations); iteration++) {
            // Displacements are rebuilt from zero every round and applied together at its end, so
            // all forces in a round use the positions from its start.
            float[] dispX = new float[n];
            float[] dispY = new float[n];

            for (int i = 0; i < n; i++) {
                // Repulsion is scaled by the square root of how many stations were merged into
                // each node, so a node of 4 stations pushes twice as hard as a single one.
                float weightA = (float) Math.sqrt(graph.nodes.get(graph.nodeIds.get(i)).weight);
                for (int j = i + 1; j < n; j++) {
                    float weightB = (float) Math.sqrt(graph.nodes.get(graph.nodeIds.get(j)).weight);
                    float deltaX = px[j] - px[i];
                    float deltaY = py[j] - py[i];
                    if (deltaX == 0.0f && deltaY == 0.0f) {
                        // Coincident nodes get a stable direction derived from both id hashes.
                        double angle = (graph.nodeIds.get(i).hashCode() ^ graph.nodeIds.get(j).hashCode()) * 0.017453292519943295;
                        // The offset only supplies a direction. dist then sits at its 0.0001
                        // floor, giving a very large push that the temperature cap limits.
                        deltaX = (float) Math.cos(angle) * 0.0001f;
                        deltaY = (float) Math.sin(angle) * 0.0001f;
                    }
                    // The floor stops division by zero. Repulsion falls off as 1/dist and is
                    // applied equal and opposite to both nodes.
                    float dist = Math.max(0.0001f, (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY));
                    float force = repulsionScale * (optimalDistance * optimalDistance) / dist * weightA * weightB;
                    float forceX = (deltaX / dist) * force;
                    float forceY = (deltaY / dist) * force;
                    dispX[i] -= forceX;
                    dispY[i] -= forceY;
                    dispX[j] += forceX;
                    dispY[j] += forceY;
                }
            }

            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    if (!graph.adjacency[i][j]) {
                        continue;
                    }
                    float deltaX = px[j] - px[i];
                    float deltaY = py[j] - py[i];
                    float dist = Math.max(0.0001f, (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY));
                    Float worldDistance = worldDistances.get(pairKey(i, j, n));
                    // worldScale runs from 0.3 for a zero-length link up to 1.0 for the longest
                    // one, so links that are long in the world pull harder. A length of 50 with a
                    // maximum of 200 gives 0.3 + 0.7 × 0.25 = 0.475.
                    float worldScale = worldDistance == null ? 1.0f : 0.3f + 0.7f * worldDistance / (float) maxWorldDistance;
                    // Attraction grows with the square of the current distance, so stretched edges
                    // contract quickly while short ones barely pull.
                    float force = dist * dist / optimalDistance * worldScale;
                    float forceX = (deltaX / dist) * force;
                    float forceY = (deltaY / dist) * force;
                    dispX[i] += forceX;
                    dispY[i] += forceY;
                    dispX[j] -= forceX;
                    dispY[j] -= forceY;
                }
            }

            // A very weak pull (0.05% of the offset) towards the current centroid counteracts the
            // repulsion that keeps pushing disconnected groups outward.
            float centerX = 0.0f;
            float centerY = 0.0f;
            for (int i = 0; i < n; i++) {
                centerX += px[i];
                centerY += py[i];
            }
            centerX /= n;
            centerY /= n;

            for (int i = 0; i < n; i++) {
                dispX[i] += (centerX - px[i]) * 0.0005f;
                dispY[i] += (centerY - py[i]) * 0.0005f;
            }

            for (int i = 0; i < n; i++) {
                // Each node moves along its net displacement by at most the current temperature.
                // Near-zero displacements are skipped, which also avoids dividing by zero.
                float displacement = (float) Math.sqrt(dispX[i] * dispX[i] + dispY[i] * dispY[i]);
                if (displacement <= 0.0001f) {
                    continue;
                }
                float capped = Math.min(displacement, temperature);
                px[i] += (dispX[i] / displacement) * capped;
                py[i] += (dispY[i] / displacement) * capped;
            }

            temperature *= cooling;
        }

        // The layout is shifted so its centroid sits at 0.5, then scaled so its larger span
        // becomes 0.84.
        LinkedHashMap<UUID, float[]> result = new LinkedHashMap<>();
        float sumX = 0.0f;
        float sumY = 0.0f;
        for (int i = 0; i < n; i++) {
            sumX += px[i];
            sumY += py[i];
        }

        float centerX = sumX / n;
        float centerY = sumY / n;
        float minLayoutX = Float.MAX_VALUE;
        float maxLayoutX = -Float.MAX_VALUE;
        float minLayoutY = Float.MAX_VALUE;
        float maxLayoutY = -Float.MAX_VALUE;

        for (int i = 0; i < n; i++) {
            px[i] = 0.5f + (px[i] - centerX);
            py[i] = 0.5f + (py[i] - centerY);
            minLayoutX = Math.min(minLayoutX, px[i]);
            maxLayoutX = Math.max(maxLayoutX, px[i]);
            minLayoutY = Math.min(minLayoutY, py[i]);
            maxLayoutY = Math.max(maxLayoutY, py[i]);
        }

        // Spans are floored at 0.1 so a tightly clustered result is not blown up. With spans 2.0
        // by 1.0, fit is 0.42, and a node 1.0 right of centre lands at 0.92. Centring uses the
        // centroid, not the box middle, so a lopsided layout can overshoot; the clamp cuts that
        // off.
        float rangeLayoutX = Math.max(0.1f, maxLayoutX - minLayoutX);
        float rangeLayoutY = Math.max(0.1f, maxLayoutY - minLayoutY);
        float fit = 0.84f / Math.max(rangeLayoutX, rangeLayoutY);

        for (int i = 0; i < n; i++) {
            float fittedX = clampFloat(0.5f + (px[i] - 0.5f) * fit, MIN_BOUND, MAX_BOUND);
            float fittedY = clampFloat(0.5f + (py[i] - 0.5f) * fit, MIN_BOUND, MAX_BOUND);
            result.put(graph.nodeIds.get(i), new float[] { fittedX, fittedY });
        }
        return result;
    }

    /**
     * Places nodes by normalized world position, nudges apart any that sit too close while pulling
     * each back toward its start, then rescales to fill 82%. normalizeWorldPositions must run
     * first because it fills baseX and baseY, the anchors relaxOverlaps pulls towards.
     */
    private static Map<UUID, float[]> computeRealWorldLayout(GraphSnapshot graph) {
        if (graph.nodeIds.size() == 1) {
            return singletonLayout(graph.nodeIds.get(0));
        }

        float[] baseX = new float[graph.nodeIds.size()];
        float[] baseY = new float[graph.nodeIds.size()];
        LinkedHashMap<UUID, float[]> result = normalizeWorldPositions(graph, baseX, baseY, true);
        relaxOverlaps(graph, result, baseX, baseY, 18, 0.075f, 0.18f);
        fitToBounds(result, 0.82f);
        return result;
    }

    /**
     * Lays each connected component out as breadth-first columns inside its own horizontal band,
     * stacked downward with the largest first. It then relaxes overlaps against those spots and
     * fits to 80%.
     */
    private static Map<UUID, float[]> computeSchematicLayout(GraphSnapshot graph) {
        if (graph.nodeIds.size() == 1) {
            return singletonLayout(graph.nodeIds.get(0));
        }

        LinkedHashMap<UUID, float[]> layout = new LinkedHashMap<>();
        List<List<Integer>> components = findComponents(graph);
        // Largest components come first; List.sort is stable, so equal-sized ones keep discovery
        // order.
        components.sort((a, b) -> Integer.compare(b.size(), a.size()));

        // Each connected component gets a horizontal band sized by its node count
        float bandGap = components.size() <= 1 ? 0.0f : 0.05f;
        // Bands share 0.80 of the height in proportion to node count, and the gaps are also
        // charged in node units. Sizes 6 and 4 (10 nodes) give totalUnits 10 + 0.05 × 10 = 10.5,
        // so the band heights are 0.457 and 0.305.
        float totalUnits = 0.0f;
        for (List<Integer> component : components) {
            totalUnits += Math.max(1, component.size());
        }
        totalUnits += Math.max(0, components.size() - 1) * bandGap * Math.max(1, graph.nodeIds.size());

        // Bands start at 0.10, and each next band starts 0.05 after the previous one ends. In the
        // example above they cover 0.10-0.557 and 0.607-0.912.
        float cursor = 0.10f;
        for (List<Integer> component : components) {
            float bandHeight = 0.80f * Math.max(1, component.size()) / Math.max(1.0f, totalUnits);
            layoutComponent(graph, component, cursor, cursor + bandHeight, layout);
            cursor += bandHeight + bandGap;
        }

        // Anchors are the schematic spots just computed, so relaxation loosens crowded columns
        // while keeping the structure; 0.5 is a fallback for an absent position.
        float[] anchorX = new float[graph.nodeIds.size()];
        float[] anchorY = new float[graph.nodeIds.size()];
        for (int i = 0; i < graph.nodeIds.size(); i++) {
            float[] pos = layout.get(graph.nodeIds.get(i));
            anchorX[i] = pos == null ? 0.5f : pos[0];
            anchorY[i] = pos == null ? 0.5f : pos[1];
        }

        relaxOverlaps(graph, layout, anchorX, anchorY, 24, 0.090f, 0.25f);
        fitToBounds(layout, 0.80f);
        return layout;
    }

    /**
     * The root is layer 0, and each column holds nodes at equal hop distance from it. Columns are
     * sorted by world Z so vertical order follows the world. Columns spread evenly across x, and
     * nodes spread evenly down the band.
     */
    private static void layoutComponent(GraphSnapshot graph, List<Integer> component, float top, float bottom, Map<UUID, float[]> layout) {
        int root = pickComponentRoot(graph, component);
        Map<Integer, Integer> layerByIndex = new HashMap<>();
        Queue<Integer> queue = new ArrayDeque<>();
        queue.add(root);
        layerByIndex.put(root, 0);

        // Breadth-first search from the root assigns each node a layer (column)
        while (!queue.isEmpty()) {
            // Neighbours are found by scanning the component list against the matrix, so each
            // visit costs the component size. A node keeps the first layer it is reached at, which
            // is its shortest hop count.
            int current = queue.remove();
            int depth = layerByIndex.get(current);
            for (int next : component) {
                if (!graph.adjacency[current][next] || layerByIndex.containsKey(next)) {
                    continue;
                }
                layerByIndex.put(next, depth + 1);
                queue.add(next);
            }
        }

        int maxDepth = 0;
        for (int index : component) {
            // The search reaches every member of the component, so the default of 0 is only a
            // fallback.
            int depth = layerByIndex.getOrDefault(index, 0);
            maxDepth = Math.max(maxDepth, depth);
        }

        List<List<Integer>> layers = new ArrayList<>();
        for (int i = 0; i <= maxDepth; i++) {
            layers.add(new ArrayList<>());
        }
        for (int index : component) {
            layers.get(layerByIndex.getOrDefault(index, 0)).add(index);
        }

        for (List<Integer> layer : layers) {
            layer.sort(Comparator.comparingDouble(nodeIndex -> graph.nodes.get(graph.nodeIds.get(nodeIndex)).avgZ()));
        }

        // The band height is floored at 0.12 so thin bands still give multi-node columns some
        // spread.
        float bandCenter = (top + bottom) * 0.5f;
        float bandHeight = Math.max(0.12f, bottom - top);

        for (int layerIndex = 0; layerIndex < layers.size(); layerIndex++) {
            List<Integer> currentLayer = layers.get(layerIndex);
            if (currentLayer.isEmpty()) {
                continue;
            }

            // Columns run from 0.14 to 0.86: three layers sit at 0.14, 0.50 and 0.86, and a
            // single-layer component is centred at 0.5.
            float x = layers.size() <= 1 ? 0.5f : 0.14f + (layerIndex * 0.72f / (layers.size() - 1));
            if (currentLayer.size() == 1) {
                layout.put(graph.nodeIds.get(currentLayer.get(0)), new float[] { x, bandCenter });
                continue;
            }

            // Multi-node columns fill the middle 80% of the band. For band 0.10-0.557, a 3-node
            // column sits at about 0.146, 0.329 and 0.511.
            float yStart = bandCenter - bandHeight * 0.40f;
            float step = (bandHeight * 0.80f) / Math.max(1, currentLayer.size() - 1);
            for (int i = 0; i < currentLayer.size(); i++) {
                layout.put(graph.nodeIds.get(currentLayer.get(i)), new float[] { x, yStart + step * i });
            }
        }
    }

    // Highest degree wins; ties go to the node nearest the component's world centre
    private static int pickComponentRoot(GraphSnapshot graph, List<Integer> component) {
        // The component's centre is the plain mean of its nodes' averaged world positions, not
        // weighted by merge count.
        double centerX = 0.0;
        double centerZ = 0.0;
        for (int index : component) {
            NodeInfo node = graph.nodes.get(graph.nodeIds.get(index));
            centerX += node.avgX();
            centerZ += node.avgZ();
        }
        centerX /= Math.max(1, component.size());
        centerZ /= Math.max(1, component.size());

        // bestDegree starts at MIN_VALUE so the first node is always taken, and squared distance
        // is enough for comparing. On a full tie the earlier node in the component list stays.
        int best = component.get(0);
        int bestDegree = Integer.MIN_VALUE;
        double bestDistance = Double.MAX_VALUE;
        for (int index : component) {
            NodeInfo node = graph.nodes.get(graph.nodeIds.get(index));
            double dx = node.avgX() - centerX;
            double dz = node.avgZ() - centerZ;
            double distance = dx * dx + dz * dz;
            int degree = graph.degrees[index];
            if (degree > bestDegree || (degree == bestDegree && distance < bestDistance)) {
                best = index;
                bestDegree = degree;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Breadth-first flood fill from each unvisited index in ascending order. Nodes are marked when
     * queued, so none is added twice. A node with no edges becomes a component of its own.
     */
    private static List<List<Integer>> findComponents(GraphSnapshot graph) {
        List<List<Integer>> components = new ArrayList<>();
        boolean[] visited = new boolean[graph.nodeIds.size()];

        for (int start = 0; start < graph.nodeIds.size(); start++) {
            if (visited[start]) {
                continue;
            }

            List<Integer> component = new ArrayList<>();
            Queue<Integer> queue = new ArrayDeque<>();
            visited[start] = true;
            queue.add(start);

            while (!queue.isEmpty()) {
                int current = queue.remove();
                component.add(current);
                for (int next = 0; next < graph.nodeIds.size(); next++) {
                    if (graph.adjacency[current][next] && !visited[next]) {
                        visited[next] = true;
                        queue.add(next);
                    }
                }
            }

            components.add(component);
        }

        return components;
    }

    /**
     * Maps each axis separately onto 0.12-0.88, so aspect ratio is not kept. The clamped results
     * go both to the returned map and to baseX/baseY, which must be at least as long as the node
     * list.
     */
    private static LinkedHashMap<UUID, float[]> normalizeWorldPositions(GraphSnapshot graph, float[] baseX, float[] baseY, boolean jitterDuplicates) {
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;

        for (UUID nodeId : graph.nodeIds) {
            NodeInfo node = graph.nodes.get(nodeId);
            minX = Math.min(minX, node.avgX());
            maxX = Math.max(maxX, node.avgX());
            minZ = Math.min(minZ, node.avgZ());
            maxZ = Math.max(maxZ, node.avgZ());
        }

        double rangeX = Math.max(1.0, maxX - minX);
        double rangeZ = Math.max(1.0, maxZ - minZ);
        // collapsed means every node shares one position (within 0.001 on both axes); they are
        // then placed at 0.5 and all spread out below. Otherwise the 1.0 floor on the ranges
        // prevents division by zero, and spans under 1 are not stretched to full width.
        boolean collapsed = Math.abs(maxX - minX) < 0.001 && Math.abs(maxZ - minZ) < 0.001;
        Map<Long, Integer> duplicateBuckets = new HashMap<>();
        LinkedHashMap<UUID, float[]> result = new LinkedHashMap<>();

        for (int i = 0; i < graph.nodeIds.size(); i++) {
            UUID layoutNodeId = graph.nodeIds.get(i);
            NodeInfo layoutNode = graph.nodes.get(layoutNodeId);
            float x = collapsed ? 0.5f : (float) (0.12 + ((layoutNode.avgX() - minX) / rangeX) * 0.76);
            float y = collapsed ? 0.5f : (float) (0.12 + ((layoutNode.avgZ() - minZ) / rangeZ) * 0.76);

            // Nodes landing on the same rounded position are spread out around it
            long bucket = ((long) Math.round(x * 1000.0f) << 32) ^ Math.round(y * 1000.0f);
            // Positions are bucketed by rounding to thousandths and packing x in the high 32 bits
            // XOR y: (0.5, 0.25) gives (500 << 32) ^ 250. The running count per bucket tells which
            // duplicate this node is.
            int duplicateIndex = duplicateBuckets.getOrDefault(bucket, 0);
            duplicateBuckets.put(bucket, duplicateIndex + 1);

            // The first node in a bucket stays put unless collapsed. The k-th extra moves k ×
            // 0.022 away, at an angle from the low 16 bits of its id hash plus k times a fixed
            // step. When collapsed, radius grows with index: node 3 gets 0.12 + 3 × 0.015 = 0.165.
            if (jitterDuplicates && (duplicateIndex > 0 || collapsed)) {
                double angle = ((layoutNodeId.hashCode() & 0xffff) / 65535.0) * Math.PI * 2.0 + duplicateIndex * 1.618033988749895;
                float radius = collapsed ? (0.12f + (i % Math.max(1, graph.nodeIds.size())) * 0.015f) : (duplicateIndex * 0.022f);
                x += (float) (Math.cos(angle) * radius);
                y += (float) (Math.sin(angle) * radius);
            }

            x = clampFloat(x, MIN_BOUND, MAX_BOUND);
            y = clampFloat(y, MIN_BOUND, MAX_BOUND);
            baseX[i] = x;
            baseY[i] = y;
            result.put(layoutNodeId, new float[] { x, y });
        }

        return result;
    }

    // Pushes apart nodes closer than minimumDistance, then pulls each back towards its anchor
    private static void relaxOverlaps(GraphSnapshot graph, Map<UUID, float[]> layout, float[] anchorX, float[] anchorY, int passes, float minimumDistance, float anchorStrength) {
        // Positions change in place, and later pairs within a pass see earlier pushes. anchorX and
        // anchorY are indexed like nodeIds. Absent positions are skipped.
        if (layout.isEmpty()) {
            return;
        }

        for (int pass = 0; pass < passes; pass++) {
            for (int i = 0; i < graph.nodeIds.size(); i++) {
                float[] a = layout.get(graph.nodeIds.get(i));
                if (a == null) {
                    continue;
                }

                for (int j = i + 1; j < graph.nodeIds.size(); j++) {
                    float[] b = layout.get(graph.nodeIds.get(j));
                    if (b == null) {
                        continue;
                    }

                    float dx = b[0] - a[0];
                    float dy = b[1] - a[1];
                    float dist = (float) Math.sqrt(dx * dx + dy * dy);
                    // Coincident pairs get a hash-derived 0.001 direction so they can still be
                    // separated; only this direction vector changes, not the stored positions.
                    if (dist < 0.0001f) {
                        double angle = ((graph.nodeIds.get(i).hashCode() ^ graph.nodeIds.get(j).hashCode()) * 0.017453292519943295);
                        dx = (float) Math.cos(angle) * 0.001f;
                        dy = (float) Math.sin(angle) * 0.001f;
                        dist = (float) Math.sqrt(dx * dx + dy * dy);
                    }
                    if (dist >= minimumDistance) {
                        continue;
                    }

                    // Each node moves half the shortfall. A pair 0.05 apart with a 0.075 minimum
                    // is pushed 0.0125 each way and ends 0.075 apart, unless clamping at the
                    // bounds stops one side.
                    float push = (minimumDistance - dist) * 0.5f;
                    float pushX = (dx / dist) * push;
                    float pushY = (dy / dist) * push;
                    a[0] = clampFloat(a[0] - pushX, MIN_BOUND, MAX_BOUND);
                    a[1] = clampFloat(a[1] - pushY, MIN_BOUND, MAX_BOUND);
                    b[0] = clampFloat(b[0] + pushX, MIN_BOUND, MAX_BOUND);
                    b[1] = clampFloat(b[1] + pushY, MIN_BOUND, MAX_BOUND);
                }
            }

            for (int i = 0; i < graph.nodeIds.size(); i++) {
                float[] pos = layout.get(graph.nodeIds.get(i));
                if (pos == null) {
                    continue;
                }
                // After each pass, every node moves anchorStrength of the way back to its anchor,
                // so 0.18 closes 18% of the gap; the final result balances the pushes against this
                // pull.
                pos[0] += (anchorX[i] - pos[0]) * anchorStrength;
                pos[1] += (anchorY[i] - pos[1]) * anchorStrength;
                pos[0] = clampFloat(pos[0], MIN_BOUND, MAX_BOUND);
                pos[1] = clampFloat(pos[1], MIN_BOUND, MAX_BOUND);
            }
        }
    }

    /**
     * Scales uniformly by fill over the larger span and centres the bounding box on 0.5, growing
     * or shrinking the layout as needed. With x 0.2-0.6, y 0.3-0.5 and fill 0.82, scale is 2.05
     * and (0.6, 0.5) becomes (0.91, 0.705).
     */
    private static void fitToBounds(Map<UUID, float[]> positions, float fill) {
        if (positions.isEmpty()) {
            return;
        }

        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;

        for (float[] pos : positions.values()) {
            minX = Math.min(minX, pos[0]);
            maxX = Math.max(maxX, pos[0]);
            minY = Math.min(minY, pos[1]);
            maxY = Math.max(maxY, pos[1]);
        }

        // The 0.01 floor avoids division by zero; when all positions coincide each offset is zero
        // and they land at 0.5.
        float rangeX = Math.max(0.01f, maxX - minX);
        float rangeY = Math.max(0.01f, maxY - minY);
        float scale = fill / Math.max(rangeX, rangeY);
        float centerX = (minX + maxX) * 0.5f;
        float centerY = (minY + maxY) * 0.5f;

        for (float[] pos : positions.values()) {
            pos[0] = clampFloat(0.5f + (pos[0] - centerX) * scale, MIN_BOUND, MAX_BOUND);
            pos[1] = clampFloat(0.5f + (pos[1] - centerY) * scale, MIN_BOUND, MAX_BOUND);
        }
    }

    /**
     * A lone node is placed at the centre by every layout mode.
     */
    private static Map<UUID, float[]> singletonLayout(UUID nodeId) {
        LinkedHashMap<UUID, float[]> result = new LinkedHashMap<>();
        result.put(nodeId, new float[] { 0.5f, 0.5f });
        return result;
    }

    // Tries the route key, then the schedule stops, then the train's current segment
    private static List<TrainMapData.StationEntry> resolveRoute(
            TrainMapData.TrainEntry train,
            Map<String, TrainMapData.StationEntry> byName,
            Map<UUID, TrainMapData.StationEntry> byId
    ) {
        // Each stage starts from an empty list and is accepted only with at least two stations.
        // The last fallback may return zero or one station, which buildGraph turns into no edge.
        List<TrainMapData.StationEntry> result = new ArrayList<>();

        if (train.routeKey != null && !train.routeKey.isEmpty()) {
            // The pipe is escaped because split takes a regular expression; empty tokens resolve
            // to null and are dropped.
            for (String token : train.routeKey.split("\\|")) {
                addRouteStation(result, findRouteStation(byName, byId, token));
            }
        }

        if (result.size() >= 2) {
            return result;
        }

        result.clear();
        // Schedule stops are matched only as name filters, never as ids.
        for (String filter : train.scheduleStops) {
            addRouteStation(result, findStation(byName, filter));
        }

        if (result.size() >= 2) {
            return result;
        }

        result.clear();
        // Each end falls back through a chain of ids; the destination finally falls back to its
        // name. If both ends are the same station, the duplicate check keeps just one.
        TrainMapData.StationEntry from = byId.get(train.activeSegmentFromId);
        if (from == null) {
            from = byId.get(train.previousStationId);
        }
        if (from == null) {
            from = byId.get(train.currentStationId);
        }

        TrainMapData.StationEntry to = byId.get(train.activeSegmentToId);
        if (to == null) {
            to = byId.get(train.destinationStationId);
        }
        if (to == null) {
            to = findStation(byName, train.nextDestination);
        }

        addRouteStation(result, from);
        addRouteStation(result, to);
        return result;
    }

    /**
     * Treats the token as an id first. A token that is not a valid UUID, or a valid one with no
     * matching station, is then looked up as a name.
     */
    private static TrainMapData.StationEntry findRouteStation(
            Map<String, TrainMapData.StationEntry> byName,
            Map<UUID, TrainMapData.StationEntry> byId,
            String token
    ) {
        if (token == null || token.isEmpty()) {
            return null;
        }

        try {
            TrainMapData.StationEntry station = byId.get(UUID.fromString(token));
            if (station != null) {
                return station;
            }
        } catch (IllegalArgumentException ignored) {
        }

        return findStation(byName, token);
    }

    /**
     * Drops nulls and immediate repeats only, so A, A, B becomes A, B while A, B, A is kept.
     */
    private static void addRouteStation(List<TrainMapData.StationEntry> route, TrainMapData.StationEntry station) {
        if (station == null) {
            return;
        }
        if (!route.isEmpty() && route.get(route.size() - 1).id.equals(station.id)) {
            return;
        }
        route.add(station);
    }

    /**
     * Exact, case-sensitive name first. Otherwise it returns the first name in byName order, which
     * follows the case-insensitive sort, that matchesStationFilter accepts.
     */
    private static TrainMapData.StationEntry findStation(Map<String, TrainMapData.StationEntry> byName, String filter) {
        if (filter == null || filter.isEmpty()) {
            return null;
        }

        TrainMapData.StationEntry exact = byName.get(filter);
        if (exact != null) {
            return exact;
        }

        for (Map.Entry<String, TrainMapData.StationEntry> entry : byName.entrySet()) {
            if (TrainMapData.matchesStationFilter(filter, entry.getKey())) {
                return entry.getValue();
            }
        }

        return null;
    }

    // Order-independent key for an unordered node pair
    private static long pairKey(int a, int b, int n) {
        // Unique while both indices are below n. With n = 10, (7, 3) and (3, 7) both give 3 × 10 +
        // 7 = 37, and no other pair does.
        return (long) Math.min(a, b) * (long) n + (long) Math.max(a, b);
    }

    private static float clampFloat(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Bundles the built graph; a node id's position in nodeIds is its index in adjacency and
     * degrees. nodeIds is wrapped as a read-only view, while the map and arrays are stored without
     * such a wrapper.
     */
    private static final class GraphSnapshot {
        private final List<UUID> nodeIds;
        private final Map<UUID, NodeInfo> nodes;
        private final boolean[][] adjacency;
        private final int[] degrees;

        private GraphSnapshot(List<UUID> nodeIds, Map<UUID, NodeInfo> nodes, boolean[][] adjacency, int[] degrees) {
            this.nodeIds = Collections.unmodifiableList(nodeIds);
            this.nodes = nodes;
            this.adjacency = adjacency;
            this.degrees = degrees;
        }
    }

    /**
     * Accumulates one merged node: worldX and worldZ are sums over its stations and weight is
     * their count. The averages divide by weight floored at 1, which avoids division by zero for a
     * node with no stations.
     */
    private static final class NodeInfo {
        private final UUID id;
        private double worldX;
        private double worldZ;
        private int weight;

        private NodeInfo(UUID id) {
            this.id = id;
        }

        private double avgX() {
            return worldX / Math.max(1, weight);
        }

        private double avgZ() {
            return worldZ / Math.max(1, weight);
        }
    }
}
