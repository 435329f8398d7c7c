/*
 * Builds Display Link text from an Annunciator in three parts, capped at the target's row count.
 * It starts with one summary line for the device state, then lists the rules whose status is
 * outstanding, sorted by effective severity and recency, then adds an optional fault-count line.
 * Colours all come from one helper, where ringback overrides severity. Each rule's status is
 * fetched once per refresh and carried in an Entry record, so sorting and rendering use the same
 * values.
 */
package com.alsator.display;

import com.alsator.alarm.annunciator.AlarmSeverity;
import com.alsator.alarm.annunciator.AnnunciatorState;
import com.alsator.alarm.annunciator.RuleStatus;
import com.alsator.alarm.annunciator.WatchRule;
import com.alsator.blockentity.AnnunciatorBE;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Display Link source driven by an Annunciator.
 *
 * <p>Each refresh it puts a summary line first - the device state, the
 * culprit and its value - then the outstanding rules worst-first, as many
 * as the target has rows for.
 */
public class AnnunciatorDisplaySource extends DisplaySource implements StatsLinkSource {

    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context,
                                              DisplayTargetStats stats) {
        if (!(context.getSourceBlockEntity() instanceof AnnunciatorBE annunciator)) return EMPTY;

        // The summary is always added, so even a target reporting zero rows gets one line; rule
        // lines fill whatever is left of maxRows.
        int maxRows = Math.max(1, stats.maxRows());
        List<MutableComponent> lines = new ArrayList<>();
        lines.add(summaryLine(annunciator));

        List<Entry> entries = new ArrayList<>();
        for (WatchRule rule : annunciator.getRules()) {
            RuleStatus status = annunciator.statusOf(rule);
            if (status.isOutstanding()) entries.add(new Entry(rule, status));
        }
        // Severity compares by enum ordinal in descending order, so the constant declared last in
        // AlarmSeverity sorts first. Ties then put the larger sinceTick first.
        entries.sort((a, b) -> {
            int bySeverity = Integer.compare(b.status.effectiveSeverity().ordinal(),
                a.status.effectiveSeverity().ordinal());
            if (bySeverity != 0) return bySeverity;
            // Within a severity the newest problem leads.
            return Long.compare(b.status.sinceTick(), a.status.sinceTick());
        });

        for (Entry entry : entries) {
            // With 3 rows and 5 outstanding rules, the summary plus the two worst rules are shown
            // and the rest are dropped.
            if (lines.size() >= maxRows) break;
            lines.add(ruleLine(entry));
        }

        // Outside the normal state the summary does not show the fault count,
        // so it gets its own line when there is room.
        if (lines.size() < maxRows && annunciator.getFaultCount() > 0
            && annunciator.getDeviceState() != AnnunciatorState.NORMAL) {
            lines.add(Component.translatable(
                "create_stats.annunciator.line.faults", annunciator.getFaultCount())
                .withStyle(ChatFormatting.GOLD));
        }
        return lines;
    }

    private static MutableComponent summaryLine(AnnunciatorBE annunciator) {
        AnnunciatorState state = annunciator.getDeviceState();
        ChatFormatting style = colourFor(annunciator.getSeverity(), state);
        // In the normal state the summary reports, in priority order, an empty rule list, then any
        // fault count in gold, then plain normal.
        if (state == AnnunciatorState.NORMAL) {
            if (annunciator.getRules().isEmpty()) {
                return Component.translatable("create_stats.annunciator.line.no_rules")
                    .withStyle(style);
            }
            if (annunciator.getFaultCount() > 0) {
                return Component.translatable("create_stats.annunciator.line.faults",
                    annunciator.getFaultCount()).withStyle(ChatFormatting.GOLD);
            }
            return Component.translatable("create_stats.annunciator.line.normal")
                .withStyle(style);
        }
        // Outside the normal state the summary names the state alone when there is no culprit
        // label, and otherwise the state, the culprit and its value. The state text is a
        // translation key built from the state's serialized name.
        String culprit = annunciator.getCulpritLabel();
        if (culprit.isEmpty()) {
            return Component.translatable("create_stats.annunciator.line.state."
                + state.getSerializedName()).withStyle(style);
        }
        return Component.translatable("create_stats.annunciator.line.summary",
            Component.translatable("create_stats.annunciator.line.state."
                + state.getSerializedName()),
            culprit, annunciator.getCulpritValue()).withStyle(style);
    }

    private static MutableComponent ruleLine(Entry entry) {
        // A rule whose status has no data shows a translated no-data text instead of a formatted
        // value.
        String reading = entry.status.available()
            ? entry.rule.formatValue(entry.status.value())
            : Component.translatable("create_stats.annunciator.line.no_data").getString();
        return Component.translatable("create_stats.annunciator.line.rule",
            entry.rule.getLabel(), reading)
            .withStyle(colourFor(entry.status.effectiveSeverity(), entry.status.state()));
    }

    private static ChatFormatting colourFor(AlarmSeverity severity, AnnunciatorState state) {
        // Ringback takes precedence over severity, so that state always reads light purple. The
        // switch has no default, so every AlarmSeverity constant needs a case here for it to
        // compile.
        if (state == AnnunciatorState.RINGBACK) return ChatFormatting.LIGHT_PURPLE;
        return switch (severity) {
            case CRITICAL -> ChatFormatting.RED;
            case WARNING -> ChatFormatting.GOLD;
            case NOTICE -> ChatFormatting.AQUA;
            case NORMAL -> ChatFormatting.GREEN;
        };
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
        return "annunciator_status";
    }

    /** A rule and the status computed for it this refresh. */
    private record Entry(WatchRule rule, RuleStatus status) {
    }
}
