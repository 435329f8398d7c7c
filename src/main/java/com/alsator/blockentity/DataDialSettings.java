/*
 * Keeps a dial's source mode and, for each kind of data source, the metric it shows. Each
 * SourceKind has a fixed list of supported metrics from getMetricOptions and a default from
 * defaultMetricFor. getMetric, cycleMetric and ensureMetricSupported all keep the stored choice
 * for a kind within that list. Kinds with no options have no map entry and yield null. Settings
 * persist to NBT by enum name, and load repairs unsupported entries before returning.
 */
package com.alsator.blockentity;

import java.util.EnumMap;

import net.minecraft.nbt.CompoundTag;

public class DataDialSettings {
    public enum SourceMode {
        LOCAL("Local"),
        LINKED("Linked");

        private final String displayName;

        SourceMode(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public SourceMode next() {
            SourceMode[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    public enum SourceKind {
        NO_SOURCE("No source"),
        KINETIC_STRESS("Kinetic"),
        /**
         * Shares the label "Kinetic" with KINETIC_STRESS. The two kinds differ only in the metrics
         * they offer.
         */
        KINETIC_SPEED("Kinetic"),
        ITEM_STORAGE("Item storage"),
        FLUID_STORAGE("Fluid storage"),
        ENERGY_STORAGE("Energy storage"),
        BOILER("Boiler"),
        UNKNOWN("Unknown");

        private final String displayName;

        SourceKind(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public enum Metric {
        STRESS_PERCENT("Stress %"),
        RPM("RPM"),
        FILL_PERCENT("Fill %"),
        ENERGY_FILL_PERCENT("Energy %"),
        ENERGY_STORED("Stored FE"),
        ENERGY_NET_RATE("Net FE/t"),
        BOILER_PERCENT("Boiler %"),
        HEAT_PERCENT("Heat %");

        private final String displayName;

        Metric(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    private SourceMode sourceMode = SourceMode.LOCAL;
    /**
     * Holds only non-null metrics. Kinds whose default is null are absent instead of mapped to
     * null.
     */
    private final EnumMap<SourceKind, Metric> metricsBySourceKind = new EnumMap<>(SourceKind.class);

    /**
     * Seeds every kind with its default. NO_SOURCE and UNKNOWN get no entry.
     */
    public DataDialSettings() {
        for (SourceKind sourceKind : SourceKind.values()) {
            Metric metric = defaultMetricFor(sourceKind);
            if (metric != null) {
                metricsBySourceKind.put(sourceKind, metric);
            }
        }
    }

    public SourceMode getSourceMode() {
        return sourceMode;
    }

    public void cycleSourceMode() {
        sourceMode = sourceMode.next();
    }

    /**
     * A read can change state. If the stored metric is missing or not offered for this kind, the
     * default is written back and returned. For example, KINETIC_SPEED holding STRESS_PERCENT
     * returns RPM and stores RPM.
     */
    public Metric getMetric(SourceKind sourceKind) {
        Metric stored = metricsBySourceKind.get(sourceKind);
        if (stored != null && isMetricSupported(stored, sourceKind)) {
            return stored;
        }

        Metric fallback = defaultMetricFor(sourceKind);
        if (fallback != null) {
            metricsBySourceKind.put(sourceKind, fallback);
        }
        return fallback;
    }

    /**
     * Returns null and leaves the map alone for kinds with no options. Otherwise it advances to
     * the option after the current one, wrapping around: for ENERGY_STORAGE, ENERGY_NET_RATE at
     * index 2 goes to (2 + 1) % 3 = 0, ENERGY_FILL_PERCENT. Single-option kinds stay put, since (0
     * + 1) % 1 = 0.
     */
    public Metric cycleMetric(SourceKind sourceKind) {
        Metric[] options = getMetricOptions(sourceKind);
        if (options.length == 0) {
            return null;
        }

        Metric current = getMetric(sourceKind);
        int currentIndex = 0;
        for (int i = 0; i < options.length; i++) {
            if (options[i] == current) {
                currentIndex = i;
                break;
            }
        }

        Metric next = options[(currentIndex + 1) % options.length];
        metricsBySourceKind.put(sourceKind, next);
        return next;
    }

    /**
     * Reports whether the map changed. It returns false when the stored metric is already valid.
     * For kinds with no default, it returns true only if an entry was removed. Past the early
     * return, current cannot equal the supported fallback, so the last branch reports true.
     */
    public boolean ensureMetricSupported(SourceKind sourceKind) {
        Metric current = metricsBySourceKind.get(sourceKind);
        if (current != null && isMetricSupported(current, sourceKind)) {
            return false;
        }

        Metric fallback = defaultMetricFor(sourceKind);
        if (fallback == null) {
            return metricsBySourceKind.remove(sourceKind) != null;
        }

        boolean changed = current != fallback;
        metricsBySourceKind.put(sourceKind, fallback);
        return changed;
    }

    public boolean hasMetricOptions(SourceKind sourceKind) {
        return getMetricOptions(sourceKind).length > 0;
    }

    /**
     * Builds a new array on every call. The first entry matches defaultMetricFor, and the array
     * order is the order cycleMetric follows. The switch expression must cover every constant, so
     * a new SourceKind will not compile until it gets a case here and in defaultMetricFor.
     */
    public Metric[] getMetricOptions(SourceKind sourceKind) {
        return switch (sourceKind) {
            case NO_SOURCE, UNKNOWN -> new Metric[0];
            case KINETIC_STRESS -> new Metric[] {
                    Metric.STRESS_PERCENT,
                    Metric.RPM
            };
            case KINETIC_SPEED -> new Metric[] {Metric.RPM};
            case ITEM_STORAGE, FLUID_STORAGE -> new Metric[] {Metric.FILL_PERCENT};
            case ENERGY_STORAGE -> new Metric[] {
                    Metric.ENERGY_FILL_PERCENT,
                    Metric.ENERGY_STORED,
                    Metric.ENERGY_NET_RATE
            };
            case BOILER -> new Metric[] {
                    Metric.BOILER_PERCENT,
                    Metric.HEAT_PERCENT
            };
        };
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("SourceMode", sourceMode.name());

        CompoundTag metricsTag = new CompoundTag();
        // Kinds without an entry write no key.
        for (SourceKind sourceKind : SourceKind.values()) {
            Metric metric = metricsBySourceKind.get(sourceKind);
            if (metric != null) {
                metricsTag.putString(sourceKind.name(), metric.name());
            }
        }
        tag.put("MetricsBySourceKind", metricsTag);
        return tag;
    }

    /**
     * Starts from constructor defaults and overlays the saved names, skipping unknown ones. It
     * then checks every kind, so a saved pairing the kind does not offer, such as ITEM_STORAGE
     * with RPM, reverts to the default.
     */
    public static DataDialSettings load(CompoundTag tag) {
        DataDialSettings settings = new DataDialSettings();
        try { settings.sourceMode = SourceMode.valueOf(tag.getString("SourceMode")); } catch (Exception ignored) {}

        if (tag.contains("MetricsBySourceKind")) {
            CompoundTag metricsTag = tag.getCompound("MetricsBySourceKind");
            for (SourceKind sourceKind : SourceKind.values()) {
                if (metricsTag.contains(sourceKind.name())) {
                    try {
                        settings.metricsBySourceKind.put(sourceKind, Metric.valueOf(metricsTag.getString(sourceKind.name())));
                    } catch (Exception ignored) {}
                }
            }
        }

        for (SourceKind sourceKind : SourceKind.values()) {
            settings.ensureMetricSupported(sourceKind);
        }
        return settings;
    }

    /**
     * A linear scan over at most three options.
     */
    private boolean isMetricSupported(Metric metric, SourceKind sourceKind) {
        for (Metric option : getMetricOptions(sourceKind)) {
            if (option == metric) {
                return true;
            }
        }
        return false;
    }

    private static Metric defaultMetricFor(SourceKind sourceKind) {
        return switch (sourceKind) {
            case NO_SOURCE, UNKNOWN -> null;
            case KINETIC_STRESS -> Metric.STRESS_PERCENT;
            case KINETIC_SPEED -> Metric.RPM;
            case ITEM_STORAGE, FLUID_STORAGE -> Metric.FILL_PERCENT;
            case ENERGY_STORAGE -> Metric.ENERGY_FILL_PERCENT;
            case BOILER -> Metric.BOILER_PERCENT;
        };
    }
}
