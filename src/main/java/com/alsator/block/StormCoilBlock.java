/*
 * The Storm Coil: the base of a lightning-catching column. FACING turns it; turns gives the
 * quarter turns from north that the renderer and the wire studs read. StormCoilBE raises its
 * column and rods as StormCoilPartBlock cells above and beside it. Redstone on any side reaches the
 * block entity; breaking the base takes its wires and cells with it. The block entity is a smart
 * block entity, ticked through IBE.
 */
package com.alsator.block;

import com.alsator.blockentity.StormCoilBE;
import com.alsator.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class StormCoilBlock extends HorizontalDirectionalBlock implements IBE<StormCoilBE> {

    public StormCoilBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /** Quarter turns clockwise from north: north 0, east 1, south 2, west 3. */
    public static int turns(BlockState state) {
        return state.hasProperty(FACING) ? state.getValue(FACING).get2DDataValue() + 2 & 3 : 0;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(StormCoilBlock::new);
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
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean moving) {
        super.neighborChanged(state, level, pos, block, fromPos, moving);
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof StormCoilBE be) be.setRedstone(level.hasNeighborSignal(pos));
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (!state.is(newState.getBlock()) && !level.isClientSide() && level.getBlockEntity(pos) instanceof StormCoilBE be) be.onBroken();
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    public Class<StormCoilBE> getBlockEntityClass() {
        return StormCoilBE.class;
    }

    @Override
    public BlockEntityType<? extends StormCoilBE> getBlockEntityType() {
        return ModBlockEntities.STORM_COIL.get();
    }
}
