/*
 * Holds one static helper that undoes the time switch's mounting rotation, so that hit tests can
 * work in the dial's face-up frame.
 */
package com.alsator.block;

import net.minecraft.core.Direction;

/**
 * The time switch's mounting rotation, shared by the hit tests, routed
 * through {@link MountedPart}.
 */
public final class TimeSwitchMount {

    /**
     * Not instantiable; only the static method is used.
     */
    private TimeSwitchMount() {
    }

    /**
     * Bring a block-space point or a ray direction into the dial's
     * face-up frame, undoing the mounting rotation.
     *
     * @param facing the switch's facing
     * @param x block-space x
     * @param y block-space y
     * @param z block-space z
     * @param point true for a point (rotated about the block centre),
     *              false for a direction (no offset)
     * @return the coordinates in the dial's frame
     */
    public static double[] toAuthored(Direction facing, double x, double y, double z, boolean point) {
        // Where the unit axes land in block space; used transposed to
        // map back into the face-up frame.
        double[] colX = MountedPart.toBlockSpace(facing, 1.5, 0.5, 0.5);
        double[] colY = MountedPart.toBlockSpace(facing, 0.5, 1.5, 0.5);
        double[] colZ = MountedPart.toBlockSpace(facing, 0.5, 0.5, 1.5);

        // Points are shifted so the block centre becomes the origin before the rotation, then
        // shifted back by self afterwards; directions skip both shifts.
        double bx = point ? x - 0.5 : x;
        double by = point ? y - 0.5 : y;
        double bz = point ? z - 0.5 : z;

        double selfX = point ? 0.5 : 0;
        double selfY = point ? 0.5 : 0;
        double selfZ = point ? 0.5 : 0;

        // Each component is the dot product of the offset with one mapped axis less the centre,
        // which applies the axis matrix transposed; for a pure rotation that transpose is its
        // inverse.
        return new double[] {
            selfX + (colX[0] - 0.5) * bx + (colX[1] - 0.5) * by + (colX[2] - 0.5) * bz,
            selfY + (colY[0] - 0.5) * bx + (colY[1] - 0.5) * by + (colY[2] - 0.5) * bz,
            selfZ + (colZ[0] - 0.5) * bx + (colZ[1] - 0.5) * by + (colZ[2] - 0.5) * bz };
    }
}
