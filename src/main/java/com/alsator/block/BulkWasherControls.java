/*
 * Turns a hit position into the front control under it by undoing the placement rotation, scaling
 * to model pixels and testing each zone's authored box in turn.
 */
package com.alsator.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Maps hit positions on the washer to its front controls. */
public final class BulkWasherControls {

    /**
     * Model pixels added on both sides of each zone's depth range, so hits just off the face still
     * register.
     */
    public static final double DEPTH_MARGIN = 0.3D;

    private BulkWasherControls() { }

    /** Control hit boxes in authored-frame model pixels: power, mode, start, then the chamber door. */
    public enum Zone {
        POWER(12.35D, 12.95D, 0.9D, 13.65D, 14.25D, 2.6D),
        MODE(10.85D, 12.95D, 0.9D, 12.15D, 14.25D, 2.6D),
        START(9.35D, 12.95D, 0.9D, 10.65D, 14.25D, 2.6D),
        DOOR(2.9D, 1.2D, 0.0D, 13.1D, 11.4D, 2.6D);

        final double x0;
        final double y0;
        final double z0;
        final double x1;
        final double y1;
        final double z1;

        Zone(double x0, double y0, double z0, double x1, double y1, double z1) {
            this.x0 = x0;
            this.y0 = y0;
            this.z0 = z0;
            this.x1 = x1;
            this.y1 = y1;
            this.z1 = z1;
        }

        /**
         * x and y must lie inside the box; only z gets the margin, so MODE, for example, accepts
         * depths from 0.6 to 2.9.
         */
        boolean contains(double x, double y, double z) {
            return x >= x0 && x <= x1 && y >= y0 && y <= y1
                    && z >= z0 - DEPTH_MARGIN && z <= z1 + DEPTH_MARGIN;
        }
    }

    /** Converts a level-space hit into the authored model frame, in model pixels. */
    public static Vec3 toAuthoredFrame(Direction facing, BlockPos pos, Vec3 hit) {
        double u = hit.x - pos.getX();
        double v = hit.y - pos.getY();
        double w = hit.z - pos.getZ();
        // Example: facing EAST with the hit at block offset (0.95, 0.5, 0.5) gives (0.5, 0.5,
        // 0.05), scaled to (8, 8, 0.8) pixels, which falls inside DOOR.
        Vec3 normalized = switch (facing) {
            case EAST -> new Vec3(w, v, 1.0D - u);
            case SOUTH -> new Vec3(1.0D - u, v, 1.0D - w);
            case WEST -> new Vec3(1.0D - w, v, u);
            default -> new Vec3(u, v, w);
        };
        return normalized.scale(16.0D);
    }

    @Nullable
    public static Zone zoneAt(Direction facing, BlockPos pos, Vec3 hit) {
        Vec3 local = toAuthoredFrame(facing, pos, hit);
        // Zones are tried in declaration order and the first match wins; null when no zone holds
        // the point.
        for (Zone zone : Zone.values()) {
            if (zone.contains(local.x, local.y, local.z)) return zone;
        }
        return null;
    }
}
