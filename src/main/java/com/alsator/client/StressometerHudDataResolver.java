/*
 * Resolves, on the client, what a stats display panel's HUD shows: one stressometer gauge readout,
 * and one readout per configured widget part. resolve picks a Stressometer source from the panel's
 * source registry, collects that source's live channels by id prefix, and derives stress,
 * capacity, percent, remaining and overstress from them. resolveSourceWidget sends train, grade
 * and efficiency parts to builders that read panel-wide data. For other parts it picks a source,
 * tries train station link data, and then picks a metric channel to format into value, detail and
 * color. Channel lookup tries exact id or label matches before a fuzzy label-substring fallback,
 * which is logged once per key and channel.
 */
package com.alsator.client;

import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.SpecializedHudWidgetCatalog;
import com.alsator.display.StressometerHudState;
import com.alsator.efficiency.EfficiencyScore;
import com.alsator.train.TrainMapData;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

import org.slf4j.Logger;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public final class StressometerHudDataResolver {
    private StressometerHudDataResolver() {
    }

    /**
     * Builds the gauge readout through a series of early exits: null inputs, a FIXED binding whose
     * preferred source no longer resolves, no Stressometer source, and missing stress data.
     * sampleFallback replaces the empty readout with StressometerHudReadout.sample() in the null,
     * no-source and no-data cases. It never does so for SOURCE_MISSING, so a fixed binding to a
     * vanished source always reports as missing.
     */
    public static StressometerHudReadout resolve(StatsDisplayPanelBE panel, StressometerHudState state, boolean sampleFallback) {
        if (panel == null || state == null) {
            return sampleFallback ? StressometerHudReadout.sample() : empty(StressometerHudReadout.Status.NO_SOURCE);
        }
        // This check runs before selectSource, whose fallback scan would otherwise quietly
        // substitute some other stressometer for a fixed binding that lost its source.
        if (state.getBindingMode() == StressometerHudState.SourceBindingMode.FIXED
                && state.resolvePreferredSourceId(panel.getSourceRegistry()) == null) {
            return empty(StressometerHudReadout.Status.SOURCE_MISSING);
        }
        SourceConfig source = selectSource(panel, state);
        if (source == null) {
            return sampleFallback ? StressometerHudReadout.sample() : empty(StressometerHudReadout.Status.NO_SOURCE);
        }
        // Only channels that carry samples or non-empty last text are returned, so a channel
        // registered but never fed counts as absent.
        List<StatsDisplayPanelBE.DataChannel> channels = channelsForSource(panel, source.getSourceId());
        StatsDisplayPanelBE.DataChannel stressPct = findMetric(channels, "stress_pct", "Stress %");
        StatsDisplayPanelBE.DataChannel stressSu = findMetric(channels, "stress_su", "Current Stress (SU)");
        StatsDisplayPanelBE.DataChannel capacitySu = findMetric(channels, "capacity_su", "Capacity (SU)");
        StatsDisplayPanelBE.DataChannel remainingSu = findMetric(channels, "remaining_su", "Remaining (SU)");
        StatsDisplayPanelBE.DataChannel rpm = findMetric(channels, "rpm", "RPM");
        StatsDisplayPanelBE.DataChannel overstressed = findMetric(channels, "overstressed", "Overstressed");
        // Usable data means either a percent channel, or both stress and capacity so the percent
        // can be computed. This is the same rule hasStressometerData uses when choosing a fallback
        // source.
        if (stressPct == null && (stressSu == null || capacitySu == null)) {
            return sampleFallback ? StressometerHudReadout.sample() : empty(StressometerHudReadout.Status.NO_DATA);
        }

        // Worked case with no percent channel: stress 2048 and capacity 4096 give percent 50 and,
        // without a remaining channel, remaining 2048. Capacity is floored at 1, so a capacity of
        // 0 becomes 1 and the division below never divides by zero. A matched channel holding only
        // text yields the fallback value here, because valueOr reads samples only.
        float stressValue = valueOr(stressSu, 0f);
        float capacityValue = Math.max(1f, valueOr(capacitySu, Math.max(stressValue, 1f)));
        float percent = stressPct != null ? valueOr(stressPct, 0f) : (stressValue / capacityValue) * 100f;
        float remaining = remainingSu != null ? valueOr(remainingSu, Math.max(0f, capacityValue - stressValue)) : Math.max(0f, capacityValue - stressValue);
        float rpmValue = valueOr(rpm, 0f);
        // The overstress flag is set either by the channel reading above 0.5 or by the percent
        // reaching 100. For example, 4100 of 4096 SU gives about 100.1% and sets the flag even
        // without an overstressed channel.
        boolean over = valueOr(overstressed, 0f) > 0.5f || percent >= 100f;
        return new StressometerHudReadout(
                StressometerHudReadout.Status.OK,
                source.getDisplayLabel(),
                stressValue,
                capacityValue,
                percent,
                remaining,
                rpmValue,
                over,
                animationSlotFor(source.getSourceId()));
    }

    /**
     * Produces exactly one widget readout, never null. The readout passes through five stages in
     * order: null inputs, panel-wide parts, source selection, linked-source data, and finally a
     * metric channel from the source's live channels. When the panel or widget is null, the label
     * falls back to "HUD Widget" and the detail names the expected source type if one is set.
     */
    public static HudSourceWidgetReadout resolveSourceWidget(StatsDisplayPanelBE panel, StressometerHudState.PartWidget widget, boolean sampleFallback) {
        if (panel == null || widget == null) {
            return new HudSourceWidgetReadout(
                    HudSourceWidgetReadout.Status.NO_SOURCE,
                    widget != null ? widget.getPart().label() : "HUD Widget",
                    "Missing",
                    "NO SOURCE",
                    widget != null && !widget.getSourceType().isEmpty() ? "Expected: " + widget.getSourceType() : "No linked panel",
                    0xFFFFB84A);
        }
        // Train info, grade and network efficiency read data held by the panel as a whole, so they
        // skip source selection entirely.
        if (widget.getPart() == StressometerHudState.Part.TRAIN_INFO) {
            return resolveTrainWidget(panel, widget.getPart(), sampleFallback);
        }
        if (widget.getPart() == StressometerHudState.Part.GRADE) {
            return resolveGradeWidget(panel, sampleFallback);
        }
        if (widget.getPart() == StressometerHudState.Part.NETWORK_EFFICIENCY) {
            return resolveEfficiencyWidget(panel, sampleFallback);
        }
        // The catalog definition depends on the source's type, so it exists only once a source is
        // found. Later steps must tolerate it being null.
        SourceConfig source = selectSourceForWidget(panel, widget);
        SpecializedHudWidgetCatalog.Definition definition = source != null
                ? SpecializedHudWidgetCatalog.definitionFor(source.getSourceType(), widget.getPart())
                : null;
        if (source == null) {
            // The widget's own metric label is preferred over the generic part label when
            // reporting the missing source.
            String label = widget.getMetricLabel().isEmpty() ? widget.getPart().label() : widget.getMetricLabel();
            String fallbackDetail = widget.getSourceType().isEmpty() ? "Source missing" : "Expected: " + widget.getSourceType();
            return new HudSourceWidgetReadout(HudSourceWidgetReadout.Status.NO_SOURCE, label, "Source missing", "NO SOURCE", fallbackDetail, 0xFFFFB84A);
        }
        // A null result means either that the source type has no link handling, or that the part
        // has no linked form. In both cases the flow falls through to ordinary channel lookup.
        HudSourceWidgetReadout linked = resolveLinkedSourceWidget(panel, source, widget);
        if (linked != null) {
            return linked;
        }
        List<StatsDisplayPanelBE.DataChannel> channels = channelsForSource(panel, source.getSourceId());
        StatsDisplayPanelBE.DataChannel channel = selectMetricChannel(channels, source.getSourceType(), definition, widget.getMetricKey());
        if (channel == null) {
            String label = definition != null ? definition.label() : widget.getPart().label();
            return new HudSourceWidgetReadout(
                    HudSourceWidgetReadout.Status.NO_DATA,
                    label,
                    source.getSourceType(),
                    "NO DATA",
                    "Waiting for " + source.getDisplayLabel(),
                    0xFFFFB84A);
        }
        // The value text, detail and color are all derived from the same chosen channel. The
        // detail lists sibling metrics from the definition, or falls back to the source's display
        // label.
        String value = valueText(channel);
        String partLabel = definition != null ? definition.label() : widget.getPart().label();
        String detail = buildDetail(channels, definition, channel, source.getDisplayLabel());
        int color = colorFor(source.getSourceType(), channel.getLabel(), valueOr(channel, 0f));
        return new HudSourceWidgetReadout(HudSourceWidgetReadout.Status.OK, partLabel, source.getDisplayLabel(), value, detail, color);
    }

    /**
     * Capacity is 1 rather than 0, matching the floor resolve applies, so readouts built here
     * never carry a capacity below 1.
     */
    private static StressometerHudReadout empty(StressometerHudReadout.Status status) {
        return new StressometerHudReadout(status, "", 0f, 1f, 0f, 0f, 0f, false, 0);
    }

    /**
     * Prefers the state's preferred source, but only if it really is a Stressometer. Otherwise it
     * returns the first Stressometer, in registry iteration order, that has usable stress data. If
     * none has data, it returns the first Stressometer seen. It returns null when the registry is
     * null, empty or has no Stressometer.
     */
    private static SourceConfig selectSource(StatsDisplayPanelBE panel, StressometerHudState state) {
        Map<String, SourceConfig> registry = panel.getSourceRegistry();
        if (registry == null || registry.isEmpty()) {
            return null;
        }
        String preferred = state.resolvePreferredSourceId(registry);
        if (preferred != null && !preferred.isEmpty()) {
            SourceConfig source = registry.get(preferred);
            if (isStressometer(source)) {
                return source;
            }
        }
        SourceConfig fallback = null;
        for (SourceConfig source : registry.values()) {
            if (!isStressometer(source)) {
                continue;
            }
            if (fallback == null) {
                fallback = source;
            }
            if (hasStressometerData(panel, source.getSourceId())) {
                return source;
            }
        }
        return fallback;
    }

    private static boolean isStressometer(SourceConfig source) {
        return source != null && "Stressometer".equals(source.getSourceType());
    }

    /**
     * Applies the same data rule as resolve, so a source chosen for having data also passes
     * resolve's no-data check.
     */
    private static boolean hasStressometerData(StatsDisplayPanelBE panel, String sourceId) {
        List<StatsDisplayPanelBE.DataChannel> channels = channelsForSource(panel, sourceId);
        return findMetric(channels, "stress_pct", "Stress %") != null
                || (findMetric(channels, "stress_su", "Current Stress (SU)") != null
                && findMetric(channels, "capacity_su", "Capacity (SU)") != null);
    }

    /**
     * Always returns a new list, empty rather than null on bad input. Composite ids gather
     * channels from every feed source. Any other id keeps channels whose id starts with
     * "src_<id>_", so id "abc" keeps "src_abc_rpm". A channel is kept only when its store has
     * samples or its last text is non-empty.
     */
    public static List<StatsDisplayPanelBE.DataChannel> channelsForSource(StatsDisplayPanelBE panel, String sourceId) {
        List<StatsDisplayPanelBE.DataChannel> out = new ArrayList<>();
        if (panel == null || sourceId == null || sourceId.isEmpty()) {
            return out;
        }
        if (isAeroCompositeSourceId(sourceId)) {
            return channelsForAeroComposite(panel);
        }
        String prefix = "src_" + sourceId + "_";
        Map<String, StatsDisplayPanelBE.DataChannel> channels = panel.getAllChannels();
        if (channels == null || channels.isEmpty()) {
            return out;
        }
        for (StatsDisplayPanelBE.DataChannel channel : channels.values()) {
            if (channel != null && channel.getId() != null && channel.getId().startsWith(prefix) && ((channel.getStore() != null && channel.getStore().getSampleCount() > 0) || (channel.getLastText() != null && !channel.getLastText().isEmpty()))) {
                out.add(channel);
            }
        }
        return out;
    }

    /**
     * Merges the live channels of every registered feed-type source into one list, source by
     * source in registry order. Unlike the single-source path, it also drops channels the panel
     * settings mark as hidden.
     */
    private static List<StatsDisplayPanelBE.DataChannel> channelsForAeroComposite(StatsDisplayPanelBE panel) {
        List<StatsDisplayPanelBE.DataChannel> out = new ArrayList<>();
        Map<String, SourceConfig> registry = panel.getSourceRegistry();
        Map<String, StatsDisplayPanelBE.DataChannel> channels = panel.getAllChannels();
        if (registry == null || registry.isEmpty() || channels == null || channels.isEmpty()) {
            return out;
        }
        for (SourceConfig source : registry.values()) {
            if (source == null || !isAeroFeedSourceType(source.getSourceType())) {
                continue;
            }
            String prefix = "src_" + source.getSourceId() + "_";
            for (StatsDisplayPanelBE.DataChannel channel : channels.values()) {
                if (channel == null || channel.getId() == null || !channel.getId().startsWith(prefix)) {
                    continue;
                }
                if (panel.getSettings().isChannelHidden(channel.getId())) {
                    continue;
                }
                if ((channel.getStore() != null && channel.getStore().getSampleCount() > 0)
                        || (channel.getLastText() != null && !channel.getLastText().isEmpty())) {
                    out.add(channel);
                }
            }
        }
        return out;
    }

    /**
     * Package-level access to widget source selection; returns null instead of failing when the
     * panel or widget is null.
     */
    static SourceConfig resolveWidgetSource(StatsDisplayPanelBE panel, StressometerHudState.PartWidget widget) {
        return panel != null && widget != null ? selectSourceForWidget(panel, widget) : null;
    }

    /**
     * Tries the aliases in order, using each one as both key and label. Each alias gets its full
     * lookup, fuzzy fallback included, before the next alias is tried. So a fuzzy hit on an
     * earlier alias wins over an exact hit on a later one. Null and empty aliases are skipped.
     */
    static StatsDisplayPanelBE.DataChannel findWidgetChannel(List<StatsDisplayPanelBE.DataChannel> channels, String... aliases) {
        if (channels == null || channels.isEmpty() || aliases == null) {
            return null;
        }
        for (String alias : aliases) {
            if (alias == null || alias.isEmpty()) {
                continue;
            }
            StatsDisplayPanelBE.DataChannel match = findMetric(channels, alias, alias);
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    /**
     * Returns the fallback whenever the channel has no samples, even if it carries text.
     */
    static float latestValue(StatsDisplayPanelBE.DataChannel channel, float fallback) {
        return valueOr(channel, fallback);
    }

    /**
     * Any live channel counts as data. A Train Station source also counts when a station link
     * matches it, even with no channels at all. The switch compares strings, so it throws if the
     * source type is null.
     */
    public static boolean hasSourceWidgetData(StatsDisplayPanelBE panel, SourceConfig source) {
        if (panel == null || source == null) {
            return false;
        }
        if (!channelsForSource(panel, source.getSourceId()).isEmpty()) {
            return true;
        }
        return switch (source.getSourceType()) {
            case "Train Station" -> findTrainStationLink(panel, source) != null;
            default -> false;
        };
    }

    /**
     * These two ids do not name registry entries. channelsForSource replaces them with the merged
     * feed-source channels.
     */
    private static boolean isAeroCompositeSourceId(String sourceId) {
        return "aero_flight_deck".equals(sourceId) || "aeroline_director".equals(sourceId);
    }

    private static boolean isAeroCompositeSourceType(String sourceType) {
        return "Aero Flight Deck".equals(sourceType) || "Aeroline Director".equals(sourceType);
    }

    /**
     * Source types whose channels are merged into the composite sources' channel lists.
     */
    private static boolean isAeroFeedSourceType(String sourceType) {
        return "Portable Engine".equals(sourceType)
                || "Diesel Engine".equals(sourceType)
                || "Modular Diesel Engine".equals(sourceType)
                || "Huge Diesel Engine".equals(sourceType)
                || "Diesel Engine Group".equals(sourceType)
                || "Velocity Sensor".equals(sourceType)
                || "Gimbal Sensor".equals(sourceType)
                || "Altitude Sensor".equals(sourceType)
                || "Docking Connector".equals(sourceType)
                || "Steering Wheel".equals(sourceType)
                || "Laser Sensor".equals(sourceType)
                || "Optical Sensor".equals(sourceType)
                || "Navigation Table".equals(sourceType)
                || "Linked Typewriter".equals(sourceType)
                || "Hot Air Burner".equals(sourceType)
                || "Steam Vent".equals(sourceType)
                || "Contraption Info".equals(sourceType);
    }

    /**
     * Used only for the one-time debug line about fuzzy metric matches.
     */
    private static final Logger METRIC_LOG = LogUtils.getLogger();
    /**
     * Holds "metricKey->channelId" strings already logged. Nothing in this class removes entries,
     * so each pair is logged at most once while the class is loaded. The synchronized wrapper
     * makes add atomic when callers run concurrently.
     */
    private static final Set<String> LEGACY_FUZZY_LOGGED =
            Collections.synchronizedSet(new HashSet<>());

    /** Exact match only — no fuzzy label substring. */
    static StatsDisplayPanelBE.DataChannel findMetricExact(List<StatsDisplayPanelBE.DataChannel> channels,
                                                            String metricKey, String label) {
        // Compares ids case-insensitively, either as a whole or as the part after an underscore.
        // Key "rpm" matches "src_abc_rpm" but not "src_abc_maxrpm". The whole id pass finishes
        // before any label is checked, so an id match later in the list beats a label match
        // earlier in it.
        if (channels == null || channels.isEmpty() || metricKey == null || metricKey.isEmpty()) return null;
        String metricLower = metricKey.toLowerCase(Locale.ROOT);
        for (StatsDisplayPanelBE.DataChannel channel : channels) {
            if (channel == null || channel.getId() == null) continue;
            String id = channel.getId().toLowerCase(Locale.ROOT);
            if (id.equals(metricLower) || id.endsWith("_" + metricLower)) return channel;
        }
        // Fall back to a case-insensitive label match when a label is given
        if (label != null && !label.isEmpty()) {
            for (StatsDisplayPanelBE.DataChannel channel : channels) {
                if (channel == null || channel.getLabel() == null) continue;
                if (label.equalsIgnoreCase(channel.getLabel())) return channel;
            }
        }
        return null;
    }

    /** Legacy fuzzy label substring match. Logs once per (metricKey → channelId) at DEBUG level. */
    static StatsDisplayPanelBE.DataChannel findMetricLegacy(List<StatsDisplayPanelBE.DataChannel> channels,
                                                             String metricKey) {
        // Only labels are searched, after underscores in the key become spaces. "stress_su"
        // becomes "stress su", which is found in "Current Stress SU" but not in "Current Stress
        // (SU)". The first channel in list order wins.
        if (channels == null || channels.isEmpty() || metricKey == null || metricKey.isEmpty()) return null;
        String lowerMetric = metricKey.replace("_", " ").toLowerCase(Locale.ROOT);
        for (StatsDisplayPanelBE.DataChannel channel : channels) {
            if (channel == null || channel.getLabel() == null) continue;
            if (channel.getLabel().toLowerCase(Locale.ROOT).contains(lowerMetric)) {
                // Channels with no id are logged and keyed under "?", so all such matches for one
                // key share a single log entry.
                String chanId = (channel.getId() != null ? channel.getId() : "?");
                String key = metricKey + "->" + chanId;
                if (LEGACY_FUZZY_LOGGED.add(key)) {
                    METRIC_LOG.debug("[create_stats] HUD legacy fuzzy metric match: '{}' → channel '{}' (label '{}')",
                            metricKey, chanId, channel.getLabel());
                }
                return channel;
            }
        }
        return null;
    }

    /**
     * The label argument feeds only the exact label pass. The fuzzy fallback searches with
     * metricKey alone.
     */
    private static StatsDisplayPanelBE.DataChannel findMetric(List<StatsDisplayPanelBE.DataChannel> channels, String metricKey, String label) {
        // Exact ID match first
        StatsDisplayPanelBE.DataChannel exact = findMetricExact(channels, metricKey, label);
        if (exact != null) return exact;
        // Legacy fuzzy label fallback
        return findMetricLegacy(channels, metricKey);
    }

    /**
     * Reads only the store: a missing store or zero samples returns the fallback, so text-only
     * channels never yield a number.
     */
    private static float valueOr(StatsDisplayPanelBE.DataChannel channel, float fallback) {
        if (channel == null || channel.getStore() == null || channel.getStore().getSampleCount() <= 0) {
            return fallback;
        }
        return channel.getStore().getLatestValue();
    }

    /**
     * floorMod keeps the slot in 0 to 1023 even for negative hash codes; a hash of -1 gives 1023.
     * A given id always gets the same slot, and a null id gets 0.
     */
    private static int animationSlotFor(String sourceId) {
        return sourceId != null ? Math.floorMod(sourceId.hashCode(), 1024) : 0;
    }

    /**
     * Checks run in a fixed order. Composite ids or types get a synthetic source not taken from
     * the registry. Next comes an exact registry id. Finally a scan: a position match returns at
     * once, and a type match is kept only if it is unique. A second source of the widget's type
     * makes the type match ambiguous, so null is returned unless a position match is found.
     * Long.MIN_VALUE marks a widget with no position.
     */
    private static SourceConfig selectSourceForWidget(StatsDisplayPanelBE panel, StressometerHudState.PartWidget widget) {
        Map<String, SourceConfig> registry = panel.getSourceRegistry();
        if (widget != null && (isAeroCompositeSourceId(widget.getSourceId()) || isAeroCompositeSourceType(widget.getSourceType()))) {
            return syntheticAeroCompositeSource(panel, widget.getSourceType().isEmpty() ? "Aero Flight Deck" : widget.getSourceType(), widget.getSourceId());
        }
        if (registry == null || registry.isEmpty()) {
            return null;
        }
        if (!widget.getSourceId().isEmpty()) {
            SourceConfig exact = registry.get(widget.getSourceId());
            if (exact != null) {
                return exact;
            }
        }
        SourceConfig typeMatch = null;
        boolean ambiguousType = false;
        for (SourceConfig source : registry.values()) {
            if (source == null) {
                continue;
            }
            if (widget.getSourcePos() != Long.MIN_VALUE && source.getSourcePos() != null && source.getSourcePos().asLong() == widget.getSourcePos()) {
                return source;
            }
            if (!widget.getSourceType().isEmpty() && widget.getSourceType().equals(source.getSourceType())) {
                if (typeMatch == null) {
                    typeMatch = source;
                } else {
                    ambiguousType = true;
                }
            }
        }
        return ambiguousType ? null : typeMatch;
    }

    /**
     * A new SourceConfig is created on every call, anchored at the panel's position or
     * BlockPos.ZERO. The id and label are chosen separately: type "Aero Flight Deck" with source
     * id "aeroline_director" gives id "aeroline_director" but label "Aero Flight Deck". Both ids
     * resolve to the same merged feed channels in channelsForSource.
     */
    private static SourceConfig syntheticAeroCompositeSource(StatsDisplayPanelBE panel, String sourceType, String sourceId) {
        String label = "Aeroline Director".equals(sourceType) ? "Aeroline Director" : "Aero Flight Deck";
        String id = "aeroline_director".equals(sourceId) || "Aeroline Director".equals(label)
                ? "aeroline_director"
                : "aero_flight_deck";
        SourceConfig source = new SourceConfig(id, panel != null && panel.getBlockPos() != null ? panel.getBlockPos() : BlockPos.ZERO, label);
        source.setUserLabel(label);
        return source;
    }

    /**
     * Reports on the train with the largest absolute speed. Because the comparison is strict, ties
     * keep the earlier entry. Waiting at a signal outranks stopped in the state text. The
     * destination falls back to the current station name when no next destination is set.
     */
    private static HudSourceWidgetReadout resolveTrainWidget(StatsDisplayPanelBE panel, StressometerHudState.Part part, boolean sampleFallback) {
        TrainMapData data = panel.getTrainMapData();
        if (data == null || data.getTrains().isEmpty()) {
            return new HudSourceWidgetReadout(
                    HudSourceWidgetReadout.Status.NO_DATA,
                    part.label(),
                    "No trains",
                    "NO DATA",
                    "No train map data",
                    0xFFFFB84A);
        }
        TrainMapData.TrainEntry train = data.getTrains().get(0);
        for (TrainMapData.TrainEntry entry : data.getTrains()) {
            if (Math.abs(entry.speed) > Math.abs(train.speed)) {
                train = entry;
            }
        }
        String stateText = train.waitingForSignal ? "Signal wait" : (train.stopped ? "Stopped" : "Moving");
        String destination = train.nextDestination != null && !train.nextDestination.isEmpty() ? train.nextDestination : train.currentStationName;
        return switch (part) {
            case SIGNAL_WAIT -> new HudSourceWidgetReadout(
                    HudSourceWidgetReadout.Status.OK,
                    "Signal Wait",
                    stateText,
                    train.waitingForSignal ? train.ticksWaitingForSignal + " ticks" : "CLEAR",
                    train.name,
                    train.waitingForSignal ? 0xFFFFB84A : 0xFF33E07A);
            case TRAIN_STATION_STATUS -> new HudSourceWidgetReadout(
                    HudSourceWidgetReadout.Status.OK,
                    "Station Status",
                    stateText,
                    train.currentStationName != null && !train.currentStationName.isEmpty() ? train.currentStationName : "No station",
                    train.name,
                    0xFF33E07A);
            case SCHEDULE_DESTINATION -> new HudSourceWidgetReadout(
                    HudSourceWidgetReadout.Status.OK,
                    "Schedule / Destination",
                    stateText,
                    destination != null && !destination.isEmpty() ? destination : "No destination",
                    train.scheduleStops.isEmpty() ? train.name : String.join(" > ", train.scheduleStops.subList(0, Math.min(3, train.scheduleStops.size()))),
                    0xFF33E07A);
            // The detail shows speed to one decimal plus the destination, for example "12.3 spd ->
            // Depot".
            default -> new HudSourceWidgetReadout(
                    HudSourceWidgetReadout.Status.OK,
                    part.label(),
                    stateText,
                    train.name,
                    String.format(Locale.ROOT, "%.1f spd -> %s", train.speed, destination != null && !destination.isEmpty() ? destination : "No destination"),
                    0xFF33E07A);
        };
    }

    /**
     * Only Train Station sources have link-based readouts; every other type returns null so the
     * caller uses channels.
     */
    private static HudSourceWidgetReadout resolveLinkedSourceWidget(StatsDisplayPanelBE panel, SourceConfig source, StressometerHudState.PartWidget widget) {
        if ("Train Station".equals(source.getSourceType())) {
            return resolveTrainStationLinkWidget(panel, source, widget.getPart());
        }
        return null;
    }

    /**
     * With no matching link it returns NO_DATA rather than null, so channels are not consulted.
     * Parts with no linked form hit the default branch and return null, which sends the caller on
     * to channel lookup.
     */
    private static HudSourceWidgetReadout resolveTrainStationLinkWidget(StatsDisplayPanelBE panel, SourceConfig source, StressometerHudState.Part part) {
        StatsDisplayPanelBE.TrainStationLink link = findTrainStationLink(panel, source);
        if (link == null) {
            return new HudSourceWidgetReadout(
                    HudSourceWidgetReadout.Status.NO_DATA,
                    part.label(),
                    source.getDisplayLabel(),
                    "NO DATA",
                    "Waiting for station link data",
                    0xFFFFB84A);
        }
        String stationName = link.getStationName() != null && !link.getStationName().isEmpty() ? link.getStationName() : source.getDisplayLabel();
        return switch (part) {
            case TRAIN_STATION_STATUS -> new HudSourceWidgetReadout(
                    HudSourceWidgetReadout.Status.OK,
                    "Station Status",
                    stationName,
                    link.isAssembling() ? "ASSEMBLING" : (link.getCurrentTrainName().isEmpty() ? "IDLE" : "ACTIVE"),
                    link.getSummaryStatus(),
                    link.isAssembling() ? 0xFFFFB84A : 0xFF33E07A);
            case INBOUND_TRAINS -> new HudSourceWidgetReadout(
                    HudSourceWidgetReadout.Status.OK,
                    "Inbound Trains",
                    stationName,
                    link.getNextTrainName().isEmpty() ? "NO INBOUND" : link.getNextTrainName(),
                    buildInboundDetail(link),
                    link.isNextTrainWaitingForSignal() ? 0xFFFFB84A : 0xFF33E07A);
            case SCHEDULE_DESTINATION -> new HudSourceWidgetReadout(
                    HudSourceWidgetReadout.Status.OK,
                    "Schedule / Destination",
                    stationName,
                    link.getCurrentTrainName().isEmpty() ? "NO DOCKED TRAIN" : link.getCurrentTrainName(),
                    link.getCurrentCargoSummary(),
                    0xFF33E07A);
            case SIGNAL_WAIT -> new HudSourceWidgetReadout(
                    HudSourceWidgetReadout.Status.OK,
                    "Signal Wait",
                    stationName,
                    link.isNextTrainWaitingForSignal() ? "WAITING" : "CLEAR",
                    buildSignalDetail(link),
                    link.isNextTrainWaitingForSignal() ? 0xFFFFB84A : 0xFF33E07A);
            default -> null;
        };
    }

    /**
     * Negative ETA or distance means unknown, and that part is left out. An ETA of 125 seconds
     * shows as "ETA 2m 5s"; 45 shows as "ETA 45s". Parts are joined with " • ", and the link's
     * summary status is used when nothing is known.
     */
    private static String buildInboundDetail(StatsDisplayPanelBE.TrainStationLink link) {
        List<String> detail = new ArrayList<>();
        if (link.getNextTrainEtaSeconds() >= 0) {
            int eta = link.getNextTrainEtaSeconds();
            detail.add("ETA " + (eta >= 60 ? ((eta / 60) + "m " + (eta % 60) + "s") : (eta + "s")));
        }
        if (link.getNextTrainDistanceBlocks() >= 0) {
            detail.add(link.getNextTrainDistanceBlocks() + "m away");
        }
        if (!link.getNextCargoSummary().isEmpty()) {
            detail.add(link.getNextCargoSummary());
        }
        return detail.isEmpty() ? link.getSummaryStatus() : String.join(" • ", detail);
    }

    private static String buildSignalDetail(StatsDisplayPanelBE.TrainStationLink link) {
        if (!link.getNextTrainName().isEmpty()) {
            return link.getNextTrainName();
        }
        return link.getSummaryStatus();
    }

    /**
     * Scans links in order, testing each one by source position and then by id. The first link
     * matching either test wins, and null links are skipped.
     */
    private static StatsDisplayPanelBE.TrainStationLink findTrainStationLink(StatsDisplayPanelBE panel, SourceConfig source) {
        if (panel == null || source == null) {
            return null;
        }
        for (StatsDisplayPanelBE.TrainStationLink link : panel.getTrainStationLinks()) {
            if (link == null) {
                continue;
            }
            if (source.getSourcePos() != null && source.getSourcePos().equals(link.getSourcePos())) {
                return link;
            }
            if (source.getSourceId() != null && source.getSourceId().equals(link.getId())) {
                return link;
            }
        }
        return null;
    }

    /**
     * A null score or a grade of "?" counts as not yet computed. Otherwise the composite score is
     * shown as a percentage: 0.873 becomes "87.3% efficiency".
     */
    private static HudSourceWidgetReadout resolveGradeWidget(StatsDisplayPanelBE panel, boolean sampleFallback) {
        EfficiencyScore score = panel.getLatestEfficiencyScore();
        if (score == null || "?".equals(score.grade())) {
            return new HudSourceWidgetReadout(
                    HudSourceWidgetReadout.Status.NO_DATA,
                    "Network Grade",
                    "Warming up",
                    "NO DATA",
                    "No efficiency score yet",
                    0xFFFFB84A);
        }
        return new HudSourceWidgetReadout(
                HudSourceWidgetReadout.Status.OK,
                "Network Grade",
                "Network",
                score.grade(),
                String.format(Locale.ROOT, "%.1f%% efficiency", score.compositeScore() * 100f),
                score.gradeColor());
    }

    /**
     * Uses the same not-ready guard as the grade widget. Here the percentage is the main value and
     * the grade becomes the subtitle.
     */
    private static HudSourceWidgetReadout resolveEfficiencyWidget(StatsDisplayPanelBE panel, boolean sampleFallback) {
        EfficiencyScore score = panel.getLatestEfficiencyScore();
        if (score == null || "?".equals(score.grade())) {
            return new HudSourceWidgetReadout(
                    HudSourceWidgetReadout.Status.NO_DATA,
                    "Network Efficiency",
                    "Warming up",
                    "NO DATA",
                    "No efficiency score yet",
                    0xFFFFB84A);
        }
        return new HudSourceWidgetReadout(
                HudSourceWidgetReadout.Status.OK,
                "Network Efficiency",
                score.grade(),
                String.format(Locale.ROOT, "%.1f%%", score.compositeScore() * 100f),
                "Composite score",
                score.gradeColor());
    }

    /**
     * Keys are tried in order: the widget's explicit key (unless "auto"), then the definition's
     * primary key, then its other keys. The LinkedHashSet removes repeats but keeps that order.
     * Every key gets an exact match attempt before any key falls back to fuzzy matching, so one
     * key's fuzzy hit cannot outrank another key's exact one.
     */
    private static StatsDisplayPanelBE.DataChannel selectMetricChannel(List<StatsDisplayPanelBE.DataChannel> channels,
                                                                       String sourceType,
                                                                       SpecializedHudWidgetCatalog.Definition definition,
                                                                       String metricKey) {
        if (channels == null || channels.isEmpty()) {
            return null;
        }
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        if (metricKey != null && !metricKey.isEmpty() && !"auto".equals(metricKey)) {
            keys.add(metricKey);
        }
        if (definition != null) {
            keys.add(definition.primaryKey());
            for (String key : definition.keys()) {
                keys.add(key);
            }
        }
        // Try exact ID match first
        for (String key : keys) {
            if (key == null || key.isEmpty()) continue;
            StatsDisplayPanelBE.DataChannel exact = findMetricExact(channels, key, key);
            if (exact != null) return exact;
        }
        // Legacy fuzzy fallback (logged)
        for (String key : keys) {
            if (key == null || key.isEmpty()) continue;
            StatsDisplayPanelBE.DataChannel legacy = findMetricLegacy(channels, key);
            if (legacy != null) return legacy;
        }
        // With no key match, a Tunnel source falls back to its only sampled channel. Zero or
        // several sampled channels give null, so an ambiguous pick is never made.
        if ("Tunnel".equals(sourceType)) {
            StatsDisplayPanelBE.DataChannel fallback = null;
            int liveCount = 0;
            for (StatsDisplayPanelBE.DataChannel channel : channels) {
                if (channel == null || channel.getStore() == null || channel.getStore().getSampleCount() <= 0) {
                    continue;
                }
                fallback = channel;
                liveCount++;
            }
            return liveCount == 1 ? fallback : null;
        }
        return null;
    }

    /**
     * Lists the definition's other metrics as "label value" pairs separated by two spaces,
     * skipping the primary channel by identity. A definition with fewer than two keys, or with no
     * other key matched, yields the fallback text instead.
     */
    private static String buildDetail(List<StatsDisplayPanelBE.DataChannel> channels,
                                      SpecializedHudWidgetCatalog.Definition definition,
                                      StatsDisplayPanelBE.DataChannel primary,
                                      String fallbackDetail) {
        if (definition == null || definition.keys().length <= 1) {
            return fallbackDetail;
        }
        StringBuilder out = new StringBuilder();
        for (String key : definition.keys()) {
            StatsDisplayPanelBE.DataChannel channel = findMetric(channels, key, key);
            if (channel == null || channel == primary) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append("  ");
            }
            out.append(shortLabel(channel, key)).append(" ").append(valueText(channel));
        }
        return out.isEmpty() ? fallbackDetail : out.toString();
    }

    /**
     * Keeps the label up to its first colon and cuts it to 12 characters. "Fuel Remaining" becomes
     * "Fuel Remaini", and "Temperature: Core" becomes "Temperature". Without a label, the key is
     * cut the same way.
     */
    private static String shortLabel(StatsDisplayPanelBE.DataChannel channel, String key) {
        String label = channel.getLabel();
        if (label == null || label.isEmpty()) {
            return key.length() > 12 ? key.substring(0, 12) : key;
        }
        int colon = label.indexOf(':');
        String base = colon >= 0 ? label.substring(0, colon) : label;
        return base.length() > 12 ? base.substring(0, 12) : base;
    }

    /**
     * A channel with text but no samples shows its text. Samples otherwise take priority,
     * formatted by the store's metric type when it has one. Failing that, id and label hints
     * decide the format: a percentage, or ON/OFF split at 0.5. Without hints, the value's size
     * decides: 1530 shows as "1.5k", 256.7 as "257", and 42.25 as "42.2" or "42.3" depending on
     * float rounding.
     */
    private static String valueText(StatsDisplayPanelBE.DataChannel channel) {
        if (channel.getLastText() != null && !channel.getLastText().isEmpty()
                && (channel.getStore() == null || channel.getStore().getSampleCount() <= 0)) {
            return channel.getLastText();
        }
        float value = valueOr(channel, 0f);
        if (channel.getStore() != null && channel.getStore().getSampleCount() > 0 && channel.getStore().getMetricType() != null) {
            return channel.getStore().getMetricType().formatValue(value);
        }
        String label = channel.getLabel() != null ? channel.getLabel().toLowerCase(Locale.ROOT) : "";
        String id = channel.getId() != null ? channel.getId().toLowerCase(Locale.ROOT) : "";
        if (label.contains("%") || id.contains("pct") || id.contains("fill") || id.contains("gauge")) {
            return String.format(Locale.ROOT, "%.1f%%", value);
        }
        if (id.contains("powered") || id.contains("running") || id.contains("overstressed") || label.contains("redstone")) {
            return value > 0.5f ? "ON" : "OFF";
        }
        if (Math.abs(value) >= 1000f) {
            return String.format(Locale.ROOT, "%.1fk", value / 1000f);
        }
        if (Math.abs(value) >= 100f) {
            return String.format(Locale.ROOT, "%.0f", value);
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * A stress, fill or heat hint in the channel label alone is judged by the 85 and 100
     * thresholds: 92 gives 0xFFFFB84A and 128 gives 0xFFFF4D4D. The source type is left out of
     * that search, as a Stressometer or Induction Heater would otherwise judge its RPM or capacity
     * the same way. Redstone, powered or running hints in the source type and label together
     * split at 0.5, and all other cases get 0xFF33E07A.
     */
    private static int colorFor(String sourceType, String channelLabel, float value) {
        String source = (sourceType != null ? sourceType : "") + " " + (channelLabel != null ? channelLabel : "");
        String lower = source.toLowerCase(Locale.ROOT);
        String label = channelLabel != null ? channelLabel.toLowerCase(Locale.ROOT) : "";
        if ((label.contains("stress") || label.contains("fill") || label.contains("heat")) && value >= 85f) {
            return value >= 100f ? 0xFFFF4D4D : 0xFFFFB84A;
        }
        if (lower.contains("redstone") || lower.contains("powered") || lower.contains("running")) {
            return value > 0.5f ? 0xFF33E07A : 0xFFFFB84A;
        }
        return 0xFF33E07A;
    }

}
