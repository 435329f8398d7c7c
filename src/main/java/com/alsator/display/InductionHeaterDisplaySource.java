/*
 * Feeds an induction heater's state to a Create display link as up to maxRows lines: heat level
 * first, then cooking status when a stack is loaded, then charge, power draw and coil health. Each
 * later line is added only while the list is shorter than the row limit, so small targets keep the
 * earliest lines.
 */
package com.alsator.display;

import com.alsator.blockentity.InductionHeaterBE;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class InductionHeaterDisplaySource extends DisplaySource implements StatsLinkSource {
    @Override
    @SuppressWarnings("null")
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        // Any other block entity at the source yields the shared EMPTY list.
        if (!(context.getSourceBlockEntity() instanceof InductionHeaterBE heater)) return EMPTY;
        List<MutableComponent> lines = new ArrayList<>();
        // At least one row, so the heat line is always present even if maxRows reports 0. Example:
        // maxRows 2 with a cook stack gives heat and cooking; without one, heat and charge.
        int max = Math.max(1, stats.maxRows());
        lines.add(Component.translatable("create_stats.induction_heater.display.heat_line", prettyName(heater)));
        if (lines.size() < max && heater.hasCookStack()) {
            // Shows the ready line once cooking is done, otherwise the cooking line with its
            // progress; "%.0f" rounds to a whole number, so 42.6 becomes 43.
            lines.add(heater.isCookDone()
                    ? Component.translatable("create_stats.induction_heater.display.ready",
                            heater.getCookStack().getCount(), heater.getCookStack().getHoverName())
                    : Component.translatable("create_stats.induction_heater.display.cooking",
                            heater.getCookStack().getCount(), heater.getCookStack().getHoverName(),
                            String.format("%.0f", heater.getCookProgressPercent())));
        }
        if (lines.size() < max) {
            lines.add(Component.translatable("create_stats.induction_heater.display.charge",
                    String.format("%.0f", heater.getChargePercent())));
        }
        if (lines.size() < max) {
            lines.add(Component.translatable("create_stats.induction_heater.display.draw",
                    String.format("%.0f", heater.getCurrentDrawSu())));
        }
        if (lines.size() < max) {
            lines.add(heater.hasCoil()
                    ? Component.translatable("create_stats.induction_heater.display.coil",
                            String.format("%.0f", heater.getCoilHealthPercent()))
                    : Component.translatable("create_stats.induction_heater.display.coil_none"));
        }
        return lines;
    }

    @SuppressWarnings("null")
    private static Component prettyName(InductionHeaterBE heater) {
        // FADING and KINDLED share the kindled key; every heat level not listed falls to idle.
        String key = switch (heater.getHeat()) {
            case FADING, KINDLED -> "create_stats.induction_heater.display.heat.kindled";
            case SMOULDERING -> "create_stats.induction_heater.display.heat.warm";
            case SEETHING -> "create_stats.induction_heater.display.heat.superheated";
            default -> "create_stats.induction_heater.display.heat.idle";
        };
        return Component.translatable(key);
    }

    @Override
    public int getPassiveRefreshTicks() {
        // Passive refresh every 20 ticks, one second at the normal 20 ticks per second.
        return 20;
    }

    @Override
    public boolean shouldPassiveReset() {
        return true;
    }

    @Override
    @SuppressWarnings("null")
    protected String getTranslationKey() {
        return "induction_heater";
    }
}
