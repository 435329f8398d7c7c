/*
 * Turns a kinetic flywheel block entity's readings into display-link text for Create display
 * targets, with one translated line per row the target offers. provideText first checks that the
 * source really is a flywheel, then picks one state word by a fixed priority. It then adds charge,
 * stored speed, output stress and tier lines while the target still has rows for them. The 5-tick
 * refresh keeps this fast-changing readout current.
 */
package com.alsator.display;

import com.alsator.blockentity.KineticFlywheelBE;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class KineticFlywheelDisplaySource extends DisplaySource implements StatsLinkSource
{
    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats)
    {
        // Any other block entity at the source yields the shared empty list, so nothing is written
        // to the target.
        if (!(context.getSourceBlockEntity() instanceof KineticFlywheelBE flywheelBE))
            return EMPTY;

        List<MutableComponent> lines = new ArrayList<>();
        // A target that reports zero or fewer rows still gets the state line. Each later line
        // needs one more row, so a 3-row sign shows state, charge and stored speed.
        int rows = Math.max(1, stats.maxRows());
        int mode = flywheelBE.getModeIndex();
        boolean halted = flywheelBE.isOverstressHalted();
        boolean lowReserve = flywheelBE.isLowReserve();

        // Mode index: 1 = charging, 2 = discharging
        MutableComponent state;
        // The chain is a priority order. Halted beats any mode, an active mode beats the hold,
        // parked, depleted, waiting and low-reserve flags, and idle appears only when none of them
        // apply.
        if (halted)
            state = Component.translatable("create_stats.kinetic_flywheel.display.state.halted");
        else if (mode == 2)
            state = Component.translatable("create_stats.kinetic_flywheel.display.state.discharging");
        else if (mode == 1)
            state = Component.translatable("create_stats.kinetic_flywheel.display.state.charging");
        else if (flywheelBE.isRedstoneHeld())
            state = Component.translatable("create_stats.kinetic_flywheel.display.state.held");
        else if (flywheelBE.isParked())
            state = Component.translatable("create_stats.kinetic_flywheel.display.state.parked");
        else if (flywheelBE.isDepleted())
            state = Component.translatable("create_stats.kinetic_flywheel.display.state.depleted");
        else if (flywheelBE.isWaitingForSurplus())
            state = Component.translatable("create_stats.kinetic_flywheel.display.state.waiting");
        else if (lowReserve)
            state = Component.translatable("create_stats.kinetic_flywheel.display.state.low_reserve");
        else
            state = Component.translatable("create_stats.kinetic_flywheel.display.state.idle");

        lines.add(Component.translatable("create_stats.kinetic_flywheel.display.line", state));

        if (rows >= 2)
        {
            // "%.0f" rounds to a whole number with the default locale, so 47.6 becomes "48".
            String charge = String.format("%.0f", flywheelBE.getChargePercent());
            lines.add(Component.translatable("create_stats.kinetic_flywheel.display.charge", charge));
        }
        if (rows >= 3)
        {
            // The absolute value makes the stored line read the same for either rotation
            // direction.
            String stored = String.format("%.0f", Math.abs(flywheelBE.getOutputRpm()));
            lines.add(Component.translatable("create_stats.kinetic_flywheel.display.stored", stored));
        }
        if (rows >= 4)
        {
            String output = String.format("%.0f", flywheelBE.getOutputStress());
            lines.add(Component.translatable("create_stats.kinetic_flywheel.display.output", output));
        }
        if (rows >= 5)
        {
            int tier = flywheelBE.getTier();
            int flywheels = flywheelBE.getFlywheelCount();
            // The tier index is shown one-based, so tier 0 reads as 1.
            lines.add(Component.translatable("create_stats.kinetic_flywheel.display.tier", tier + 1, flywheels));
        }

        return lines;
    }

    @Override
    protected String getTranslationKey()
    {
        return "kinetic_flywheel";
    }

    @Override
    public int getPassiveRefreshTicks()
    {
        return 5;
    }
}
