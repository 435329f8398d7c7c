/*
 * Turns a damage observer's section and reporting state into at most two display-link text lines,
 * cut to the target's row count.
 */
package com.alsator.display;

import com.alsator.battle.world.BattleText;
import com.alsator.blockentity.DamageObserverBE;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Display link source showing a damage observer's section and reporting state. */
public class DamageObserverDisplaySource extends DisplaySource
{
    @Override
    public List<net.minecraft.network.chat.MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats)
    {
        // Any other source block entity yields no lines.
        if (!(context.getSourceBlockEntity() instanceof DamageObserverBE be)) return EMPTY;
        // At least one row, so the section line still shows when maxRows is zero or negative.
        int max = Math.max(1, stats.maxRows());
        List<net.minecraft.network.chat.MutableComponent> lines = new java.util.ArrayList<>();
        var name = be.name().isEmpty() ? BattleText.tr("sections.unnamed") : Component.literal(be.name());
        // A negative permille means no section; otherwise integer division gives a whole percent,
        // e.g. 875 becomes 87.
        add(lines, max, be.permille() < 0
            ? BattleText.tr("link.section_none", name)
            : BattleText.tr("link.section", name, be.permille() / 10));
        add(lines, max, be.attached()
            ? (be.reportsTo().isEmpty() ? BattleText.tr("marker.reports_ground") : BattleText.tr("marker.reports", be.reportsTo()))
            : BattleText.tr("marker.alone"));
        return lines;
    }
    /**
     * Drops lines once the limit is reached, so with one row only the section line appears.
     */
    private static void add(List<net.minecraft.network.chat.MutableComponent> list, int max,
        net.minecraft.network.chat.MutableComponent line) { if (list.size() < max) list.add(line); }
    @Override
    protected String getTranslationKey() { return "damage_observer"; }
}
