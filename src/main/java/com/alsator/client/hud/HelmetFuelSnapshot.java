/*
 * Reads the fluid channels of a Statistics Display panel at a given position and condenses them
 * into a Snapshot for the helmet overlay: fuel entries per source, their total, the summed
 * capacity and the fuel kind holding the most millibuckets. read is the entry point and caches one
 * snapshot per position for 200 milliseconds. readUncached does the lookup: it groups channels by
 * sourceKey, splits capacity and metadata channels from fuel levels by name, and names each kind
 * with classify. The cache fields are static, so every caller shares the same cached result.
 */
package com.alsator.client.hud;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.data.MetricType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Fuel telemetry from a linked Statistics Display, normalized for the helmet overlay:
 * per-source fuel entries, total capacity, dominant kind and fill fraction.
 */
@OnlyIn(Dist.CLIENT)
public final class HelmetFuelSnapshot {

    /** Fuel families with their display name and accent color. */
    public enum FuelKind {
        /**
         * Declaration order matters: when two kinds tie on millibuckets, the earlier one here
         * becomes dominant.
         */
        DIESEL("Diesel", 0xFFFFC34D),
        GASOLINE("Gasoline", 0xFFFF8B47),
        BIODIESEL("Biodiesel", 0xFF7BE26B),
        ETHANOL("Ethanol", 0xFF6FE9FF),
        PLANT_OIL("Plant Oil", 0xFFB9E26B),
        FUEL("Fuel", 0xFFFFD27A),
        UNKNOWN("Reserve", 0xFFBFC5D2);

        public final String displayName;
        public final int color;

        FuelKind(String displayName, int color) {
            this.displayName = displayName;
            this.color = color;
        }
    }

    /**
     * One fuel source, with its display label, the largest level seen for it and its kind.
     */
    public static final class Entry {
        public final String label;
        public final float amountMb;
        public final FuelKind kind;

        public Entry(String label, float amountMb, FuelKind kind) {
            this.label = label;
            this.amountMb = amountMb;
            this.kind = kind;
        }
    }

    /**
     * linked means a panel position was given; panelPresent means a live panel block entity was
     * found there.
     */
    public static final class Snapshot {
        public final boolean linked;
        public final boolean panelPresent;
        public final List<Entry> entries;
        public final float totalMb;
        public final float totalCapacityMb;
        public final FuelKind dominantKind;

        Snapshot(
                boolean linked, boolean panelPresent, List<Entry> entries,
                float totalMb, float totalCapacityMb, FuelKind dominantKind
        ) {
            this.linked = linked;
            this.panelPresent = panelPresent;
            this.entries = entries;
            this.totalMb = totalMb;
            this.totalCapacityMb = totalCapacityMb;
            this.dominantKind = dominantKind;
        }

        /**
         * A linked panel that has only capacity or metadata channels reports no fuel.
         */
        public boolean hasFuel() {
            return panelPresent && !entries.isEmpty();
        }

        /**
         * A capacity of 0.5 or less gives 0, and overfill is capped: 1500 of 1000 gives 1.0, and
         * 250 of 1000 gives 0.25.
         */
        public float fillPct() {
            return totalCapacityMb > 0.5f ? Math.min(1.0f, totalMb / totalCapacityMb) : 0.0f;
        }
    }

    /**
     * Shared empty results returned by the early exits of readUncached.
     */
    private static final Snapshot EMPTY_UNLINKED = new Snapshot(
            false, false, List.of(), 0, 0, FuelKind.UNKNOWN);
    private static final Snapshot EMPTY_LINKED_NO_PANEL = new Snapshot(
            true, false, List.of(), 0, 0, FuelKind.UNKNOWN);

    /**
     * 200,000,000 nanoseconds, so an unchanged position is read uncached at most five times per
     * second.
     */
    private static final long READ_INTERVAL_NANOS = 200_000_000L;
    /**
     * Long.MIN_VALUE marks that no read has happened yet.
     */
    private static long cachedReadNanos = Long.MIN_VALUE;
    @Nullable private static BlockPos cachedPos;
    private static Snapshot cachedSnapshot = EMPTY_UNLINKED;

    private HelmetFuelSnapshot() {}

    public static Snapshot read(@Nullable BlockPos panelPos) {
        long now = System.nanoTime();
        // A changed position, including a change to or from null, always rebuilds; the same
        // position reuses the cache until the interval has passed.
        if (!Objects.equals(panelPos, cachedPos)) {
            // position changed — fresh read
        } else if (cachedReadNanos != Long.MIN_VALUE && now - cachedReadNanos < READ_INTERVAL_NANOS) {
            return cachedSnapshot;
        }
        Snapshot built = readUncached(panelPos);
        // The key is stored as an immutable copy so that a caller later mutating a MutableBlockPos
        // cannot shift the cache key.
        cachedPos = panelPos == null ? null : panelPos.immutable();
        cachedReadNanos = now;
        cachedSnapshot = built;
        return built;
    }

    private static Snapshot readUncached(@Nullable BlockPos panelPos) {
        if (panelPos == null) return EMPTY_UNLINKED;
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        if (level == null) return EMPTY_LINKED_NO_PANEL;
        // A missing level, an unloaded chunk, or a missing or removed panel all read as linked
        // with no panel.
        if (!level.isLoaded(panelPos)) return EMPTY_LINKED_NO_PANEL;
        BlockEntity blockEntity = level.getBlockEntity(panelPos);
        if (!(blockEntity instanceof StatsDisplayPanelBE panel) || panel.isRemoved()) {
            return EMPTY_LINKED_NO_PANEL;
        }

        // Largest value per source wins; metadata channels never become a fuel entry.
        LinkedHashMap<String, Float> latestById = new LinkedHashMap<>();
        Map<String, String> labelById = new HashMap<>();
        Map<String, FuelKind> kindById = new HashMap<>();
        Map<String, Float> capacityLatestBySource = new HashMap<>();
        for (StatsDisplayPanelBE.DataChannel channel : panel.getActiveChannels()) {
            // Only FLUID_MB channels count, and channels whose latest value is negative or
            // non-finite are ignored.
            if (channel == null || channel.getStore().getMetricType() != MetricType.FLUID_MB) continue;
            String id = channel.getId();
            String label = channel.getLabel();
            float value = channel.getStore().getLatestValue();
            if (!Float.isFinite(value) || value < 0.0f) continue;
            String sourceKey = sourceKey(id, label);
            // Capacity is tested first because capacity names also match the metadata test;
            // capacity values of 0 are kept.
            boolean isCapacity = looksLikeCapacityChannel(id) || looksLikeCapacityChannel(label);
            boolean isMetadata = looksLikeCapacityOrMeta(id) || looksLikeCapacityOrMeta(label);
            if (isCapacity) {
                Float prev = capacityLatestBySource.get(sourceKey);
                if (prev == null || value > prev) {
                    capacityLatestBySource.put(sourceKey, value);
                }
                continue;
            }
            // Fuel levels of 0.5 mB or less are dropped. Of several channels for one source only
            // the largest is kept, and its label (or its id when the label is empty) and its kind
            // come from that channel.
            if (isMetadata || value <= 0.5f) continue;
            Float prev = latestById.get(sourceKey);
            if (prev == null || value > prev) {
                latestById.put(sourceKey, value);
                labelById.put(sourceKey, label != null && !label.isEmpty() ? label : id);
                kindById.put(sourceKey, classify(id, label));
            }
        }

        List<Entry> leaves = new ArrayList<>();
        float total = 0.0f;
        int[] mbByKind = new int[FuelKind.values().length];
        for (Map.Entry<String, Float> e : latestById.entrySet()) {
            float v = e.getValue();
            FuelKind kind = kindById.getOrDefault(e.getKey(), FuelKind.UNKNOWN);
            leaves.add(new Entry(labelById.getOrDefault(e.getKey(), e.getKey()), v, kind));
            total += v;
            // Per-kind sums round each entry, so 0.6 and 0.7 count as 1 each; dominance uses these
            // integers, not total.
            mbByKind[kind.ordinal()] += Math.round(v);
        }
        float totalCapacity = 0.0f;
        for (float cap : capacityLatestBySource.values()) {
            totalCapacity += cap;
        }
        if (!leaves.isEmpty()) {
            // List.sort is stable, so equal amounts keep the first-seen order of the
            // LinkedHashMap.
            leaves.sort((a, b) -> Float.compare(b.amountMb, a.amountMb));
        }
        FuelKind dominant = FuelKind.UNKNOWN;
        int bestMb = -1;
        for (FuelKind kind : FuelKind.values()) {
            int mb = mbByKind[kind.ordinal()];
            // UNKNOWN never wins, and if no named kind has a positive rounded sum the dominant
            // kind falls back to UNKNOWN.
            if (kind == FuelKind.UNKNOWN) continue;
            if (mb > bestMb) {
                bestMb = mb;
                dominant = kind;
            }
        }
        if (bestMb <= 0) dominant = FuelKind.UNKNOWN;
        return new Snapshot(true, true, leaves, total, totalCapacity, dominant);
    }

    /** Whether the text names a fuel. */
    private static boolean matchesFuelText(String text) {
        if (text == null) return false;
        String lower = text.toLowerCase(Locale.ROOT);
        return lower.contains("reserve")
            || lower.contains("diesel")
            || lower.contains("gasoline")
            || lower.contains("biodiesel")
            || lower.contains("ethanol")
            || lower.contains("plantoil")
            || lower.contains("plant oil")
            || lower.contains("fuel_")
            || lower.contains("fuel ")
            || lower.contains("fuel-")
            || lower.endsWith("fuel");
    }

    /**
     * Metadata names (capacity, percentages, link state) that must not be treated as fuel levels.
     */
    private static boolean looksLikeCapacityOrMeta(String text) {
        if (text == null) return false;
        String lower = text.toLowerCase(Locale.ROOT);
        // Matching is by substring, so any name containing link or ending in % is treated as
        // metadata.
        return lower.contains("capacity")
            || lower.contains("fill %")
            || lower.contains("fill%")
            || lower.contains("fuel %")
            || lower.contains("fuel%")
            || lower.contains("mismatch")
            || lower.contains("link")
            || lower.endsWith("%");
    }

    private static boolean looksLikeCapacityChannel(String text) {
        if (text == null) return false;
        return text.toLowerCase(Locale.ROOT).contains("capacity");
    }

    private static String sourceKey(@Nullable String channelId, @Nullable String label) {
        // src_ ids collapse to the part before the next underscore, so src_3_diesel becomes src_3;
        // src_3 with no later underscore, or src__a with the underscore at index 4, stays whole.
        // Other ids key by themselves, then by label, then by a question mark.
        if (channelId != null && channelId.startsWith("src_")) {
            int us = channelId.indexOf('_', 4);
            return us > 4 ? channelId.substring(0, us) : channelId;
        }
        if (channelId != null && !channelId.isEmpty()) {
            return channelId;
        }
        return label != null && !label.isEmpty() ? label : "?";
    }

    private static FuelKind classify(String channelId, String label) {
        String probe = ((channelId != null ? channelId : "")
            + " "
            + (label != null ? label : ""))
            .toLowerCase(Locale.ROOT);
        // biodiesel is checked before diesel because the word contains diesel and would otherwise
        // classify as DIESEL.
        if (probe.contains("biodiesel")) return FuelKind.BIODIESEL;
        if (probe.contains("diesel")) return FuelKind.DIESEL;
        if (probe.contains("gasoline")) return FuelKind.GASOLINE;
        if (probe.contains("ethanol")) return FuelKind.ETHANOL;
        if (probe.contains("plant oil") || probe.contains("plantoil")) return FuelKind.PLANT_OIL;
        if (probe.contains("fuel")) return FuelKind.FUEL;
        return FuelKind.UNKNOWN;
    }

}
