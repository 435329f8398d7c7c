/*
 * Block half of the smart gearshift: an encased-shaft kinetic block paired with SmartGearshiftBE,
 * plus a VISUAL_STATE property for its model. Instead of emitting redstone power, it offers a
 * comparator reading taken from the block entity's current stage. On the client it spawns RPM
 * particles using the block entity's dial colour and displayed output speed. Both paths look up
 * the block entity at the position, so a missing or different block entity yields signal 0 and no
 * particles.
 */
package com.alsator.block;

import com.alsator.blockentity.SmartGearshiftBE;
import com.alsator.registry.ModBlockEntities;
import com.alsator.util.CreateStatsTooltipHelper;
import com.alsator.util.GaugeParticleHelper;
import com.simibubi.create.content.kinetics.base.AbstractEncasedShaftBlock;
import com.simibubi.create.foundation.block.IBE;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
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
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Smart Gearshift: an encased shaft block whose comparator output reports
 * the current stage of its block entity.
 */
public class SmartGearshiftBlock extends AbstractEncasedShaftBlock implements IBE<SmartGearshiftBE> {

    /**
     * Added to the state definition alongside the encased shaft's inherited properties and
     * defaulted to NEUTRAL in the constructor.
     */
    public static final EnumProperty<VisualState> VISUAL_STATE =
            EnumProperty.create("visual_state", VisualState.class);

    /**
     * Visual status for the block model.
     */
    public enum VisualState implements StringRepresentable {
        NEUTRAL("neutral"),
        BOOST("boost"),
        THROTTLE("throttle");

        private final String serializedName;

        VisualState(String serializedName) {
            this.serializedName = serializedName;
        }

        @Override
        public String getSerializedName() {
            return serializedName;
        }
    }

    public SmartGearshiftBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // defaultBlockState() already carries the parent's defaults here, so only VISUAL_STATE is
        // set on top of them.
        registerDefaultState(defaultBlockState().setValue(VISUAL_STATE, VisualState.NEUTRAL));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Must be registered here, or the setValue in the constructor would throw for a property
        // the state does not have.
        builder.add(VISUAL_STATE);
        super.createBlockStateDefinition(builder);
    }

    @Override
    public boolean isSignalSource(BlockState pState) {
        // No weak or direct power on any side; the block's only redstone output is the analog
        // comparator value below.
        return false;
    }

    @Override
    public int getSignal(BlockState blockState, BlockGetter blockAccess, BlockPos pos, Direction side) {
        return 0;
    }

    @Override
    public int getDirectSignal(BlockState blockState, BlockGetter blockAccess, BlockPos pos,
            Direction side) {
        return 0;
    }

    @Override
    public boolean hasAnalogOutputSignal(BlockState pState) {
        return true;
    }

    @Override
    public int getAnalogOutputSignal(BlockState pState, Level pLevel, BlockPos pPos) {
        // Comparators read the stage number directly, so stage 3 gives signal 3, and 0 when the
        // block entity is absent.
        return getStageSignal(pLevel, pPos);
    }

    @Override
    public void animateTick(BlockState pState, Level pLevel, BlockPos pPos, RandomSource pRand) {
        // Runs on the client for display only; the particle direction is fixed to UP regardless of
        // the shaft axis.
        BlockEntity be = pLevel.getBlockEntity(pPos);
        if (be instanceof SmartGearshiftBE gsBe) {
            GaugeParticleHelper.spawnRpmParticles(
                    pLevel, pPos, pRand, Direction.UP, gsBe.dialColor, gsBe.getDisplayedOutputSpeed());
        }
    }

    /**
     * Typed on BlockGetter so it works with any world view; anything other than a SmartGearshiftBE
     * at the position reads as stage 0.
     */
    private int getStageSignal(BlockGetter pLevel, BlockPos pPos) {
        BlockEntity be = pLevel.getBlockEntity(pPos);
        if (be instanceof SmartGearshiftBE gearshift) {
            return gearshift.getCurrentStage();
        }
        return 0;
    }

    @Override
    public Class<SmartGearshiftBE> getBlockEntityClass() {
        return SmartGearshiftBE.class;
    }

    @Override
    public BlockEntityType<? extends SmartGearshiftBE> getBlockEntityType() {
        // Resolved from the registered supplier on each call, so it is only valid after block
        // entity registration has run.
        return ModBlockEntities.SMART_GEARSHIFT.get();
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx,
                                List<Component> tooltip, TooltipFlag flag) {
        // Adds only the translated description; unlike other blocks here, no stats lines are
        // appended.
        CreateStatsTooltipHelper.addBlockTooltip(tooltip, "block.create_stats.smart_gearshift");
    }
}
