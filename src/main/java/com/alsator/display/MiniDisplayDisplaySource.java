/*
 * Builds display-link text for a mini display, always read from its controller entity. A state
 * line comes first. The display state then chooses either hint lines or, for live and stale data,
 * metric lines laid out for the active source kind. Every line goes through addLine, which drops
 * anything past the target's row count, so the order in which lines are added decides what
 * survives on small targets. Missing source names and item names fall back to translated defaults,
 * and the text refreshes every 20 ticks.
 */
package com.alsator.display;

import com.alsator.blockentity.MiniDisplayBE;
import com.alsator.blockentity.MiniDisplaySettings;
import com.alsator.data.MetricType;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class MiniDisplayDisplaySource extends DisplaySource implements StatsLinkSource
{
    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats)
    {
        if (!(context.getSourceBlockEntity() instanceof MiniDisplayBE be))
            return EMPTY;

        // All readings below come from the controller entity returned here, not from the block the
        // link is attached to.
        be = be.getControllerBE();

        List<MutableComponent> lines = new ArrayList<>();
        int rows = Math.max(1, stats.maxRows());
        addLine(lines, rows, buildStateLine(be));
        // A one-row target stops after the state line, which skips all the work below.
        if (lines.size() >= rows)
            return lines;

        // NO_SOURCE and the two failure states show a source line and a hint. LINK_STALE lists the
        // same metrics as LIVE, and only the state line tells the two apart.
        switch (be.getDisplayState())
        {
            case NO_SOURCE ->
            {
                addLine(lines, rows, Component.translatable(
                    "create_stats.mini_display.disp.mode",
                    be.getSettings().getSourceMode().getDisplayName()));
                // The hint key depends on whether the source mode is LOCAL or any linked mode.
                addLine(lines, rows, Component.translatable(
                        be.getSettings().getSourceMode() == MiniDisplaySettings.SourceMode.LOCAL
                            ? "create_stats.mini_display.disp.hint.local"
                            : "create_stats.mini_display.disp.hint.link"));
            }
            case UNSUPPORTED ->
            {
                addLine(lines, rows, Component.translatable(
                    "create_stats.mini_display.disp.source",
                    safeSourceType(be)));
                addLine(lines, rows, Component.translatable("create_stats.mini_display.disp.hint.unsupported"));
            }
            case LINK_LOST ->
            {
                addLine(lines, rows, Component.translatable(
                    "create_stats.mini_display.disp.source",
                    safeSourceType(be)));
                addLine(lines, rows, Component.translatable("create_stats.mini_display.disp.hint.waiting"));
            }
            case LIVE, LINK_STALE ->
            {
                addLiveMetrics(lines, rows, be);
            }
        }

        return lines;
    }

    private void addLiveMetrics(List<MutableComponent> lines, int rows, MiniDisplayBE be)
    {
        // POWER_GRID has no case here and falls to the empty default, so a grid source shows only
        // the state line.
        switch (be.getActiveSourceKind())
        {
            case KINETIC_STRESS ->
            {
                addKineticStressLines(lines, rows, be);
            }
            case KINETIC_SPEED ->
            {
                addKineticSpeedLines(lines, rows, be);
            }
            case ITEM_STORAGE ->
            {
                addItemLines(lines, rows, be);
            }
            // Boilers reuse the fluid layout. Their first detail row is relabelled by
            // normalizeFluidDetailLabel.
            case FLUID_STORAGE, BOILER ->
            {
                addFluidLines(lines, rows, be);
            }
            case ENERGY_STORAGE ->
            {
                addEnergyLines(lines, rows, be);
            }
            case NO_SOURCE, UNKNOWN ->
            {
                addLine(lines, rows, Component.translatable("create_stats.mini_display.disp.source", safeSourceType(be)));
            }
            default ->
            {
            }
        }
    }

    /**
     * Lines are added in this order: fill, total items, the two tracked items, then the view-mode
     * line. The first lines win when rows run short.
     */
    private void addItemLines(List<MutableComponent> lines, int rows, MiniDisplayBE be)
    {
        addLine(lines, rows, Component.translatable("create_stats.mini_display.disp.fill",
                String.format(Locale.ROOT, "%.1f", be.getActiveFillPercent())));
        addLine(lines, rows, Component.translatable("create_stats.mini_display.disp.total_items",
                formatWhole(be.getActiveTotalItems())));
        if (be.hasFirstDetailRow())
        {
            addLine(lines, rows, formatTrackedCount(
                    Component.translatable("create_stats.mini_display.disp.tracked_a"),
                    be.getFirstDetailValue(),
                    be.getFirstDetailLabel()));
        }
        if (be.hasSecondDetailRow())
        {
            addLine(lines, rows, formatTrackedCount(
                    Component.translatable("create_stats.mini_display.disp.tracked_b"),
                    be.getSecondDetailValue(),
                    be.getSecondDetailLabel()));
        }
        // With no first tracked item, the name of the storage detail mode takes its place, so the
        // display explains why no item is listed.
        if (!be.hasFirstDetailRow())
        {
            addLine(lines, rows, Component.translatable("create_stats.mini_display.disp.view",
                    be.getSettings().getStorageDetailMode().getDisplayName()));
        }
    }

    private void addFluidLines(List<MutableComponent> lines, int rows, MiniDisplayBE be)
    {
        addLine(lines, rows, Component.translatable("create_stats.mini_display.disp.fill",
                String.format(Locale.ROOT, "%.1f", be.getActiveFillPercent())));
        addLine(lines, rows, Component.translatable("create_stats.mini_display.disp.fluid_amount",
                formatWhole(be.getActiveFluidAmount())));
        if (be.hasFirstDetailRow())
        {
            // The raw detail label only chooses the translation: heat when it contains "heat",
            // steam fill otherwise.
            Component detailLabel = normalizeFluidDetailLabel(be.getFirstDetailLabel());
            String detailValue = String.format(Locale.ROOT, "%.1f", be.getFirstDetailValue());
            addLine(lines, rows, Component.translatable("create_stats.mini_display.disp.detail_pct", detailLabel, detailValue));
        }
        // The capacity line is left out when capacity is zero or negative, which avoids a "0 mB"
        // row.
        if (be.getActiveFluidCapacity() > 0.0F)
        {
            addLine(lines, rows, Component.translatable("create_stats.mini_display.disp.capacity_mb",
                    formatWhole(be.getActiveFluidCapacity())));
        }
    }

    /**
     * Energy reuses the fluid amount and capacity getters for stored FE and capacity, formatted as
     * ENERGY_FE. The first detail value is shown as net FE per tick.
     */
    private void addEnergyLines(List<MutableComponent> lines, int rows, MiniDisplayBE be)
    {
        addLine(lines, rows, Component.translatable("create_stats.mini_display.disp.charge",
                String.format(Locale.ROOT, "%.1f", be.getActiveFillPercent())));
        addLine(lines, rows, Component.translatable("create_stats.mini_display.disp.stored_fe",
                MetricType.ENERGY_FE.formatValue(be.getActiveFluidAmount())));
        if (be.getActiveFluidCapacity() > 0.0F)
        {
            addLine(lines, rows, Component.translatable("create_stats.mini_display.disp.capacity",
                    MetricType.ENERGY_FE.formatValue(be.getActiveFluidCapacity())));
        }
        if (be.hasFirstDetailRow())
        {
            addLine(lines, rows, Component.translatable("create_stats.mini_display.disp.net",
                    MetricType.ENERGY_FE_PER_TICK.formatValue(be.getFirstDetailValue())));
        }
        if (be.hasSecondDetailRow())
        {
            addLine(lines, rows, Component.translatable("create_stats.mini_display.disp.detail_value",
                    be.getSecondDetailLabel(), formatWhole(be.getSecondDetailValue())));
        }
    }

    private void addKineticStressLines(List<MutableComponent> lines, int rows, MiniDisplayBE be)
    {
        addLine(lines, rows, Component.translatable("create_stats.mini_display.disp.stress",
            String.format(Locale.ROOT, "%.1f", be.getActiveStressPercent())));
        addLine(lines, rows, Component.translatable("create_stats.mini_display.disp.used_su", formatWhole(be.getActiveStressUsed())));
        addLine(lines, rows, Component.translatable("create_stats.mini_display.disp.capacity_su", formatWhole(be.getActiveStressCapacity())));
        // The RPM is shown as a magnitude, so reverse rotation displays the same as forward.
        addLine(lines, rows, Component.translatable("create_stats.mini_display.disp.rpm", formatWhole(Math.abs(be.getActiveRpm()))));
    }

    private void addKineticSpeedLines(List<MutableComponent> lines, int rows, MiniDisplayBE be)
    {
        addLine(lines, rows, Component.translatable("create_stats.mini_display.disp.rpm", formatWhole(Math.abs(be.getActiveRpm()))));
        addLine(lines, rows, Component.translatable("create_stats.mini_display.disp.source", safeSourceType(be)));
    }

    private MutableComponent buildStateLine(MiniDisplayBE be)
    {
        // Upper-casing with Locale.ROOT keeps the result the same whatever the server's default
        // locale is, for example under Turkish case rules.
        String mode = be.getSettings().getSourceMode().getDisplayName().toUpperCase(Locale.ROOT);
        // This switch expression has no default, so adding a display state without a case here
        // fails to compile.
        return switch (be.getDisplayState())
        {
            case NO_SOURCE -> Component.translatable("create_stats.mini_display.disp.state.no_source", mode);
            case UNSUPPORTED -> Component.translatable("create_stats.mini_display.disp.state.unsupported");
            case LINK_LOST -> Component.translatable("create_stats.mini_display.disp.state.link_lost");
            case LIVE -> Component.translatable("create_stats.mini_display.disp.state.live", sourceToken(be), mode);
            case LINK_STALE -> Component.translatable("create_stats.mini_display.disp.state.stale", sourceToken(be));
        };
    }

    /**
     * This switch is also exhaustive. UNKNOWN and NO_SOURCE share the generic readout token.
     */
    private Component sourceToken(MiniDisplayBE be)
    {
        return switch (be.getActiveSourceKind())
        {
            case POWER_GRID -> Component.translatable("create_stats.mini_display.disp.token.grid");
            case KINETIC_STRESS -> Component.translatable("create_stats.mini_display.disp.token.kinetic");
            case KINETIC_SPEED -> Component.translatable("create_stats.mini_display.disp.token.speed");
            case ITEM_STORAGE -> Component.translatable("create_stats.mini_display.disp.token.item");
            case FLUID_STORAGE -> Component.translatable("create_stats.mini_display.disp.token.fluid");
            case BOILER -> Component.translatable("create_stats.mini_display.disp.token.boiler");
            case ENERGY_STORAGE -> Component.translatable("create_stats.mini_display.disp.token.energy");
            case UNKNOWN, NO_SOURCE -> Component.translatable("create_stats.mini_display.disp.token.readout");
        };
    }

    /**
     * A null or blank source type falls back to the mini display's own translated block name.
     */
    private String safeSourceType(MiniDisplayBE be)
    {
        String sourceType = be.getActiveSourceType();
        if (sourceType == null || sourceType.isBlank())
            return Component.translatable("block.create_stats.mini_display").getString();
        return sourceType;
    }

    private MutableComponent formatTrackedCount(Component label, float count, String itemName)
    {
        // An unnamed tracked item shows a translated placeholder instead of an empty name.
        String safeItemName = itemName == null || itemName.isBlank()
                ? Component.translatable("create_stats.mini_display.disp.tracked_item").getString()
                : itemName;
        return Component.translatable("create_stats.mini_display.disp.tracked_count",
                label, formatWhole(count), safeItemName);
    }

    private static Component normalizeFluidDetailLabel(String label)
    {
        if (label == null || label.isBlank())
            return Component.translatable("create_stats.mini_display.disp.detail");
        if (label.toLowerCase(Locale.ROOT).contains("heat"))
            return Component.translatable("create_stats.mini_display.disp.heat");
        return Component.translatable("create_stats.mini_display.disp.steam_fill");
    }

    private static String formatWhole(float value)
    {
        // Root-locale grouping turns 12345.6 into "12,346" on every server.
        return String.format(Locale.ROOT, "%,.0f", value);
    }

    private void addLine(List<MutableComponent> lines, int rows, MutableComponent line)
    {
        // Lines past the row limit are dropped silently rather than replacing earlier ones.
        if (lines.size() < rows)
            lines.add(line);
    }

    @Override
    protected String getTranslationKey()
    {
        return "stats_link";
    }

    @Override
    public int getPassiveRefreshTicks()
    {
        return 20;
    }
}
