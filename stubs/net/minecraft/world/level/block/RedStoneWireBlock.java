// Stands in for Minecraft's net.minecraft.world.level.block.RedStoneWireBlock.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.RedstoneSide;

public class RedStoneWireBlock extends Block {
    public static final EnumProperty<RedstoneSide> NORTH = BlockStateProperties.NORTH_REDSTONE;
    public static final EnumProperty<RedstoneSide> EAST = BlockStateProperties.EAST_REDSTONE;
    public static final EnumProperty<RedstoneSide> SOUTH = BlockStateProperties.SOUTH_REDSTONE;
    public static final EnumProperty<RedstoneSide> WEST = BlockStateProperties.WEST_REDSTONE;
    public static final IntegerProperty POWER = BlockStateProperties.POWER;
    public static final Map<Direction, EnumProperty<RedstoneSide>> PROPERTY_BY_DIRECTION = Map.of(
            Direction.NORTH, NORTH, Direction.EAST, EAST, Direction.SOUTH, SOUTH, Direction.WEST, WEST);

    public RedStoneWireBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(NORTH, RedstoneSide.NONE).setValue(EAST, RedstoneSide.NONE)
                .setValue(SOUTH, RedstoneSide.NONE).setValue(WEST, RedstoneSide.NONE).setValue(POWER, 0));
    }

    @Override
    protected MapCodec<? extends RedStoneWireBlock> codec() {
        return simpleCodec(RedStoneWireBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, EAST, SOUTH, WEST, POWER);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    private boolean shouldSignal = true;

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos,
                                     net.minecraft.core.BlockPos neighborPos) {
        if (!direction.getAxis().isHorizontal()) {
            return state;
        }
        boolean connects = neighborState.is(this) || neighborState.canConnectRedstone(level, neighborPos, direction);
        return state.setValue(PROPERTY_BY_DIRECTION.get(direction), connects ? RedstoneSide.SIDE : RedstoneSide.NONE);
    }

    @Override
    protected void onPlace(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
                           BlockState oldState, boolean movedByPiston) {
        if (!oldState.is(this) && !level.isClientSide()) {
            updatePowerStrength(level, pos, state);
        }
    }

    @Override
    protected void neighborChanged(BlockState state, net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
                                   Block neighborBlock, net.minecraft.core.BlockPos neighborPos, boolean movedByPiston) {
        if (!level.isClientSide()) {
            updatePowerStrength(level, pos, state);
        }
    }

    private void updatePowerStrength(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState state) {
        shouldSignal = false;
        int strength = level.getBestNeighborSignal(pos);
        shouldSignal = true;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockState neighbor = level.getBlockState(pos.relative(direction));
            if (neighbor.is(this)) {
                strength = Math.max(strength, neighbor.getValue(POWER) - 1);
            }
        }
        if (state.getValue(POWER) != strength) {
            level.setBlock(pos, state.setValue(POWER, strength), UPDATE_CLIENTS);
            level.updateNeighborsAt(pos, this);
            for (Direction direction : Direction.values()) {
                level.updateNeighborsAt(pos.relative(direction), this);
            }
        }
    }

    @Override
    protected int getSignal(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, Direction direction) {
        if (!shouldSignal || direction == Direction.DOWN) {
            return 0;
        }
        int power = state.getValue(POWER);
        return direction == Direction.UP || state.getValue(PROPERTY_BY_DIRECTION.get(direction.getOpposite())) != RedstoneSide.NONE ? power : 0;
    }

    @Override
    protected int getDirectSignal(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, Direction direction) {
        return shouldSignal ? getSignal(state, level, pos, direction) : 0;
    }
}
