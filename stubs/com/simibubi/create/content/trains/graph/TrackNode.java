// Stands in for Create's com.simibubi.create.content.trains.graph.TrackNode.
package com.simibubi.create.content.trains.graph;

import net.minecraft.world.phys.Vec3;

public class TrackNode {

    private final int netId;
    private final TrackNodeLocation location;
    private final Vec3 normal;

    public TrackNode(TrackNodeLocation location, int netId, Vec3 normal) {
        this.location = location;
        this.netId = netId;
        this.normal = normal;
    }

    public TrackNodeLocation getLocation() {
        return location;
    }

    public int getNetId() {
        return netId;
    }

    public Vec3 getNormal() {
        return normal;
    }
}
