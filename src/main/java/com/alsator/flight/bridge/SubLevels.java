/*
 * Thin helpers over Sable's sub-levels held as plain Objects: listing delegates to
 * SableContainers, an id is read by reflection on each call, lookup by id scans that list, and a
 * position comes from SableBridge with a centre-of-mass fallback.
 */
package com.alsator.flight.bridge;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Access to Sable's active sub-level set. Returns the sub-level as {@code Object}
 * because Sable's types are not compiled against; all per-sub-level work goes
 * through the reflection paths in {@link SableBridge} /
 * {@link ReflectionAccessors}.
 */
public final class SubLevels {

    private SubLevels() {}

    /**
     * Active sub-levels in the level, as {@link SableContainers} resolves them.
     */
    public static List<Object> listActive(ServerLevel level) {
        // Always a list, empty when Sable or its container is unavailable.
        return SableContainers.subLevels(level);
    }

    /** The sub-level's UUID, or {@code null} if reflection failed. */
    @Nullable
    public static UUID uniqueId(Object sub) {
        try {
            // getUniqueId is looked up on every call with no cache; a non-UUID result gives null.
            Object uid = sub.getClass().getMethod("getUniqueId").invoke(sub);
            return uid instanceof UUID u ? u : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /** Linear scan over {@link #listActive}. */
    @Nullable
    public static Object findById(ServerLevel level, UUID id) {
        // id must be non-null, since equals is called on it. Sub-levels whose id cannot be read
        // compare unequal and are skipped, and each call rebuilds the list.
        for (Object sub : listActive(level)) {
            if (id.equals(uniqueId(sub))) return sub;
        }
        return null;
    }

    /**
     * The sub-level's world origin, or failing that its centre of mass in world
     * space; null when neither can be read as finite coordinates.
     */
    @Nullable
    public static Vec3 centerOf(Object sub) {
        Vector3d origin = SableBridge.originWorld(sub);
        // Any NaN or infinite component rejects the origin; e.g. (NaN, 64, 0) falls through to the
        // centre-of-mass path.
        if (origin != null && Double.isFinite(origin.x)
                && Double.isFinite(origin.y) && Double.isFinite(origin.z)) {
            return new Vec3(origin.x, origin.y, origin.z);
        }
        // The local centre of mass is mapped to world space through the same sub-level; only the
        // world result is checked for finiteness.
        Vector3d com = SableBridge.centerOfMassLocal(sub);
        Vector3d world = SableBridge.localToWorld(sub, com);
        if (world == null || !Double.isFinite(world.x) || !Double.isFinite(world.y)
                || !Double.isFinite(world.z)) {
            return null;
        }
        return new Vec3(world.x, world.y, world.z);
    }
}
