/*
 * Gathers everything an alarm rule can be bound to into one ordered list of picker options, and
 * resolves bindings back to labels from that list. build lists grid facts first when asked, then
 * every channel of nearby controller panels, then readable metrics of nearby machines, each group
 * nearest first. Machines already registered as sources on a listed panel are left out, so they
 * appear only through that panel. One coverage index is built around the anchor per call and
 * supplies every option's note. filter, describe and describeGroup only scan a list that build
 * produced.
 */
package com.alsator.gui.annunciator;

import com.alsator.alarm.AlarmCoverage;
import com.alsator.alarm.annunciator.GridFact;
import com.alsator.alarm.annunciator.RuleBinding;
import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import com.alsator.util.InstrumentSourceHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The read-only catalogue of things a rule can watch: grid facts, channels of
 * nearby display panels, and metrics of nearby machines.
 */
public final class SourceCatalog {
    /**
     * No instances; every member is static.
     */
    private SourceCatalog() {}

    /** One thing a rule can point at: a fact and the dropdown entry that names it. */
    public record Option(
            RuleBinding binding,
            String group,
            String label,
            /** The fact's current value as text, or a placeholder. */
            String value,
            MetricType metric,
            /** Recent samples for a sparkline, or null when the option has none. */
            @Nullable float[] series,
            /** {@code label + group + metric}, lower-cased, for the picker's filter. */
            String search,
            /** Squared distance from the anchor to the host. */
            double distSqr,
            /** Short coverage note shown in the picker; empty when there is none. */
            String note) {

        /**
         * Shorthand for an option with no coverage note.
         */
        static Option of(
                RuleBinding binding, String group, String label, String value,
                MetricType metric, @Nullable float[] series, double distSqr) {
            return of(binding, group, label, value, metric, series, distSqr, "");
        }

        static Option of(
                RuleBinding binding, String group, String label, String value,
                MetricType metric, @Nullable float[] series, double distSqr, String note) {
            // The search text joins label, group and metric display name with spaces, so a query
            // can hit any of them, and can also hit text spanning two of them.
            return new Option(binding, group, label, value, metric, series,
                    (label + ' ' + group + ' ' + metric.getDisplayName()).toLowerCase(Locale.ROOT),
                    distSqr, note);
        }

        /** Whether the host is inside {@code radius} blocks. */
        public boolean withinRadius(int radius) { return distSqr <= (double) radius * radius; }

        /** The distance itself, rounded to whole blocks, for labeling. */
        public int distance() { return (int) Math.round(Math.sqrt(distSqr)); }

        /**
         * Equal when kind, key and target all match; Objects.equals lets the target be null on
         * either side. A null binding never matches.
         */
        public boolean matches(RuleBinding binding) {
            return binding != null
                    && this.binding.kind() == binding.kind()
                    && this.binding.key().equals(binding.key())
                    && Objects.equals(this.binding.target(), binding.target());
        }

        @Nullable
        public float[] series() { return series; }
    }

    /** The default scan reach. */
    public static final int SCAN_RADIUS = 32;

    /** The largest reach {@link #sweepRadius} will ever return. */
    private static final int MAX_SWEEP_RADIUS = 96;

    /**
     * The scan radius for a given reach, clamped between {@link #SCAN_RADIUS}
     * and {@link #MAX_SWEEP_RADIUS}.
     */
    public static int sweepRadius(int reach) {
        // Clamps reach to the range 32 to 96. Reach 10 gives 32, 50 gives 50, and 200 gives 96.
        return Math.min(MAX_SWEEP_RADIUS, Math.max(SCAN_RADIUS, reach));
    }

    /**
     * {@code blankGridValues} lists the grid facts with an empty value instead
     * of {@code "--"}.
     */
    public static List<Option> build(
            @Nullable Level level, BlockPos anchor, boolean includeGrid,
            boolean blankGridValues) {
        return build(level, anchor, includeGrid, blankGridValues, SCAN_RADIUS);
    }

    public static List<Option> build(
            @Nullable Level level, BlockPos anchor, boolean includeGrid,
            boolean blankGridValues, int radius) {
        // Options are appended in display order: grid facts, then panel channels, then machine
        // metrics.
        List<Option> out = new ArrayList<>();
        if (includeGrid) {
            String group = Component.translatable("gui.create_stats.annunciator.group.grid").getString();
            for (GridFact fact : GridFact.values()) {
                // Grid facts have no position, so their distance is 0 and they pass every radius
                // check. Their value is a placeholder, not a live reading.
                out.add(Option.of(RuleBinding.grid(fact), group, fact.displayName(),
                        blankGridValues ? "" : "--", fact.metricType(), null, 0));
            }
        }
        // Without a level, only the grid facts are returned.
        if (level == null) return out;

        // One coverage index serves every panel and machine option in this call.
        var sourceCoverage = com.alsator.alarm.AlarmCoverage.around(level, anchor);

        // Sources already registered on a controller panel are listed through
        // that panel, not again as machines.
        Set<BlockPos> droneOwned = new HashSet<>();
        List<StatsDisplayPanelBE> panels = new ArrayList<>();
        List<BlockEntity> machines = new ArrayList<>();
        for (BlockEntity be : com.alsator.alarm.AlarmCoverage.nearby(level, anchor, radius)) {
            // Only controller panels are kept. Other display panels are neither listed as panels
            // nor treated as machines.
            if (be instanceof StatsDisplayPanelBE p) {
                if (p.isController()) {
                    panels.add(p);
                    for (SourceConfig cfg : p.getSourceRegistry().values()) {
                        // Every source position a controller reads goes into this set, which later
                        // drops the machine at that position.
                        droneOwned.add(cfg.getSourcePos());
                    }
                }
            } else {
                machines.add(be);
            }
        }

        // Nearest first.
        panels.sort(Comparator.comparingDouble(p -> p.getBlockPos().distSqr(anchor)));
        // Both lists are ordered by squared distance to the anchor. The sort is stable, so equal
        // distances keep their scan order.
        machines.sort(Comparator.comparingDouble(b -> b.getBlockPos().distSqr(anchor)));

        for (StatsDisplayPanelBE panel : panels) {
            // An immutable copy, because this position is stored in the bindings and used for the
            // group title and distance.
            BlockPos panelPos = panel.getBlockPos().immutable();
            collectPanel(out, panel, panelPos, panelPos.distSqr(anchor), sourceCoverage);
        }

        // Machines are collected separately and appended after all panels.
        List<Option> machineOptions = new ArrayList<>();
        for (BlockEntity be : machines) {
            // A machine owned by any listed controller is dropped, even when it is closer than
            // that panel.
            if (droneOwned.contains(be.getBlockPos())) continue;
            BlockPos pos = be.getBlockPos().immutable();
            collectMachine(machineOptions, be, pos, pos.distSqr(anchor), sourceCoverage);
        }
        out.addAll(machineOptions);
        return out;
    }

    private static void collectPanel(
            List<Option> out, StatsDisplayPanelBE panel, BlockPos pos, double distSqr,
            com.alsator.alarm.AlarmCoverage.Index sourceCoverage) {
        // The group title embeds the panel's coordinates, so channels of different panels stay
        // apart in the picker.
        String group = Component.translatable(
                "gui.create_stats.annunciator.group.panel", pos.getX(), pos.getY(), pos.getZ()).getString();
        for (StatsDisplayPanelBE.DataChannel ch : panel.getActiveChannels()) {
            TimeSeriesStore s = ch.getStore();
            MetricType type = s == null ? MetricType.GENERIC : s.getMetricType();
            // A null or empty label falls back to the channel id.
            String label = ch.getLabel() == null || ch.getLabel().isEmpty() ? ch.getId() : ch.getLabel();
            // A missing store, or one with no samples, shows "--". Without a store the metric type
            // defaults to GENERIC.
            String value = s == null || s.getSampleCount() == 0 ? "--" : type.formatValue(s.getLatestValue());
            // A sparkline needs at least two samples; with fewer, series stays null. Otherwise it
            // is the store's 64-sample window.
            float[] series = s == null || s.getSampleCount() < 2 ? null : s.getDataWindow(64);
            var rb = RuleBinding.panelChannel(pos, ch.getId());
            // The coverage note is told whether the channel's own alert is on. Machine options
            // always pass false instead.
            out.add(Option.of(rb, group, label, value, type, series, distSqr, sourceCoverage.note(rb, ch.isAlertEnabled())));
        }
    }

    private static void collectMachine(
            List<Option> out, BlockEntity be, BlockPos pos, double distSqr,
            com.alsator.alarm.AlarmCoverage.Index sourceCoverage) {
        // Skip grid wiring and blocks that cannot be read automatically.
        if (InstrumentSourceHelper.isGridWiring(be)) return;
        // Blocks that are grid wiring, or that cannot be auto-read, produce no options.
        if (!InstrumentSourceHelper.supportsAutoRead(be)) return;
        InstrumentSourceHelper.SourceReadout ro;
        // A read that throws drops only this machine, not the whole catalogue.
        try { ro = InstrumentSourceHelper.readSource(be, null); }
        catch (RuntimeException ignored) { return; }
        // A machine with no readings is skipped, so no empty group appears.
        if (ro.metrics().isEmpty()) return;

        String machineName = be.getBlockState().getBlock().getName().getString();
        String group = Component.translatable("gui.create_stats.annunciator.group.machine",
                machineName, pos.getX(), pos.getY(), pos.getZ()).getString();
        // One option per metric, all sharing the machine's group and distance. Values are
        // formatted once here, and this class never refreshes them.
        for (var sample : ro.metrics().values()) {
            var rb = RuleBinding.machine(pos, sample.metricId());
            out.add(Option.of(rb, group, sample.label(),
                    sample.type().formatValue(sample.value()), sample.type(), null, distSqr, sourceCoverage.note(rb, false)));
        }
    }

    /** Options whose search text contains the trimmed, lower-cased query. */
    public static List<Option> filter(List<Option> options, String search) {
        // A null or blank query returns the same list instance, not a copy.
        if (search == null || search.isBlank()) return options;
        // A query of "  Stress " becomes "stress". Matching is a plain substring test on the
        // prebuilt search text.
        String q = search.trim().toLowerCase(Locale.ROOT);
        List<Option> out = new ArrayList<>();
        for (Option o : options) if (o.search().contains(q)) out.add(o);
        return out;
    }

    /**
     * Human label for an arbitrary binding, resolved against the catalogue.
     * A binding not in the catalogue falls back to {@link RuleBinding#shortLabel()}.
     */
    public static String describe(List<Option> options, RuleBinding b) {
        // The first match wins, so if a binding appears twice the earlier entry's label is used.
        // Grid facts come before panels, and panels before machines. The scan is linear in the
        // list size.
        for (Option o : options) if (o.matches(b)) return o.label();
        return b.shortLabel();
    }

    /** The group a binding's option sits under, or empty when it is not listed. */
    public static String describeGroup(List<Option> options, RuleBinding b) {
        // Same first-match lookup as describe, but an unlisted binding gives an empty string
        // instead of a fallback label.
        for (Option o : options) if (o.matches(b)) return o.group();
        return "";
    }
}
