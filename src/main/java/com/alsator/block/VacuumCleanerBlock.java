/*
 * The Vacuum Cleaner: a canister whose hose, the suction wand, a player takes to pick items up.
 * FACING turns it (VacuumCleanerBE reads HorizontalDirectionalBlock.FACING). Use hands the player
 * the hose, or says why not on the action bar. Removing the block drops what its receiver holds.
 * The block entity is a smart block entity, ticked through IBE.
 */
package com.alsator.block;

import com.alsator.blockentity.VacuumCleanerBE;
import com.alsator.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

public class VacuumCleanerBlock extends HorizontalDirectionalBlock implements IBE<VacuumCleanerBE> {

    public VacuumCleanerBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(VacuumCleanerBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof VacuumCleanerBE be)) return InteractionResult.PASS;
        if (!level.isClientSide()) {
            Component why = be.takeHose(player);
            if (why != null) player.displayClientMessage(why, true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (!state.is(newState.getBlock()) && !level.isClientSide() && level.getBlockEntity(pos) instanceof VacuumCleanerBE be) {
            for (ItemStack stack : be.dropContents()) Block.popResource(level, pos, stack);
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    public Class<VacuumCleanerBE> getBlockEntityClass() {
        return VacuumCleanerBE.class;
    }

    @Override
    public BlockEntityType<? extends VacuumCleanerBE> getBlockEntityType() {
        return ModBlockEntities.VACUUM_CLEANER.get();
    }
}
