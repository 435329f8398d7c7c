/*
 * Reads a flow meter block entity into translated rows of rate, fluid label, direction label and
 * running total. The text is refreshed every 20 ticks with passive reset enabled.
 */
package com.alsator.display;

import com.alsator.blockentity.FlowMeterBE;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Display Link source for the Flow Meter. The flow line is always produced; fluid, direction
 * and total follow as far as the target's row count allows.
 */
public class FlowMeterDisplaySource extends DisplaySource implements StatsLinkSource {

    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        if (!(context.getSourceBlockEntity() instanceof FlowMeterBE meter)) return EMPTY;

        List<MutableComponent> out = new ArrayList<>();
        // Every later add checks the current size against this cap, so maxRows 2 yields flow and
        // fluid only. A cap of 0 or less is raised to 1.
        int cap = Math.max(1, stats.maxRows());
        out.add(Component.translatable("create_stats.flow_meter.line.flow", meter.getFlowRateMbPerTick()));
        if (out.size() < cap) out.add(Component.translatable("create_stats.flow_meter.line.fluid", meter.getFluidLabel()));
        if (out.size() < cap) out.add(Component.translatable("create_stats.flow_meter.line.dir", meter.getDirectionLabel()));
        // The total is formatted with grouping separators in the default locale; for example
        // 1234567 becomes "1,234,567" under an English locale.
        if (out.size() < cap) out.add(Component.translatable("create_stats.flow_meter.line.total", String.format("%,d", meter.getTotalMovedMb())));
        return out;
    }

    @Override protected String getTranslationKey() { return "flow_meter"; }
    @Override public int getPassiveRefreshTicks() { return 20; }
    @Override public boolean shouldPassiveReset() { return true; }
}
