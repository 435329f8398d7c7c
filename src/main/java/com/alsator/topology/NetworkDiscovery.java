/*
 * Finds the kinetic block entities that make up one rotation network and builds a graph of them by
 * walking the world breadth-first. It reads that network state through reflection on classes
 * looked up by name. Every public entry point first calls init, which runs the lookups once, and
 * returns null or NetworkGraph.EMPTY when the kinetic base class cannot be loaded. findSeed picks
 * a good starting block from preferred positions or a cube around an origin, and promoteSeed walks
 * source pointers toward a generator. discover then floods outward through connected neighbours,
 * collecting nodes, deduplicated edges, unloaded references and known sources. It marks roots and
 * returns a NetworkGraph capped at a clamped node limit.
 */
package com.alsator.topology;

import com.alsator.ModConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Reflection-based discovery — finds rotation network nodes and edges by traversing the world.
 *
 * <p>Only activates when Create is loaded (kineticClass found).</p>
 *
 * <p>Performance: BFS with configurable max-nodes limit.</p>
 */
public class NetworkDiscovery {

    // ─── Reflection Fields ───────────────────────────────────────────────

    private static Field f_network;
    /**
     * Each reflected member below stays null when the lookup fails, and every accessor that uses
     * it then returns a neutral default such as 0, false or null instead of throwing.
     */
    private static Field f_source;
    private static Field f_lastStressApplied;
    private static Field f_lastCapacityProvided;
    private static Field f_overStressed;

    private static Method m_isSource;
    private static Method m_getSpeed;
    private static Method m_hasNetwork;
    private static Method m_hasSource;
    private static Method m_getOrCreateNetwork;

    /**
     * Null means the kinetic base class could not be loaded; both findSeed and discover then
     * return without touching the world.
     */
    private static Class<?> kineticClass;

    private static Method m_getSpeedModifier;
    private static Method m_isConnected;
    private static Method m_getPotentialNeighbourLocations;
    private static Method m_getConnectedNeighbours;
    private static Class<?> propagatorClass;

    /**
     * Read from the network object, not the block entity; its map keys are treated as source block
     * entities by getNetworkSourcePositions.
     */
    private static Field f_networkSources;

    /**
     * Set to true before any lookup runs, so a failed or partial lookup is never retried on later
     * calls.
     */
    private static boolean initialized = false;
    /**
     * Used as the graph's network id when the start entity yields no Long id, including when it
     * reports a network but the id cannot be read.
     */
    private static final long FALLBACK_NETWORK_ID = Long.MIN_VALUE;
    /**
     * Upper bound for the Manhattan radius searched around each preferred seed; findSeed clamps
     * the actual radius to between 2 and this value.
     */
    private static final int PREFERRED_SEED_SEARCH_RADIUS = 4;

    /**
     * Synchronized so concurrent first callers cannot interleave the assignments; the early return
     * makes every later call a cheap flag check.
     */
    private static synchronized void init() {
        if (initialized) return;
        initialized = true;

        try {
            // If this load throws, the outer catch leaves every kinetic field and method null, but
            // the propagator lookup below still runs.
            kineticClass = Class.forName("com.simibubi.create.content.kinetics.base.KineticBlockEntity");

            f_network = findField(kineticClass, "network");
            if (f_network != null) {
                f_network.setAccessible(true);
            }
            f_source = findField(kineticClass, "source");
            if (f_source != null) {
                f_source.setAccessible(true);
            }
            f_lastStressApplied = findField(kineticClass, "lastStressApplied");
            if (f_lastStressApplied != null) {
                f_lastStressApplied.setAccessible(true);
            }
            f_lastCapacityProvided = findField(kineticClass, "lastCapacityProvided");
            if (f_lastCapacityProvided != null) {
                f_lastCapacityProvided.setAccessible(true);
            }
            f_overStressed = findField(kineticClass, "overStressed");
            if (f_overStressed != null) {
                f_overStressed.setAccessible(true);
            }

            m_isSource = findNoArgMethod(kineticClass, "isSource");
            m_getSpeed = findNoArgMethod(kineticClass, "getSpeed");
            m_hasNetwork = findNoArgMethod(kineticClass, "hasNetwork");
            m_hasSource = findNoArgMethod(kineticClass, "hasSource");
            m_getOrCreateNetwork = findNoArgMethod(kineticClass, "getOrCreateNetwork");

            // The network class is looked up separately, so a missing network class only disables
            // source listing and keeps the other kinetic lookups.
            try {
                Class<?> kineticNetworkClass = Class.forName("com.simibubi.create.content.kinetics.KineticNetwork");
                f_networkSources = findField(kineticNetworkClass, "sources");
                if (f_networkSources != null) {
                    f_networkSources.setAccessible(true);
                }
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
            // kineticClass stays null -> discovery is a no-op.
        }

        // The two names are tried in order and the first class that loads wins; if neither loads,
        // no propagator methods are resolved.
        String[] candidateNames = {
                "com.simibubi.create.content.kinetics.RotationPropagator",
                "com.simibubi.create.content.kinetics.transmission.RotationPropagator"
        };
        for (String candidateName : candidateNames) {
            try {
                propagatorClass = Class.forName(candidateName);
                break;
            } catch (Exception ignored) {
            }
        }

        if (propagatorClass == null) {
            return;
        }

        // The else-if chain binds each method to at most one slot, and each slot keeps its first
        // match. The speed-modifier test matches by substring, so any declared method whose name
        // contains SpeedModifier or speedModifier can fill that slot.
        for (Method method : propagatorClass.getDeclaredMethods()) {
            if (m_getSpeedModifier == null
                    && (method.getName().equals("getRotationSpeedModifier")
                    || method.getName().contains("SpeedModifier")
                    || method.getName().contains("speedModifier"))) {
                method.setAccessible(true);
                m_getSpeedModifier = method;
            } else if (m_isConnected == null
                    && method.getName().equals("isConnected")) {
                method.setAccessible(true);
                m_isConnected = method;
            } else if (m_getPotentialNeighbourLocations == null
                    && method.getName().equals("getPotentialNeighbourLocations")) {
                method.setAccessible(true);
                m_getPotentialNeighbourLocations = method;
            } else if (m_getConnectedNeighbours == null
                    && method.getName().equals("getConnectedNeighbours")) {
                method.setAccessible(true);
                m_getConnectedNeighbours = method;
            }

            // Stops scanning once all four slots are filled; otherwise every declared method is
            // examined.
            if (m_getSpeedModifier != null
                    && m_isConnected != null
                    && m_getPotentialNeighbourLocations != null
                    && m_getConnectedNeighbours != null) {
                break;
            }
        }
    }

    /**
     * Walks up the superclass chain because getDeclaredField only sees fields declared on the
     * class itself. This lets a field declared on a parent of the kinetic class be found; it
     * returns null after Object.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Tries the public lookup first, which includes inherited public methods. Then it tries a
     * non-public method declared directly on the type and makes it accessible. Any failure yields
     * null.
     */
    private static Method findNoArgMethod(Class<?> type, String name) {
        try {
            return type.getMethod(name);
        } catch (NoSuchMethodException ignored) {
        }
        try {
            Method method = type.getDeclaredMethod(name);
            method.setAccessible(true);
            return method;
        } catch (Exception ignored) {
            return null;
        }
    }

    // ─── Public API ──────────────────────────────────────────────────────

    public static BlockPos findSeed(Level level, BlockPos origin, int searchRadius) {
        return findSeed(level, origin, searchRadius, null);
    }

    /**
     * Seeds are tried in three tiers, and a later tier runs only when the earlier one finds
     * nothing. First comes an exact preferred position, then a kinetic block near a preferred
     * position, then the whole cube of side 2*searchRadius+1 around origin. The winner is always
     * passed through promoteSeed, which returns null for a null seed.
     */
    public static BlockPos findSeed(Level level, BlockPos origin, int searchRadius, Iterable<BlockPos> preferredSeeds) {
        init();
        if (kineticClass == null) {
            return null;
        }

        BlockPos bestPreferredSeed = findBestSeed(level, origin, preferredSeeds);
        if (bestPreferredSeed != null) {
            return promoteSeed(level, bestPreferredSeed);
        }

        // Example: searchRadius 0 gives max(2, min(4, 1)) = 2, searchRadius 2 gives 3, and
        // searchRadius 10 is capped at 4.
        BlockPos nearbyPreferredSeed = findNearbyPreferredSeed(
                level,
                origin,
                preferredSeeds,
                Math.max(2, Math.min(PREFERRED_SEED_SEARCH_RADIUS, searchRadius + 1))
        );
        if (nearbyPreferredSeed != null) {
            return promoteSeed(level, nearbyPreferredSeed);
        }

        // betweenClosed is accepted here as a plain Iterable; findBestSeed calls immutable on each
        // position it keeps, so a winner stays fixed as the iteration goes on.
        BlockPos bestSeed = findBestSeed(level, origin,
                BlockPos.betweenClosed(
                        origin.offset(-searchRadius, -searchRadius, -searchRadius),
                        origin.offset(searchRadius, searchRadius, searchRadius)
                )
        );
        return promoteSeed(level, bestSeed);
    }

    /**
     * Ranks loaded kinetic candidates by getSeedPriority, lower being better, and breaks ties by
     * squared distance to origin. An equal priority and distance keeps the earlier candidate. It
     * returns null when preferredSeeds is null or no candidate qualifies.
     */
    private static BlockPos findBestSeed(Level level, BlockPos origin, Iterable<BlockPos> preferredSeeds) {
        if (preferredSeeds == null) {
            return null;
        }

        BlockPos bestSeed = null;
        int bestPriority = Integer.MAX_VALUE;
        long bestDistanceSq = Long.MAX_VALUE;

        for (BlockPos candidate : preferredSeeds) {
            // Checked before getBlockEntity so candidates in unloaded chunks are skipped rather
            // than read.
            if (candidate == null || !level.isLoaded(candidate)) {
                continue;
            }

            BlockEntity be = level.getBlockEntity(candidate);
            if (!isValidSeed(be)) {
                continue;
            }

            int priority = getSeedPriority(be);
            long distanceSq = distanceSq(origin, candidate);
            if (priority < bestPriority || (priority == bestPriority && distanceSq < bestDistanceSq)) {
                bestPriority = priority;
                bestDistanceSq = distanceSq;
                bestSeed = candidate.immutable();
            }
        }

        return bestSeed;
    }

    /**
     * For each preferred position, takes the best kinetic block within maxDistance steps of it. It
     * compares those winners by priority, then by Manhattan distance from the preferred position,
     * then by squared distance to origin. It returns null when nothing qualifies.
     */
    private static BlockPos findNearbyPreferredSeed(Level level, BlockPos origin, Iterable<BlockPos> preferredSeeds, int maxDistance) {
        if (preferredSeeds == null || maxDistance <= 0) {
            return null;
        }

        BlockPos bestSeed = null;
        int bestPriority = Integer.MAX_VALUE;
        int bestGraphDistance = Integer.MAX_VALUE;
        long bestDistanceSq = Long.MAX_VALUE;

        for (BlockPos candidate : preferredSeeds) {
            BlockPos resolved = resolveSeedNearCandidate(level, origin, candidate, maxDistance);
            if (resolved == null) {
                continue;
            }

            // Re-read at the resolved position so the priority below is computed from the live
            // entity, not from the candidate position.
            BlockEntity be = level.getBlockEntity(resolved);
            if (!isValidSeed(be)) {
                continue;
            }

            int priority = getSeedPriority(be);
            int graphDistance = manhattanDistance(candidate, resolved);
            long distanceSq = distanceSq(origin, resolved);
            if (priority < bestPriority
                    || (priority == bestPriority && graphDistance < bestGraphDistance)
                    || (priority == bestPriority && graphDistance == bestGraphDistance && distanceSq < bestDistanceSq)) {
                bestPriority = priority;
                bestGraphDistance = graphDistance;
                bestDistanceSq = distanceSq;
                bestSeed = resolved.immutable();
            }
        }

        return bestSeed;
    }

    /**
     * Breadth-first flood over the six face directions starting at candidate. On a six-connected
     * grid, BFS depth equals Manhattan distance, so the region is the diamond of radius
     * maxDistance. Unloaded positions are still expanded; only their block entity is skipped. Each
     * kinetic block found is scored by priority, distance from candidate, then squared distance to
     * origin.
     */
    private static BlockPos resolveSeedNearCandidate(Level level, BlockPos origin, BlockPos candidate, int maxDistance) {
        if (candidate == null) {
            return null;
        }

        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        queue.addLast(candidate);
        // Marking the start visited keeps the first ring from adding it back to the queue.
        visited.add(candidate);

        BlockPos bestSeed = null;
        int bestPriority = Integer.MAX_VALUE;
        int bestGraphDistance = Integer.MAX_VALUE;
        long bestDistanceSq = Long.MAX_VALUE;

        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            int graphDistance = manhattanDistance(candidate, current);
            if (graphDistance > maxDistance) {
                continue;
            }

            if (level.isLoaded(current)) {
                BlockEntity be = level.getBlockEntity(current);
                if (isValidSeed(be)) {
                    int priority = getSeedPriority(be);
                    long distanceSq = distanceSq(origin, current);
                    if (priority < bestPriority
                            || (priority == bestPriority && graphDistance < bestGraphDistance)
                            || (priority == bestPriority && graphDistance == bestGraphDistance && distanceSq < bestDistanceSq)) {
                        bestPriority = priority;
                        bestGraphDistance = graphDistance;
                        bestDistanceSq = distanceSq;
                        bestSeed = current.immutable();
                    }
                }
            }

            // Positions exactly at the limit are scored but not expanded, so no queued position is
            // ever farther than maxDistance.
            if (graphDistance >= maxDistance) {
                continue;
            }

            for (Direction direction : Direction.values()) {
                BlockPos adjacentPos = current.relative(direction);
                // Set.add returns false for a position already seen, so each position enters the
                // queue at most once.
                if (visited.add(adjacentPos)) {
                    queue.addLast(adjacentPos);
                }
            }
        }

        return bestSeed;
    }

    /**
     * Follows source links from seed for at most 96 hops, stopping at the first entity that
     * reports itself as a source. On each hop it uses the entity's own source position if that
     * differs from its position, otherwise the nearest listed network source. Example: A has
     * source B, B has source C, and C reports isSource, so C is returned. It returns the last
     * valid kinetic position reached when the chain hits an unloaded or non-kinetic block, a
     * repeat, or the hop limit.
     */
    private static BlockPos promoteSeed(Level level, BlockPos seed) {
        if (seed == null) {
            return null;
        }

        BlockPos current = seed.immutable();
        BlockPos fallback = current;
        Set<BlockPos> visited = new HashSet<>();

        for (int i = 0; i < 96; i++) {
            // The visited check ends the walk when two entities point at each other, instead of
            // looping until the hop limit.
            if (!visited.add(current) || !level.isLoaded(current)) {
                break;
            }

            BlockEntity be = level.getBlockEntity(current);
            if (!isValidSeed(be)) {
                break;
            }

            // Updated only after the entity is confirmed kinetic, so the result is always a
            // position that held a kinetic entity, or the original seed.
            fallback = current.immutable();
            if (isSource(be)) {
                return fallback;
            }

            BlockPos upstreamPos = getSourcePos(be);
            if (upstreamPos != null && !upstreamPos.equals(current)) {
                current = upstreamPos.immutable();
                continue;
            }

            BlockPos inferredSource = selectBestNetworkSource(be, current);
            if (inferredSource == null || inferredSource.equals(current)) {
                return fallback;
            }
            current = inferredSource.immutable();
        }

        return fallback;
    }

    /**
     * Also false while kineticClass is null, so every seed search rejects all positions when the
     * reflected lookup failed.
     */
    private static boolean isValidSeed(BlockEntity be) {
        return be != null && kineticClass != null && kineticClass.isInstance(be);
    }

    /**
     * Lower values are preferred. A live source is 0, a source-type block 1, observer-like 2,
     * machine-like 3, a transfer organ 4 (5 for the speed controller), and any other type 3. A
     * null entity gets 6.
     */
    private static int getSeedPriority(BlockEntity be) {
        if (be == null) {
            return 6;
        }
        if (isSource(be)) {
            return 0;
        }

        Block block = be.getBlockState().getBlock();
        NodeType type = NodeType.fromIdentity(
                block.getName().getString(),
                block.getClass().getSimpleName(),
                be.getClass().getSimpleName()
        );

        if (type.isSourceType()) {
            return 1;
        }
        if (type.isObserverLike()) {
            return 2;
        }
        if (type.isMachineLike()) {
            return 3;
        }
        if (type.isTransferOrgan()) {
            return type == NodeType.SPEED_CONTROLLER ? 5 : 4;
        }
        return 3;
    }

    /**
     * Widens to long before subtracting and squaring. Example: an x difference of 60,000,000
     * squares to 3.6e15, which would overflow an int.
     */
    private static long distanceSq(BlockPos a, BlockPos b) {
        long dx = (long) a.getX() - b.getX();
        long dy = (long) a.getY() - b.getY();
        long dz = (long) a.getZ() - b.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Counts single-axis steps, which matches the depth reached by the six-direction flood in
     * resolveSeedNearCandidate.
     */
    private static int manhattanDistance(BlockPos a, BlockPos b) {
        return Math.abs(a.getX() - b.getX())
                + Math.abs(a.getY() - b.getY())
                + Math.abs(a.getZ() - b.getZ());
    }

    /**
     * Uses the configured node limit; the overload below clamps it further.
     */
    public static NetworkGraph discover(Level level, BlockPos startPos) {
        return discover(level, startPos, ModConfiguration.COMMON.topologyMaxNodes.get());
    }

    /**
     * Promotes startPos toward a source first, then floods breadth-first through connected
     * neighbours. Each kinetic entity taken from the queue becomes a node, and each new unordered
     * neighbour pair becomes one edge. Traversal stops when the queue empties or the node cap is
     * reached. A second pass over the finished node set decides which nodes count as sources.
     */
    public static NetworkGraph discover(Level level, BlockPos startPos, int maxNodes) {
        init();
        if (kineticClass == null) {
            return NetworkGraph.EMPTY;
        }

        // promoteSeed returns null only for a null start, in which case the original startPos is
        // used.
        BlockPos promotedStart = promoteSeed(level, startPos);
        if (promotedStart != null) {
            startPos = promotedStart;
        }

        BlockEntity startBe = level.getBlockEntity(startPos);
        if (startBe == null || !kineticClass.isInstance(startBe)) {
            return NetworkGraph.EMPTY;
        }

        Long startNetworkId = getNetworkId(startBe);
        long networkId = startNetworkId != null ? startNetworkId : FALLBACK_NETWORK_ID;

        Map<BlockPos, DiscoveryNode> discoveredNodes = new LinkedHashMap<>();
        List<TopologyEdge> edges = new ArrayList<>();
        Set<EdgeKey> seenEdges = new HashSet<>();
        Set<BlockPos> queued = new HashSet<>();
        Set<BlockPos> unloadedReferencedPositions = new HashSet<>();
        Set<BlockPos> discoveredSources = new LinkedHashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();

        queue.addLast(startPos.immutable());
        queued.add(startPos.immutable());

        // Clamps the limit into 10..1000. Example: maxNodes 5 becomes 10, and 5000 becomes 1000.
        int effectiveMaxNodes = Math.max(10, Math.min(1_000, maxNodes));

        while (!queue.isEmpty() && discoveredNodes.size() < effectiveMaxNodes) {
            BlockPos currentPos = queue.removeFirst();
            BlockEntity currentBe = level.getBlockEntity(currentPos);
            // Queued positions can stop being kinetic between enqueueing and processing, so they
            // are rechecked and silently dropped.
            if (currentBe == null || !kineticClass.isInstance(currentBe)) {
                continue;
            }

            DiscoveryNode discoveryNode = buildDiscoveryNode(currentPos, currentBe);
            discoveredNodes.put(currentPos.immutable(), discoveryNode);
            if (discoveryNode.explicitSource) {
                discoveredSources.add(currentPos.immutable());
            }
            // Positions listed by the network are collected even if the traversal never reaches
            // them, and they are later used only to flag nodes that were reached.
            discoveredSources.addAll(getNetworkSourcePositions(currentBe));

            List<BlockPos> possibleNeighbours = getPotentialNeighbours(level, currentPos, currentBe);
            for (BlockPos possibleNeighbour : possibleNeighbours) {
                // Unloaded candidate positions are recorded so the graph can report where the
                // traversal may be incomplete, even when connectivity cannot be tested there.
                if (!level.isLoaded(possibleNeighbour)) {
                    unloadedReferencedPositions.add(possibleNeighbour.immutable());
                }
            }

            List<BlockPos> connectedNeighbourPositions =
                    getConnectedNeighbourPositions(level, currentBe, possibleNeighbours);
            for (BlockPos neighbourPos : connectedNeighbourPositions) {
                if (!level.isLoaded(neighbourPos)) {
                    unloadedReferencedPositions.add(neighbourPos.immutable());
                    continue;
                }

                BlockEntity neighbour = level.getBlockEntity(neighbourPos);
                if (neighbour == null || !kineticClass.isInstance(neighbour)) {
                    continue;
                }

                // Computed for every connected neighbour, but only stored the first time the pair
                // is seen. The edge keeps the ratio as seen from whichever end reached it first.
                float ratio = resolveSpeedRatio(currentBe, neighbour);
                // EdgeKey is order-independent, so the edge is added once even though it is met
                // again from the other end.
                if (seenEdges.add(EdgeKey.of(currentPos, neighbourPos))) {
                    // The edge carries the larger absolute stress of its two endpoints. Example:
                    // endpoint impacts of -8 and 4 give 8.
                    float edgeStress = Math.max(
                            Math.abs(getStressImpact(currentBe)),
                            Math.abs(getStressImpact(neighbour))
                    );
                    edges.add(new TopologyEdge(
                            currentPos.immutable(),
                            neighbourPos.immutable(),
                            ratio == 0.0f ? 1.0f : ratio,
                            edgeStress
                    ));
                }

                // Positions already queued are not re-added, which together with the cap keeps the
                // traversal finite.
                if (queued.add(neighbourPos.immutable())) {
                    queue.addLast(neighbourPos.immutable());
                }
            }
        }

        if (discoveredNodes.isEmpty()) {
            return NetworkGraph.EMPTY;
        }

        // Counts how many discovered nodes name each position as their upstream source;
        // isLikelyInferredRoot needs at least one to treat a node as a root.
        Map<BlockPos, Integer> incomingFlowCounts = new LinkedHashMap<>();
        for (DiscoveryNode discoveryNode : discoveredNodes.values()) {
            if (discoveryNode.upstreamPos != null) {
                incomingFlowCounts.merge(discoveryNode.upstreamPos, 1, Integer::sum);
            }
        }

        Map<BlockPos, TopologyNode> nodes = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, DiscoveryNode> entry : discoveredNodes.entrySet()) {
            BlockPos pos = entry.getKey();
            DiscoveryNode discoveryNode = entry.getValue();
            // A node is a source when the entity or its network says so. Failing that, its type is
            // a source type or it passes the inferred-root heuristic.
            boolean isSource = discoveryNode.explicitSource
                    || discoveredSources.contains(pos);
            if (!isSource) {
                isSource = discoveryNode.type.isSourceType()
                        || isLikelyInferredRoot(discoveryNode, incomingFlowCounts.getOrDefault(pos, 0));
            }

            nodes.put(pos, new TopologyNode(
                    pos,
                    discoveryNode.displayName,
                    discoveryNode.type,
                    discoveryNode.speed,
                    discoveryNode.stressImpact,
                    discoveryNode.capacityProvided,
                    discoveryNode.explicitSource || discoveredSources.contains(pos),
                    isSource,
                    discoveryNode.overStressed,
                    discoveryNode.upstreamPos
            ));
        }

        // True only when the loop ended because of the cap while positions were still waiting.
        boolean truncated = !queue.isEmpty() && discoveredNodes.size() >= effectiveMaxNodes;
        return new NetworkGraph(
                nodes,
                edges,
                networkId,
                level.getGameTime(),
                unloadedReferencedPositions,
                truncated
        );
    }

    /**
     * Prefers the reflected neighbour list. Otherwise it uses the six face neighbours, and for
     * blocks exposing a rotation axis it adds each pair of perpendicular offsets combined and a
     * two-step offset along each perpendicular. Any reflection failure in the axis step leaves
     * just the face neighbours.
     */
    private static List<BlockPos> getPotentialNeighbours(Level level, BlockPos pos, BlockEntity be) {
        List<BlockPos> createPositions = getCreatePotentialNeighbours(be);
        // A null here means the reflected list is unavailable; an empty list is returned as is and
        // suppresses the fallback.
        if (createPositions != null) {
            return createPositions;
        }

        List<BlockPos> fallback = new ArrayList<>();
        for (Direction direction : Direction.values()) {
            fallback.add(pos.relative(direction));
        }

        // For blocks with a rotation axis, also add diagonal and two-step positions perpendicular to it.
        try {
            BlockState state = be.getBlockState();
            Class<?> iRotate = null;
            try {
                iRotate = Class.forName("com.simibubi.create.content.kinetics.base.IRotate");
            } catch (ClassNotFoundException ignored) {
            }
            if (iRotate != null && iRotate.isInstance(state.getBlock())) {
                Object rotateObj = iRotate.getMethod("getRotationAxis", BlockState.class)
                        .invoke(state.getBlock(), state);
                // Only a Direction.Axis result adds the extra positions; any other return value
                // leaves the face neighbours alone.
                if (rotateObj instanceof Direction.Axis axis) {
                    Direction[] perpendiculars = getPerpendicularDirections(axis);
                    if (perpendiculars.length >= 4) {
                        for (int i = 0; i < perpendiculars.length; i++) {
                            for (int j = i + 1; j < perpendiculars.length; j++) {
                                if (perpendiculars[j] == perpendiculars[i].getOpposite()) {
                                    continue;
                                }
                                fallback.add(pos.relative(perpendiculars[i]).relative(perpendiculars[j]));
                            }
                        }
                        for (Direction dir : perpendiculars) {
                            fallback.add(pos.relative(dir, 2));
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return fallback;
    }

    /**
     * First asks the reflected propagator for connected neighbours and keeps only kinetic
     * entities, deduplicated in order. If that method is missing, throws or returns a
     * non-Iterable, it instead tests each loaded kinetic candidate in possibleNeighbours with
     * areConnected.
     */
    private static List<BlockPos> getConnectedNeighbourPositions(
            Level level,
            BlockEntity be,
            List<BlockPos> possibleNeighbours) {

        if (m_getConnectedNeighbours != null) {
            try {
                Object neighboursObj = m_getConnectedNeighbours.invoke(null, be);
                if (neighboursObj instanceof Iterable<?> neighbours) {
                    Set<BlockPos> positions = new LinkedHashSet<>();
                    for (Object neighbourObj : neighbours) {
                        if (!(neighbourObj instanceof BlockEntity neighbour)) {
                            continue;
                        }
                        if (kineticClass != null && kineticClass.isInstance(neighbour)) {
                            positions.add(neighbour.getBlockPos().immutable());
                        }
                    }
                    return new ArrayList<>(positions);
                }
            } catch (Exception ignored) {
            }
        }

        Set<BlockPos> positions = new LinkedHashSet<>();
        for (BlockPos possibleNeighbour : possibleNeighbours) {
            if (!level.isLoaded(possibleNeighbour)) {
                continue;
            }

            BlockEntity neighbour = level.getBlockEntity(possibleNeighbour);
            if (neighbour == null || kineticClass == null || !kineticClass.isInstance(neighbour)) {
                continue;
            }

            if (areConnected(be, neighbour)) {
                positions.add(possibleNeighbour.immutable());
            }
        }

        return new ArrayList<>(positions);
    }

    /**
     * Returns null when the reflected method is absent, the entity is not kinetic or the call
     * throws, so the caller falls back. It returns an empty list when the call returns a
     * non-Iterable, and otherwise the unique BlockPos entries in order.
     */
    private static List<BlockPos> getCreatePotentialNeighbours(BlockEntity be) {
        if (m_getPotentialNeighbourLocations == null || kineticClass == null || !kineticClass.isInstance(be)) {
            return null;
        }

        try {
            Object result = m_getPotentialNeighbourLocations.invoke(null, be);
            if (!(result instanceof Iterable<?> locations)) {
                return Collections.emptyList();
            }

            Set<BlockPos> positions = new LinkedHashSet<>();
            for (Object location : locations) {
                if (location instanceof BlockPos pos) {
                    positions.add(pos.immutable());
                }
            }
            return new ArrayList<>(positions);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the four directions at right angles to the axis, which getPotentialNeighbours
     * combines into its extra candidate offsets.
     */
    private static Direction[] getPerpendicularDirections(Direction.Axis axis) {
        return switch (axis) {
            case X -> new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.UP, Direction.DOWN};
            case Y -> new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
            case Z -> new Direction[]{Direction.EAST, Direction.WEST, Direction.UP, Direction.DOWN};
        };
    }

    // ─── Helpers ─────────────────────────────────────────────────────────

    private static Long getNetworkId(BlockEntity be) {
        if (f_network != null) {
            try {
                Object val = f_network.get(be);
                return val instanceof Long ? (Long) val : null;
            } catch (Exception ignored) {
            }
        }
        return hasNetwork(be) ? FALLBACK_NETWORK_ID : null;
    }
    /**
     * Prefers the reflected hasNetwork result. If that is missing or throws, it reports whether
     * the network field is non-null, and it is false when neither is usable.
     */
    private static boolean hasNetwork(BlockEntity be) {
        if (m_hasNetwork != null) {
            try {
                return Boolean.TRUE.equals(m_hasNetwork.invoke(be));
            } catch (Exception ignored) {
            }
        }
        if (f_network != null) {
            try {
                return f_network.get(be) != null;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Only a Boolean.TRUE result counts, so a missing method, a failed call or a non-Boolean
     * return all read as not a source.
     */
    private static boolean isSource(BlockEntity be) {
        if (m_isSource != null) {
            try {
                return Boolean.TRUE.equals(m_isSource.invoke(be));
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Falls back to whether a source position can be read when the reflected method is missing or
     * throws.
     */
    private static boolean hasSource(BlockEntity be) {
        if (m_hasSource != null) {
            try {
                return Boolean.TRUE.equals(m_hasSource.invoke(be));
            } catch (Exception ignored) {
            }
        }
        return getSourcePos(be) != null;
    }

    /**
     * Returns 0 when the method is missing, throws or returns a non-Number; resolveSpeedRatio
     * treats a 0 speed as unknown.
     */
    private static float getSpeed(BlockEntity be) {
        if (m_getSpeed != null) {
            try {
                Object valueObj = m_getSpeed.invoke(be);
                if (valueObj instanceof Number value) {
                    return value.floatValue();
                }
            } catch (Exception ignored) {
            }
        }
        return 0f;
    }

    /**
     * The stored stress value is multiplied by the absolute current speed, so the result keeps the
     * stored value's sign.
     */
    private static float getStressImpact(BlockEntity be) {
        return scaleCoefficientBySpeed(be, readFloatField(f_lastStressApplied, be));
    }

    private static float getCapacityProvided(BlockEntity be) {
        return scaleCoefficientBySpeed(be, readFloatField(f_lastCapacityProvided, be));
    }

    /**
     * A missing field, a non-Number value or an access failure all yield 0.
     */
    private static float readFloatField(Field field, BlockEntity be) {
        try {
            if (field == null) {
                return 0f;
            }
            Object value = field.get(be);
            return value instanceof Number number ? number.floatValue() : 0f;
        } catch (Exception ignored) {
            return 0f;
        }
    }

    /**
     * Values within 0.001 of zero are treated as none. Example: 4 per speed at speed -64 gives 4 *
     * 64 = 256.
     */
    private static float scaleCoefficientBySpeed(BlockEntity be, float impactPerSpeed) {
        if (Math.abs(impactPerSpeed) <= 0.001f) {
            return 0f;
        }
        return impactPerSpeed * Math.abs(getSpeed(be));
    }

    private static boolean isOverStressed(BlockEntity be) {
        if (f_overStressed != null) {
            try {
                return Boolean.TRUE.equals(f_overStressed.get(be));
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * The reflected method is invoked statically with (from, to); 0 means unknown or failed, and
     * resolveSpeedRatio then tries other sources.
     */
    private static float getSpeedModifier(BlockEntity from, BlockEntity to) {
        if (m_getSpeedModifier != null) {
            try {
                Object valueObj = m_getSpeedModifier.invoke(null, from, to);
                if (valueObj instanceof Number value) {
                    return value.floatValue();
                }
            } catch (Exception ignored) {
            }
        }
        return 0f;
    }

    /**
     * Returns a copy made with immutable, or null when the field is unavailable, unreadable or not
     * a BlockPos.
     */
    private static BlockPos getSourcePos(BlockEntity be) {
        if (f_source != null) {
            try {
                Object val = f_source.get(be);
                return val instanceof BlockPos ? ((BlockPos) val).immutable() : null;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Checks hasNetwork first, so the reflected network getter is only invoked on entities that
     * report a network.
     */
    private static Object getNetworkObject(BlockEntity be) {
        if (!hasNetwork(be) || m_getOrCreateNetwork == null) {
            return null;
        }
        try {
            return m_getOrCreateNetwork.invoke(be);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads the sources map from the entity's network object and keeps the positions of keys that
     * are block entities. Any missing member, empty map or reflection failure gives an empty set.
     */
    private static Set<BlockPos> getNetworkSourcePositions(BlockEntity be) {
        if (f_networkSources == null) {
            return Collections.emptySet();
        }

        Object network = getNetworkObject(be);
        if (network == null) {
            return Collections.emptySet();
        }

        try {
            Object sourcesObj = f_networkSources.get(network);
            if (!(sourcesObj instanceof Map<?, ?> sources) || sources.isEmpty()) {
                return Collections.emptySet();
            }

            Set<BlockPos> positions = new LinkedHashSet<>();
            for (Object sourceObj : sources.keySet()) {
                if (sourceObj instanceof BlockEntity sourceBe) {
                    positions.add(sourceBe.getBlockPos().immutable());
                }
            }
            return positions;
        } catch (Exception ignored) {
            return Collections.emptySet();
        }
    }

    /**
     * Picks the listed source nearest to origin by squared distance; on equal distances the first
     * one in the set's order is kept. It returns null when there are none.
     */
    private static BlockPos selectBestNetworkSource(BlockEntity be, BlockPos origin) {
        BlockPos bestSource = null;
        long bestDistanceSq = Long.MAX_VALUE;

        for (BlockPos sourcePos : getNetworkSourcePositions(be)) {
            long distanceSq = distanceSq(origin, sourcePos);
            if (distanceSq < bestDistanceSq) {
                bestDistanceSq = distanceSq;
                bestSource = sourcePos.immutable();
            }
        }

        return bestSource;
    }

    /**
     * Asks the reflected connectivity test in both argument orders. If neither says true, or the
     * call fails, any nonzero speed ratio between the two entities is taken as a connection.
     */
    private static boolean areConnected(BlockEntity from, BlockEntity to) {
        if (m_isConnected != null) {
            try {
                if (Boolean.TRUE.equals(m_isConnected.invoke(null, from, to))) {
                    return true;
                }
                if (Boolean.TRUE.equals(m_isConnected.invoke(null, to, from))) {
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        return resolveSpeedRatio(from, to) != 0f;
    }

    /**
     * Tries the forward modifier, then the inverse of the reverse modifier, then the ratio of live
     * speeds, and returns 0 when all are unknown. Example: with no forward modifier and a reverse
     * modifier of 2, the result is 0.5. With speeds 32 and -64, the result is -64 / 32 = -2.
     */
    private static float resolveSpeedRatio(BlockEntity from, BlockEntity to) {
        float fromModifier = getSpeedModifier(from, to);
        if (fromModifier != 0f) {
            return fromModifier;
        }

        float toModifier = getSpeedModifier(to, from);
        if (toModifier != 0f && Math.abs(toModifier) > 0.0001f) {
            return 1f / toModifier;
        }

        float fromSpeed = getSpeed(from);
        float toSpeed = getSpeed(to);
        if (Math.abs(fromSpeed) > 0.0001f && Math.abs(toSpeed) > 0.0001f) {
            return toSpeed / fromSpeed;
        }

        return 0f;
    }

    /**
     * A block entity class name containing PoweredShaft always shows as Steam Engine. Otherwise it
     * uses the trimmed block name unless that is empty or Air, and finally a name derived from the
     * class name.
     */
    private static String resolveDisplayName(String blockName, String className) {
        if (className != null && className.contains("PoweredShaft")) {
            return "Steam Engine";
        }
        if (blockName != null) {
            String trimmed = blockName.trim();
            if (!trimmed.isEmpty() && !trimmed.equalsIgnoreCase("Air")) {
                return trimmed;
            }
        }
        return NodeType.displayNameFromClassName(className);
    }

    /**
     * Snapshots one entity's identity, readings and upstream link, so later passes work from
     * stored values and not from live reflection.
     */
    private static DiscoveryNode buildDiscoveryNode(BlockPos pos, BlockEntity be) {
        String className = be.getClass().getSimpleName();
        Block block = be.getBlockState().getBlock();
        String blockName = block.getName().getString();
        NodeType type = NodeType.fromIdentity(
                blockName,
                block.getClass().getSimpleName(),
                className
        );
        String displayName = resolveDisplayName(blockName, className);
        // The upstream link is kept only when the entity reports a source, and a link pointing at
        // itself is cleared so it is not counted as incoming flow.
        BlockPos upstreamPos = hasSource(be) ? getSourcePos(be) : null;
        if (upstreamPos != null && upstreamPos.equals(pos)) {
            upstreamPos = null;
        }

        return new DiscoveryNode(
                displayName,
                type,
                getSpeed(be),
                getStressImpact(be),
                getCapacityProvided(be),
                isSource(be),
                isOverStressed(be),
                upstreamPos
        );
    }

    /**
     * Treats an unlinked node as a root only when another node names it upstream, it is neither a
     * speed controller nor observer-like, and it is moving or supplying capacity. Transfer organs
     * also need capacity above 0.01, unless their display name contains Steam Engine.
     */
    private static boolean isLikelyInferredRoot(DiscoveryNode node, int incomingFlowCount) {
        if (node.explicitSource || node.upstreamPos != null || incomingFlowCount <= 0) {
            return false;
        }

        if (node.type == NodeType.SPEED_CONTROLLER || node.type.isObserverLike()) {
            return false;
        }

        if (Math.abs(node.speed) <= 0.01f && node.capacityProvided <= 0.01f) {
            return false;
        }

        if (node.type.isTransferOrgan()
                && node.capacityProvided <= 0.01f
                && !node.displayName.contains("Steam Engine")) {
            return false;
        }

        return true;
    }

    /**
     * Per-position data gathered during traversal, held until every node is known so that incoming
     * flow counts can be computed before TopologyNode objects are built.
     */
    private static final class DiscoveryNode {
        private final String displayName;
        private final NodeType type;
        private final float speed;
        private final float stressImpact;
        private final float capacityProvided;
        private final boolean explicitSource;
        private final boolean overStressed;
        private final BlockPos upstreamPos;

        private DiscoveryNode(
                String displayName,
                NodeType type,
                float speed,
                float stressImpact,
                float capacityProvided,
                boolean explicitSource,
                boolean overStressed,
                BlockPos upstreamPos
        ) {
            this.displayName = displayName;
            this.type = type;
            this.speed = speed;
            this.stressImpact = stressImpact;
            this.capacityProvided = capacityProvided;
            this.explicitSource = explicitSource;
            this.overStressed = overStressed;
            this.upstreamPos = upstreamPos;
        }
    }

    /**
     * Stores an unordered pair of packed positions, so a pair seen from either end produces equal
     * keys.
     */
    private record EdgeKey(long first, long second) {
        /**
         * Orders the two packed longs so the smaller comes first. Example: of(B, A) and of(A, B)
         * both yield the same key.
         */
        private static EdgeKey of(BlockPos a, BlockPos b) {
            long posA = a.asLong();
            long posB = b.asLong();
            return posA <= posB
                    ? new EdgeKey(posA, posB)
                    : new EdgeKey(posB, posA);
        }
    }
}
