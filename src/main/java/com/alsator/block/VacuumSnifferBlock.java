/*
 * The Vacuum Sniffer: a suction head mounted on any face; FACING points away from its mount, UP by
 * default (VacuumSnifferBE reads DirectionalBlock.FACING). Removing the block drops what it holds.
 * The block entity is a smart block entity, ticked through IBE.
 */
package com.alsator.block;

import com.alsator.blockentity.VacuumSnifferBE;
import com.alsator.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class VacuumSnifferBlock extends DirectionalBlock implements IBE<VacuumSnifferBE> {

    public VacuumSnifferBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.UP));
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return simpleCodec(VacuumSnifferBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return defaultBlockState().setValue(FACING, ctx.getClickedFace());
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (!state.is(newState.getBlock()) && !level.isClientSide() && level.getBlockEntity(pos) instanceof VacuumSnifferBE be) {
            for (ItemStack stack : be.dropContents()) Block.popResource(level, pos, stack);
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    public Class<VacuumSnifferBE> getBlockEntityClass() {
        return VacuumSnifferBE.class;
    }

    @Override
    public BlockEntityType<? extends VacuumSnifferBE> getBlockEntityType() {
        return ModBlockEntities.VACUUM_SNIFFER.get();
    }
}
