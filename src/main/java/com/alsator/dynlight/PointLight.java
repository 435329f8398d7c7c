/*
 * Stores an omnidirectional light as an immutable record. Its factories turn vector or block
 * coordinates into an emission origin.
 */
package com.alsator.dynlight;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * A spherical dynamic light emitted from a single point in space.
 *
 * <p>The level is clamped into Minecraft's valid {@code [0, 15]} range on construction.
 *
 * @param x     emission origin x
 * @param y     emission origin y
 * @param z     emission origin z
 * @param level maximum artificial light level the source can emit
 */
public record PointLight(double x, double y, double z, int level) implements Light {

    /** Canonical constructor that clamps {@code level} to the valid artificial-light range. */
    public PointLight {
        // Example: 20 becomes 15 and -3 becomes 0, so level() always lies in [0, 15]. Coordinates
        // are not checked here; isValid covers them.
        level = Math.max(0, Math.min(15, level));
    }

    /** Creates an omnidirectional light at a continuous world position. */
    public static PointLight at(Vec3 center, int level) {
        return new PointLight(center.x, center.y, center.z, level);
    }

    /** Creates an omnidirectional light at the center of a block position. */
    public static PointLight at(BlockPos source, int level) {
        // Adding 0.5 on each axis puts the origin at the block's center, the same offset that
        // EmissionPlan.distanceSq uses.
        return new PointLight(source.getX() + 0.5D, source.getY() + 0.5D, source.getZ() + 0.5D, level);
    }
}
