/*
 * Turns a battle screen block entity's report into display-link text, one line per fact: name with
 * integrity or a no-survey note, then the current status, then lost places if any, then the most
 * recent hit with its age in seconds. Every line goes through add, which drops it once the
 * target's row count is reached, so later lines are the first to be cut. The mode selector writes
 * its choice under MODE_TAG_KEY in the source config, and readMode reads it back as 0 or 1. Text
 * refreshes every 5 ticks.
 */
package com.alsator.display;

import com.alsator.battle.core.BattleReport;
import com.alsator.battle.core.HeaderStatus;
import com.alsator.battle.world.BattleText;
import com.alsator.blockentity.BattleScreenDisplayBE;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;
import com.simibubi.create.foundation.gui.ModularGuiLineBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Create display-link source for a {@link BattleScreenDisplayBE}. */
public class BattleScreenDisplaySource extends DisplaySource implements StatsLinkSource {

    /** Display-link mode config key: 0 = v1, any positive value = v2. */
    public static final String MODE_TAG_KEY = "BattleMode";

    /**
     * A null context, a missing config or a missing key all give 0. Any stored value of 0 or less
     * also gives 0, and any positive value collapses to 1 (for example 3 gives 1), so callers only
     * ever see 0 or 1.
     */
    public static int readMode(DisplayLinkContext context) {
        if (context == null) return 0;
        CompoundTag cfg = context.sourceConfig();
        if (cfg == null || !cfg.contains(MODE_TAG_KEY)) return 0;
        return cfg.getInt(MODE_TAG_KEY) <= 0 ? 0 : 1;
    }

    @Override
    public void initConfigurationWidgets(DisplayLinkContext context, ModularGuiLineBuilder builder, boolean isFirstLine) {
        // The mode selector is added only to the first config line, so it appears once.
        if (!isFirstLine) return;
        builder.addSelectionScrollInput(0, 137, (si, l) -> si
                .forOptions(List.of(
                        Component.translatable("create_stats.display_source.battle_screen.mode.v1"),
                        Component.translatable("create_stats.display_source.battle_screen.mode.v2")))
                .titled(Component.translatable("create_stats.display_source.battle_screen.mode").copy()),
                MODE_TAG_KEY);
    }

    @Override
    public List<MutableComponent> provideText(DisplayLinkContext ctx, DisplayTargetStats s) {
        if (ctx.getSourceBlockEntity() instanceof BattleScreenDisplayBE be) {
            BattleReport r = be.report();
            // Game time comes from the block entity's level. Without a level, the report's own
            // now() is used instead, so the age of the last hit can still be worked out.
            long gt = ctx.getSourceBlockEntity().getLevel() == null
                    ? r.now() : ctx.getSourceBlockEntity().getLevel().getGameTime();
            // At least one row is assumed even if the target reports zero.
            int rows = Math.max(1, s.maxRows());
            List<MutableComponent> out = new ArrayList<>();
            // An empty ship name falls back to a generic fort or ship label, chosen by ground().
            MutableComponent name = r.shipName().isEmpty()
                    ? BattleText.tr(r.ground() ? "link.fort" : "link.ship")
                    : Component.literal(r.shipName());
            add(out, rows, r.hasReference()
                    ? BattleText.tr("link.integrity", name, r.integrityPermille() / 10)
                    : BattleText.tr("link.no_survey", name));
            add(out, rows, status(r.status(gt)));
            if (r.lostCount() > 0) {
                add(out, rows, BattleText.tr("link.lost", r.lostCount(), r.placeCount()));
            }
            if (!r.hits().isEmpty()) {
                // The first entry of hits() is the one reported as the last hit.
                BattleReport.HitLine last = r.hits().get(0);
                add(out, rows, BattleText.tr("link.last_hit", BattleText.place(last.place()),
                        Math.max(0L, (gt - last.at()) / 20L)));
            }
            return out;
        }
        // Any source that is not a battle screen block entity yields no text.
        return EMPTY;
    }

    /**
     * FIRE shows a place, and UNDER_FIRE and SURVEYING show a number. Every other kind maps to a
     * plain key built from the kind's key().
     */
    private static MutableComponent status(HeaderStatus.Status st) {
        return switch (st.kind()) {
            case FIRE -> BattleText.tr("status.fire", BattleText.place(st.place()));
            case UNDER_FIRE -> BattleText.tr("status.under_fire", st.number());
            case SURVEYING -> BattleText.tr("status.surveying", st.number());
            default -> BattleText.tr("status." + st.kind().key());
        };
    }

    /**
     * Lines beyond the row limit are silently dropped, so the order of the add calls sets their
     * priority.
     */
    private static void add(List<MutableComponent> out, int rows, MutableComponent c) {
        if (out.size() < rows) out.add(c);
    }

    @Override
    protected String getTranslationKey() {
        return "battle_screen";
    }

    @Override
    public int getPassiveRefreshTicks() {
        return 5;
    }
}
