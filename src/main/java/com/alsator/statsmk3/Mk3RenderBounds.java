/*
 * Computes a formation's render box. From the origin it spans width blocks clockwise of facing and
 * height blocks up, then adds antenna headroom. For example, width 3, height 2, facing NORTH from
 * (0,64,0) gives x 0–3, y 64–66.9375, z 0–1.
 */
package com.alsator.statsmk3;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

final class Mk3RenderBounds {

    /* Extra height above the wall for the antenna models. */
    static final double ANTENNA_CLEARANCE = 15.0 / 16.0;

    private Mk3RenderBounds() {
    }

    static AABB assembly(BlockPos origin, int width, int height, Direction facing) {
        // A width or height below 1 is treated as 1.
        int safeWidth = Math.max(1, width);
        int safeHeight = Math.max(1, height);
        BlockPos farBottom = origin
                .relative(facing.getClockWise(), safeWidth - 1)
                .above(safeHeight - 1);
        AABB bounds = new AABB(origin).minmax(new AABB(farBottom));
        return new AABB(bounds.minX, bounds.minY, bounds.minZ,
                bounds.maxX, bounds.maxY + ANTENNA_CLEARANCE, bounds.maxZ);
    }
}
