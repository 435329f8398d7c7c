/*
 * Builds the coupler's collision boxes. `NORTH_PX` lists boxes in pixel units for a north-facing
 * block, and `boxes` scales each by 1/16 and rotates it with `CouplerSockets.turn`. `contains`
 * reports whether a given box fits inside any one of them.
 */
package com.alsator.power;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class CouplerShape {

    /**
     * Each row is minX, minY, minZ, maxX, maxY, maxZ in sixteenths of a block, laid out for facing
     * north.
     */
    private static final double[][] NORTH_PX = {

            {0.5, 0, 0, 15.5, 2, 16},

            {1, 2, 0, 15, 12.5, 2.5},
            {1, 2, 13.5, 15, 12.5, 16},

            {2.5, 2, 2.5, 13.5, 14.5, 13.5},

            {13.5, 0, 0, 16, 12.75, 16},

            {0, 2, 2.75, 2.5, 11, 13.25},

            {3.25, 12.5, 0, 13.25, 15.5, 2.5},
            {3.25, 12.5, 13.5, 13.25, 15, 16},

            {6.75, 12.5, 0, 9.25, 16, 2.5},
            {6.75, 12.5, 13.5, 9.25, 16, 16},
    };

    private CouplerShape() {
    }


    public static List<AABB> boxes(Direction facing) {
        List<AABB> out = new ArrayList<>(NORTH_PX.length);
        for (double[] b : NORTH_PX) {
            AABB north = new AABB(b[0] / 16d, b[1] / 16d, b[2] / 16d,
                    b[3] / 16d, b[4] / 16d, b[5] / 16d);
            out.add(CouplerSockets.turn(north, facing));
        }
        return out;
    }


    /**
     * Tests only the two corner points, against a box grown by 1.0E-6, so a part lying exactly on
     * a face still counts; `boxes` is rebuilt on every call.
     */
    public static boolean contains(Direction facing, AABB part) {
        for (AABB box : boxes(facing)) {
            if (box.inflate(1.0E-6).contains(part.minX, part.minY, part.minZ)
                    && box.inflate(1.0E-6).contains(part.maxX, part.maxY, part.maxZ)) {
                return true;
            }
        }
        return false;
    }
}
