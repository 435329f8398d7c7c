/*
 * Block for the current collector. A horizontal axis is chosen from the placer's facing and
 * swapped by quarter-turn rotations, and that axis picks one of two outline shapes. The block
 * links to its block entity through IBE. registerHanging adds a movement check so that contraption
 * assembly treats the collector as attached to the block above it.
 */
package com.alsator.powertrack;

import com.alsator.power.FeRates;
import com.alsator.powertrack.core.RailPower;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;
import com.simibubi.create.api.contraption.BlockMovementChecks;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.foundation.block.IBE;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The current collector: a block hung under a car on a horizontal axis, whose shoe rides the
 * power track below.
 */
public class CurrentCollectorBlock extends Block implements IBE<CurrentCollectorBE>, IWrenchable {
    /**
     * Shapes are in pixels. For Z, a one-pixel top plate 10 wide in X and 12 long in Z sits at the
     * block's top, with an 8 by 8 stem below it running from y 6 to y 15.
     */
    private static final VoxelShape SHAPE_Z = Shapes.or(
            Block.box(3, 15, 2, 13, 16, 14),
            Block.box(4, 6, 4, 12, 15, 12));
    /**
     * The same shape as SHAPE_Z, with the plate's X and Z spans swapped.
     */
    private static final VoxelShape SHAPE_X = Shapes.or(
            Block.box(2, 15, 3, 14, 16, 13),
            Block.box(4, 6, 4, 12, 15, 12));

    /** On a contraption the collector is attached to the block above it. */
    public static void registerHanging() {
        // Answers SUCCESS only for this block when the offset is up. Every other case returns
        // PASS, leaving the decision to other checks.
        BlockMovementChecks.registerAttachedCheck((state, world, pos, offset) ->
                state.getBlock() instanceof CurrentCollectorBlock && offset == Direction.UP
                        ? BlockMovementChecks.CheckResult.SUCCESS
                        : BlockMovementChecks.CheckResult.PASS);
    }

    public CurrentCollectorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Z is the default, which matches the fallback in CollectorGeometry.beamAxis.
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_AXIS, Direction.Axis.Z));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The axis property has to be registered here, or the setValue calls on it fail at
        // runtime.
        super.createBlockStateDefinition(builder.add(BlockStateProperties.HORIZONTAL_AXIS));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The axis follows the placer's horizontal facing: facing north or south gives Z, and east
        // or west gives X.
        return defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_AXIS,
                ctx.getHorizontalDirection().getAxis());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // A quarter turn either way swaps X and Z. A half turn or none leaves the axis as it is.
        if (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90) {
            return state.setValue(BlockStateProperties.HORIZONTAL_AXIS,
                    state.getValue(BlockStateProperties.HORIZONTAL_AXIS) == Direction.Axis.X
                            ? Direction.Axis.Z : Direction.Axis.X);
        }
        return state;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter reader, BlockPos pos, CollisionContext context) {
        // The shape follows the axis, so a rotated or placed state always gets the matching
        // outline.
        return state.getValue(BlockStateProperties.HORIZONTAL_AXIS) == Direction.Axis.X ? SHAPE_X : SHAPE_Z;
    }

    @Override
    public void onRemove(BlockState state, Level world, BlockPos pos, BlockState newState, boolean moved) {
        // Removal goes through IBE, so the block entity is dealt with when the block is replaced.
        IBE.onRemove(state, world, pos, newState);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The item tooltip shows the rate for one shoe and the car rate for 2 shoes, both from the
        // same base rate.
        int knob = FeRates.base();
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.current_collector",
                List.of(CreateStatsTooltipHelper.spec("block.create_stats.current_collector.tooltip.rate",
                        FeRates.perTick(RailPower.collectorRate(knob)), 2,
                        FeRates.perTick(RailPower.carRate(knob, 2)))));
    }

    @Override
    public Class<CurrentCollectorBE> getBlockEntityClass() {
        return CurrentCollectorBE.class;
    }

    @Override
    public BlockEntityType<? extends CurrentCollectorBE> getBlockEntityType() {
        // Returns the block entity type registered for the collector.
        return ModBlockEntities.CURRENT_COLLECTOR.get();
    }
}
