/*
 * Sorts display channels into a ChannelKind from their metric type; a text-only channel with no
 * numeric samples is classified as TEXT instead. Per-kind predicates then decide which chart
 * controls apply. resolve folds a channel list into a SourceCapabilities holding the set of kinds
 * seen and the count of non-null channels, and that object answers source-level questions such as
 * multi-metric or text-only.
 */
package com.alsator.client;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.SourceFamilyDefinition;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Capability model for a display panel: which chart affordances a chosen
 * source can support.
 *
 * <p>Two levels of capability:
 * <ul>
 *   <li><b>Channel kind</b> — the semantic kind of a single metric/channel
 *       (continuous, bounded, discrete, boolean, angle, text, generic). This
 *       drives which chart controls make sense for that channel.</li>
 *   <li><b>Source</b> — the union of channel kinds plus structural facts a
 *       source family exposes (number of channels, text-only,
 *       multi-metric).</li>
 * </ul>
 */
public final class PanelCapabilities {

    private PanelCapabilities() {}

    /** Semantic kinds of display channel, finer-grained than {@link MetricType}. */
    public enum ChannelKind {
        /** Open-ended continuous value. */
        CONTINUOUS("Continuous"),
        /** Value with a meaningful [min,max] range: stress %, fill level, efficiency. */
        BOUNDED("Bounded"),
        /** Small integer steps: redstone power, heat level, engine count. */
        DISCRETE("Stepped"),
        /** On/off state. */
        BOOLEAN("State"),
        /** Angle in degrees. */
        ANGLE("Angle"),
        /** Text channel with no numeric samples. */
        TEXT("Text"),
        /** Generic numeric fallback (no semantic type). */
        GENERIC("Value");

        /**
         * Display name of the kind.
         */
        private final String label;
        ChannelKind(String label) { this.label = label; }
        public String getLabel() { return label; }
    }

    /** Classifies a single channel into a {@link ChannelKind}. */
    public static ChannelKind classify(StatsDisplayPanelBE.DataChannel channel) {
        // A null channel falls back to GENERIC rather than failing.
        if (channel == null) return ChannelKind.GENERIC;
        TimeSeriesStore store = channel.getStore();
        // A channel with even one numeric sample is classified by its metric type, even if it also
        // carries text.
        boolean hasNumeric = store != null && store.getSampleCount() > 0;
        String text = channel.getLastText();
        // A text channel only if we have text and no numeric samples yet.
        if (text != null && !text.isEmpty() && !hasNumeric) return ChannelKind.TEXT;
        // With no store this passes null, which yields GENERIC.
        return classify(store != null ? store.getMetricType() : null);
    }

    /** Classifies a {@link MetricType} (or null) into a {@link ChannelKind}. */
    public static ChannelKind classify(MetricType mt) {
        if (mt == null) return ChannelKind.GENERIC;
        switch (mt) {
            case BOOLEAN_FLAG:
                return ChannelKind.BOOLEAN;
            case ANGLE_DEGREES:
                return ChannelKind.ANGLE;
            case STRESS_PERCENT:
            case FILL_LEVEL:
            case EFFICIENCY_SCORE:
                return ChannelKind.BOUNDED;
            case REDSTONE_POWER:
            case HEAT_LEVEL:
            case ENGINE_COUNT:
                return ChannelKind.DISCRETE;
            case GENERIC:
                return ChannelKind.GENERIC;
            default:
                // Any MetricType constant not listed above is treated as CONTINUOUS.
                return ChannelKind.CONTINUOUS;
        }
    }

    // ── Capability predicates ───────────────────────────────────────────────

    /** True when the kind has a meaningful manual Y-axis range to set. */
    public static boolean supportsManualYRange(ChannelKind kind) {
        // Only CONTINUOUS and GENERIC qualify; BOUNDED, DISCRETE, BOOLEAN, ANGLE and TEXT all
        // return false.
        return kind == ChannelKind.CONTINUOUS || kind == ChannelKind.GENERIC;
    }

    /** True when a trend-line prediction is meaningful for the kind. */
    public static boolean supportsPrediction(ChannelKind kind) {
        // Every kind but CONTINUOUS returns false, GENERIC included.
        return kind == ChannelKind.CONTINUOUS;
    }

    /**
     * True when the reading can be smoothed between stored samples without
     * going false: a continuous quantity between two readings is between their
     * values.
     */
    public static boolean supportsSmoothLine(ChannelKind kind) {
        // DISCRETE, BOOLEAN, ANGLE and TEXT return false.
        return kind == ChannelKind.CONTINUOUS
                || kind == ChannelKind.BOUNDED
                || kind == ChannelKind.GENERIC;
    }

    /** True when a threshold line is meaningful: every kind except text. */
    public static boolean supportsThreshold(ChannelKind kind) {
        return kind != ChannelKind.TEXT;
    }

    // ── Source-level capability ─────────────────────────────────────────────

    /** Capability summary for a resolved display source. */
    public static final class SourceCapabilities {
        private final SourceFamilyDefinition family;
        private final Set<ChannelKind> kinds;
        private final int channelCount;

        SourceCapabilities(SourceFamilyDefinition family, Set<ChannelKind> kinds,
                           int channelCount) {
            this.family = family;
            // The set is kept as passed, not copied; resolve hands in a fresh EnumSet that nothing
            // else holds.
            this.kinds = kinds;
            this.channelCount = channelCount;
        }

        public SourceFamilyDefinition getFamily() { return family; }
        public int getChannelCount() { return channelCount; }

        /** True when any channel of this source has the given kind. */
        public boolean has(ChannelKind kind) { return kinds.contains(kind); }

        /** True when at least one numeric (non-text, non-boolean) channel is present. */
        public boolean hasAnyNumeric() {
            // BOOLEAN and TEXT are left out, so a source whose only kinds are those two returns
            // false.
            return has(ChannelKind.CONTINUOUS) || has(ChannelKind.BOUNDED)
                    || has(ChannelKind.DISCRETE) || has(ChannelKind.ANGLE)
                    || has(ChannelKind.GENERIC);
        }

        /** True when this source has more than one channel. */
        public boolean isMultiMetric() { return channelCount > 1; }

        /** True when this source is text-only (no numeric channel). */
        public boolean isTextOnly() {
            // A source with no channels has an empty kind set and returns false; a source mixing
            // text and any numeric kind also returns false.
            return channelCount > 0 && kinds.size() == 1 && has(ChannelKind.TEXT);
        }
    }

    /**
     * Resolves the capability of a source family given its currently-resolved
     * channels; null channels are skipped.
     */
    public static SourceCapabilities resolve(SourceFamilyDefinition family,
                                             List<StatsDisplayPanelBE.DataChannel> channels) {
        // The EnumSet removes duplicate kinds while count still counts channels; three continuous
        // channels give kinds {CONTINUOUS} and count 3, so isMultiMetric is true.
        EnumSet<ChannelKind> kinds = EnumSet.noneOf(ChannelKind.class);
        int count = 0;
        if (channels != null) {
            for (StatsDisplayPanelBE.DataChannel ch : channels) {
                if (ch == null) continue;
                kinds.add(classify(ch));
                count++;
            }
        }
        return new SourceCapabilities(family, kinds, count);
    }
}
