// Stands in for Create's com.simibubi.create.content.trains.entity.TravellingPoint.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import net.minecraft.world.phys.Vec3;

public class TravellingPoint {

    public TrackNode node1;
    public TrackNode node2;
    public TrackEdge edge;
    public double position;
    public boolean blocked;
    public boolean upsideDown;

    public Vec3 getPosition(TrackGraph trackGraph) {
        if (edge == null)
            return node1 == null ? Vec3.ZERO : node1.getLocation().getLocation();
        double length = edge.getLength();
        return edge.getPosition(trackGraph, length == 0 ? 0 : position / length);
    }
}
