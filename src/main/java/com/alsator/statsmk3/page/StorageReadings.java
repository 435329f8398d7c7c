/*
 * Turns a display panel's probed source units into uniform storage readouts for items, fluids and
 * energy. storesOf walks every probed unit and asks variantsOf which substances the unit exposes,
 * judged by which metric keys it has. It names the unit, then sends each variant through read,
 * which hands off to readItems, readFluid or readEnergy. Each reader takes the first present key
 * from fixed key lists and works out level, capacity and percentage. It also attaches the recent
 * history window and its sample interval. Vessel then works out trend, state, ETA, colour and
 * urgency from its own fields alone, and no state is kept between calls.
 */
package com.alsator.statsmk3.page;

import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.CustomScreenSourceFamilyCatalog;
import com.alsator.display.SourceFamilyDefinition;
import com.alsator.statsmk3.ui.Text;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Readouts for storage sources: items, fluids and energy, each folded onto one {@link Vessel} record.
 */
@OnlyIn(Dist.CLIENT)
public final class StorageReadings {
    private StorageReadings() {}

    /**
     * Percentage bands used by statusColor: a non-energy vessel at or above HIGH, or at or below
     * LOW, gets the middle warning colour.
     */
    public static final float HIGH = 90F;
    public static final float LOW = 10F;
    public static final float EDGE = 1F;
    /** A vessel changing by less than this share of its capacity per second is holding. */
    private static final float STEADY_FRACTION = 4e-4F;
    /** Number of samples read for the history and trend. */
    private static final int RATE_SAMPLES = 180;
    public static final int ROSTER_CAP = 9;

    /**
     * The variant string is the key that variantsOf hands out and that read takes back to choose a
     * reader.
     */
    public enum Kind {
        ITEMS("items", "Items", ""),
        FLUID("fluid", "Fluid", "mB"),
        ENERGY("energy", "Energy", "FE");

        public final String variant;
        public final String label;
        /** Suffix for an absolute quantity; empty when the count is itself the reading. */
        public final String unit;

        Kind(String variant, String label, String unit) {
            this.variant = variant;
            this.label = label;
            this.unit = unit;
        }

        /**
         * A linear match on variant. Any unrecognised variant, including null, falls back to
         * ITEMS, so read then treats the unit as an item store.
         */
        public static Kind of(String variant) {
            for (Kind kind : values()) if (kind.variant.equals(variant)) return kind;
            return ITEMS;
        }
    }

    /** One content type of an item vault and its count. */
    public record Item(String name, float count) {}

    /**
     * One line of storage readout, normalised across the three substances.
     *
     * <p>{@link #level} is an absolute quantity (items, millibuckets, FE) and {@link #capacity} the same
     * scale, or {@code 0} where no capacity is known. {@link #history} holds the recorded level series.
     */
    public record Vessel(
            Kind kind,
            boolean live,
            /** Name of the main content, or empty. */
            String content,
            float level,
            /** 0 when no capacity is known. */
            float capacity,
            float pct,
            boolean hasCapacity,
            /** Set-points in percent of the vessel, or {@code -1} where not declared. */
            float lowerPct,
            float upperPct,
            boolean powered,
            boolean hasSignal,
            /** Distinct content types an item vault reports; {@code 0} elsewhere. */
            int uniqueTypes,
            List<Item> items,
            float[] history,
            float secondsPerSample
    ) {
        /**
         * A vessel that is not live: state() gives NO DATA, urgency() gives -1, alarming() is
         * false, and the -1 set-points make hasThresholds false.
         */
        public static Vessel empty(Kind kind) {
            return new Vessel(kind, false, "", 0, 0, 0, false, -1, -1, false, false, 0, List.of(), new float[0], 1F);
        }

        /**
         * Both set-points must be declared; energy vessels always carry -1 for both.
         */
        public boolean hasThresholds() {
            return lowerPct >= 0 && upperPct >= 0;
        }

        /** 0 to 1 of the vessel. */
        public float fill() {
            // pct has no upper clamp from ratio, so a reading of 130 is clamped here to 1.0.
            return Math.max(0F, Math.min(1F, pct / 100F));
        }

        /**
         * Clamped at zero so an overfull vessel reports no headroom rather than a negative one.
         */
        public float headroom() {
            return hasCapacity ? Math.max(0, capacity - level) : 0;
        }

        /**
         * Full means 99 percent or more, so a vessel at 99.2 reads FULL before its trend is
         * considered.
         */
        public boolean full() {
            return hasCapacity && pct >= 99F;
        }

        public boolean starved() {
            // A zero or negative level counts as starved even without a known capacity; with a
            // capacity, 1 percent or less also counts.
            return level <= 0 || (hasCapacity && pct <= 1F);
        }

        /** Units per second, or null while there is not enough history to read a trend from. */
        public Float slopePerSecond() {
            // At least eight samples are needed. For example, a slope of 2 per sample with 0.5
            // seconds per sample gives 4 units per second; the 0.05 floor stops a zero interval
            // from dividing to infinity.
            if (history == null || history.length < 8) return null;
            // PageArt.slope is per sample; dividing by the sample interval gives a per-second rate.
            return PageArt.slope(history, history.length) / Math.max(0.05F, secondsPerSample);
        }

        /**
         * Whether the vessel is holding its level rather than filling or draining.
         *
         * <p>The threshold scales with the vessel's capacity (or its level when no capacity is known).
         */
        public boolean steady() {
            // A missing trend counts as holding, so short histories never show FILLING or
            // DRAINING.
            Float slope = slopePerSecond();
            if (slope == null) return true;
            // Example: a capacity of 10000 gives a flat band of 4 units per second. With no
            // capacity and a level of 500, the band is 0.2. The 0.01 floor keeps tiny or empty
            // vessels from treating noise as a trend.
            float flat = Math.max(0.01F, (hasCapacity ? capacity : Math.max(1, level)) * STEADY_FRACTION);
            return Math.abs(slope) < flat;
        }

        /** Seconds until empty or full under the current trend, or null when holding or unbounded. */
        public Float etaSeconds() {
            // Needs a capacity and a real trend. Filling divides the headroom by the slope and
            // draining divides the level, so a headroom of 3000 at 5 per second gives 600 seconds.
            if (!hasCapacity || steady()) return null;
            Float slope = slopePerSecond();
            if (slope == null || slope == 0F) return null;
            float eta = (slope > 0 ? headroom() : Math.max(0, level)) / Math.abs(slope);
            // Results that are infinite, not positive or longer than an hour are dropped as null.
            return Float.isFinite(eta) && eta > 0 && eta <= 3600F ? eta : null;
        }

        /**
         * Gives "empty" whenever the slope is missing or not positive, so it only means something
         * when etaSeconds is non-null.
         */
        public String etaEnd() {
            Float slope = slopePerSecond();
            return slope != null && slope > 0 ? "full" : "empty";
        }

        /**
         * The checks run in order, so a full vessel that is still rising reads FULL, and an empty
         * one reads EMPTY before any trend is looked at.
         */
        public String state() {
            if (!live) return "NO DATA";
            if (full()) return "FULL";
            if (starved()) return "EMPTY";
            if (steady()) return "HOLDING";
            Float slope = slopePerSecond();
            return slope != null && slope > 0 ? "FILLING" : "DRAINING";
        }

        /** Fill percentage for every recorded sample; empty without a known capacity. */
        public float[] percentSeries() {
            // Converts each raw sample to percent of the current capacity; the 1e-4 floor only
            // guards the division.
            if (history == null || history.length == 0 || !hasCapacity) return new float[0];
            float[] out = new float[history.length];
            for (int i = 0; i < out.length; i++) out[i] = history[i] / Math.max(1e-4F, capacity) * 100F;
            return out;
        }

        /** The stored amount alone. */
        public String amountText() {
            return format(level);
        }

        public String capacityText() {
            return hasCapacity ? format(capacity) : "--";
        }

        public String format(float amount) {
            // Item counts are rounded and digit-grouped with no suffix because ITEMS has an empty
            // unit; fluid and energy go through Text.value and gain their mB or FE suffix.
            String body = kind == Kind.ITEMS ? Text.group(Math.round(amount)) : Text.value(amount);
            return kind.unit.isEmpty() ? body : body + " " + kind.unit;
        }

        public String compact(float amount) {
            return kind == Kind.ITEMS ? compactCount(amount) : Text.compact(amount);
        }

        /**
         * Example: 2,500,000 gives "2.5M" and 250,000 gives "250k"; anything below 100,000 is the
         * full grouped count. Locale.ROOT keeps the decimal point fixed.
         */
        private static String compactCount(float value) {
            float abs = Math.abs(value);
            if (abs >= 1e6F) return String.format(Locale.ROOT, "%.1fM", value / 1e6F);
            if (abs >= 1e5F) return String.format(Locale.ROOT, "%.0fk", value / 1e3F);
            return Text.group(Math.round(value));
        }

        /**
         * Separate constants cover no data and no capacity. Energy uses its own 5 and 20 percent
         * tiers and ignores full and starved; other kinds take the top tier when full or starved
         * and the middle tier inside the HIGH/LOW bands.
         */
        public int statusColor() {
            if (!live) return -10524813;
            if (!hasCapacity) return -6774611;
            if (kind == Kind.ENERGY) {
                if (pct <= 5F) return -42425;
                return pct <= 20F ? -278748 : -13315175;
            }
            if (full() || starved()) return -42425;
            return pct >= HIGH || pct <= LOW ? -278748 : -13315175;
        }

        /**
         * Vessels with no capacity never alarm. Energy alarms only at 5 percent or less; other
         * kinds alarm when full, starved, or less than a minute from either end.
         */
        public boolean alarming() {
            if (!live || !hasCapacity) return false;
            if (kind == Kind.ENERGY) return pct <= 5F;
            if (full() || starved()) return true;
            Float eta = etaSeconds();
            return eta != null && eta < 60F;
        }

        /** Higher is more urgent: a vessel near empty or full, or with little time left. */
        public float urgency() {
            if (!live) return -1;
            // Distance from half full, doubled, plus up to 60 for a close ETA. Example: at 95
            // percent the score is 90, and an ETA of 120 seconds adds 60 × (1 − 0.2) = 48, giving
            // 138. A non-live vessel's -1 sorts below every live vessel, whose score is never
            // negative.
            float score = hasCapacity ? Math.abs(pct - 50F) * 2F : 0;
            Float eta = etaSeconds();
            return score + (eta == null ? 0 : 60F * (1F - Math.min(1F, eta / 600F)));
        }
    }

    /** The storage variants a unit offers; empty when it is not storage. */
    public static List<String> variantsOf(SourceProbe.Unit unit) {
        // The order is fixed as items, fluid, energy. A unit can offer several variants, and
        // storesOf emits one Store for each.
        List<String> out = new ArrayList<>(3);
        if (unit == null) return out;
        if (holdsItems(unit)) out.add(Kind.ITEMS.variant);
        if (holdsFluid(unit)) out.add(Kind.FLUID.variant);
        if (holdsEnergy(unit)) out.add(Kind.ENERGY.variant);
        return out;
    }

    /** One substance of one storage unit, with the name of the unit it came from. */
    public record Store(String name, Vessel vessel) {}

    /** Every readable vessel the panel's storage units offer. */
    public static List<Store> storesOf(StatsDisplayPanelBE be) {
        List<Store> out = new ArrayList<>();
        for (SourceProbe.Unit unit : SourceProbe.all(be)) {
            List<String> variants = variantsOf(unit);
            if (variants.isEmpty()) continue;
            // The name is computed once per unit and shared by all of its variants.
            SourceConfig config = unit.config();
            // The position is only added when another source shares the same name.
            String name = nameOf(config, ambiguousType(be, config));
            for (String variant : variants) out.add(new Store(name, read(unit, variant)));
        }
        return out;
    }

    /** The user's label for a unit, or what was observed where none was given. */
    public static String nameOf(SourceConfig config, boolean withPos) {
        // Precedence runs: the user label, then the observed target's label, then the source type,
        // then "Store". The position comes from the observed target when there is one, otherwise
        // from the source itself.
        if (config == null) return "Store";
        String label = config.getUserLabel();
        if (label != null && !label.isEmpty()) return label;
        String base = config.hasObservedTarget() && config.getObservedTargetLabel() != null
                && !config.getObservedTargetLabel().isEmpty() ? config.getObservedTargetLabel()
                : config.getSourceType() != null && !config.getSourceType().isEmpty() ? config.getSourceType() : "Store";
        if (!withPos) return base;
        BlockPos pos = config.hasObservedTarget() ? config.getObservedTargetPos() : config.getSourcePos();
        return pos == null ? base : base + " " + pos.toShortString();
    }

    /** Whether another source on the panel has the same name. */
    public static boolean ambiguousType(StatsDisplayPanelBE be, SourceConfig config) {
        // Counts registry entries whose unpositioned name matches and stops at the second match.
        // The config itself counts if it is in the registry, which is why one match is not enough.
        if (be == null || config == null || be.getSourceRegistry() == null) return false;
        String type = nameOf(config, false);
        int n = 0;
        for (SourceConfig other : be.getSourceRegistry().values()) {
            if (other == null || !type.equals(nameOf(other, false))) continue;
            if (++n > 1) return true;
        }
        return false;
    }

    /** Reads the unit as the given variant, or an empty vessel when there is no unit. */
    public static Vessel read(SourceProbe.Unit unit, String variant) {
        Kind kind = Kind.of(variant);
        if (unit == null) return Vessel.empty(kind);
        return switch (kind) {
            case FLUID -> readFluid(unit);
            case ENERGY -> readEnergy(unit);
            default -> readItems(unit);
        };
    }

    /**
     * The order matters: slot_capacity wins over item_capacity when a unit reports both.
     */
    private static final String[] ITEM_CAPACITY = {"slot_capacity", "item_capacity"};

    private static boolean holdsItems(SourceProbe.Unit unit) {
        // Any item key or item_ channel qualifies. A stock_level series counts as items unless its
        // metric type is fluid.
        return unit.has("total_items") || hasAny(unit, ITEM_CAPACITY) || unit.has("unique_types")
                || !itemChannels(unit).isEmpty()
                || (unit.has("stock_level") && stockKind(unit) == Kind.ITEMS);
    }

    private static Vessel readItems(SourceProbe.Unit unit) {
        List<Item> top = itemsOf(unit);
        boolean stock = unit.has("stock_level") && stockKind(unit) == Kind.ITEMS;

        // Stock readings carry their own level, capacity and percentage; otherwise use item totals.
        float level;
        float capacity;
        boolean hasCapacity;
        String history;
        float pct;
        // Stock capacity counts if it is above zero, and fill_pct is preferred over a computed
        // ratio.
        if (stock) {
            level = unit.value("stock_level", 0);
            capacity = unit.value("stock_capacity", 0);
            hasCapacity = capacity > 0;
            history = "stock_level";
            pct = unit.has("fill_pct") ? unit.value("fill_pct", 0) : ratio(level, capacity);
        } else {
            level = unit.has("total_items") ? unit.value("total_items", 0) : sum(top);
            String capKey = firstPresent(unit, ITEM_CAPACITY);
            capacity = capKey.isEmpty() ? 0 : unit.value(capKey, 0);
            hasCapacity = capacity > 0.5F;
            history = unit.has("total_items") ? "total_items" : "";
            pct = hasCapacity ? ratio(level, capacity) : 0;
        }

        // Prefer the reported distinct count over the number of item channels.
        int unique = unit.has("unique_types") ? Math.round(unit.value("unique_types", 0)) : top.size();
        // itemsOf sorts largest first, so the first entry is the dominant content.
        String content = top.isEmpty() ? "" : top.get(0).name();

        float[] series = historyOf(unit, history);
        float secondsPerSample = secondsPerSample(unit, history);
        return new Vessel(
                Kind.ITEMS, true, content, level, capacity, pct, hasCapacity,
                thresholdPct(unit, "lower_thresh", stock), thresholdPct(unit, "upper_thresh", stock),
                unit.flag("powered"), unit.has("powered"),
                unique, top, series, secondsPerSample
        );
    }

    /** The item contents from the unit's item_ channels, largest first. */
    private static List<Item> itemsOf(SourceProbe.Unit unit) {
        List<Item> out = new ArrayList<>();
        for (var entry : itemChannels(unit)) {
            var ds = entry.getValue();
            // Channels with no store or a non-positive count are left out, so empty item types
            // never appear in the list.
            float count = ds.getStore() == null ? 0 : ds.getStore().getLatestValue();
            if (count <= 0) continue;
            String name = ds.getLabel() != null && !ds.getLabel().isEmpty() ? ds.getLabel()
                    : pretty(entry.getKey().substring("item_".length()));
            out.add(new Item(name, count));
        }
        // Sorted by descending count; List.sort is stable, so ties keep the order of the metrics
        // map.
        out.sort(Comparator.comparingDouble(item -> -item.count()));
        return out;
    }

    private static List<Map.Entry<String, StatsDisplayPanelBE.DataChannel>> itemChannels(SourceProbe.Unit unit) {
        List<Map.Entry<String, StatsDisplayPanelBE.DataChannel>> channels = new ArrayList<>();
        for (var entry : unit.metrics().entrySet()) {
            if (entry.getKey().startsWith("item_") && !entry.getKey().equals("item_capacity")
                    && entry.getValue() != null) channels.add(entry);
        }
        return channels;
    }

    /**
     * Each list is searched in order and the first present key wins, so a reserve fuel reading
     * takes priority over the plain fluid or fuel keys.
     */
    private static final String[] FLUID_LEVEL = {"reserve_fuel_amount", "fluid_amount", "fuel_amount", "oil_remaining_mb"};
    private static final String[] FLUID_CAPACITY = {"reserve_fuel_capacity", "tank_capacity", "fluid_capacity", "fuel_capacity"};
    private static final String[] FLUID_PCT = {"reserve_fuel_fill_pct", "tank_fill", "fluid_fill_pct", "fuel_fill_pct"};

    private static boolean holdsFluid(SourceProbe.Unit unit) {
        return hasAny(unit, FLUID_LEVEL) || hasAny(unit, FLUID_CAPACITY) || !fluidChannels(unit).isEmpty()
                || (unit.has("stock_level") && stockKind(unit) == Kind.FLUID);
    }

    private static Vessel readFluid(SourceProbe.Unit unit) {
        boolean stock = unit.has("stock_level") && stockKind(unit) == Kind.FLUID;

        // With no level key, the amount is the sum of the per-fluid channels, and the history
        // stays empty because historyOf returns nothing for an empty key.
        String level = stock ? "stock_level" : firstPresent(unit, FLUID_LEVEL);
        String cap = stock ? "stock_capacity" : firstPresent(unit, FLUID_CAPACITY);
        float amount = level.isEmpty() ? sumFluidChannels(unit) : unit.value(level, 0);
        float capacity = cap.isEmpty() ? 0 : unit.value(cap, 0);

        // Without a reported capacity, a reported percentage implies one from the amount.
        float pct;
        // NaN marks an unreported percentage so it can be told apart from a real zero.
        if (stock && unit.has("fill_pct")) {
            pct = unit.value("fill_pct", 0);
        } else {
            String pctKey = firstPresent(unit, FLUID_PCT);
            pct = pctKey.isEmpty() ? Float.NaN : unit.value(pctKey, Float.NaN);
        }
        // Example: an amount of 4000 at 25 percent with no reported capacity implies 16000, and
        // then hasCapacity becomes true.
        capacity = impliedCapacity(capacity, amount, pct);
        boolean hasCapacity = capacity > 0;
        // Only when no percentage was reported is it computed from amount and capacity.
        if (Float.isNaN(pct)) pct = ratio(amount, capacity);

        float[] series = historyOf(unit, level);
        float secondsPerSample = secondsPerSample(unit, level);
        return new Vessel(
                Kind.FLUID, true, fluidName(unit), amount, capacity, pct, hasCapacity,
                thresholdPct(unit, "lower_thresh", stock), thresholdPct(unit, "upper_thresh", stock),
                unit.flag("powered"), unit.has("powered"),
                0, List.of(), series, secondsPerSample
        );
    }

    /**
     * The fluid's display name: the label suffix of the presence metrics, or else the label of the fluid
     * channel holding the most.
     */
    private static String fluidName(SourceProbe.Unit unit) {
        // Asks for a label suffix on fluid_present, with the fuel_present lookup as its fallback.
        // Only when both give nothing does it pick the channel holding the most; a strict
        // comparison keeps the first of equal channels, and channels holding zero are never
        // chosen.
        String name = unit.labelSuffix("fluid_present", "Fluid", unit.labelSuffix("fuel_present", "Fuel", ""));
        if (!name.isEmpty()) return name;
        float most = 0;
        String best = "";
        for (var entry : fluidChannels(unit)) {
            var ds = entry.getValue();
            float held = ds.getStore() == null ? 0 : ds.getStore().getLatestValue();
            if (held > most) {
                most = held;
                String label = ds.getLabel() == null ? "" : ds.getLabel();
                // The " (mB)" unit suffix is stripped from the channel label; an empty label falls
                // back to the prettified key.
                best = label.endsWith(" (mB)") ? label.substring(0, label.length() - " (mB)".length()) : label;
                if (best.isEmpty()) best = pretty(entry.getKey().substring("fluid_".length()));
            }
        }
        return best;
    }

    private static float sumFluidChannels(SourceProbe.Unit unit) {
        float total = 0;
        for (var entry : fluidChannels(unit)) {
            var store = entry.getValue().getStore();
            total += store == null ? 0 : store.getLatestValue();
        }
        return total;
    }

    /**
     * The per-fluid {@code fluid_*} channels. The tank's own summary keys share the prefix but are not a
     * per-fluid volume, so they are skipped.
     */
    private static List<Map.Entry<String, StatsDisplayPanelBE.DataChannel>> fluidChannels(SourceProbe.Unit unit) {
        List<Map.Entry<String, StatsDisplayPanelBE.DataChannel>> channels = new ArrayList<>();
        for (var entry : unit.metrics().entrySet()) {
            String key = entry.getKey();
            // Only per-fluid volume channels pass. The excluded keys are tank summaries that would
            // otherwise be counted twice by sumFluidChannels.
            if (key.startsWith("fluid_") && !key.equals("fluid_present") && !key.equals("fluid_id")
                    && !key.equals("fluid_amount") && !key.equals("fluid_capacity") && !key.equals("fluid_fill_pct")
                    && entry.getValue() != null) {
                channels.add(entry);
            }
        }
        return channels;
    }

    /** Energy families whose readings are not a stored buffer. */
    private static final Set<String> NOT_A_STORE = Set.of(
            "energy.grid", "energy.pdu", "energy.dynamo", "energy.alternator", "energy.motor");

    /** Whether the unit belongs to an energy family that is not a store. */
    private static boolean isAggregate(SourceProbe.Unit unit) {
        SourceFamilyDefinition family = CustomScreenSourceFamilyCatalog.familyForSource(unit.config());
        return family != null && NOT_A_STORE.contains(family.getFamilyId());
    }

    private static boolean holdsEnergy(SourceProbe.Unit unit) {
        // Checked before any key, so a unit in one of these families never offers energy even if
        // it reports energy_stored.
        if (isAggregate(unit)) return false;
        return unit.has("energy_stored") || unit.has("energy_capacity") || hasAny(unit, ENERGY_PCT);
    }

    private static final String[] ENERGY_PCT = {"energy_fill_pct"};

    private static Vessel readEnergy(SourceProbe.Unit unit) {
        // A bank that publishes only its percentage still has a position worth stating; imply the
        // level from a reported ceiling so the bar and sparkline have something to read.
        String pctKey = firstPresent(unit, ENERGY_PCT);
        // NaN marks an unreported stored amount. Example: a capacity of 100000 at 40 percent
        // implies a level of 40000; with no usable percentage or capacity, the level becomes 0.
        float level = unit.value("energy_stored", Float.NaN);
        float pct = pctKey.isEmpty() ? Float.NaN : unit.value(pctKey, Float.NaN);
        float capacity = unit.value("energy_capacity", 0);
        if (Float.isNaN(level)) {
            level = !Float.isNaN(pct) && !(capacity <= 0) ? capacity * pct / 100F : 0;
        }
        // The reverse case: a known level and percentage with no capacity imply the capacity.
        capacity = impliedCapacity(capacity, level, pct);
        if (Float.isNaN(pct)) pct = ratio(level, capacity);

        // History always comes from energy_stored, so a bank that reports only its percentage has
        // an empty series and no trend.
        float[] series = historyOf(unit, "energy_stored");
        float secondsPerSample = secondsPerSample(unit, "energy_stored");
        return new Vessel(
                Kind.ENERGY, true, "", level, capacity, pct, capacity > 0,
                -1, -1, unit.flag("powered"), false,
                0, List.of(), series, secondsPerSample
        );
    }

    /** Which substance a stock reading reports, from its {@code stock_level} series' metric type. */
    private static Kind stockKind(SourceProbe.Unit unit) {
        // Anything other than a fluid metric type, including a missing store, is read as items.
        TimeSeriesStore store = unit.store("stock_level");
        return store != null && store.getMetricType() == MetricType.FLUID_MB
                ? Kind.FLUID : Kind.ITEMS;
    }

    /** A configured set-point as a percentage of the range from min_level to stock_capacity. */
    private static float thresholdPct(SourceProbe.Unit unit, String key, boolean stock) {
        // Example: a min_level of 100, a stock_capacity of 1100 and a set-point of 600 give 50
        // percent. A span at or near zero returns -1, and results are clamped to 0–100.
        if (!stock || !unit.has(key)) return -1;
        float min = unit.value("min_level", 0);
        float span = unit.value("stock_capacity", 0) - min;
        if (span <= 1E-3F) return -1;
        return Math.max(0F, Math.min(100F, (unit.value(key, min) - min) * 100F / span));
    }

    private static float[] historyOf(SourceProbe.Unit unit, String key) {
        // Reads up to RATE_SAMPLES of the latest values; a missing key or store gives an empty
        // series.
        if (key == null || key.isEmpty()) return new float[0];
        var store = unit.store(key);
        return store == null ? new float[0] : store.getDataWindow(RATE_SAMPLES);
    }

    /** The series' sampling interval in seconds, so a per-sample rate can be stated per second. */
    private static float secondsPerSample(SourceProbe.Unit unit, String key) {
        // Ticks are converted at 20 per second, and the floor is one tick. Without a series the
        // interval is one second.
        var store = key == null || key.isEmpty() ? null : unit.store(key);
        return store == null ? Math.max(1, 20) / 20F
                : Math.max(0.05F, store.getSampleIntervalTicks() / 20F);
    }

    private static boolean hasAny(SourceProbe.Unit unit, String[] keys) {
        return !firstPresent(unit, keys).isEmpty();
    }

    /**
     * The empty string signals that no key is present, which callers test with isEmpty.
     */
    private static String firstPresent(SourceProbe.Unit unit, String[] keys) {
        for (String key : keys) {
            if (unit.has(key)) return key;
        }
        return "";
    }

    /** The reported capacity, or one implied by the level and percentage when none is reported. */
    private static float impliedCapacity(float capacity, float level, float pct) {
        // A reported capacity always wins. Percentages of 0.5 or less are refused because they
        // would blow up the estimate: a level of 10 at 0.1 percent would imply 10000.
        if (capacity > 0) return capacity;
        if (Float.isNaN(pct) || pct <= 0.5F || level <= 0) return capacity;
        return level * 100F / pct;
    }

    private static float ratio(float value, float capacity) {
        // Clamped at zero only, so an overfull reading can exceed 100.
        return capacity <= 0 ? 0 : Math.max(0F, value / capacity * 100F);
    }

    private static float sum(List<Item> items) {
        float total = 0;
        for (Item item : items) total += item.count();
        return total;
    }

    /** Turns a channel key suffix into a display name, dropping any namespace before ':'. */
    private static String pretty(String raw) {
        // Example: "create:andesite_alloy" becomes "create:andesite alloy", then "Andesite alloy".
        // A trailing colon leaves the whole spaced string in place, and a blank suffix gives
        // "Unknown".
        String spaced = raw.replace('_', ' ').trim();
        if (spaced.isEmpty()) return "Unknown";
        int colon = spaced.lastIndexOf(':');
        String path = colon >= 0 && colon + 1 < spaced.length() ? spaced.substring(colon + 1) : spaced;
        return Character.toUpperCase(path.charAt(0)) + path.substring(1).toLowerCase(Locale.ROOT);
    }
}
