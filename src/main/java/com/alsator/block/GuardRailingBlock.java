/*
 * Railing block whose four horizontal connection flags are worked out from its neighbours when it
 * is placed, and recomputed whenever a horizontal neighbour changes, using a single connection
 * rule. It can hold water: the waterlogged flag is set from the fluid at placement, the block
 * reports a still water source, and it keeps water ticking after shape updates.
 */
package com.alsator.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathComputationType;

/**
 * Waterloggable guard railing that connects to other railings and to sturdy faces.
 */
public class GuardRailingBlock extends CrossCollisionBlock {
    public static final MapCodec<GuardRailingBlock> CODEC = simpleCodec(GuardRailingBlock::new);

    /** Thin post and arms, full block tall, with a 24-high collision box. */
    public GuardRailingBlock(BlockBehaviour.Properties props) {
        super(1.5f, 1.25f, 16.0f, 16.0f, 24.0f, props);
        // Starts unconnected and dry; placement replaces these values from the surroundings.
        registerDefaultState(stateDefinition.any()
                .setValue(NORTH, false).setValue(EAST, false)
                .setValue(SOUTH, false).setValue(WEST, false)
                .setValue(WATERLOGGED, false));
    }

    @Override
    public MapCodec<? extends GuardRailingBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // WATERLOGGED and the direction flags come from CrossCollisionBlock. All five must be
        // listed here, or the setValue calls in the constructor and at placement would throw.
        builder.add(NORTH, EAST, WEST, SOUTH, WATERLOGGED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockGetter level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = defaultBlockState()
                .setValue(WATERLOGGED, level.getFluidState(pos).getType() == Fluids.WATER);
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos offset = pos.relative(dir);
            // dir points from the railing to the neighbour, and connectsTo tests the neighbour's
            // face turned back toward the railing.
            state = state.setValue(PROPERTY_BY_DIRECTION.get(dir),
                    connectsTo(level.getBlockState(offset), level, offset, dir));
        }
        return state;
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction toward, BlockState neighbor,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // A waterlogged railing schedules a water tick on every shape update so the water around
        // it keeps flowing.
        if (state.getValue(WATERLOGGED))
            level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        // Vertical changes cannot alter connections, so they go to the inherited handling. A
        // horizontal change recomputes only the flag for that one side.
        if (!toward.getAxis().isHorizontal()) return super.updateShape(state, toward, neighbor, level, pos, neighborPos);
        return state.setValue(PROPERTY_BY_DIRECTION.get(toward), connectsTo(neighbor, level, neighborPos, toward));
    }

    /**
     * Connect to other railings and to sturdy faces of blocks not excepted from connection.
     */
    private static boolean connectsTo(BlockState state, BlockGetter level, BlockPos pos, Direction toward) {
        // Railings are matched before the exception and sturdiness tests, so two railings always
        // connect.
        if (state.getBlock() instanceof GuardRailingBlock) return true;
        if (isExceptionForConnection(state)) return false;
        return state.isFaceSturdy(level, pos, toward.getOpposite());
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType pathType) {
        // Pathfinding treats the railing as impassable for every path type.
        return false;
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }
}
