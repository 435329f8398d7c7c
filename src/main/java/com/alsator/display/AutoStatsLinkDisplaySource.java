/*
 * Supplies a one-line summary to Display Link targets that read data automatically, namely
 * IAutoDataReceiver blocks and Production Detectors; any other target gets nothing. The source is
 * read through InstrumentSourceHelper, or through the diesel compatibility helper when there is no
 * source block entity. choosePrimaryMetric then picks one metric, and buildSummary formats it.
 */
package com.alsator.display;

import com.alsator.ModConfiguration;
import com.alsator.blockentity.IAutoDataReceiver;
import com.alsator.blockentity.ProductionDetectorBE;
import com.alsator.compat.DieselCompat;
import com.alsator.compat.DieselCompatHelper;
import com.alsator.data.MetricType;
import com.alsator.util.InstrumentSourceHelper;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.entity.BlockEntity;

public class AutoStatsLinkDisplaySource extends DisplaySource implements StatsLinkSource {

    @Override
    public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
        BlockEntity targetBE = context.getTargetBlockEntity();
        if (!usesAutoReadTarget(targetBE)) {
            return EMPTY;
        }

        BlockEntity sourceBE = context.getSourceBlockEntity();
        // Without a source block entity, the diesel path is tried only if that compat layer is
        // available and there is a target to take the level from; otherwise nothing is shown.
        InstrumentSourceHelper.SourceReadout readout = sourceBE != null
            ? InstrumentSourceHelper.readSource(sourceBE, null)
            : (DieselCompat.isAvailable() && targetBE != null
                ? DieselCompatHelper.readSource(targetBE.getLevel(), context.getSourcePos(), null)
                : null);
        if (readout == null) {
            return EMPTY;
        }

        String summary = buildSummary(readout);
        // A blank summary yields no lines rather than an empty text line.
        return summary.isBlank() ? EMPTY : List.of(Component.literal(summary));
    }

    @Override
    public int getPassiveRefreshTicks() {
        return ModConfiguration.COMMON.statsLinkPassiveRefreshTicks.get();
    }

    @Override
    protected String getTranslationKey() {
        return "stats_link";
    }

    private boolean usesAutoReadTarget(BlockEntity targetBE) {
        return targetBE instanceof IAutoDataReceiver || targetBE instanceof ProductionDetectorBE;
    }

    private String buildSummary(InstrumentSourceHelper.SourceReadout readout) {
        // A boolean flag whose label already carries its status is shown as is;
        // otherwise the chosen metric is rendered as label and formatted value.
        InstrumentSourceHelper.MetricSample chosen = choosePrimaryMetric(readout);
        if (chosen == null) {
            // With no metric to choose, the summary falls back to the source type name.
            return readout.sourceType();
        }
        if (chosen.type() == MetricType.BOOLEAN_FLAG && chosen.label().contains(": ")) {
            return chosen.label();
        }
        if (chosen.type() == MetricType.ENERGY_FE_PER_TICK) {
            return chosen.label() + ": " + MetricType.ENERGY_FE_PER_TICK.formatValue(chosen.value());
        }
        return chosen.label() + ": " + chosen.type().formatValue(chosen.value());
    }

    private InstrumentSourceHelper.MetricSample choosePrimaryMetric(InstrumentSourceHelper.SourceReadout readout) {
        // Energy storage sources use a fixed preference list, from fill percentage down to
        // capacity, and take the first key present.
        if (readout.sourceKind() == InstrumentSourceHelper.SourceKind.ENERGY_STORAGE) {
            for (String key : new String[]{
                "energy_fill_pct", "energy_net_rate", "energy_output_rate",
                "energy_input_rate", "energy_stored", "energy_capacity"
            }) {
                InstrumentSourceHelper.MetricSample sample = readout.metrics().get(key);
                if (sample != null) return sample;
            }
        }
        // The general fallbacks run in order: a label that already contains a colon-space
        // separator, then any non-flag metric, then a flag whose value exceeds 0.5, then simply
        // the first entry. The result depends on the iteration order of the metrics map.
        for (InstrumentSourceHelper.MetricSample sample : readout.metrics().values()) {
            if (sample.label().contains(": ")) return sample;
        }
        for (InstrumentSourceHelper.MetricSample sample : readout.metrics().values()) {
            if (sample.type() != MetricType.BOOLEAN_FLAG) return sample;
        }
        for (InstrumentSourceHelper.MetricSample sample : readout.metrics().values()) {
            if (sample.value() > 0.5f) return sample;
        }
        return readout.metrics().values().stream().findFirst().orElse(null);
    }
}
