/*
 * Maps positions and directions from a model authored facing north into world or block space.
 * Horizontal facings turn about the vertical axis and leave y alone, working in 0..1 block
 * fractions so that 1 - x mirrors across the block. Mounted facings recentre on the block middle,
 * permute the axes and then translate back. The ...Dir variants only rotate, with no offset, so
 * they suit velocities and normals.
 */
package com.alsator.vacuum;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * Facing transforms between model space (authored facing north) and the
 * block's frame.
 */
public final class VacuumFrame {

    private VacuumFrame() {}

    // === Horizontal facings (model coordinates in 1/16 units) ===

    /**
     * Y rotation (degrees) that turns a model authored facing north to
     * {@code facing}.
     */
    public static float yRotation(net.minecraft.core.Direction facing) {
        // NORTH, UP and DOWN all fall to the default and get no rotation.
        return switch (facing) {
            case EAST -> -90f;
            case SOUTH -> 180f;
            case WEST -> 90f;
            default -> 0f;
        };
    }

    /** Model-authored north → world position; y untouched. */
    public static Vec3 horizontal(BlockPos pos, Direction facing,
                                  double mx, double my, double mz) {
        // Divides by 16 to turn model units into block fractions, so 8 becomes 0.5. For EAST the
        // model corner (0, y, 0) lands at block-relative (1, y, 0) before pos is added.
        double x = mx / 16, y = my / 16, z = mz / 16;
        Vec3 o = switch (facing) {
            case EAST -> new Vec3(1 - z, y, x);
            case SOUTH -> new Vec3(1 - x, y, 1 - z);
            case WEST -> new Vec3(z, y, 1 - x);
            default -> new Vec3(x, y, z);
        };
        return new Vec3(pos.getX() + o.x, pos.getY() + o.y, pos.getZ() + o.z);
    }

    /** Model-authored → facing frame, y untouched (block-normalized coords). */
    public static Vec3 toHorizontal(Direction facing, Vec3 m) {
        // Expects coordinates that are already block-normalized and adds no block position. For
        // EAST the point (0, y, 0) becomes (0, y, 1).
        return switch (facing) {
            case EAST -> new Vec3(m.z, m.y, 1 - m.x);
            case SOUTH -> new Vec3(1 - m.x, m.y, 1 - m.z);
            case WEST -> new Vec3(1 - m.z, m.y, m.x);
            default -> m;
        };
    }

    /** Model-authored direction → facing frame. */
    public static Vec3 horizontalDir(Direction facing, double mx, double my, double mz) {
        // No 1 - x offset appears here, because a direction has no origin. For EAST, model north
        // (0, 0, -1) becomes (1, 0, 0).
        return switch (facing) {
            case EAST -> new Vec3(-mz, my, mx);
            case SOUTH -> new Vec3(-mx, my, -mz);
            case WEST -> new Vec3(mz, my, -mx);
            default -> new Vec3(mx, my, mz);
        };
    }

    // === Mounted facings (rotation about the block centre) ===

    /** Model position (1/16 units) → world position for a mounted facing. */
    public static Vec3 mounted(BlockPos pos, Direction facing,
                               double mx, double my, double mz) {
        // Subtracting 0.5 makes the rotation pivot on the block centre, and the 0.5 is added back
        // with pos afterwards.
        Vec3 o = mountedDir(facing, mx / 16 - 0.5, my / 16 - 0.5, mz / 16 - 0.5);
        return new Vec3(pos.getX() + 0.5 + o.x, pos.getY() + 0.5 + o.y, pos.getZ() + 0.5 + o.z);
    }

    /** Vector transform for a mounted facing. */
    public static Vec3 toMounted(Direction facing, Vec3 m) {
        // Swaps and negates components with no centring or translation. UP, and any facing not
        // listed, returns m itself.
        return switch (facing) {
            case EAST -> new Vec3(m.z, m.x, m.y);
            case SOUTH -> new Vec3(-m.x, m.z, m.y);
            case WEST -> new Vec3(-m.z, -m.x, m.y);
            case DOWN -> new Vec3(m.x, -m.y, -m.z);
            case NORTH -> new Vec3(m.x, -m.z, m.y);
            default -> m;
        };
    }

    /** Model direction → world direction for a mounted facing. */
    public static Vec3 mountedDir(Direction facing, double mx, double my, double mz) {
        // Turns model up (0, 1, 0) toward the facing: EAST gives (1, 0, 0), NORTH gives (0, 0, -1)
        // and DOWN gives (0, -1, 0).
        return switch (facing) {
            case EAST -> new Vec3(my, mz, mx);
            case SOUTH -> new Vec3(-mx, mz, my);
            case WEST -> new Vec3(-my, mz, -mx);
            case DOWN -> new Vec3(mx, -my, -mz);
            case NORTH -> new Vec3(mx, mz, -my);
            default -> new Vec3(mx, my, mz);
        };
    }
}
