package com.alsator.block;

import com.alsator.blockentity.FluidPumpBE;
import com.alsator.power.PumpTier;
import com.alsator.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.foundation.block.IBE;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.jetbrains.annotations.Nullable;

/**
 * The FE-powered fluid pump. Its block entity is {@link FluidPumpBE}; the flow cap comes from its
 * {@link PumpTier}.
 *
 * <p>{@link #getStateForPlacement} aims the pump along an axis that has an adjacent fluid connection —
 * a fluid pipe ({@link FluidPropagator#getPipe}) or a block with a fluid-handler capability. If nothing
 * around offers one, placement falls back to the player's look direction.
 */
public class FluidPumpBlock extends Block implements IBE<FluidPumpBE>, IWrenchable
{

    /** The pump's facing. */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    /** Which tier this block instance drives, fixed at construction. */
    private final PumpTier tier;

    public FluidPumpBlock(final BlockBehaviour.Properties properties, final PumpTier tier)
    {
        super(properties);
        this.tier = tier;
        // NORTH is only the registered default; placement always overrides it.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    public PumpTier tier()
    {
        return tier;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.add(FACING);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(final BlockPlaceContext context)
    {
        final Level world = context.getLevel();
        final BlockPos pos = context.getClickedPos();

        // Score each candidate facing by how many of the two faces along its axis offer a fluid
        // connection — a fluid pipe or a fluid-handler block. Strictly greater comparison means ties
        // keep the first facing in Direction.values() order.
        Direction bestFacing = null;
        // Starts below zero so the first candidate always wins, leaving bestFacing non-null after
        // the loop.
        int bestScore = -1;
        for (final Direction candidate : Direction.values())
        {
            int score = 0;
            // Both ends along an axis are checked, so a candidate and its opposite always tie; the
            // earlier one in Direction.values() order wins.
            if (connectsTo(world, pos.relative(candidate), candidate))
            {
                score++;
            }
            final Direction back = candidate.getOpposite();
            if (connectsTo(world, pos.relative(back), back))
            {
                score++;
            }
            if (score > bestScore)
            {
                bestScore = score;
                bestFacing = candidate;
            }
        }

        // A best score of zero means no neighbour connects, so the look direction decides instead.
        if (bestScore > 0 && bestFacing != null)
        {
            return defaultBlockState().setValue(FACING, bestFacing);
        }
        // Nothing adjacent to hook to: follow the player's look direction.
        return defaultBlockState().setValue(FACING, context.getNearestLookingDirection().getOpposite());
    }

    /**
     * Whether the neighbor at {@code neighborPos}, lying on the pump's {@code fromDir} face, is a fluid
     * pipe or exposes a {@link Capabilities.FluidHandler#BLOCK} capability on the side facing the pump.
     */
    private boolean connectsTo(final Level world, final BlockPos neighborPos, final Direction fromDir)
    {
        // A pipe counts whatever side it exposes; a capability is queried only on the side facing
        // the pump.
        if (FluidPropagator.getPipe(world, neighborPos) != null)
        {
            return true;
        }
        final Direction backToPump = fromDir.getOpposite();
        return world.getCapability(Capabilities.FluidHandler.BLOCK, neighborPos, backToPump) != null;
    }

    @Override
    public BlockState getRotatedBlockState(final BlockState originalState, final Direction targetedFace)
    {
        final Direction facing = originalState.getValue(FACING);
        // Wrenching a face on the pump's own axis flips it end for end; any other face turns it
        // clockwise about that face's axis.
        if (targetedFace.getAxis() == facing.getAxis())
        {
            return originalState.setValue(FACING, facing.getOpposite());
        }
        return originalState.setValue(FACING, facing.getClockWise(targetedFace.getAxis()));
    }

    @Override
    public InteractionResult onWrenched(final BlockState state, final UseOnContext context)
    {
        final InteractionResult result = IWrenchable.super.onWrenched(state, context);
        // Only a wrench that actually changed the block, and only on the server, updates the fluid
        // network.
        if (result.consumesAction() && !context.getLevel().isClientSide())
        {
            final BlockPos pos = context.getClickedPos();
            // Re-route fluid through the new orientation.
            FluidPropagator.propagateChangedPipe(context.getLevel(), pos, context.getLevel().getBlockState(pos));
        }
        return result;
    }

    @Override
    protected void onRemove(final BlockState state, final Level level, final BlockPos pos,
                            final BlockState newState, final boolean movedByPiston)
    {
        // Ignores changes that keep the same block, so rewrenching FACING does not drop wires or
        // unlink.
        if (!state.is(newState.getBlock()))
        {
            if (level.getBlockEntity(pos) instanceof FluidPumpBE pump)
            {
                // Breaking/replacing the pump: drop its wires and unlink it.
                pump.dropWiresAndUnlinkAll();
            }
            // Uses the old state so the network sees which connections the removed pump had.
            if (!level.isClientSide())
            {
                // Tell the fluid network the pipe topology just changed.
                FluidPropagator.propagateChangedPipe(level, pos, state);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /** Hover readout: this tier's flow cap. */
    @Override
    public void appendHoverText(final ItemStack stack, final Item.TooltipContext context,
                                final List<Component> tooltip, final TooltipFlag flag)
    {
        // The single translation argument is the tier's flow cap in mB per tick.
        tooltip.add(Component.translatable("block.create_stats.fluid_pump.tooltip",
                tier.maxFlowMbPerTick()).withStyle(ChatFormatting.GRAY));
        super.appendHoverText(stack, context, tooltip, flag);
    }

    @Override
    public MapCodec<? extends FluidPumpBlock> codec()
    {
        // Carry the tier through so a decoded block keeps its tier.
        return simpleCodec(props -> new FluidPumpBlock(props, tier));
    }

    @Override
    public Class<FluidPumpBE> getBlockEntityClass()
    {
        return FluidPumpBE.class;
    }

    @Override
    public BlockEntityType<? extends FluidPumpBE> getBlockEntityType()
    {
        return ModBlockEntities.FLUID_PUMP.get();
    }

}
