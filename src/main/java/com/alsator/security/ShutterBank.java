/*
 * Finds the lower blast-shutter halves that form one bank with a given shutter and picks a shared
 * anchor from them. membersOf starts at the shutter, walks sideways both ways along the facing's
 * clockwise axis while the neighbours match, and sorts the result by packed position. anchorOf and
 * isAnchor read its first element.
 */
package com.alsator.security;

import com.alsator.block.BlastShutterBlock;
import com.alsator.block.ShutterSegment;
import com.alsator.blockentity.BlastShutterBE;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Grouping for blast shutters: a straight run of lower shutter halves with
 * the same facing and the same column height is one bank.
 *
 * <p>The width axis is the facing turned clockwise.
 */
public final class ShutterBank {

    private ShutterBank() {}

    /** Safety cap: a bank stops at this width. */
    public static final int MAX_WIDTH = 32;

    public static Direction widthAxis(Direction facing) {
        return facing.getClockWise();
    }

    /**
     * Every lower shutter in the bank containing {@code pos}, in a
     * canonical order (lowest BlockPos long first), so {@code members.get(0)}
     * is a stable anchor. A non-shutter or an upper half returns an empty list.
     */
    public static List<BlockPos> membersOf(BlockGetter level, BlockPos pos, BlockState state) {
        List<BlockPos> out = new ArrayList<>(4);
        if (!(state.getBlock() instanceof BlastShutterBlock shutter)
                || state.getValue(BlastShutterBlock.HALF) != ShutterSegment.LOWER) return out;
        Direction facing = state.getValue(BlastShutterBlock.FACING);
        Direction across = widthAxis(facing);
        int height = heightAt(level, pos);
        out.add(pos.immutable());
        // Both walks add to the same list, so the cap of 32 covers the whole bank, not each side.
        walk(level, pos, across, facing, height, shutter, out);
        walk(level, pos, across.getOpposite(), facing, height, shutter, out);
        out.sort((a, b) -> Long.compare(a.asLong(), b.asLong()));
        return out;
    }

    private static void walk(BlockGetter level, BlockPos pos, Direction step,
                             Direction facing, int height, BlastShutterBlock shutter,
                             List<BlockPos> out) {
        BlockPos cursor = pos.relative(step);
        while (out.size() < MAX_WIDTH) {
            BlockState other = level.getBlockState(cursor);
            // A run ends at the first block that is not this shutter, is an upper half, faces
            // another way or has a different column height, so a gap or mismatch splits banks.
            if (!other.is(shutter)
                    || other.getValue(BlastShutterBlock.HALF) != ShutterSegment.LOWER
                    || other.getValue(BlastShutterBlock.FACING) != facing
                    || heightAt(level, cursor) != height) break;
            out.add(cursor.immutable());
            cursor = cursor.relative(step);
        }
    }

    /** Column height from the block entity, 2 when there is none. */
    private static int heightAt(BlockGetter level, BlockPos pos) {
        // A missing or different block entity counts as height 2, so neighbours without one still
        // match each other.
        return level.getBlockEntity(pos) instanceof BlastShutterBE be ? be.columnHeight() : 2;
    }

    /**
     * The shared anchor: the lowest-{@code BlockPos.asLong()} member of
     * {@code pos}'s bank, or {@code pos} itself when it is not part of one.
     */
    public static BlockPos anchorOf(BlockGetter level, BlockPos pos, BlockState state) {
        List<BlockPos> m = membersOf(level, pos, state);
        // Every member of a three-wide bank returns the same smallest-long position, which lets
        // the bank be listed as one device.
        return m.isEmpty() ? pos.immutable() : m.get(0);
    }

    /** True when {@code pos} is its bank's anchor. */
    public static boolean isAnchor(BlockGetter level, BlockPos pos, BlockState state) {
        return anchorOf(level, pos, state).equals(pos);
    }
}
