/*
 * Takes a finished scan's nodes, edges, boundary and metadata, copies them, and computes stress
 * totals, counts and a content hash once at construction. Readers query these values, sort nodes
 * by drawn stress, or get an updated graph through withLive, which rebuilds a graph with per-node
 * live values and recomputes every aggregate. save and load round-trip the whole graph through
 * NBT, and load returns the shared EMPTY instance when the tag has no node list.
 */
package com.alsator.netscan.scan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Immutable result of one connectivity scan: per-position participants plus the edges between them.
 *
 * <p>Aggregates (total stress, capacity, source and machine counts, over-stress) and a content
 * hash are computed once at construction.
 */
public final class ScanGraph {
    /**
     * Shared empty instance with network id and tick both 0; load returns it for null or node-less
     * tags.
     */
    public static final ScanGraph EMPTY = new ScanGraph(new LinkedHashMap<>(), List.of(), 0L, 0L, false, Set.of());

    private final Map<BlockPos, ScanNode> nodes;
    private final List<ScanEdge> edges;
    private final long networkId;
    private final long scannedAtTick;
    private final boolean truncated;
    private final Set<BlockPos> unloadedBoundary;
    private final int contentHash;
    private final float totalStress;
    private final float totalCapacity;
    private final int sourceCount;
    private final int machineCount;
    private final boolean overStressed;

    public ScanGraph(Map<BlockPos, ScanNode> nodes, List<ScanEdge> edges, long networkId, long scannedAtTick,
                     boolean truncated, Set<BlockPos> unloadedBoundary) {
        // The LinkedHashMap copy keeps the caller's iteration order, which withLive relies on to
        // index its arrays.
        this.nodes = Collections.unmodifiableMap(new LinkedHashMap<>(nodes));
        this.edges = List.copyOf(edges);
        this.networkId = networkId;
        this.scannedAtTick = scannedAtTick;
        this.truncated = truncated;
        // Set.copyOf does not promise an iteration order, so the saved boundary order can differ
        // from the order of discovery.
        this.unloadedBoundary = Set.copyOf(unloadedBoundary);
        // Aggregates are computed once.
        float stress = 0.0f;
        float capacity = 0.0f;
        int sources = 0;
        int machines = 0;
        boolean over = false;
        for (ScanNode node : this.nodes.values()) {
            // Absolute values are summed, so a negative impact still adds to the total stress.
            stress += Math.abs(node.stressImpact());
            capacity += node.capacityProvided();
            if (node.isSource()) sources++;
            if (node.kind().isLoad()) machines++;
            // A single over-stressed node marks the whole graph as over-stressed.
            over |= node.isOverStressed();
        }
        this.totalStress = stress;
        this.totalCapacity = capacity;
        this.sourceCount = sources;
        this.machineCount = machines;
        this.overStressed = over;
        this.contentHash = computeHash();
    }

    /**
     * Folds in node order and edge order, so the same contents in a different order usually hash
     * differently. Only position, kind, source flag, stress coefficient and upstream are used per
     * node, not the aggregates.
     */
    private int computeHash() {
        int h = nodes.size() * 31 + edges.size();
        for (ScanNode n : nodes.values()) {
            h = h * 31 + n.pos().hashCode();
            h = h * 31 + n.kind().ordinal();
            h = h * 31 + (n.isSource() ? 1 : 0);
            h = h * 31 + Float.floatToIntBits(n.stressCoefficient());
            h = h * 31 + (n.upstream() == null ? 0 : n.upstream().hashCode());
        }
        for (ScanEdge e : edges) {
            // XOR makes each edge term the same for A to B and for B to A.
            h = h * 31 + (e.from().hashCode() ^ e.to().hashCode());
            h = h * 31 + Float.floatToIntBits(e.speedRatio());
        }
        return h;
    }

    public Map<BlockPos, ScanNode> nodes() { return nodes; }
    public List<ScanEdge> edges() { return edges; }

    public ScanNode node(BlockPos pos) { return nodes.get(pos); }
    public long networkId() { return networkId; }
    public long scannedAtTick() { return scannedAtTick; }
    public boolean truncated() { return truncated; }
    public Set<BlockPos> unloadedBoundary() { return unloadedBoundary; }
    public boolean isEmpty() { return nodes.isEmpty(); }
    public int size() { return nodes.size(); }
    public int contentHash() { return contentHash; }

    public float totalStress() { return totalStress; }
    public float totalCapacity() { return totalCapacity; }
    public int sourceCount() { return sourceCount; }
    public int machineCount() { return machineCount; }
    public boolean isOverStressed() { return overStressed; }

    /** Demand/supply ratio in 0..1+ (values above 1 are over-stressed). */
    public float loadFraction() {
        // With no capacity, any stress counts as fully loaded (1) and no stress counts as idle
        // (0). Otherwise, stress 512 over capacity 256 gives 2.0.
        if (totalCapacity <= 0.0f) return totalStress > 0.0f ? 1.0f : 0.0f;
        return Math.max(0.0f, totalStress / totalCapacity);
    }

    /** Nodes sorted by drawn stress, highest first. */
    public List<ScanNode> byLoad() {
        // A fresh list is built on every call, so callers may reorder it freely.
        List<ScanNode> sorted = new ArrayList<>(nodes.values());
        sorted.sort((a, b) -> Float.compare(b.drawnStress(), a.drawnStress()));
        return sorted;
    }

    /**
     * Build a view with live values injected per node. The arrays must be parallel to
     * {@link #nodes} iteration order. A null or mismatched first array returns this graph untouched.
     */
    public ScanGraph withLive(float[] stress, float[] capacity, float[] drawn, boolean[] overStressed) {
        // Only the stress array is length-checked; the other three are indexed the same way and
        // must be at least as long.
        if (stress == null || stress.length != nodes.size()) return this;
        Map<BlockPos, ScanNode> updated = new LinkedHashMap<>(nodes.size());
        int i = 0;
        for (Map.Entry<BlockPos, ScanNode> entry : nodes.entrySet()) {
            // The index i follows the map's insertion order, so array slot 0 belongs to the first
            // node visited during the walk.
            updated.put(entry.getKey(), entry.getValue().withLive(stress[i], capacity[i], drawn[i], overStressed[i]));
            i++;
        }
        return new ScanGraph(updated, edges, networkId, scannedAtTick, truncated, unloadedBoundary);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("NetworkId", networkId);
        tag.putLong("Tick", scannedAtTick);
        tag.putBoolean("Truncated", truncated);
        ListTag nodeList = new ListTag();
        for (ScanNode node : nodes.values()) nodeList.add(node.save());
        tag.put("Nodes", nodeList);
        ListTag edgeList = new ListTag();
        for (ScanEdge edge : edges) edgeList.add(edge.save());
        tag.put("Edges", edgeList);
        long[] boundary = new long[unloadedBoundary.size()];
        int i = 0;
        for (BlockPos p : unloadedBoundary) boundary[i++] = p.asLong();
        // Positions are stored as packed longs and unpacked with BlockPos.of in load.
        tag.putLongArray("Boundary", boundary);
        return tag;
    }

    public static ScanGraph load(CompoundTag tag) {
        if (tag == null || !tag.contains("Nodes")) return EMPTY;
        Map<BlockPos, ScanNode> nodeMap = new LinkedHashMap<>();
        // The type argument limits the list to compound entries; if the key is missing, the loop
        // reads an empty list.
        ListTag nodeList = tag.getList("Nodes", Tag.TAG_COMPOUND);
        for (int i = 0; i < nodeList.size(); i++) {
            ScanNode node = ScanNode.load(nodeList.getCompound(i));
            // If two entries share a position, the later one replaces the earlier one.
            nodeMap.put(node.pos(), node);
        }
        List<ScanEdge> edgeList = new ArrayList<>();
        ListTag list = tag.getList("Edges", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) edgeList.add(ScanEdge.load(list.getCompound(i)));
        Set<BlockPos> boundary = new LinkedHashSet<>();
        // An absent Boundary key reads as an empty array, which gives an empty boundary.
        for (long value : tag.getLongArray("Boundary")) boundary.add(BlockPos.of(value));
        return new ScanGraph(nodeMap, edgeList, tag.getLong("NetworkId"), tag.getLong("Tick"),
                tag.getBoolean("Truncated"), boundary);
    }
}
