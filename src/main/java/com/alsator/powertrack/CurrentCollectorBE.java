/*
 * Block entity for a placed collector. It runs no behaviours and holds only the eased slide that
 * the renderer draws. Its goggle tooltip shows the per-shoe FE rate and, unless a carried readout
 * is active, the client-side placement readout and usage hints.
 */
package com.alsator.powertrack;

import com.alsator.power.FeGoggle;
import com.alsator.power.FeRates;
import com.alsator.powertrack.client.CollectorReadout;
import com.alsator.powertrack.core.RailPower;
import com.alsator.powertrack.core.SlideChase;
import com.alsator.train.power.CarriedReadout;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The collector carries no inventory; the BE exists for its goggle readout and the shoe's drawn
 * slide.
 */
public class CurrentCollectorBE extends SmartBlockEntity implements IHaveGoggleInformation {
    /** The slide the shoe is drawn at, eased from frame to frame. */
    public final SlideChase drawnSlide = new SlideChase();

    public CurrentCollectorBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * The list stays empty, so no behaviour ticks or saves anything for this block entity.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // The configured base rate feeds RailPower.collectorRate to give the rate shown for one
        // shoe.
        int knob = FeRates.base();
        tooltip.add(FeGoggle.title(
                Component.translatable(getBlockState().getBlock().getDescriptionId())));
        tooltip.add(FeGoggle.dim("    " + FeRates.perTick(RailPower.collectorRate(knob))
                + " a shoe, 2 shoes a car count"));
        // While a carried readout is active, the tooltip stops after the title and rate lines.
        // Returning true still shows it.
        if (CarriedReadout.active()) {
            return true;
        }
        // The placement readout is built only on the client, and only once the block entity has a
        // level.
        if (level != null && level.isClientSide()) {
            CollectorReadout.placed(tooltip, level, worldPosition, getBlockState());
        }
        tooltip.add(FeGoggle.dim("    Hang it under a car, one block above the track,"));
        tooltip.add(FeGoggle.dim("    on its centre line or a block to either side"));
        // The longer explanation appears only while the player is sneaking.
        if (isPlayerSneaking) {
            tooltip.add(FeGoggle.dim("    The shoe slides across to the centre rail: it"));
            tooltip.add(FeGoggle.dim("    charges the car's Capacitor Banks on a live section"));
            tooltip.add(FeGoggle.dim("    and gives to a collecting one, down to its floor"));
        }
        return true;
    }
}
