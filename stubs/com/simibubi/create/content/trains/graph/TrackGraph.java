// Stands in for Create's com.simibubi.create.content.trains.graph.TrackGraph.
package com.simibubi.create.content.trains.graph;

import com.simibubi.create.content.trains.signal.TrackEdgePoint;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.createmod.catnip.data.Couple;

public class TrackGraph {

    public UUID id;
    private final Map<TrackNodeLocation, TrackNode> nodes = new LinkedHashMap<>();
    private final Map<TrackNode, Map<TrackNode, TrackEdge>> connectionsByNode = new HashMap<>();
    private final Map<EdgePointType<?>, Map<UUID, TrackEdgePoint>> points = new HashMap<>();

    public TrackGraph() {
        this(UUID.randomUUID());
    }

    public TrackGraph(UUID id) {
        this.id = id;
    }

    public Set<TrackNodeLocation> getNodes() {
        return nodes.keySet();
    }

    public TrackNode locateNode(TrackNodeLocation location) {
        return location == null ? null : nodes.get(location);
    }

    public TrackNode addNode(TrackNode node) {
        nodes.put(node.getLocation(), node);
        return node;
    }

    public Map<TrackNode, TrackEdge> getConnectionsFrom(TrackNode node) {
        if (node == null)
            return Map.of();
        return connectionsByNode.getOrDefault(node, Map.of());
    }

    public TrackEdge getConnection(Couple<TrackNode> nodes) {
        return getConnectionsFrom(nodes.getFirst()).get(nodes.getSecond());
    }

    public void connectNodes(TrackNode node1, TrackNode node2, TrackEdge edge) {
        connectionsByNode.computeIfAbsent(node1, n -> new LinkedHashMap<>()).put(node2, edge);
    }

    public <T extends TrackEdgePoint> void addPoint(EdgePointType<T> type, T point) {
        points.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(point.getId(), point);
    }

    @SuppressWarnings("unchecked")
    public <T extends TrackEdgePoint> T getPoint(EdgePointType<T> type, UUID id) {
        Map<UUID, TrackEdgePoint> byId = points.get(type);
        return byId == null ? null : (T) byId.get(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends TrackEdgePoint> Collection<T> getPoints(EdgePointType<T> type) {
        Map<UUID, TrackEdgePoint> byId = points.get(type);
        List<T> result = new ArrayList<>();
        if (byId != null)
            for (TrackEdgePoint point : byId.values())
                result.add((T) point);
        return result;
    }

    public int getChecksum() {
        return nodes.keySet().hashCode();
    }
}
