/*
 * Encased shaft clutch whose kinetic behaviour comes from Create's encased-shaft base and whose
 * extra state lives in ControlClutchBE. The block adds an ACTIVE property, a full redstone output
 * while a linked controller reports the output running, a comparator level from the block entity,
 * and a chat status report when the block is used with anything but a wrench. A scheduled tick
 * reattaches the block to the rotation network and then has the block entity sync its kinetic
 * state.
 */
package com.alsator.block;

import com.alsator.blockentity.ControlClutchBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.content.kinetics.base.AbstractEncasedShaftBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.block.IBE;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

public class ControlClutchBlock extends AbstractEncasedShaftBlock implements IBE<ControlClutchBE> {

    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public ControlClutchBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New clutches start active.
        registerDefaultState(defaultBlockState().setValue(ACTIVE, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // ACTIVE is added before super adds the encased shaft's own properties.
        builder.add(ACTIVE);
        super.createBlockStateDefinition(builder);
    }

    // --- Interaction ---

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        // Wrench falls through to the default interaction
        if (AllItems.WRENCH.isIn(stack))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;

        // Anything else: report the linked controller's status
        if (level.getBlockEntity(pos) instanceof ControlClutchBE be) {
            // The client only reports success; the status message is built and sent from the
            // server.
            if (level.isClientSide())
                return ItemInteractionResult.SUCCESS;
            // Sent to chat rather than the action bar, so the report stays readable.
            player.displayClientMessage(buildStatusMessage(be), false);
            return ItemInteractionResult.CONSUME;
        }

        // Reached only when no clutch block entity is present at the position.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public boolean isSignalSource(BlockState state) {
        // A source on every side: getSignal and getDirectSignal give the same run level regardless
        // of direction.
        return true;
    }

    @Override
    public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return getRunSignal(level, pos);
    }

    @Override
    public int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return getRunSignal(level, pos);
    }

    @Override
    public boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    private int getRunSignal(BlockGetter level, BlockPos pos) {
        // Full strength 15 only when a controller is linked and the output is running; otherwise
        // 0, including without a block entity.
        if (level.getBlockEntity(pos) instanceof ControlClutchBE be)
            return be.isControllerLinked() && be.isOutputRunning() ? 15 : 0;
        return 0;
    }

    @Override
    public int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // The comparator level is computed by the block entity, unlike the run signal, which is
        // all or nothing.
        if (level.getBlockEntity(pos) instanceof ControlClutchBE be)
            return be.getAnalogOutputSignal();
        return 0;
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof ControlClutchBE clutchBE) {
            // Reattaches the clutch to the rotation network, then lets the block entity bring its
            // own kinetic state in line.
            RotationPropagator.handleAdded(level, pos, clutchBE);
            clutchBE.syncKineticState();
        } else if (be instanceof KineticBlockEntity kbe) {
            RotationPropagator.handleAdded(level, pos, kbe);
            // Another kinetic block entity at this position is reattached too; its network is
            // updated only if it already has one.
            if (kbe.hasNetwork())
                kbe.getOrCreateNetwork().updateNetwork();
        }
    }

    @Override
    public Class<ControlClutchBE> getBlockEntityClass() {
        // Tells Create's IBE helpers which block entity class belongs to this block.
        return ControlClutchBE.class;
    }

    @Override
    public BlockEntityType<? extends ControlClutchBE> getBlockEntityType() {
        return ModBlockEntities.CONTROL_CLUTCH.get();
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip is built from the block's translation key prefix.
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.control_clutch");
    }

    private static Component buildStatusMessage(ControlClutchBE be) {
        // Unlinked, or linked with no known position, both show the waiting message.
        if (!be.isControllerLinked() || be.getControllerPos() == null)
            return Component.translatable("message.create_stats.control_clutch.status.waiting");

        // The stored row is zero-based and shown one-based, so row 0 reads as 1; a negative row
        // adds nothing to the message.
        MutableComponent row = be.getControllerRow() >= 0
                ? Component.translatable("message.create_stats.control_clutch.status.row", be.getControllerRow() + 1)
                : Component.empty();
        MutableComponent state = Component.translatable(be.isControllerRequestingRun()
                ? "message.create_stats.control_clutch.status.run"
                : "message.create_stats.control_clutch.status.stop");

        // The linked message gets, in order, the position, the row text, the last signal received
        // from the controller and run or stop.
        return Component.translatable("message.create_stats.control_clutch.status.linked",
                formatPos(be.getControllerPos()), row, be.getLastControllerSignal(), state);
    }

    private static String formatPos(BlockPos pos) {
        // Plain comma-separated coordinates, for example 10, 64, -3.
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }
}
