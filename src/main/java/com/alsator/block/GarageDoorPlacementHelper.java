/*
 * Extends a row of garage door hoods when a hood item is used on a hood. Of the two sides along
 * the door's width axis, the one nearer the aimed point is tried first. From each side the helper
 * walks past the hoods that share the clicked facing to the first other position, and the new hood
 * takes the clicked hood's facing. Runs already 12 long refuse on both sides.
 */
package com.alsator.block;

import java.util.List;
import java.util.function.Predicate;

import net.createmod.catnip.placement.IPlacementHelper;
import net.createmod.catnip.placement.PlacementOffset;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Placement helper for garage door hoods: a hood held against a hood extends the run
 * along the door's width, keeping the same facing. Runs of 12 hoods refuse.
 */
public class GarageDoorPlacementHelper implements IPlacementHelper {

    @Override
    public Predicate<ItemStack> getItemPredicate() {
        return stack -> stack.getItem() instanceof BlockItem item && item.getBlock() instanceof GarageDoorHeaderBlock;
    }

    @Override
    public Predicate<BlockState> getStatePredicate() {
        return state -> state.getBlock() instanceof GarageDoorHeaderBlock;
    }

    @Override
    public PlacementOffset getOffset(Player player, Level level, BlockState state, BlockPos pos, BlockHitResult ray) {
        // The raw cast only satisfies the generic signature of hasProperty.
        if (!state.hasProperty((Property) HorizontalDirectionalBlock.FACING)) return PlacementOffset.fail();
        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        Direction run = GarageDoorSite.widthAxis(facing);
        // Sides along the width axis, nearest to the aimed point first.
        for (Direction side : (List<Direction>) (List) IPlacementHelper.orderedByDistanceOnlyAxis(pos, ray.getLocation(), run.getAxis())) {
            BlockPos target = firstFree(level, pos, side, facing);
            // The free position must also be replaceable. Otherwise the far side is tried before
            // failing.
            if (target != null && level.getBlockState(target).canBeReplaced()) {
                // The placed hood copies the clicked hood's facing rather than facing the player.
                return PlacementOffset.success(target, placed -> placed.hasProperty(HorizontalDirectionalBlock.FACING)
                        ? placed.setValue(HorizontalDirectionalBlock.FACING, facing) : placed);
            }
        }
        return PlacementOffset.fail();
    }

    /** The first position past the run's hoods in direction {@code side}, or null if the run is full. */
    private static BlockPos firstFree(Level level, BlockPos pos, Direction side, Direction facing) {
        // The length counts hoods through pos, so a run of 11 accepts one more hood and a run of
        // 12 refuses. For example, pos with 5 hoods on one side and 6 on the other gives 12.
        if (runLength(level, pos, facing) >= 12) return null;
        BlockPos probe = pos.relative(side);
        for (int reach = 0; reach < 12; reach++) {
            // A hood with another facing ends the walk as well, and the replaceable check in
            // getOffset then rejects that position.
            if (!isHood(level, probe, facing)) return probe;
            probe = probe.relative(side);
        }
        return null;
    }

    /** Hoods of the same facing in a straight line through {@code pos} along the width axis. */
    private static int runLength(Level level, BlockPos pos, Direction facing) {
        Direction width = GarageDoorSite.widthAxis(facing);
        // The count starts at 1 for pos itself, whose facing is not checked.
        int length = 1;
        for (int side = -1; side <= 1; side += 2) {
            // Each side is capped at 12 steps, so the result is at most 25.
            for (int reach = 1; reach <= 12
                    && isHood(level, pos.relative(width, side * reach), facing); reach++) {
                length++;
            }
        }
        return length;
    }

    private static boolean isHood(Level level, BlockPos probe, Direction facing) {
        BlockState state = level.getBlockState(probe);
        return state.getBlock() instanceof GarageDoorHeaderBlock
                && state.hasProperty(HorizontalDirectionalBlock.FACING)
                && state.getValue(HorizontalDirectionalBlock.FACING) == facing;
    }
}
