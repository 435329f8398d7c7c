/*
 * A pipe-shaped fluid meter that sits on one axis, can hold water, and acts as a redstone source.
 * On placement it picks the axis from neighbouring pipes or fluid handlers and records whether
 * source water was at the spot. The WATERLOGGED property added in createBlockStateDefinition is
 * read by getFluidState and updateShape. getSignal asks the FlowMeterBE for the strength to emit.
 */
package com.alsator.block;

import com.alsator.blockentity.FlowMeterBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.registry.ModBlocks;
import com.alsator.util.CreateStatsTooltipHelper;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.pipes.AxisPipeBlock;
import com.simibubi.create.foundation.block.IBE;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.capabilities.Capabilities;

/**
 * An inline fluid meter on an axis pipe. It can be waterlogged and emits a redstone signal taken
 * from its {@link FlowMeterBE}.
 */
public class FlowMeterBlock extends AxisPipeBlock implements IBE<FlowMeterBE>, SimpleWaterloggedBlock {

    public FlowMeterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // WATERLOGGED exists only because createBlockStateDefinition adds it; that runs during the
        // super constructor, so the property is already present here.
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Added after the parent's properties, so AXIS and anything else the parent defines stay
        // in the state.
        builder.add(BlockStateProperties.WATERLOGGED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Compares against the source water type, so flowing water at the spot does not waterlog
        // the meter.
        boolean water = context.getLevel().getFluidState(context.getClickedPos()).getType() == Fluids.WATER;
        return defaultBlockState()
                .setValue(AXIS, chooseAxis(context))
                .setValue(BlockStateProperties.WATERLOGGED, water);
    }

    /**
     * Picks the axis with the most connections (pipe or fluid capability) on either side; falls
     * back to the placer's looking direction when there are none.
     */
    private Direction.Axis chooseAxis(BlockPlaceContext context) {
        Level world = context.getLevel();
        BlockPos pos = context.getClickedPos();

        Direction.Axis best = null;
        // Starting at -1 guarantees that best is set on the first axis, since any score of 0 or
        // more beats it.
        int bestScore = -1;
        for (Direction.Axis axis : Direction.Axis.values()) {
            int links = 0;
            for (Direction.AxisDirection dir : Direction.AxisDirection.values()) {
                Direction side = Direction.get(dir, axis);
                if (connectsTo(world, pos.relative(side), side)) {
                    links++;
                }
            }
            // The strict comparison means ties keep the earlier axis in X, Y, Z order. For
            // example, one pipe to the north and one above give Y 1 and Z 1, so Y wins, while
            // pipes to the east and west give X a score of 2.
            if (links > bestScore) {
                bestScore = links;
                best = axis;
            }
        }

        // A best score of 0 means no side connects at all, so the axis comes from the placer's
        // view instead.
        if (bestScore > 0 && best != null) {
            return best;
        }

        // Looking mostly up or down gives the Y axis; otherwise the result is the horizontal axis
        // the placer faces.
        return context.getNearestLookingDirection().getAxis();
    }

    /** A neighbour connects if it is a pipe or exposes a fluid handler towards this block. */
    private boolean connectsTo(Level world, BlockPos neighbourPos, Direction side) {
        if (FluidPropagator.getPipe(world, neighbourPos) != null) {
            return true;
        }

        // The capability is queried on the neighbour's face that points back at the meter.
        return world.getCapability(Capabilities.FluidHandler.BLOCK, neighbourPos, side.getOpposite()) != null;
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // A waterlogged meter reports a still water source, so it behaves like a block with water
        // inside.
        return state.getValue(BlockStateProperties.WATERLOGGED)
                ? Fluids.WATER.getSource(false)
                : super.getFluidState(state);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction facing, BlockState neighborState,
                                     LevelAccessor world, BlockPos pos, BlockPos neighborPos) {
        if (state.getValue(BlockStateProperties.WATERLOGGED)) {
            // Schedules a water tick so the contained water can spread to neighbours after a
            // change.
            world.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(world));
        }
        return super.updateShape(state, facing, neighborState, world, pos, neighborPos);
    }

    @Override
    public MapCodec<? extends FlowMeterBlock> codec() {
        // Decoding builds a meter from its properties alone, because the block holds no other
        // per-instance data.
        return simpleCodec(FlowMeterBlock::new);
    }

    @Override
    public Class<FlowMeterBE> getBlockEntityClass() {
        return FlowMeterBE.class;
    }

    @Override
    public BlockEntityType<? extends FlowMeterBE> getBlockEntityType() {
        return ModBlockEntities.FLOW_METER.get();
    }

    /** Items are not used on the meter; fall through to the default block interaction. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level world, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult ray) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /** Middle-click gives the flow meter item. */
    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader world, BlockPos pos, Player player) {
        return ModBlocks.FLOW_METER.asStack();
    }

    @Override
    public boolean isSignalSource(BlockState state) {
        // Every state counts as a signal source; the actual strength comes from getSignal.
        return true;
    }

    @Override
    public int getSignal(BlockState state, BlockGetter world, BlockPos pos, Direction side) {
        // Returns 0 when the block entity at pos is missing or is of another type.
        return world.getBlockEntity(pos) instanceof FlowMeterBE be ? be.getEmittedRedstone() : 0;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip lines come from the shared helper, keyed by this block's translation key.
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.flow_meter");
    }
}
