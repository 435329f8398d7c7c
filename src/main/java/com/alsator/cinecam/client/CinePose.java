/*
 * Carries points and directions between a ship's body frame and the world with the ship's
 * interpolated render pose at a partial tick, so the lens moves smoothly with a moving deck. Each
 * method returns null when Sable gives no pose; the callers then fall back to the logical pose.
 */
package com.alsator.cinecam.client;

import com.alsator.flight.bridge.SableBridge;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** A ship's pose between two ticks, for the lens. */
final class CinePose {
    private CinePose() {
    }

    /** A body-frame point in world space. */
    @Nullable
    static Vec3 point(Object ship, Vec3 local, float partial) {
        return vec(SableBridge.renderLocalToWorld(ship, new Vector3d(local.x, local.y, local.z), partial));
    }

    /** A body-frame direction turned into world space; directions are only rotated. */
    @Nullable
    static Vec3 normal(Object ship, Vec3 local, float partial) {
        Quaterniond q = SableBridge.renderOrientation(ship, partial);
        return q == null ? null : vec(q.transform(new Vector3d(local.x, local.y, local.z)));
    }

    /** A world direction turned into the body frame. */
    @Nullable
    static Vec3 normalInverse(Object ship, Vec3 world, float partial) {
        Quaterniond q = SableBridge.renderOrientation(ship, partial);
        return q == null ? null : vec(q.transformInverse(new Vector3d(world.x, world.y, world.z)));
    }

    /** Where the ship is: its centre of mass carried by the render pose. */
    @Nullable
    static Vec3 position(Object ship, float partial) {
        Vector3d centre = SableBridge.centerOfMassLocal(ship);
        return centre == null ? null : vec(SableBridge.renderLocalToWorld(ship, centre, partial));
    }

    @Nullable
    private static Vec3 vec(@Nullable Vector3d v) {
        return v == null ? null : new Vec3(v.x, v.y, v.z);
    }
}
