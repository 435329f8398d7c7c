/*
 * Locates the control zone a player clicked on the bread slicer. A world-space hit point is turned
 * into block-local coordinates, rotated back into the north-facing model, and scaled to pixels.
 * Zone boxes widened by CLICK_MARGIN are then tested in declaration order, and the first match
 * wins. The deck zone is skipped while the hood is shut, so its click falls to the hood zone,
 * which covers it.
 */
package com.alsator.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Click zones of the bread slicer, in authored (north-facing) model coordinates measured in pixels.
 */
public final class BreadSlicerControls {
    private BreadSlicerControls() {}

    /** Leniency added on every side of a zone, in pixels. */
    public static final double CLICK_MARGIN = 0.3;

    /**
     * Declaration order is the priority order: with margins, START (right edge at x 11.4) and STOP
     * (left edge at x 10.9) overlap, and START wins; when the hood is open, DECK wins over HOOD.
     */
    public enum Zone {
        START(8.6, 4.47, 0.64, 11.1, 6.97, 1.42),
        STOP(11.2, 4.32, 0.52, 14.0, 7.12, 1.42),
        LEVER(2.1, 4.7, 0.8, 7.3, 6.9, 1.42),
        DRAWER(2.3, 2.3, 0.84, 13.7, 4.05, 1.44),
        DECK(1.7, 7.85, 1.9, 14.3, 13.0, 11.4),
        HOOD(0.85, 8.15, 0.60, 15.15, 14.35, 14.90);

        final double x0, y0, z0, x1, y1, z1;

        Zone(double x0, double y0, double z0, double x1, double y1, double z1) {
            this.x0 = x0; this.y0 = y0; this.z0 = z0;
            this.x1 = x1; this.y1 = y1; this.z1 = z1;
        }

        /**
         * Bounds are inclusive and widened by the margin on all six sides, so STOP accepts x
         * anywhere from 10.9 to 14.3.
         */
        boolean contains(double x, double y, double z) {
            return x >= x0 - CLICK_MARGIN && x <= x1 + CLICK_MARGIN
                    && y >= y0 - CLICK_MARGIN && y <= y1 + CLICK_MARGIN
                    && z >= z0 - CLICK_MARGIN && z <= z1 + CLICK_MARGIN;
        }
    }

    /** World hit point → authored model space, in pixels. */
    public static Vec3 toAuthoredFrame(Direction facing, BlockPos pos, Vec3 worldPoint) {
        // Example: facing SOUTH at (0, 64, 0), hit (0.25, 64.375, 0.95) gives local (0.25, 0.375,
        // 0.95), authored (12, 6, 0.8), which lies in STOP.
        double rx = worldPoint.x - pos.getX(), ry = worldPoint.y - pos.getY(), rz = worldPoint.z - pos.getZ();
        Vec3 authored = switch (facing) {
            case SOUTH -> new Vec3(1 - rx, ry, 1 - rz);
            case EAST  -> new Vec3(rz, ry, 1 - rx);
            case WEST  -> new Vec3(1 - rz, ry, rx);
            default    -> new Vec3(rx, ry, rz); // NORTH
        };
        return authored.scale(16.0);
    }

    /** @return the zone under a clicked world-space point, or {@code null} if it missed them all. */
    @Nullable
    public static Zone zoneAt(Direction facing, BlockPos pos, Vec3 worldPoint, boolean hoodOpen) {
        Vec3 p = toAuthoredFrame(facing, pos, worldPoint);
        // The deck can only be clicked while the hood is open.
        for (Zone z : Zone.values()) {
            // Skipping DECK while the hood is shut lets the overlapping HOOD box take the click.
            if (z == Zone.DECK && !hoodOpen) continue;
            if (z.contains(p.x, p.y, p.z)) return z;
        }
        return null;
    }
}
