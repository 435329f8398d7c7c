/*
 * Turns a display panel's data channels into flat signal rows, then groups, filters and ranks
 * them, and derives windowed statistics, a trend regime, threshold crossings, alert proximity and
 * suggested alert fences. `of` walks the channel map in its own order, skips channels without
 * samples, and resolves each channel's owning source through the id prefix and SourceNames.
 * Statistics flow through `stats` or `window` into `cachedWindow`, which snapshots samples per
 * store and window length under one lock and refreshes when the store revision or interval
 * changes. `describe` computes percentiles and drift, and `classify` picks the regime. The
 * remaining helpers format times, values and rates.
 */
package com.alsator.statsmk3.page;

import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;
import com.alsator.data.TimeSeriesStore;
import com.alsator.statsmk3.ui.Text;
import com.alsator.statsmk3.ui.Tokens;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Builds and analyses the signal rows derived from a panel's store-backed
 * channels: one flattened signal per channel, recent statistics from its
 * sample store, alert state, and threshold proximity.
 */
@OnlyIn(Dist.CLIENT)
public final class Signals {
    /** Sample window lengths in seconds: last minute, last five minutes, and whole history. */
    public static final int[] WINDOWS = {60, 300, 0};
    /** Matching compact labels for WINDOWS. */
    public static final String[] WINDOW_LABELS = {"1m", "5m", "All"};
    /** Zero selects the full available sample history. */
    public static final int FULL_WINDOW = 0;
    /** A signal is stale after this many missed write intervals. */
    public static final int STALE_INTERVALS = 5;
    /**
     * Title for signals that have no owning group. `grouped` matches it by title text, so any
     * group whose title equals this string sorts last, including a source labelled with it.
     */
    public static final String DIRECT_GROUP = "Direct signals";

    /** Display semantics derived from MetricType, not source or colour. */
    public enum Kind {
        /**
         * Constant order is display order: `rank` and `grouped` by KIND both use the ordinal, so
         * reordering these constants reorders every list.
         */
        LOAD("Load", "%"), RATE("Rate", "/t"), SPEED("Speed", "rpm"),
        AMOUNT("Amount", "n"), STATE("State", "on"), OTHER("Value", "?");
        private final String title, glyph;
        Kind(String title, String glyph) { this.title = title; this.glyph = glyph; }
        public String title() { return title; }
        public String glyph() { return glyph; }
    }

    /** Direction in the recent sample window. */
    public enum Regime {
        NO_DATA("No signal"), STALE("Stale"), STEADY("Steady"),
        RISING("Rising"), FALLING("Falling"), SWINGING("Swinging");
        private final String word;
        Regime(String word) { this.word = word; }
        public String word() { return word; }
    }

    /** A lightweight view over one store-backed channel. Values are not copied
     * until a consumer asks for summary statistics or samples. */
    public static final class Signal {
        public final StatsDisplayPanelBE.DataChannel channel;
        public final String id, sourceId, group, name, unit;
        public final MetricType type;
        public final Kind kind;
        public final BlockPos pos;
        public final int series, index;

        /**
         * Nulls become empty strings, and a null type becomes GENERIC, so consumers can call
         * string methods on every field without checks.
         */
        Signal(StatsDisplayPanelBE.DataChannel channel, String sourceId,
                String group, String name, MetricType type, BlockPos pos, int index) {
            this.channel = channel; this.id = channel == null ? "" : channel.getId();
            this.sourceId = sourceId == null ? "" : sourceId;
            this.group = group == null ? "" : group; this.name = name == null ? "" : name;
            this.type = type == null ? MetricType.GENERIC : type;
            this.unit = this.type.getUnit() == null ? "" : this.type.getUnit();
            this.kind = kindOf(this.type); this.pos = pos;
            this.series = Tokens.seriesFor(id); this.index = index;
        }
        public TimeSeriesStore store() { return channel == null ? null : channel.getStore(); }
        public int sampleCount() { return store() == null ? 0 : store().getSampleCount(); }
        public float value() { return store() == null ? 0f : store().getLatestValue(); }
        /** Seconds represented by one stored sample. */
        public float interval() {
            // Ticks become seconds at 20 ticks per second with at least one tick. For example, 10
            // ticks gives 0.5 s, 0 ticks gives 0.05 s, and a missing store gives 1 s.
            return store() == null ? 1f : Math.max(1, store().getSampleIntervalTicks()) / 20f;
        }
        public boolean armed() { return channel != null && channel.isAlertEnabled(); }
        /**
         * An alert counts as firing only while it is also enabled, so a triggered flag left on a
         * disabled alert is ignored.
         */
        public boolean firing() { return channel != null && channel.isAlertEnabled() && channel.isAlertTriggered(); }
        public float threshold() { return channel == null ? 0f : channel.getAlertThreshold(); }
        /**
         * With no channel this defaults to an "above" alert.
         */
        public boolean above() { return channel == null || channel.isAlertAbove(); }
        /** True when no sample arrived within STALE_INTERVALS sample intervals of the given tick. */
        public boolean stale(long now) {
            TimeSeriesStore s = store();
            // Unknown cases count as fresh: no store, a non-positive tick, no samples, or no
            // recorded last tick.
            if (s == null || now <= 0 || s.getSampleCount() == 0) return false;
            long last = s.getLastSampleTick(); if (last <= 0) return false;
            // Example: with a 20-tick interval, the signal turns stale once more than 100 ticks
            // have passed since the last sample.
            return now - last > (long) STALE_INTERVALS * Math.max(1, s.getSampleIntervalTicks());
        }
        public String full() { return group.isEmpty() ? name : group + " / " + name; }
        public String tag() { return unit.isEmpty() ? kind.glyph() : unit; }
    }

    /**
     * The title and position come from the first signal placed into the group.
     */
    public static final class Group {
        public final String title;
        public final BlockPos pos;
        public final List<Signal> signals = new ArrayList<>();
        Group(String title, BlockPos pos) { this.title = title; this.pos = pos; }
    }

    /** Consumer grouping mode: by physical machine, or by signal kind. */
    public enum By { MACHINE, KIND }

    /** Read the block entity's current store-backed channels in stable order. */
    public static List<Signal> of(StatsDisplayPanelBE be) {
        List<Signal> out = new ArrayList<>();
        if (be == null) return out;
        Map<String, StatsDisplayPanelBE.DataChannel> channels = safeChannels(be);
        Map<String, SourceConfig> sources = safeRegistry(be);
        int index = 0;
        // `index` advances only for kept channels, so it records order among the rows actually
        // returned, and `rank` uses it as the tiebreaker.
        for (Map.Entry<String, StatsDisplayPanelBE.DataChannel> entry : channels.entrySet()) {
            StatsDisplayPanelBE.DataChannel ch = entry.getValue();
            if (ch == null || ch.getStore() == null || ch.getStore().getSampleCount() == 0) continue;
            SourceConfig src = sources.get(sourceIdOf(entry.getKey()));
            // Ambiguity is judged against every registered source, including sources whose
            // channels were skipped for having no samples.
            boolean collision = SourceNames.ambiguous(sources.values(), src);
            Signal sig = signal(ch, src, collision, index++);
            out.add(sig);
        }
        return out;
    }

    /** Build one signal from a channel entry and its owning source. */
    public static Signal signal(StatsDisplayPanelBE.DataChannel ch, SourceConfig src, boolean collision, int index) {
        // Without a source the group stays empty, which puts the signal in the direct group. The
        // collision flag makes the label carry the source position.
        String group = src == null ? "" : SourceNames.label(src, false, collision);
        String name = signalName(ch, src, group);
        // `ch` must be non-null here: its id supplies the source id when no source config was
        // found.
        return new Signal(ch, src == null ? sourceIdOf(ch.getId()) : src.getSourceId(),
                group, name, ch.getStore() == null ? null : ch.getStore().getMetricType(),
                src == null ? null : src.getSourcePos(), index);
    }

    /** Channel label (or prettified id) with group, source type and user label prefixes removed. */
    static String signalName(StatsDisplayPanelBE.DataChannel ch, SourceConfig src, String group) {
        // Example: a label "Mixer Speed" in group "Mixer" becomes "Speed". The group, then the
        // source type, then the user label are each stripped as a leading prefix, and the result
        // falls back to the prettified id if nothing is left.
        String rawName = ch == null ? "" : ch.getLabel();
        if (rawName == null || rawName.isEmpty()) rawName = prettyMetric(ch == null ? "" : ch.getId());
        String name = stripPrefix(rawName, group);
        if (src != null) name = stripPrefix(stripPrefix(name, src.getSourceType()), src.getUserLabel());
        if (name.isEmpty()) name = prettyMetric(ch == null ? "" : ch.getId());
        return name;
    }

    /**
     * Avoid source-prefixed names while preserving names that merely contain
     * a source word somewhere inside them.
     */
    private static String stripPrefix(String value, String prefix) {
        // Only a strictly longer value can be stripped, so a value equal to the prefix is returned
        // unchanged.
        if (value == null || prefix == null || prefix.isEmpty() || value.length() <= prefix.length()) {
            return value == null ? "" : value;
        }
        // The match is case-insensitive and only at the start. For example, "Fan Speed" with
        // prefix "fan" gives "Speed".
        if (!value.regionMatches(true, 0, prefix, 0, prefix.length())) return value;
        String rest = value.substring(prefix.length()).trim();
        return rest.isEmpty() ? value : rest;
    }

    static String prettyMetric(String id) {
        if (id == null || id.isEmpty()) return "Signal";
        // Example: "src_mixer_auto_rpm_value" keeps the part after the six-character "_auto_",
        // giving "rpm value", then "Rpm value". An id without the marker is prettified whole.
        int auto = id.indexOf("_auto_");
        String s = auto >= 0 ? id.substring(auto + 6) : id;
        s = s.replace('_', ' ').trim();
        return s.isEmpty() ? "Signal" : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Current auto ids are src_&lt;sourceId&gt;_auto_&lt;suffix&gt;. */
    public static String sourceIdOf(String channelId) {
        // Example: "src_mixer_auto_rpm" has "_auto_" at 9, giving "mixer". Requiring a position
        // beyond 4 rejects an empty source id, and any other form returns the whole channel id.
        if (channelId != null && channelId.startsWith("src_")) {
            int auto = channelId.indexOf("_auto_");
            if (auto > 4) return channelId.substring(4, auto);
        }
        return channelId == null ? "" : channelId;
    }

    private static Map<String, StatsDisplayPanelBE.DataChannel> safeChannels(StatsDisplayPanelBE be) {
        // A failing or null channel map becomes an empty one, so `of` returns an empty list. A
        // non-null map is used as returned, not copied.
        try { Map<String, StatsDisplayPanelBE.DataChannel> m = be.getAllChannels(); return m == null ? new LinkedHashMap<>() : m; }
        catch (RuntimeException ignored) { return new LinkedHashMap<>(); }
    }

    /** Never null; falls back to an empty map when the registry is unavailable. */
    private static Map<String, SourceConfig> safeRegistry(StatsDisplayPanelBE be) {
        try { LinkedHashMap<String, SourceConfig> m = be.getSourceRegistry(); return m == null ? new LinkedHashMap<>() : m; }
        catch (RuntimeException ignored) { return new LinkedHashMap<>(); }
    }

    /** Group signals by source machine or by kind; direct signals sort last when grouped by machine. */
    public static List<Group> grouped(List<Signal> signals, By by) {
        // An empty map is built first but ignored when the input is null; a fresh empty list is
        // returned instead.
        Map<String, Group> groups = new LinkedHashMap<>();
        if (signals == null) return new ArrayList<>();
        if (by == By.KIND) {
            // The outer loop runs over kinds, so groups appear in Kind order, while signals within
            // a kind keep their input order and are not re-ranked.
            for (Kind kind : Kind.values()) for (Signal s : signals) {
                if (s.kind == kind) groups.computeIfAbsent(kind.name(), k -> new Group(kind.title(), null)).signals.add(s);
            }
        } else {
            // Grouped signals are keyed by source id. Every ungrouped signal shares the key "", so
            // they merge into a single direct group.
            for (Signal s : signals) groups.computeIfAbsent(s.group.isEmpty() ? "" : s.sourceId,
                    k -> new Group(s.group.isEmpty() ? DIRECT_GROUP : s.group, s.pos)).signals.add(s);
            for (Group g : groups.values()) g.signals.sort(rank());
            List<Group> ordered = new ArrayList<>(groups.values());
            // The sort is stable, so named groups keep their first-appearance order and only the
            // direct group moves to the end.
            ordered.sort(Comparator.comparingInt(g -> DIRECT_GROUP.equals(g.title) ? 1 : 0));
            return ordered;
        }
        return new ArrayList<>(groups.values());
    }

    /** Stable by-kind order: load, rate, speed, amount, state, other. */
    public static Comparator<Signal> rank() {
        // Ties in kind fall back to `index`, the original read order from `of`.
        return Comparator.comparingInt((Signal s) -> s.kind.ordinal()).thenComparingInt(s -> s.index);
    }

    /** Case-insensitive filter over name, group, unit, and kind title. */
    public static List<Signal> filter(List<Signal> signals, String query) {
        List<Signal> out = new ArrayList<>(); if (signals == null) return out;
        // The query is trimmed and lower-cased with the root locale. A blank query returns a copy
        // of the whole list.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return new ArrayList<>(signals);
        for (Signal s : signals) {
            if (s.name.toLowerCase(Locale.ROOT).contains(q)
                    || s.group.toLowerCase(Locale.ROOT).contains(q)
                    || s.unit.toLowerCase(Locale.ROOT).contains(q)
                    || s.kind.title().toLowerCase(Locale.ROOT).contains(q)) out.add(s);
        }
        return out;
    }

    public static Signal byId(List<Signal> signals, String id) {
        if (signals == null || id == null || id.isEmpty()) return null;
        // Ids are matched exactly, and the first match wins.
        for (Signal s : signals) if (s.id.equals(id)) return s; return null;
    }

    /** Classify a typed metric into the six display families. */
    public static Kind kindOf(MetricType type) {
        // Types not listed here, including GENERIC, fall through to OTHER.
        if (type == null) return Kind.OTHER;
        return switch (type) {
            case STRESS_PERCENT, FILL_LEVEL, EFFICIENCY_SCORE -> Kind.LOAD;
            case FLUID_MB_PER_TICK, ITEMS_PER_SEC, ITEMS_PER_MIN, ITEMS_PER_HR,
                    ENERGY_FE_PER_TICK, WATER_SUPPLY -> Kind.RATE;
            case RPM, VELOCITY, ANGLE_DEGREES -> Kind.SPEED;
            case ENERGY_FE, FLUID_MB, ITEM_COUNT, BURN_TIME, ENDURANCE_TICKS,
                    STRESS_SU -> Kind.AMOUNT;
            case BOOLEAN_FLAG, REDSTONE_POWER, ENGINE_COUNT, HEAT_LEVEL -> Kind.STATE;
            default -> Kind.OTHER;
        };
    }

    /** Bounded summary statistics for the currently selected window. */
    public static final class Stats {
        /**
         * `seconds` is the time span covered, `drift` is the last sample minus the first, and
         * `perMinute` is drift scaled to one minute.
         */
        public int count; public float lo, hi, latest, median, p10, p90, drift, perMinute, seconds;
        public Regime regime = Regime.NO_DATA;
        public float spread() { return Math.max(0f, p90 - p10); }
        public boolean usable() { return count > 0; }
    }

    /** Pure statistical core over a sample array in chronological order. */
    public static Stats describe(float[] samples, float intervalSeconds, boolean stale) {
        // An empty window yields count 0, so `usable` is false, and only the regime reflects
        // staleness.
        Stats s = new Stats(); if (samples == null || samples.length == 0) { s.regime = stale ? Regime.STALE : Regime.NO_DATA; return s; }
        // The span counts gaps between samples, with the interval floored at 0.05 s. For example,
        // 61 samples at 1 s give 60 s.
        s.count = samples.length; s.latest = samples[samples.length - 1]; s.seconds = Math.max(0, (samples.length - 1) * Math.max(0.05f, intervalSeconds));
        // A clone is sorted so that `samples` keeps chronological order for `latest` and `drift`.
        float[] sorted = samples.clone(); Arrays.sort(sorted);
        s.lo = sorted[0]; s.hi = sorted[sorted.length - 1]; s.median = percentile(sorted, 0.5f);
        s.p10 = percentile(sorted, 0.10f); s.p90 = percentile(sorted, 0.90f);
        s.drift = samples[samples.length - 1] - samples[0];
        // Example: a drift of 6 over 60 s gives 6 per minute. Spans near zero report 0 to avoid
        // dividing by zero.
        s.perMinute = s.seconds <= 0.001f ? 0f : s.drift / s.seconds * 60f;
        s.regime = classify(s, stale); return s;
    }

    private static Regime classify(Stats s, boolean stale) {
        // Staleness overrides everything else, and fewer than four samples are always called
        // steady.
        if (stale) return Regime.STALE; if (s.count == 0) return Regime.NO_DATA; if (s.count < 4) return Regime.STEADY;
        // Example: median 100, p10 98, p90 102 give spread 4, magnitude 100 and deadband max(3, 2)
        // = 3. A drift of 5 is RISING; a drift of 2 is STEADY because 4 is not over 10. With
        // spread 20 the deadband is 15, so a drift of 10 gives SWINGING.
        float spread = s.spread(); float magnitude = Math.max(Math.max(Math.abs(s.median), spread), 0.0001f);
        float deadband = Math.max(spread * 0.75f, magnitude * 0.02f);
        if (Math.abs(s.drift) > deadband) return s.drift > 0 ? Regime.RISING : Regime.FALLING;
        return spread > magnitude * 0.10f ? Regime.SWINGING : Regime.STEADY;
    }

    /** Linear percentile over an already sorted array. */
    static float percentile(float[] sorted, float part) {
        if (sorted.length == 0) return 0f; if (sorted.length == 1) return sorted[0];
        // The part is clamped to 0..1 and interpolated between neighbours. Example: [1,2,3,4,5] at
        // 0.9 gives index 3.6, so 4 + 0.6 = 4.6.
        float index = Math.max(0f, Math.min(1f, part)) * (sorted.length - 1);
        int lower = (int) Math.floor(index), upper = Math.min(sorted.length - 1, lower + 1);
        return sorted[lower] + (sorted[upper] - sorted[lower]) * (index - lower);
    }

    /** Window-scoped statistics for a signal. A stale signal reports its last statistics with the STALE regime. */
    public static Stats stats(Signal signal, int windowSeconds, long now) {
        // With no signal or store, an empty NO_DATA Stats is returned and nothing is cached.
        if (signal == null || signal.store() == null) return new Stats();
        // The returned Stats objects are shared cache entries, so changing one changes what later
        // callers see until the snapshot refreshes.
        CachedWindow cached = cachedWindow(signal, windowSeconds); if (!signal.stale(now)) {
            if (cached.normal == null) cached.normal = describe(cached.samples, cached.interval, false);
            return cached.normal;
        }
        // The stale variant is a copy, so setting its regime leaves the cached normal result
        // intact.
        if (cached.stale == null) {
            cached.stale = copyOf(cached.normal == null ? describe(cached.samples, cached.interval, false) : cached.normal);
            cached.stale.regime = Regime.STALE;
        }
        return cached.stale;
    }

    /** Raw samples for charts and crossing counts. The returned array is shared with the cache. */
    public static float[] window(Signal signal, int windowSeconds) {
        // An empty window gets a new empty array that is not cached.
        if (signal == null || signal.store() == null || signal.store().getSampleCount() == 0) return new float[0];
        return cachedWindow(signal, windowSeconds).samples;
    }

    // Per-store sample snapshots keyed by window length, refreshed when the store
    // revision or sample interval changes. Weak keys let dropped stores be collected.
    private static final Map<TimeSeriesStore, Map<Integer, CachedWindow>> WINDOW_CACHE =
            new WeakHashMap<>();
    /**
     * A NaN interval never bit-matches an `interval()` result, which is at least 0.05, so a new
     * entry is always filled on first use.
     */
    private static final class CachedWindow { long revision = Long.MIN_VALUE; float interval = Float.NaN;
            float[] samples = new float[0]; Stats normal, stale; }
    private static CachedWindow cachedWindow(Signal signal, int windowSeconds) {
        // The lock covers lookup, refresh and copy, because WeakHashMap is not thread-safe.
        TimeSeriesStore store = signal.store(); synchronized (WINDOW_CACHE) {
            CachedWindow cached = WINDOW_CACHE.computeIfAbsent(store, ignored -> new LinkedHashMap<>())
                    .computeIfAbsent(windowSeconds, ignored -> new CachedWindow());
            long revision = store.getRevision(); float interval = signal.interval();
            if (cached.revision != revision || Float.floatToIntBits(cached.interval) != Float.floatToIntBits(interval)) {
                // The full window takes every stored sample. Other windows ask the store how many
                // samples cover that many seconds.
                int count = windowSeconds <= FULL_WINDOW ? store.getSampleCount() : store.getSampleCountForSeconds(windowSeconds);
                // A new array is allocated on every refresh, so arrays already handed out by
                // `window` keep their old contents.
                cached.samples = new float[count]; store.copyRecent(cached.samples, count);
                // Clearing both derived results forces `stats` to recompute them from the new
                // samples.
                cached.revision = revision; cached.interval = interval; cached.normal = null; cached.stale = null;
            }
            return cached;
        }
    }
    private static Stats copyOf(Stats source) { Stats copy = new Stats(); copy.count = source.count;
        copy.lo = source.lo; copy.hi = source.hi; copy.latest = source.latest; copy.median = source.median;
        copy.p10 = source.p10; copy.p90 = source.p90; copy.drift = source.drift;
        copy.perMinute = source.perMinute; copy.seconds = source.seconds; copy.regime = source.regime; return copy; }

    /** Count entries into the active side of a threshold across the sample history. */
    public static int crossings(float[] samples, float threshold, boolean above) {
        if (samples == null || samples.length < 2) return 0;
        // A window that starts on the active side counts as one entry, and a value equal to the
        // threshold counts as active either way. Example: above 10 over [12,8,11,11,5,10] gives 3.
        int count = 0; boolean active = above ? samples[0] >= threshold : samples[0] <= threshold;
        if (active) count++;
        for (int i = 1; i < samples.length; i++) {
            boolean now = above ? samples[i] >= threshold : samples[i] <= threshold;
            if (now && !active) count++; active = now;
        }
        return count;
    }

    /** 0 = outside the nearest quartile-span approach; 1 = already on the alarm side. */
    public static float proximity(Signal signal, Stats stats) {
        if (signal == null || stats == null || !stats.usable() || !signal.armed()) return 0f;
        // The distance is positive while the value is on the safe side of the threshold.
        float distance = signal.above() ? signal.threshold() - stats.latest : stats.latest - signal.threshold();
        if (distance <= 0f) return 1f;
        // The span is the p10–p90 spread, floored at 5% of the threshold and at 0.001. Example:
        // above 100, latest 90, spread 4 gives span 5, so 1 − 10/15 ≈ 0.33; at latest 80 the
        // result clamps to 0.
        float span = Math.max(Math.max(stats.spread(), Math.abs(signal.threshold()) * 0.05f), 0.001f);
        return Math.max(0f, Math.min(1f, 1f - distance / (span * 3f)));
    }

    /** Suggest an above/below fence outside the p10-p90 band, with a small minimum margin for flat signals. */
    public static float suggest(Stats stats, boolean above) {
        if (stats == null || !stats.usable()) return 0f;
        // Example: p10 98, p90 102, median 100 give margin max(1.4, 5) = 5, so 107 above or 93
        // below. A flat zero signal gets the 0.5 minimum.
        float margin = Math.max(stats.spread() * 0.35f, Math.max(Math.abs(stats.median) * 0.05f, 0.5f));
        return above ? stats.p90 + margin : stats.p10 - margin;
    }

    /** Compact relative time. */
    public static String ago(float seconds) {
        // Seconds are rounded first, so 59.6 shows as "1m". 125 gives "2m 5s", and hours always
        // include minutes, as in 3600 giving "1h 0m".
        int s = Math.max(0, Math.round(seconds)); if (s < 60) return s + "s";
        if (s < 3600) { int m = s / 60, r = s % 60; return r == 0 ? m + "m" : m + "m " + r + "s"; }
        return s / 3600 + "h " + (s % 3600) / 60 + "m";
    }

    /** Format a value with a unit. Percent has no space. */
    public static String withUnit(float value, String unit) {
        if (unit == null || unit.isEmpty()) return Text.value(value);
        return "%".equals(unit) ? Text.value(value) + "%" : Text.value(value) + " " + unit;
    }

    /** Signed per-minute rate, switched to per second for large magnitudes. */
    public static String rate(float perMinute, String unit) {
        // Example: 1200 per minute shows as 20 per second with one decimal, 10–600 uses no
        // decimals, and smaller rates use two. `unit` must be non-null here.
        float magnitude = Math.abs(perMinute); if (magnitude < 0.005f) return "flat";
        if (magnitude >= 600f) return Text.delta(perMinute / 60f, 1) + (unit.isEmpty() ? "" : " " + unit) + "/s";
        return Text.delta(perMinute, magnitude >= 10f ? 0 : 2) + (unit.isEmpty() ? "" : " " + unit) + "/min";
    }
}
