/*
 * Declares the Mk2 stats display as a variant of the shared stats panel block. It creates a
 * StatsDisplayMk2BlockEntity, ticks it on the server only, opens the Mk2 configuration screen and
 * shows its own tooltip. All other behaviour comes from StatsDisplayPanelBlock.
 */
package com.alsator.statsmk2;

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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class StatsDisplayMk2Block extends StatsDisplayPanelBlock {

    public StatsDisplayMk2Block(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // The codec rebuilds the block from its properties through the same constructor.
        return simpleCodec(StatsDisplayMk2Block::new);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StatsDisplayMk2BlockEntity(ModBlockEntities.STATS_DISPLAY_MK2.get(), pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker. The type check limits the cast below to the Mk2 block entity
        // type.
        if (level.isClientSide()) return null;
        if (type != ModBlockEntities.STATS_DISPLAY_MK2.get()) return null;
        return (lvl, pos, st, be) -> ((StatsDisplayPanelBE) be).tick();
    }

    @Override
    protected void openConfigScreen(StatsDisplayPanelBE blockEntity) {
        ClientScreenAccess.openStatsDisplayMk2(blockEntity);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        // Replaces the inherited tooltip rather than extending it: super is not called, so only
        // the lines for the Mk2 translation key are added.
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.stats_display_mk2");
    }
}
