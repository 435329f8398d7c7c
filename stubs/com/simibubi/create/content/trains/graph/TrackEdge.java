// Stands in for Create's com.simibubi.create.content.trains.graph.TrackEdge.
package com.simibubi.create.content.trains.graph;

import com.simibubi.create.content.trains.track.TrackMaterial;
import net.minecraft.world.phys.Vec3;

public class TrackEdge {

    public TrackNode node1;
    public TrackNode node2;
    private final TrackMaterial trackMaterial;

    public TrackEdge(TrackNode node1, TrackNode node2, TrackMaterial trackMaterial) {
        this.node1 = node1;
        this.node2 = node2;
        this.trackMaterial = trackMaterial;
    }

    public boolean isTurn() {
        return false;
    }

    public boolean isInterDimensional() {
        return false;
    }

    public TrackMaterial getTrackMaterial() {
        return trackMaterial;
    }

    public double getLength() {
        return node1.getLocation().getLocation().distanceTo(node2.getLocation().getLocation());
    }

    public Vec3 getDirection(boolean fromFirst) {
        Vec3 diff = node2.getLocation().getLocation().subtract(node1.getLocation().getLocation()).normalize();
        return fromFirst ? diff : diff.scale(-1);
    }

    public Vec3 getPosition(TrackGraph graph, double t) {
        Vec3 from = node1.getLocation().getLocation();
        Vec3 to = node2.getLocation().getLocation();
        return from.add(to.subtract(from).scale(t));
    }
}
