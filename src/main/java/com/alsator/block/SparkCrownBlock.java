/*
 * The Spark Crown: a chunk-loading station whose lattice SparkCrownBE raises as
 * SparkCrownStructureBlock cells. FACING turns it; its wire comes in at the back (wireFace). LIGHT
 * is the glow the block entity shows and gives the light level. Use claims an unowned crown for
 * the player on the server and opens the crown's map on the client. Breaking it gives back its
 * lattice and drops its wires. The block entity is a smart block entity; on the server each tick
 * runs through BlockFault.tick under the label "Spark Crown".
 */
package com.alsator.block;

import com.alsator.blockentity.SparkCrownBE;
import com.alsator.chunkloader.CrownScreenAccess;
import com.alsator.guard.BlockFault;
import com.alsator.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

public class SparkCrownBlock extends HorizontalDirectionalBlock implements IBE<SparkCrownBE> {

    public static final IntegerProperty LIGHT = IntegerProperty.create("light", 0, 15);

    public SparkCrownBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIGHT, 0));
    }

    public static int lightLevel(BlockState state) {
        return state.getValue(LIGHT);
    }

    /** The face the wire comes in at: the back, since FACING points out of the front. */
    public static Direction wireFace(BlockState state) {
        return state.getValue(FACING).getOpposite();
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(SparkCrownBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIGHT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof SparkCrownBE be)) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp) be.claimIfUnowned(sp);
        if (level.isClientSide()) CrownScreenAccess.openMap(pos);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof SparkCrownBE be) {
            be.giveBackAllCells(server, state.getValue(FACING));
            be.dropWiresAndUnlinkAll();
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return !level.isClientSide() && type == getBlockEntityType()
                ? (l, p, s, be) -> BlockFault.tick("Spark Crown", be, ((SparkCrownBE) be)::tick)
                : IBE.super.getTicker(level, state, type);
    }

    @Override
    public Class<SparkCrownBE> getBlockEntityClass() {
        return SparkCrownBE.class;
    }

    @Override
    public BlockEntityType<? extends SparkCrownBE> getBlockEntityType() {
        return ModBlockEntities.SPARK_CROWN.get();
    }
}
