/*
 * The Auto Transmission Clutch: an encased split shaft. A variator that sets its output speed from
 * the load on it; AutoTransmissionClutchBE sets ACTIVE and VISUAL_STATE (boost, throttle,
 * neutral). Use opens its screen on the client. A comparator reads the block entity's level. A
 * scheduled tick reattaches the block to the rotation network and has the block entity sync its
 * network state, as the control clutch does.
 */
package com.alsator.block;

import com.alsator.blockentity.AutoTransmissionClutchBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.ClientScreenAccess;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.content.kinetics.base.AbstractEncasedShaftBlock;
import com.simibubi.create.foundation.block.IBE;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StringRepresentable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

public class AutoTransmissionClutchBlock extends AbstractEncasedShaftBlock implements IBE<AutoTransmissionClutchBE> {

    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    /** What the clutch is doing, as its block entity shows it. */
    public enum VisualState implements StringRepresentable {
        BOOST, THROTTLE, NEUTRAL;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<VisualState> VISUAL_STATE = EnumProperty.create("visual_state", VisualState.class);

    public AutoTransmissionClutchBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(ACTIVE, false).setValue(VISUAL_STATE, VisualState.NEUTRAL));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ACTIVE, VISUAL_STATE);
        super.createBlockStateDefinition(builder);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        if (AllItems.WRENCH.isIn(stack) || !(level.getBlockEntity(pos) instanceof AutoTransmissionClutchBE be))
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (level.isClientSide()) ClientScreenAccess.openAutoTransmissionClutch(be);
        return ItemInteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    public int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof AutoTransmissionClutchBE be ? be.getAnalogOutputSignal() : 0;
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.getBlockEntity(pos) instanceof AutoTransmissionClutchBE be) {
            RotationPropagator.handleAdded(level, pos, be);
            be.syncNetworkState();
        }
    }

    @Override
    public Class<AutoTransmissionClutchBE> getBlockEntityClass() {
        return AutoTransmissionClutchBE.class;
    }

    @Override
    public BlockEntityType<? extends AutoTransmissionClutchBE> getBlockEntityType() {
        return ModBlockEntities.AUTO_TRANSMISSION_CLUTCH.get();
    }
}
