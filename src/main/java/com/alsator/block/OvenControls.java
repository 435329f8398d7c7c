/*
 * Maps a world hit point into the oven's north-facing 16px frame and tests it against fixed boxes
 * for the controls, shelf and door. OvenBlock calls zoneAt on every click, and the first enum
 * constant containing the point wins, so the declaration order settles overlaps.
 */
package com.alsator.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Authored-frame hit zones for the oven's controls, shelf and door. */
public final class OvenControls {
    /** Extra depth tolerance for the hit zones, in 16ths. */
    public static final double DEPTH_MARGIN = 0.3;

    private OvenControls() {}

    /**
     * The controls sit above y 12, clear of the door's top at 11.95; the shelf overlaps the door
     * box but is listed first.
     */
    public enum Zone {
        /** Bounds in authored coordinates (16px units). */
        DIAL(11.18, 12.03, 0.55, 14.22, 15.07, 2.40),
        START(9.02, 12.87, 0.90, 10.38, 14.23, 2.40),
        LAMP(7.42, 12.87, 0.90, 8.78, 14.23, 2.40),
        SHELF(2.0, 2.6, 1.00, 14.0, 11.0, 13.6),
        DOOR(1.0, 1.55, 0.0, 15.0, 11.95, 2.6);

        final double x0, y0, z0, x1, y1, z1;

        Zone(double x0, double y0, double z0, double x1, double y1, double z1) {
            this.x0 = x0; this.y0 = y0; this.z0 = z0;
            this.x1 = x1; this.y1 = y1; this.z1 = z1;
        }

        /**
         * x and y bounds are exact and inclusive; depth is widened by DEPTH_MARGIN at both ends,
         * so START (z 0.90..2.40) accepts 0.60..2.70.
         */
        boolean contains(double x, double y, double z) {
            return x >= x0 && x <= x1
                    && y >= y0 && y <= y1
                    && z >= z0 - DEPTH_MARGIN && z <= z1 + DEPTH_MARGIN;
        }
    }

    /** Rotate one world hit sample into the oven's authored northward frame. */
    public static Vec3 toAuthoredFrame(Direction facing,
                                       BlockPos pos, Vec3 hit) {
        double wx = hit.x - pos.getX();
        double wy = hit.y - pos.getY();
        double wz = hit.z - pos.getZ();
        // Inverse of OvenBlock.fromAuthoredFrameLocal: for WEST that method puts authored x at
        // world z = 1 - x/16, so here authored x is 16 * (1 - wz).
        Vec3 unit = switch (facing) {
            case SOUTH -> new Vec3(1 - wx, wy, 1 - wz);
            case WEST -> new Vec3(1 - wz, wy, wx);
            case EAST -> new Vec3(wz, wy, 1 - wx);
            default -> new Vec3(wx, wy, wz);
        };
        return unit.scale(16);
    }

    /** The shelf zone only counts while the door is open. */
    @Nullable
    public static Zone zoneAt(Direction facing,
                              BlockPos pos, Vec3 hit, boolean doorOpen) {
        Vec3 authored = toAuthoredFrame(facing, pos, hit);
        // With the door shut SHELF is skipped, so a click there goes to DOOR if inside its box,
        // otherwise null.
        for (Zone zone : Zone.values())
            if ((zone != Zone.SHELF || doorOpen)
                    && zone.contains(authored.x, authored.y, authored.z)) return zone;
        return null;
    }
}
