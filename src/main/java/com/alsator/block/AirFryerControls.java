/*
 * Decides which control a click landed on. The world hit position is converted into the model's
 * north-facing pixel frame, then tested against each zone's box padded by CLICK_MARGIN. The first
 * matching zone wins, and a miss returns null.
 */
package com.alsator.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Maps the Air Fryer's control zones onto a placed block.
 *
 * Zone coordinates are in pixels, in the model's north-facing frame. A clicked
 * world position is converted into that frame so the same zones apply whichever
 * horizontal direction the block faces.
 */
public final class AirFryerControls {

    /** Clickable control zones, in pixels of the north-facing model frame. */
    public enum Zone {
        /**
         * Zones are tested in declaration order. Even with the margin added, the three boxes never
         * overlap, so the order does not change the result.
         */
        POWER (11.00, 14.40, 2.20, 14.00, 15.50, 4.60),
        START ( 3.85, 10.60, 2.20,  6.55, 13.35, 3.40),
        DRAWER( 3.00,  2.20, 0.80, 13.00,  8.30, 9.60);

        final double x0;
        final double y0;
        final double z0;
        final double x1;
        final double y1;
        final double z1;

        Zone(double x0, double y0, double z0,
             double x1, double y1, double z1) {
            this.x0 = x0;
            this.y0 = y0;
            this.z0 = z0;
            this.x1 = x1;
            this.y1 = y1;
            this.z1 = z1;
        }

        /**
         * Bounds are inclusive and padded on every side. For example, a click at z = 0.5 still
         * hits DRAWER, because 0.8 - 0.30 = 0.5.
         */
        boolean contains(double x, double y, double z) {
            return x >= x0 - CLICK_MARGIN && x <= x1 + CLICK_MARGIN
                    && y >= y0 - CLICK_MARGIN && y <= y1 + CLICK_MARGIN
                    && z >= z0 - CLICK_MARGIN && z <= z1 + CLICK_MARGIN;
        }
    }

    /** Extra slack, in pixels, around each zone when matching a click. */
    public static final double CLICK_MARGIN = 0.30;

    private AirFryerControls() {
    }

    /** Converts a world position into the model's unrotated north-facing frame. */
    public static Vec3 toAuthoredFrame(Direction front, BlockPos pos, Vec3 worldPos) {
        // Offsets relative to the block's corner, normally from 0 to 1 for a hit on the block.
        double x = worldPos.x - pos.getX();
        double y = worldPos.y - pos.getY();
        double z = worldPos.z - pos.getZ();

        // Inverse of AirFryerBlock.fromAuthoredFrameLocal. For example, with EAST, a hit on the
        // east face at x = 1, z = 0.5 maps to authored (0.5, y, 0), which is the model's front
        // plane.
        Vec3 local = switch (front) {
            case EAST -> new Vec3(z, y, 1.0 - x);
            case SOUTH -> new Vec3(1.0 - x, y, 1.0 - z);
            case WEST -> new Vec3(1.0 - z, y, x);
            default -> new Vec3(x, y, z);
        };
        // Scales block units to pixels, the units the zone bounds use.
        return local.scale(16.0);
    }

    @Nullable
    public static Zone zoneAt(Direction front, BlockPos pos, Vec3 worldPos) {
        Vec3 local = toAuthoredFrame(front, pos, worldPos);
        for (Zone zone : Zone.values()) {
            if (zone.contains(local.x, local.y, local.z)) return zone;
        }
        // A click outside every zone gives null, which operate turns into PASS.
        return null;
    }
}
