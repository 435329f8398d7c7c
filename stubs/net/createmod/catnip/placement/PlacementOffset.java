// Stands in for Catnip's net.createmod.catnip.placement.PlacementOffset.
package net.createmod.catnip.placement;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class PlacementOffset {

    private final boolean success;
    private final BlockPos pos;
    private final Function<BlockState, BlockState> stateTransform;

    private PlacementOffset(boolean success, BlockPos pos, Function<BlockState, BlockState> stateTransform) {
        this.success = success;
        this.pos = pos;
        this.stateTransform = stateTransform == null ? Function.identity() : stateTransform;
    }

    public static PlacementOffset fail() {
        return new PlacementOffset(false, BlockPos.ZERO, null);
    }

    public static PlacementOffset success(BlockPos pos) {
        return new PlacementOffset(true, pos, null);
    }

    public static PlacementOffset success(BlockPos pos, Function<BlockState, BlockState> transform) {
        return new PlacementOffset(true, pos, transform);
    }

    public boolean isSuccessful() {
        return success;
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    public Function<BlockState, BlockState> getTransform() {
        return stateTransform;
    }

    public BlockState transform(BlockState state) {
        return stateTransform.apply(state);
    }

    public ItemInteractionResult placeInWorld(Level level, BlockItem blockItem, Player player, InteractionHand hand,
            BlockHitResult ray) {
        if (!success || !level.getBlockState(pos).canBeReplaced()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (level.isClientSide()) {
            return ItemInteractionResult.SUCCESS;
        }
        BlockState state = stateTransform.apply(blockItem.getBlock().defaultBlockState());
        level.setBlock(pos, state, 3);
        if (player != null && !player.isCreative()) {
            ItemStack held = player.getItemInHand(hand);
            held.shrink(1);
        }
        return ItemInteractionResult.SUCCESS;
    }
}
