/*
 * Locates the coupler's two sockets, FOREIGN and GRID, and maps hits, faces and neighbour
 * positions to one of them. Socket boxes and anchor points are defined for facing north and
 * rotated with `turn`. `facingOf` reads `FACING` only from a coupler block state and yields null
 * for anything else, which callers turn into null or a default. `endAt` tries the socket boxes
 * first and falls back to `endOn`. `endToward` and `endFor` pick a socket from the direction of
 * another block, and `refusalKey` picks a message key.
 */
package com.alsator.power;

import com.alsator.block.UniversalPowerCouplerBlock;
import com.alsator.blockentity.UniversalPowerCouplerBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class CouplerSockets {
    /**
     * FOREIGN sits on the facing side (near z = 0 when facing north) and GRID on the opposite
     * side.
     */
    public enum End {

        FOREIGN,
        GRID
    }

    private CouplerSockets() {}


    @Nullable
    public static AABB local(@Nullable BlockState state, End socket) {
        Direction facing = facingOf(state);
        return facing == null ? null : local(facing, socket);
    }


    public static AABB local(Direction facing, End socket) {
        return turn(socket == End.FOREIGN ? FOREIGN_NORTH : GRID_NORTH, facing);
    }


    private static final AABB FOREIGN_NORTH = new AABB(
            10.75 / 16d, 12.50 / 16d, 0.25 / 16d,
            13.25 / 16d, 15.50 / 16d, 2.25 / 16d);
    private static final Vec3 FOREIGN_ANCHOR_NORTH = new Vec3(12.00 / 16d, 15.25 / 16d, 1.25 / 16d);
    private static final AABB GRID_NORTH = new AABB(
            10.75 / 16d, 12.50 / 16d, 13.75 / 16d,
            13.25 / 16d, 15.00 / 16d, 15.75 / 16d);
    private static final Vec3 GRID_ANCHOR_NORTH = new Vec3(12.00 / 16d, 14.75 / 16d, 14.75 / 16d);


    /**
     * Hits up to one pixel outside a socket box still select that socket.
     */
    private static final double HIT_SLACK = 1.0 / 16d;

    /**
     * Rotates a north-facing box about the block's vertical centre line, swapping bounds where it
     * mirrors so min stays below max. For EAST, a north box at z 0..2/16 lands at x 14/16..1. UP
     * and DOWN leave the box unchanged.
     */
    public static AABB turn(AABB local, Direction facing) {
        return switch (facing) {
            case SOUTH -> new AABB(1 - local.maxX, local.minY, 1 - local.maxZ,
                    1 - local.minX, local.maxY, 1 - local.minZ);
            case EAST -> new AABB(1 - local.maxZ, local.minY, local.minX,
                    1 - local.minZ, local.maxY, local.maxX);
            case WEST -> new AABB(local.minZ, local.minY, 1 - local.maxX,
                    local.maxZ, local.maxY, 1 - local.minX);
            default -> local;
        };
    }

    /**
     * Applies the same rotation as the box version to a point, so anchors stay inside their socket
     * boxes.
     */
    public static Vec3 turn(Vec3 local, Direction facing) {
        return switch (facing) {
            case SOUTH -> new Vec3(1 - local.x, local.y, 1 - local.z);
            case EAST -> new Vec3(1 - local.z, local.y, local.x);
            case WEST -> new Vec3(local.z, local.y, 1 - local.x);
            default -> local;
        };
    }

    @Nullable
    public static End endAt(@Nullable Direction facing, @Nullable Vec3 local, @Nullable Direction face) {
        if (facing != null && local != null) {
            if (local(facing, End.FOREIGN).inflate(HIT_SLACK).contains(local)) return End.FOREIGN;
            if (local(facing, End.GRID).inflate(HIT_SLACK).contains(local)) return End.GRID;
        }
        return endOn(facing, face);
    }

    @Nullable
    public static End endAt(@Nullable BlockState state, BlockPos pos, @Nullable Vec3 hit, @Nullable Direction face) {
        Vec3 local = hit == null ? null
                : hit.subtract(pos.getX(), pos.getY(), pos.getZ());
        return endAt(facingOf(state), local, face);
    }

    @Nullable
    public static End endOn(@Nullable BlockState state, @Nullable Direction face) {
        return endOn(facingOf(state), face);
    }
    @Nullable
    public static End endOn(@Nullable Direction facing, @Nullable Direction face) {
        if (facing == null || face == null) return null;
        if (face == facing) return End.FOREIGN;
        if (face == facing.getOpposite()) return End.GRID;
        return null;
    }

    public static End endToward(@Nullable BlockState state, BlockPos self, BlockPos other) {
        return endToward(facingOf(state), self, other);
    }
    /**
     * Projects the offset to the other block onto the facing direction. Facing east with the other
     * block two east gives dot 2, so FOREIGN; a block beside or behind gives dot ≤ 0, so GRID.
     * With no facing the result is FOREIGN.
     */
    public static End endToward(@Nullable Direction facing, BlockPos self, BlockPos other) {
        if (facing == null) return End.FOREIGN;
        int dot = (other.getX() - self.getX()) * facing.getStepX()
                + (other.getY() - self.getY()) * facing.getStepY()
                + (other.getZ() - self.getZ()) * facing.getStepZ();
        return dot > 0 ? End.FOREIGN : End.GRID;
    }

    /**
     * A link already recorded on the coupler's block entity takes priority via `socketOf`.
     * Otherwise direction decides, and a null level leaves no facing, which gives FOREIGN.
     */
    public static End endFor(@Nullable BlockGetter level, BlockPos self, BlockPos other) {
        BlockEntity be = level == null ? null : level.getBlockEntity(self);
        if (be instanceof UniversalPowerCouplerBE coupler && coupler.links().contains(other)) {
            return coupler.socketOf(other);
        }
        return endToward(level == null ? null : level.getBlockState(self), self, other);
    }

    public static End endOf(boolean structuralFace) {
        return structuralFace ? End.FOREIGN : End.GRID;
    }

    @Nullable
    public static String refusalKey(@Nullable End mine, boolean held, boolean aimedFaceIsComparator) {
        if (mine == null) return null;
        if (mine == End.FOREIGN) {
            return held ? null : SEAM_ONLY;
        }
        if (!held) return null;
        return aimedFaceIsComparator ? FOREIGN_WANTS_SEAM : GRID_WANTS_OURS;
    }

    public static final String SEAM_ONLY =
            "message.create_stats.copper_wire.seam_only";
    public static final String FOREIGN_WANTS_SEAM =
            "message.create_stats.coupler.foreign_wants_seam";
    public static final String GRID_WANTS_OURS =
            "message.create_stats.coupler.grid_wants_ours";


    @Nullable
    public static AABB world(@Nullable BlockState state, BlockPos pos, End socket) {
        AABB local = local(state, socket);
        return local == null ? null : local.move(pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Without a coupler facing, the anchor falls back to the block centre.
     */
    public static Vec3 anchor(@Nullable BlockState state, End socket) {
        Direction facing = facingOf(state);
        return facing == null ? new Vec3(0.5, 0.5, 0.5) : anchor(facing, socket);
    }
    public static Vec3 anchor(Direction facing, End socket) {
        return turn(socket == End.FOREIGN ? FOREIGN_ANCHOR_NORTH : GRID_ANCHOR_NORTH, facing);
    }

    @Nullable
    private static Direction facingOf(@Nullable BlockState state) {
        if (state == null || !(state.getBlock() instanceof UniversalPowerCouplerBlock)
                || !state.hasProperty((Property<?>) UniversalPowerCouplerBlock.FACING)) return null;
        return state.getValue(UniversalPowerCouplerBlock.FACING);
    }
}
