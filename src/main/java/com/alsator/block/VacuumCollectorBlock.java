/*
 * The Vacuum Collector: draws loose items through its mouth into its store. FACING turns it
 * (VacuumCollectorBE reads HorizontalDirectionalBlock.FACING). Use presses its button, which
 * switches it on or off. Removing the block drops what it holds. The block entity is a smart block
 * entity, ticked through IBE.
 */
package com.alsator.block;

import com.alsator.blockentity.VacuumCollectorBE;
import com.alsator.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

public class VacuumCollectorBlock extends HorizontalDirectionalBlock implements IBE<VacuumCollectorBE> {

    public VacuumCollectorBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(VacuumCollectorBlock::new);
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
        if (!(level.getBlockEntity(pos) instanceof VacuumCollectorBE be)) return InteractionResult.PASS;
        if (!level.isClientSide()) be.pressButton();
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (!state.is(newState.getBlock()) && !level.isClientSide() && level.getBlockEntity(pos) instanceof VacuumCollectorBE be) {
            for (ItemStack stack : be.dropContents()) Block.popResource(level, pos, stack);
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    public Class<VacuumCollectorBE> getBlockEntityClass() {
        return VacuumCollectorBE.class;
    }

    @Override
    public BlockEntityType<? extends VacuumCollectorBE> getBlockEntityType() {
        return ModBlockEntities.VACUUM_COLLECTOR.get();
    }
}
