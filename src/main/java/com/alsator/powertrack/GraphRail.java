/*
 * Turns a Create track graph into a per-dimension snapshot of powered-rail layouts, insulator cuts
 * and feeder positions, tagged with the graph's id and a fingerprint. read walks every node's
 * connections and keeps each non-interdimensional edge once, with its sampled shape. It then
 * locates insulator and feeder points by the net ids of their edge's nodes and hands the edges
 * plus the insulator cuts to RailLayout.build per dimension. The stored fingerprint is the value
 * fingerprint(graph) gave at read time, so comparing it with a fresh call indicates whether edges
 * or points changed since.
 */
package com.alsator.powertrack;

import com.alsator.powertrack.core.RailLayout;
import com.alsator.powertrack.core.SectionGraph;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class GraphRail {

    /**
     * A point on an edge, given by the net ids a and b of the edge's two nodes (in the order of
     * the point's edge location) and its position along that edge.
     */
    public record At<P>(P point, int a, int b, double position) {
    }

    public final UUID graphId;
    public final int fingerprint;

    /**
     * Holds only dimensions that had at least one non-interdimensional edge, and stays empty when
     * the graph has no powered edge.
     */
    private final Map<ResourceKey<Level>, RailLayout> layouts;
    private final Map<ResourceKey<Level>, List<At<FeederPoint>>> feeders;
    private final Map<ResourceKey<Level>, List<At<InsulatorPoint>>> insulators;
    /**
     * True when at least one non-interdimensional edge uses the power material.
     */
    private final boolean anyPower;

    private GraphRail(UUID graphId, int fingerprint, Map<ResourceKey<Level>, RailLayout> layouts,
            Map<ResourceKey<Level>, List<At<FeederPoint>>> feeders,
            Map<ResourceKey<Level>, List<At<InsulatorPoint>>> insulators, boolean anyPower) {
        this.graphId = graphId;
        this.fingerprint = fingerprint;
        this.layouts = layouts;
        this.feeders = feeders;
        this.insulators = insulators;
        this.anyPower = anyPower;
    }

    public boolean hasPower() {
        return anyPower;
    }

    public RailLayout layout(ResourceKey<Level> dim) {
        RailLayout l = layouts.get(dim);
        // A missing dimension yields RailLayout.empty() rather than null.
        return l == null ? RailLayout.empty() : l;
    }

    /**
     * Returns the backing map itself, not a copy.
     */
    public Map<ResourceKey<Level>, RailLayout> layouts() {
        return layouts;
    }

    public List<At<FeederPoint>> feeders(ResourceKey<Level> dim) {
        return feeders.getOrDefault(dim, List.of());
    }

    public List<At<InsulatorPoint>> insulators(ResourceKey<Level> dim) {
        return insulators.getOrDefault(dim, List.of());
    }

    // Order-independent hash over the graph's edges and its insulator and feeder points.
    public static int fingerprint(TrackGraph graph) {
        // Edge values are summed through mix rather than chained, so iteration order cannot change
        // acc; the edge count is folded into h next to acc.
        long h = 1469598103934665603L;
        long acc = 0L;
        int count = 0;
        for (TrackNodeLocation loc : graph.getNodes()) {
            TrackNode node = graph.locateNode(loc);
            if (node == null)
                continue;
            for (var c : graph.getConnectionsFrom(node).entrySet()) {
                TrackEdge e = c.getValue();
                int n1 = e.node1.getNetId();
                int n2 = e.node2.getNetId();
                // Each edge is reached from its nodes' connection lists; keeping only n1 < n2
                // counts it once from the lower id, and self-loops are skipped entirely.
                if (n1 >= n2)
                    continue;

                // Material, turn flag and length feed the edge's value; length is quantised to
                // 1/64 of a block, so 2.5 becomes 160, and a change smaller than that step may not
                // alter the hash.
                long m = SectionGraph.key(n1, n2) * 31
                        + (e.getTrackMaterial() == PowerTrack.MATERIAL ? 7 : 3);
                m = m * 31 + (e.isTurn() ? 5 : 1);
                m = m * 31 + Math.round(e.getLength() * 64);
                acc += mix(m);
                count++;
            }
        }
        h = (h ^ acc) * 0x100000001b3L ^ count;
        h *= 0x100000001b3L;

        long pointAcc = 0L;
        for (InsulatorPoint p : graph.getPoints(PowerTrack.INSULATOR)) {
            // Points are keyed by id, position in 1/64 steps, and either the first location of
            // their edge (insulators) or their block entity's packed position (feeders); a null
            // location or position contributes 0.
            long m = p.getId().hashCode() * 31L + Math.round(p.position * 64)
                    + (p.edgeLocation == null ? 0 : p.edgeLocation.getFirst().hashCode() * 17L);
            pointAcc += mix(m);
        }
        for (FeederPoint p : graph.getPoints(PowerTrack.FEEDER)) {
            long m = p.getId().hashCode() * 37L + Math.round(p.position * 64)
                    + (p.blockEntityPos == null ? 0 : p.blockEntityPos.asLong());
            pointAcc += mix(m);
        }
        h = (h ^ pointAcc) * 0x100000001b3L;
        // Folds the high 32 bits onto the low ones so both halves affect the int result.
        return (int) (h ^ (h >>> 32));
    }

    /**
     * Scrambles bits with xor-shifts and multiplies so near-identical inputs give widely different
     * values before they are summed.
     */
    private static long mix(long x) {
        x = (x ^ (x >>> 33)) * 0xff51afd7ed558ccdL;
        x = (x ^ (x >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return x ^ (x >>> 33);
    }

    public static GraphRail read(TrackGraph graph) {
        int fp = fingerprint(graph);

        Map<ResourceKey<Level>, List<RailLayout.EdgeIn>> railEdgesByDim = new HashMap<>();
        Set<Long> seen = new HashSet<>();

        // Without any powered edge the loop runs over an empty set, so no samples are taken and
        // layouts stays empty; insulators and feeders are still collected below.
        boolean anyPower = hasPowerEdge(graph);
        for (TrackNodeLocation loc : anyPower ? graph.getNodes() : Set.<TrackNodeLocation>of()) {
            TrackNode node = graph.locateNode(loc);
            if (node == null)
                continue;
            for (var c : graph.getConnectionsFrom(node).entrySet()) {
                TrackEdge edge = c.getValue();
                if (edge.isInterDimensional())
                    continue;
                int n1 = edge.node1.getNetId();
                int n2 = edge.node2.getNetId();
                // Drops self-loops and any edge whose SectionGraph.key(n1, n2) is already in seen.
                if (n1 == n2 || !seen.add(SectionGraph.key(n1, n2)))
                    continue;
                boolean powered = edge.getTrackMaterial() == PowerTrack.MATERIAL;
                // The edge is filed under node1's dimension, and samples gives its shape as xyz
                // triples.
                railEdgesByDim.computeIfAbsent(edge.node1.getLocation().getDimension(), d -> new ArrayList<>())
                        .add(new RailLayout.EdgeIn(n1, n2, edge.getLength(), powered, samples(graph, edge)));
            }
        }

        Map<ResourceKey<Level>, List<SectionGraph.Cut>> cutsByDim = new HashMap<>();
        Map<ResourceKey<Level>, List<At<InsulatorPoint>>> insulatorsByDim = new HashMap<>();
        for (InsulatorPoint ins : graph.getPoints(PowerTrack.INSULATOR)) {
            // locate returns null for a point with no edge location or whose nodes are no longer
            // in the graph; such points are skipped.
            At<InsulatorPoint> at = locate(graph, ins, ins.position);
            if (at == null)
                continue;
            ResourceKey<Level> dim = ins.edgeLocation.getFirst().getDimension();

            // Each insulator becomes a cut at its edge and position in its dimension; the located
            // point is also kept for insulators().
            cutsByDim.computeIfAbsent(dim, d -> new ArrayList<>())
                    .add(new SectionGraph.Cut(at.a(), at.b(), at.position()));
            insulatorsByDim.computeIfAbsent(dim, d -> new ArrayList<>()).add(at);
        }

        Map<ResourceKey<Level>, List<At<FeederPoint>>> feedersByDim = new HashMap<>();
        for (FeederPoint f : graph.getPoints(PowerTrack.FEEDER)) {
            At<FeederPoint> at = locate(graph, f, f.position);
            if (at == null)
                continue;
            feedersByDim.computeIfAbsent(f.edgeLocation.getFirst().getDimension(), d -> new ArrayList<>()).add(at);
        }

        Map<ResourceKey<Level>, RailLayout> layouts = new HashMap<>();
        // Only dimensions with rail edges get a layout, so cuts in a dimension without any are
        // dropped.
        if (anyPower)
            for (var e : railEdgesByDim.entrySet()) {
                layouts.put(e.getKey(), RailLayout.build(e.getValue(),
                        cutsByDim.getOrDefault(e.getKey(), List.of())));
            }
        return new GraphRail(graph.id, fp, layouts, feedersByDim, insulatorsByDim, anyPower);
    }

    /**
     * Stops at the first powered edge that stays within one dimension.
     */
    private static boolean hasPowerEdge(TrackGraph graph) {
        for (TrackNodeLocation loc : graph.getNodes()) {
            TrackNode node = graph.locateNode(loc);
            if (node == null)
                continue;
            for (TrackEdge e : graph.getConnectionsFrom(node).values())
                if (e.getTrackMaterial() == PowerTrack.MATERIAL && !e.isInterDimensional())
                    return true;
        }
        return false;
    }

    private static <P extends TrackEdgePoint> At<P> locate(TrackGraph graph, P point, double position) {
        if (point.edgeLocation == null)
            return null;
        TrackNode n1 = graph.locateNode(point.edgeLocation.getFirst());
        TrackNode n2 = graph.locateNode(point.edgeLocation.getSecond());
        // a and b follow the order of the point's edgeLocation, not the edge's own node1 and
        // node2.
        return n1 == null || n2 == null ? null : new At<>(point, n1.getNetId(), n2.getNetId(), position);
    }

    static double[] samples(TrackGraph graph, TrackEdge edge) {
        // Straight edges need only their two ends; turns take about four samples per block plus
        // one, at least 3, e.g. length 2.2 gives ceil(8.8) + 1 = 10 points. n is always at least
        // 2, so n - 1 is never zero.
        int n = edge.isTurn() ? Math.max(3, (int) Math.ceil(edge.getLength() * 4) + 1) : 2;
        double[] s = new double[n * 3];
        for (int i = 0; i < n; i++) {
            // t = i / (n - 1) steps evenly from 0 to 1 inclusive, and each sample is stored as
            // three consecutive doubles.
            Vec3 p = edge.getPosition(graph, (double) i / (n - 1));
            s[i * 3] = p.x;
            s[i * 3 + 1] = p.y;
            s[i * 3 + 2] = p.z;
        }
        return s;
    }
}
