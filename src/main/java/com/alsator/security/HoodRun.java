/*
 * Picks one anchor position for a straight run of garage door header blocks. From the given header
 * it walks both ways along the width axis over headers with the same facing, keeping whichever
 * position has the smallest packed long value.
 */
package com.alsator.security;

import com.alsator.block.GarageDoorHeaderBlock;
import com.alsator.block.GarageDoorSite;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class HoodRun {

    public static final int MAX_WIDTH = 12;

    private HoodRun() {
    }

    /**
     * Anything that is not a header with a facing is its own anchor.
     */
    public static BlockPos anchorOf(BlockGetter level, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof GarageDoorHeaderBlock)
                || !state.hasProperty(GarageDoorHeaderBlock.FACING)) {
            return pos.immutable();
        }
        Direction facing = state.getValue(GarageDoorHeaderBlock.FACING);
        Direction axis = GarageDoorSite.widthAxis(facing);
        BlockPos best = pos.immutable();
        best = lower(best, sweep(level, pos, axis, facing, MAX_WIDTH));
        best = lower(best, sweep(level, pos, axis.getOpposite(), facing, MAX_WIDTH));
        return best;
    }

    public static boolean isAnchor(BlockGetter level, BlockPos pos, BlockState state) {
        return anchorOf(level, pos, state).equals(pos);
    }

    private static BlockPos sweep(BlockGetter level, BlockPos start, Direction step, Direction facing, int bound) {
        BlockPos anchor = start.immutable();
        BlockPos at = start.relative(step);
        // At most bound minus 1 steps each way, 11 for MAX_WIDTH, stopping at the first block that
        // is not a header of the same facing.
        for (int i = 1; i < bound; i++) {
            BlockState state = level.getBlockState(at);
            if (!(state.getBlock() instanceof GarageDoorHeaderBlock)
                    || !state.hasProperty(GarageDoorHeaderBlock.FACING)
                    || state.getValue(GarageDoorHeaderBlock.FACING) != facing) {
                break;
            }
            anchor = lower(anchor, at.immutable());
            at = at.relative(step);
        }
        return anchor;
    }

    private static BlockPos lower(BlockPos current, BlockPos candidate) {
        // Comparing BlockPos.asLong values gives a total order, so headers that both see the whole
        // run pick the same minimum whichever one the search starts from.
        return candidate.asLong() < current.asLong() ? candidate : current;
    }
}
