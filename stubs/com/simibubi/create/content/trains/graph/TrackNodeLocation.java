// Stands in for Create's com.simibubi.create.content.trains.graph.TrackNodeLocation.
package com.simibubi.create.content.trains.graph;

import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class TrackNodeLocation extends Vec3i {

    public ResourceKey<Level> dimension;

    public TrackNodeLocation(Vec3 vec) {
        this(vec.x, vec.y, vec.z);
    }

    public TrackNodeLocation(double x, double y, double z) {
        super((int) Math.round(x * 2), (int) Math.floor(y * 2), (int) Math.round(z * 2));
    }

    public TrackNodeLocation in(Level level) {
        return in(level.dimension());
    }

    public TrackNodeLocation in(ResourceKey<Level> dimension) {
        this.dimension = dimension;
        return this;
    }

    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    public Vec3 getLocation() {
        return new Vec3(getX() / 2.0, getY() / 2.0, getZ() / 2.0);
    }
}
