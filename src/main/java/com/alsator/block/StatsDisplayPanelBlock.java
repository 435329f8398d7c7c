/*
 * The Stats Display Panel: a horizontal panel that joins its neighbours into one multiblock
 * screen and hosts a StatsDisplayPanelBE. Placing it forms the board; removing it splits and
 * re-forms what is left. Use hands antenna items to the range attachment and otherwise opens the
 * panel's screen on the client; shift-use toggles whether this panel merges with its neighbours.
 * The Mk2 and Mk3 panels extend it and replace the screen, the block entity and the shift-use.
 * Redstone output is the value the block entity computes; only the server ticks it.
 */
package com.alsator.block;

import com.alsator.antenna.AntennaAttachmentHelper;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.ClientScreenAccess;
import com.alsator.util.CreateStatsTooltipHelper;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.redstone.displayLink.ClickToLinkBlockItem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** A stats display panel; neighbouring panels facing the same way form one screen. */
public class StatsDisplayPanelBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public StatsDisplayPanelBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(StatsDisplayPanelBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The screen faces the placing player.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
        super.onPlace(state, level, pos, oldState, moved);
        if (level.isClientSide() || state.is(oldState.getBlock())) return;
        if (level.getBlockEntity(pos) instanceof StatsDisplayPanelBE be) be.refreshPlacementMultiblock();
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Runs before super.onRemove, while the block entity can still be fetched.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof StatsDisplayPanelBE be) {
            be.onRemoved();
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof StatsDisplayPanelBE be))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        ItemInteractionResult antennaResult = AntennaAttachmentHelper.handleUse(stack, level, player, hand, be);
        if (antennaResult != ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) return antennaResult;
        if (AllItems.WRENCH.isIn(stack) || stack.getItem() instanceof ClickToLinkBlockItem)
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (player.isShiftKeyDown()) {
            if (!level.isClientSide()) onShiftUse(level, be, player);
            return ItemInteractionResult.sidedSuccess(level.isClientSide());
        }
        if (level.isClientSide()) {
            openConfigScreen(be);
            return ItemInteractionResult.SUCCESS;
        }
        return ItemInteractionResult.CONSUME;
    }

    /** Opens this panel's screen; runs on the client. */
    protected void openConfigScreen(StatsDisplayPanelBE be) {
        ClientScreenAccess.openStatsDisplay(be);
    }

    /** Server side: toggles whether this panel merges with its neighbours, then re-forms the board. */
    protected void onShiftUse(Level level, StatsDisplayPanelBE be, Player player) {
        boolean disabled = !be.isMultiblockMergeDisabled();
        be.setMultiblockMergeDisabled(disabled);
        // A panel leaving the board splits it as a removal would, and what is left re-forms.
        if (disabled) be.onRemoved();
        be.refreshPlacementMultiblock();
        player.displayClientMessage(Component.translatable(disabled
                ? "message.create_stats.stats_panel.merge_off" : "message.create_stats.stats_panel.merge_on"), true);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        return level.getBlockEntity(pos) instanceof StatsDisplayPanelBE be ? be.getRedstonePower() : 0;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StatsDisplayPanelBE(ModBlockEntities.STATS_DISPLAY_PANEL.get(), pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide() || type != ModBlockEntities.STATS_DISPLAY_PANEL.get()) return null;
        return (lvl, p, st, be) -> ((StatsDisplayPanelBE) be).tick();
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.stats_display_panel");
    }
}
