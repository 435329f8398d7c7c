/*
 * Registers the Mk3 panel as a wall-mounted block that adds a LIT state property and creates a
 * Mk3PanelBlockEntity. Only the server ticks that block entity. Normal use opens the Mk3
 * configuration screen. Shift-use cycles the trend time range and shows the result on the action
 * bar. Its tooltip is taken from the block's own translation key.
 */
package com.alsator.statsmk3;

import com.alsator.block.StatsDisplayPanelBlock;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.ClientScreenAccess;
import com.alsator.util.CreateStatsTooltipHelper;
import com.mojang.serialization.MapCodec;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** The wall-mounted Mk3 stats panel block. */
public class Mk3WallBlock extends StatsDisplayPanelBlock {

    public Mk3WallBlock(BlockBehaviour.Properties props) {
        super(props);
        // The LIT value set here depends on createBlockStateDefinition below having added the
        // property, which happens while the superclass constructor runs. The block starts unlit.
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(BlockStateProperties.LIT);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // The codec rebuilds the block from its Properties alone, using this class's constructor.
        return simpleCodec(Mk3WallBlock::new);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The type comes from the mod's registry supplier, so it must already be registered before
        // any Mk3 block entity is created.
        return new Mk3PanelBlockEntity(ModBlockEntities.STATS_DISPLAY_MK3.get(), pos, state);
    }

    // Ticks on the server only, and only for the Mk3 block entity type.
    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide()) return null;
        if (type != ModBlockEntities.STATS_DISPLAY_MK3.get()) return null;
        // The cast is sound because the type check above only lets the Mk3 block entity type
        // through.
        return (lvl, p, st, be) -> ((StatsDisplayPanelBE) be).tick();
    }

    @Override
    protected void openConfigScreen(StatsDisplayPanelBE be) {
        ClientScreenAccess.openStatsDisplayMk3(be);
    }

    /** Shift-use cycles the trend time range and reports it; other block entities use the base behaviour. */
    @Override
    protected void onShiftUse(Level level, StatsDisplayPanelBE be, Player player) {
        if (be instanceof Mk3PanelBlockEntity mk3) {
            // The second argument is whatever cycleTimeRange returns after it advances the range,
            // and it fills the message placeholder. Passing true shows the message on the action
            // bar rather than in chat.
            player.displayClientMessage(Component.translatable("message.create_stats.stats_panel.mk3_range",
                mk3.cycleTimeRange()), true);
            return;
        }
        super.onShiftUse(level, be, player);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
            List<Component> tooltip, TooltipFlag flag) {
        // The tooltip depends only on this fixed key. The stack and the flag are not consulted,
        // and the superclass text is not added.
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.stats_display_mk3");
    }
}
