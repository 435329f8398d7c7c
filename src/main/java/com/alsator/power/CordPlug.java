/*
 * Computes world-space points where cords leave a device's plate and where they meet a machine.
 * Points are given in plate-local terms (along the face, height, distance out), and onPlate()
 * rotates them into world space for the block's facing. socketMouth() chooses among several bores
 * by nearness to the cord's start. machineFace() chooses the nearest usable energy face of a
 * target block, measuring to the point terminal() gives.
 */
package com.alsator.power;

import com.alsator.blockentity.UniversalPowerCouplerBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.jetbrains.annotations.Nullable;

/**
 * Where cords leave a device and where they plug into a machine: shared geometry, so every user
 * places them the same way.
 */
public final class CordPlug {

    /**
     * This is in blocks, since socketMouth adds it to PLATE_FACE, putting the plug tip 9/32 of a
     * block out.
     */
    public static final double PLUG_LENGTH = 5.0 / 32.0;

    public static final double RELIEF_LENGTH = 3.0 / 32.0;

    /** Depth of the plate face, in blocks. */
    public static final double PLATE_FACE = 4.0 / 32.0;

    /**
     * Used as the vertical offset of every bore, half a block up.
     */
    private static final double BORE_HEIGHT = 0.5;

    private CordPlug() {
    }

    /** The side facing away from the block's FACING, or south when it has none. */
    public static Direction outward(BlockState state) {
        return state.hasProperty(HorizontalDirectionalBlock.FACING)
                ? state.getValue(HorizontalDirectionalBlock.FACING).getOpposite()
                : Direction.SOUTH;
    }

    /**
     * The mouth to aim at. With several heights and a starting point, the height whose bore is
     * nearest that point is chosen; otherwise the first.
     */
    public static Vec3 socketMouth(BlockState state, BlockPos pos, double[] heights, @Nullable Vec3 from) {
        return socketMouth(facingOf(state), pos, heights, from);
    }

    public static Vec3 socketMouth(Direction side, BlockPos pos, double[] heights, @Nullable Vec3 from) {
        // An empty array throws here. With one value, or no start point, the first value is used
        // without searching.
        double height = heights[0];
        if (from != null && heights.length > 1) {
            double best = Double.MAX_VALUE;
            for (double candidate : heights) {
                // Each candidate is passed as the along-face offset while BORE_HEIGHT fixes the
                // vertical position. Squared distance ranks the same as distance.
                double d = onPlate(side, pos, candidate, BORE_HEIGHT, PLATE_FACE).distanceToSqr(from);
                // Strict < keeps the earlier candidate on a tie.
                if (d < best) {
                    best = d;
                    height = candidate;
                }
            }
        }
        // The choice is made at the plate face, but the returned mouth sits PLUG_LENGTH further
        // out, at 4/32 + 5/32 = 9/32 of a block.
        return onPlate(side, pos, height, BORE_HEIGHT,
                PLATE_FACE + PLUG_LENGTH);
    }

    public static Vec3 boreMouth(Direction side, BlockPos pos, double height) {
        return onPlate(side, pos, height, BORE_HEIGHT, PLATE_FACE);
    }

    public static Vec3 facePoint(BlockState state, BlockPos pos, double along, double height, double out) {
        return onPlate(facingOf(state), pos, along, height, out);
    }

    /**
     * Unlike outward(), this returns FACING itself and defaults to NORTH, which onPlate maps
     * unchanged.
     */
    private static Direction facingOf(BlockState state) {
        return state.hasProperty(HorizontalDirectionalBlock.FACING)
                ? state.getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
    }

    /** Maps a point given in plate-local coordinates for the facing into world space. */
    private static Vec3 onPlate(Direction side, BlockPos pos, double along, double height, double out) {
        // NORTH keeps local coordinates, SOUTH mirrors along and out, and WEST and EAST swap axes
        // so that out runs along x. On EAST, along 0.25 and out 0.125 land at (0.875, height,
        // 0.25) within the block. UP and DOWN use the NORTH mapping.
        Vec3 local = switch (side) {
            case NORTH -> new Vec3(along, height, out);
            case SOUTH -> new Vec3(1 - along, height, 1 - out);
            case WEST -> new Vec3(out, height, 1 - along);
            case EAST -> new Vec3(1 - out, height, along);
            default -> new Vec3(along, height, out);
        };
        return new Vec3(pos.getX() + local.x, pos.getY() + local.y, pos.getZ() + local.z);
    }

    /**
     * The face of the machine at {@code pos} nearest to {@code point} that exposes energy, is not
     * blocked by a solid neighbour, and is not a coupler's foreign face.
     */
    @Nullable
    public static Direction machineFace(Level level, BlockPos pos, Vec3 point) {
        Direction best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Direction side : Direction.values()) {
            // A side qualifies only if the block exposes the energy capability there.
            if (level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, side) == null) continue;

            // Any collision shape on the neighbour rules the side out.
            if (!clear(level, pos.relative(side))) continue;

            BlockEntity be = level.getBlockEntity(pos);
            // A coupler's foreign face is never offered.
            if (be instanceof UniversalPowerCouplerBE coupler && coupler.foreignFace() == side)
                continue;

            double distance = terminal(pos, side).distanceToSqr(point);
            // Strict < keeps the earlier side in Direction.values() order on a tie, and null is
            // returned when no side qualifies.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = side;
            }
        }
        return best;
    }

    /** A point just outside the given face of the block. */
    public static Vec3 terminal(BlockPos pos, Direction side) {
        // 0.59375 is 19/32, so the point lies 3/32 of a block past the face. UP of (0,0,0) gives
        // (0.5, 1.09375, 0.5).
        double out = 0.59375;
        return Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(side.getNormal()).scale(out));
    }

    /** The centre of the given face of the block. */
    public static Vec3 machineSurface(BlockPos pos, Direction side) {
        // This is built like terminal() but ends exactly on the face, half a block from the
        // centre.
        return Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(side.getNormal()).scale(0.5));
    }

    private static boolean clear(BlockGetter level, BlockPos pos) {
        // The empty collision context makes the test independent of any particular entity.
        return level.getBlockState(pos).getCollisionShape(level, pos, CollisionContext.empty()).isEmpty();
    }
}
