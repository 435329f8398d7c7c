package com.alsator.block;

import com.alsator.blockentity.StageLightBE;
import com.alsator.blockentity.StageLightMk2BE;
import com.alsator.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** The Mk2 stage light: the stage light's block with the Mk2 block entity. */
public class StageLightMk2Block extends StageLightBlock {

    public StageLightMk2Block(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return simpleCodec(StageLightMk2Block::new);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StageLightMk2BE(ModBlockEntities.STAGE_LIGHT_MK2.get(), pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide() || type != ModBlockEntities.STAGE_LIGHT_MK2.get()) return null;
        return (lvl, p, st, be) -> ((StageLightBE) be).tick();
    }
}
