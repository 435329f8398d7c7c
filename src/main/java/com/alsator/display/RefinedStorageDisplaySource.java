/*
 * Renders a Refined Storage network summary onto a Display Link target. The compat helper's read
 * supplies an online flag, totals, optional capacity and per-item entries. Lines fill in the order
 * summary, fill percent, then items, until the target's row budget is used up. The text refreshes
 * every 20 ticks.
 */
package com.alsator.display;

import com.alsator.compat.RefinedStorageCompatHelper;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.entity.BlockEntity;

public class RefinedStorageDisplaySource extends DisplaySource implements StatsLinkSource {

    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        BlockEntity source = context.getSourceBlockEntity();
        if (!RefinedStorageCompatHelper.isNetworkBlockEntity(source)) {
            // A source block that the helper does not recognise as part of a network shows
            // nothing.
            return EMPTY;
        }
        RefinedStorageCompatHelper.NetworkRead read = RefinedStorageCompatHelper.read(source);
        // Clamped to at least one row, so a target that reports zero or negative rows still gets
        // the summary line.
        int maxRows = Math.max(1, stats.maxRows());
        List<MutableComponent> lines = new ArrayList<>();
        // An offline network yields one red line whatever the row budget, and no item reads
        // follow.
        if (!read.online()) {
            lines.add(Component.literal("Network offline").withStyle(ChatFormatting.RED));
            return lines;
        }
        // Always present. For example, 12345 items in 7 types shows as "12,345 items, 7 types".
        lines.add(Component.literal(count(read.itemsStored()) + " items, " + read.itemTypes() + " types"));
        // Shown only when the network reports a capacity and a row is free. For example, 42.37
        // becomes "42.4% full".
        if (read.hasCapacity() && lines.size() < maxRows) {
            lines.add(Component.literal(String.format("%.1f%% full", read.fillPercent())));
        }
        // Items appear in the order read returns them, and the list stops as soon as the row
        // budget is full.
        for (RefinedStorageCompatHelper.Entry entry : read.items()) {
            if (lines.size() >= maxRows) {
                break;
            }
            lines.add(Component.literal(count(entry.amount()) + " " + entry.displayName()));
        }
        return lines;
    }

    private static String count(long value) {
        // Uses the default locale's grouping separator, because no locale is passed.
        return String.format("%,d", value);
    }

    @Override
    public int getPassiveRefreshTicks() {
        return 20;
    }

    @Override
    public boolean shouldPassiveReset() {
        return true;
    }

    @Override
    protected String getTranslationKey() {
        return "refined_storage_network";
    }
}
