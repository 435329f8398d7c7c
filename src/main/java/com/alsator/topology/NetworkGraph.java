/*
 * Holds an immutable snapshot of one kinetic network: nodes keyed by position, edges, an id, the
 * discovery tick, boundary positions in unloaded areas and a truncated flag. The constructor
 * copies the inputs, then makes one pass over the nodes to sum stress and capacity, count sources
 * and flag overstress, and computes a content hash. save writes only the inputs to NBT. load
 * rebuilds through the same constructor, so the totals and the hash are recomputed rather than
 * read back.
 */
package com.alsator.topology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class NetworkGraph {
    private final Map<BlockPos, TopologyNode> nodes;
    private final List<TopologyEdge> edges;
    private final long networkId;
    private final float totalStress;
    private final float totalCapacity;
    private final boolean isOverStressed;
    private final int sourceCount;
    private final int explicitSourceCount;
    private final long discoveredAtTick;
    private final int contentHash;
    private final Set<BlockPos> unloadedBoundary;
    private final boolean truncated;

    /**
     * The shorter constructors default to an empty unloaded boundary and a graph that is not
     * truncated.
     */
    public NetworkGraph(Map<BlockPos, TopologyNode> nodes, List<TopologyEdge> edges, long networkId, long discoveredAtTick) {
        this(nodes, edges, networkId, discoveredAtTick, Collections.emptySet(), false);
    }

    public NetworkGraph(Map<BlockPos, TopologyNode> nodes, List<TopologyEdge> edges, long networkId, long discoveredAtTick, Set<BlockPos> unloadedBoundary) {
        this(nodes, edges, networkId, discoveredAtTick, unloadedBoundary, false);
    }

    public NetworkGraph(Map<BlockPos, TopologyNode> nodes, List<TopologyEdge> edges, long networkId, long discoveredAtTick, Set<BlockPos> unloadedBoundary, boolean truncated) {
        // LinkedHashMap keeps the caller's iteration order, which computeHash and save both depend
        // on when they walk the nodes.
        this.nodes = Collections.unmodifiableMap(new LinkedHashMap<>(nodes));
        this.edges = Collections.unmodifiableList(new ArrayList<>(edges));
        this.networkId = networkId;
        this.discoveredAtTick = discoveredAtTick;
        this.unloadedBoundary = Collections.unmodifiableSet(new HashSet<>(unloadedBoundary));
        this.truncated = truncated;

        float stress = 0f, capacity = 0f;
        boolean overStressed = false;
        int sources = 0;
        int explicitSources = 0;

        // overStressed becomes true if any single node reports overstress, even when the summed
        // capacity exceeds the summed stress. Source-like and explicit sources are counted
        // separately.
        for (TopologyNode node : nodes.values()) {
            stress += node.getStressImpact();
            capacity += node.getCapacityProvided();
            if (node.isSourceLike()) sources++;
            if (node.isSource()) explicitSources++;
            if (node.isOverStressed()) overStressed = true;
        }

        this.totalStress = stress;
        this.totalCapacity = capacity;
        this.isOverStressed = overStressed;
        this.sourceCount = sources;
        this.explicitSourceCount = explicitSources;
        this.contentHash = computeHash(nodes, edges);
    }

    /**
     * Order-sensitive polynomial hash. It covers the node and edge counts, then each edge's
     * endpoints and speed ratio, then each node's position, type ordinal, source and root flags
     * and upstream position. Stress and capacity are left out, so a change in load alone keeps the
     * same hash. The same edges in another order give a different hash.
     */
    private static int computeHash(Map<BlockPos, TopologyNode> nodes, List<TopologyEdge> edges) {
        int hash = nodes.size() * 31 * 31 + edges.size();
        for (TopologyEdge edge : edges) {
            // XOR of the two packed positions gives the same value whichever end is from. The cast
            // keeps only the low 32 bits, so different edges can collide.
            hash = hash * 31 + (int)(edge.getFrom().asLong() ^ edge.getTo().asLong());
            hash = hash * 31 + Float.floatToIntBits(edge.getSpeedRatio());
        }
        for (TopologyNode n : nodes.values()) {
            hash = hash * 31 + (int) n.getPos().asLong();
            hash = hash * 31 + n.getType().ordinal();
            hash = hash * 31 + (n.isSource() ? 1 : 0);
            hash = hash * 31 + (n.isRootLike() ? 1 : 0);
            // A node with no upstream contributes 0, the same as an upstream whose truncated
            // packed position is 0.
            hash = hash * 31 + (n.getUpstreamPos() != null ? (int) n.getUpstreamPos().asLong() : 0);
        }
        return hash;
    }

    public Map<BlockPos, TopologyNode> getNodes() { return nodes; }
    public List<TopologyEdge> getEdges() { return edges; }
    public long getNetworkId() { return networkId; }
    public float getTotalStress() { return totalStress; }
    public float getTotalCapacity() { return totalCapacity; }
    public boolean isOverStressed() { return isOverStressed; }

    /** Number of source-like nodes. */
    public int getSourceCount() { return sourceCount; }

    /** Whether at least one node is an explicit source. */
    public boolean hasExplicitSource() { return explicitSourceCount > 0; }

    /** Whether the network provides a non-negligible capacity. */
    public boolean hasMeasuredCapacity() { return totalCapacity > 0.01f; }

    public long getDiscoveredAtTick() { return discoveredAtTick; }
    public int getContentHash() { return contentHash; }
    public Set<BlockPos> getUnloadedBoundary() { return unloadedBoundary; }
    public boolean isTruncated() { return truncated; }

    public boolean isEmpty() { return nodes.isEmpty(); }

    /**
     * Totals, source counts and the hash are not written, because load recomputes them through the
     * constructor.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("NetworkId", networkId);
        tag.putLong("DiscoveredAtTick", discoveredAtTick);

        ListTag nodesList = new ListTag();
        for (TopologyNode n : nodes.values()) nodesList.add(n.save());
        tag.put("Nodes", nodesList);

        ListTag edgesList = new ListTag();
        for (TopologyEdge e : edges) edgesList.add(e.save());
        tag.put("Edges", edgesList);

        ListTag boundaryList = new ListTag();
        for (BlockPos pos : unloadedBoundary) {
            CompoundTag posTag = new CompoundTag();
            posTag.putLong("Pos", pos.asLong());
            boundaryList.add(posTag);
        }
        tag.put("UnloadedBoundary", boundaryList);
        tag.putBoolean("Truncated", truncated);

        return tag;
    }

    public static NetworkGraph load(CompoundTag tag) {
        long networkId = tag.getLong("NetworkId");
        long discoveredAtTick = tag.getLong("DiscoveredAtTick");

        Map<BlockPos, TopologyNode> nodes = new LinkedHashMap<>();
        // 10 is the NBT compound tag type, which matches the entries save writes.
        ListTag nodesList = tag.getList("Nodes", 10);
        for (int i = 0; i < nodesList.size(); i++) {
            TopologyNode node = TopologyNode.load(nodesList.getCompound(i));
            // Nodes are keyed by their own stored position. If two entries share a position, the
            // later node replaces the earlier one but keeps the first insertion slot.
            nodes.put(node.getPos(), node);
        }

        List<TopologyEdge> edges = new ArrayList<>();
        ListTag edgesList = tag.getList("Edges", 10);
        for (int i = 0; i < edgesList.size(); i++) {
            edges.add(TopologyEdge.load(edgesList.getCompound(i)));
        }

        Set<BlockPos> unloadedBoundary = new HashSet<>();
        ListTag boundaryList = tag.getList("UnloadedBoundary", 10);
        for (int i = 0; i < boundaryList.size(); i++) {
            CompoundTag posTag = boundaryList.getCompound(i);
            unloadedBoundary.add(BlockPos.of(posTag.getLong("Pos")));
        }

        // A tag lacking UnloadedBoundary or Truncated loads with an empty boundary and as not
        // truncated, since missing keys read as empty or false.
        return new NetworkGraph(nodes, edges, networkId, discoveredAtTick, unloadedBoundary, tag.getBoolean("Truncated"));
    }

    /**
     * Shared graph with no nodes, id 0 and tick 0. isEmpty is true for it, and all its totals are
     * zero.
     */
    public static final NetworkGraph EMPTY = new NetworkGraph(
        Collections.emptyMap(),
        Collections.emptyList(),
        0L,
        0L
    );
}
