/*
 * Stacks blast shutters: a shutter item used on a shutter places the next one in the column above
 * or below it, whichever end is nearer the aimed point is tried first. From the clicked shutter the
 * helper walks past the shutters that share its facing to the first other position, and the new
 * shutter takes the clicked one's facing and mount.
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Placement helper for blast shutters: a shutter held against a shutter extends its column. */
public class BlastShutterPlacementHelper implements IPlacementHelper {

    /** The longest column the helper extends. */
    private static final int MAX_COLUMN = 12;

    @Override
    public Predicate<ItemStack> getItemPredicate() {
        return stack -> stack.getItem() instanceof BlockItem item && item.getBlock() instanceof BlastShutterBlock;
    }

    @Override
    public Predicate<BlockState> getStatePredicate() {
        return state -> state.getBlock() instanceof BlastShutterBlock;
    }

    @Override
    public PlacementOffset getOffset(Player player, Level level, BlockState state, BlockPos pos, BlockHitResult ray) {
        Direction facing = state.getValue(BlastShutterBlock.FACING);
        for (Direction side : (List<Direction>) (List) IPlacementHelper.orderedByDistanceOnlyAxis(pos, ray.getLocation(), Direction.Axis.Y)) {
            BlockPos target = pos.relative(side);
            for (int reach = 0; reach < MAX_COLUMN && isShutter(level, target, facing); reach++) {
                target = target.relative(side);
            }
            if (!isShutter(level, target, facing) && level.getBlockState(target).canBeReplaced()) {
                return PlacementOffset.success(target, placed -> placed.getBlock() instanceof BlastShutterBlock
                        ? placed.setValue(BlastShutterBlock.FACING, facing).setValue(BlastShutterBlock.MOUNT, state.getValue(BlastShutterBlock.MOUNT))
                        : placed);
            }
        }
        return PlacementOffset.fail();
    }

    private static boolean isShutter(Level level, BlockPos probe, Direction facing) {
        BlockState state = level.getBlockState(probe);
        return state.getBlock() instanceof BlastShutterBlock && state.getValue(BlastShutterBlock.FACING) == facing;
    }
}
