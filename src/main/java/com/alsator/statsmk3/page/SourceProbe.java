package com.alsator.statsmk3.page;

import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.CustomScreenSourceFamilyCatalog;
import com.alsator.display.SourceFamilyDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Answers which sources a panel has, so pages ask here for their units instead of
 * inspecting the panel themselves.
 *
 * <p>Each probe yields <em>every</em> source its predicate accepts; the page decides
 * how to use them.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class SourceProbe {
    /**
     * Marker between the source id and the metric id in auto channel ids; metricsOf strips
     * everything up to and including it, so a channel id src_A_auto_rpm becomes the key rpm for
     * source A.
     */
    private static final String AUTO = "_auto_";

    private SourceProbe() {}

    /**
     * One source, with its measured channels keyed by the stripped metric id (the part of
     * the channel id after {@code src_<id>_auto_}).
     */
    public static final class Unit {
        private final SourceConfig config;
        /**
         * Keyed by stripped metric id, in the order the panel's channel map yielded them;
         * metrics() hands out this same map rather than a copy.
         */
        private final Map<String, StatsDisplayPanelBE.DataChannel> metrics;

        Unit(SourceConfig config, Map<String, StatsDisplayPanelBE.DataChannel> metrics) {
            this.config = config;
            this.metrics = metrics;
        }

        public SourceConfig config() {
            return config;
        }

        /** The source type of this source, or {@code ""}. */
        public String type() {
            // A missing config and a null source type both become the empty string, so callers can
            // compare or test it without null checks.
            return config == null || config.getSourceType() == null ? "" : config.getSourceType();
        }

        public String label() {
            if (config == null) return "Source";
            String u = config.getUserLabel();
            // An unlabelled source (null or empty user label) shows its type instead, or "" if the
            // type is also missing.
            return u != null && !u.isEmpty() ? u : type();
        }

        public boolean has(String metric) {
            return metrics.containsKey(metric);
        }

        /** Latest value of {@code metric}, or {@code fallback} when it is not measured. */
        public float value(String metric, float fallback) {
            StatsDisplayPanelBE.DataChannel ch = metrics.get(metric);
            // A channel that exists but has no store or no samples counts as unmeasured here,
            // whereas has() is true as soon as the key is present.
            if (ch == null || ch.getStore() == null || ch.getStore().getSampleCount() == 0) {
                return fallback;
            }
            return ch.getStore().getLatestValue();
        }

        public float value(String metric) {
            return value(metric, 0f);
        }

        /** The first of {@code metrics} that is measured, or {@code fallback}. */
        public float any(float fallback, String... metricChoices) {
            for (String m : metricChoices) {
                // Chooses by presence, not by sample count: if the first present metric has no
                // samples, fallback is returned even when a later choice has data.
                if (has(m)) return value(m, fallback);
            }
            return fallback;
        }

        public boolean flag(String metric) {
            // The 0.5 threshold reads a stored 1.0 as true and 0.0 as false; an unmeasured metric
            // falls back to 0 and so reads as false.
            return value(metric, 0f) > 0.5f;
        }

        public TimeSeriesStore store(String metric) {
            StatsDisplayPanelBE.DataChannel ch = metrics.get(metric);
            // Null when the metric is absent; otherwise whatever the channel reports, which
            // value() also guards against being null.
            return ch == null ? null : ch.getStore();
        }

        public StatsDisplayPanelBE.DataChannel channel(String metric) {
            return metrics.get(metric);
        }

        /**
         * A channel's display label. Returns {@code fallback} when the channel is absent
         * or unnamed.
         */
        public String labelOf(String metric, String fallback) {
            StatsDisplayPanelBE.DataChannel ch = metrics.get(metric);
            String label = ch == null ? null : ch.getLabel();
            return (label == null || label.isEmpty()) ? fallback : label;
        }

        /**
         * The trimmed part of a channel's label after {@code head} (matched case-insensitively),
         * or {@code fallback} when the label does not start with {@code head} or is only the head.
         */
        public String labelSuffix(String metric, String head, String fallback) {
            String label = labelOf(metric, "");
            // Example: label "Fluid Water" with head "fluid" matches case-insensitively and is
            // longer, so the substring " Water" trims to "Water"; label "Fluid" alone fails the
            // length test and yields fallback, as does an absent channel, whose label is "".
            if (label.regionMatches(true, 0, head, 0, head.length()) && label.length() > head.length()) {
                return label.substring(head.length()).trim();
            }
            return fallback;
        }

        public Map<String, StatsDisplayPanelBE.DataChannel> metrics() {
            return metrics;
        }

        public boolean isEmpty() {
            return metrics.isEmpty();
        }
    }

    /**
     * Predicate collect applies to each non-null config to decide whether that source becomes a
     * Unit.
     */
    private interface Filter {
        boolean accepts(SourceConfig config);
    }

    /** Sources whose family is in {@code familyIds}. */
    public static List<Unit> byFamily(StatsDisplayPanelBE be, String... familyIds) {
        return collect(be, cfg -> {
            SourceFamilyDefinition fam = CustomScreenSourceFamilyCatalog.familyForSource(cfg);
            // A source the catalog cannot map to a family is rejected outright.
            if (fam == null) return false;
            for (String id : familyIds) {
                // Exact, case-sensitive comparison with the family id; with no familyIds given,
                // nothing matches.
                if (id.equals(fam.getFamilyId())) return true;
            }
            return false;
        });
    }

    /** Every source on the panel. */
    public static List<Unit> all(StatsDisplayPanelBE be) {
        return collect(be, cfg -> true);
    }

    /** Sources whose family belongs to {@code group}. */
    public static List<Unit> byGroup(StatsDisplayPanelBE be, SourceFamilyDefinition.SourceFamilyGroup group) {
        return collect(be, cfg -> {
            SourceFamilyDefinition fam = CustomScreenSourceFamilyCatalog.familyForSource(cfg);
            // A source whose family cannot be resolved never matches, whatever group is passed.
            return fam != null && fam.getGroup() == group;
        });
    }

    /**
     * Sources whose source type contains any of {@code fragments} (case-insensitive).
     */
    public static List<Unit> byTypeContains(StatsDisplayPanelBE be, String... fragments) {
        return collect(be, cfg -> {
            // A null source type is treated as "", so it matches only an empty fragment; both
            // sides are lowercased with Locale.ROOT so the result does not depend on the default
            // locale.
            String t = cfg.getSourceType() == null ? "" : cfg.getSourceType().toLowerCase(Locale.ROOT);
            for (String f : fragments) {
                if (t.contains(f.toLowerCase(Locale.ROOT))) return true;
            }
            return false;
        });
    }

    /** The first source from a probe, or null. */
    public static Unit first(List<Unit> units) {
        // The list follows the registry's iteration order, so which source is "first" depends on
        // the map the panel returns.
        return units.isEmpty() ? null : units.get(0);
    }

    /** Whether the panel owns any source in these families. */
    public static boolean hasFamily(StatsDisplayPanelBE be, String... familyIds) {
        // Builds complete Units, including the channel scans, only to test whether any exist.
        return !byFamily(be, familyIds).isEmpty();
    }

    private static List<Unit> collect(StatsDisplayPanelBE be, Filter filter) {
        List<Unit> out = new ArrayList<>();
        // A null panel, a missing or empty registry, or a null channel map all produce an empty
        // list, so every probe returns empty and hasFamily returns false instead of throwing.
        if (be == null) return out;
        Map<String, SourceConfig> registry = be.getSourceRegistry();
        if (registry == null || registry.isEmpty()) return out;
        Map<String, StatsDisplayPanelBE.DataChannel> all = be.getAllChannels();
        if (all == null) return out;
        for (Map.Entry<String, SourceConfig> e : registry.entrySet()) {
            SourceConfig cfg = e.getValue();
            // Null configs are dropped before the filter runs, so filters can dereference cfg
            // without checks.
            if (cfg == null || !filter.accepts(cfg)) continue;
            // A source with no matching channels still yields a Unit, whose metrics map is empty
            // and isEmpty() is true.
            out.add(new Unit(cfg, metricsOf(all, e.getKey())));
        }
        return out;
    }

    private static Map<String, StatsDisplayPanelBE.DataChannel> metricsOf(
            Map<String, StatsDisplayPanelBE.DataChannel> all, String sourceId) {
        String prefix = "src_" + sourceId + AUTO;
        // One pass over every channel per source, so collect costs sources times channels; the
        // LinkedHashMap keeps the channel map's order.
        Map<String, StatsDisplayPanelBE.DataChannel> out = new LinkedHashMap<>();
        for (Map.Entry<String, StatsDisplayPanelBE.DataChannel> e : all.entrySet()) {
            String id = e.getKey();
            if (id != null && id.startsWith(prefix)) {
                out.put(id.substring(prefix.length()), e.getValue());
            }
        }
        return out;
    }
}
