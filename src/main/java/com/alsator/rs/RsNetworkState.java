/*
 * Keeps a Refined Storage network's latest scalar readings plus WindowedTrend histories for total
 * items, energy and up to MAX_ROWS items. On the server, ingest updates this state from each read,
 * and save and load persist it. saveSync packs the scalars, sorted per-item rows and plot series
 * for one focused item into a sync tag. loadSync builds a separate instance whose rows, focus and
 * total series come from that tag while its tracks stay empty, so the server side uses tracks and
 * the client side uses rows.
 */
package com.alsator.rs;

import com.alsator.compat.RefinedStorageCompatHelper;
import com.alsator.data.WindowedTrend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

public final class RsNetworkState {

    /**
     * Most item tracks kept at once. pruneToLimit keeps the largest amounts.
     */
    public static final int MAX_ROWS = 24;

    /**
     * An item missing from reads for longer than this many ticks since it was last listed loses
     * its track.
     */
    private static final long EMPTY_ROW_TTL_TICKS = 24_000L;

    /**
     * History for one item. lastNonZeroTick is set whenever the item is listed in a read, whatever
     * its amount.
     */
    public static final class Track {
        private final String itemId;
        private WindowedTrend trend = new WindowedTrend();
        private long amount;
        private long lastNonZeroTick;

        Track(String itemId) {
            this.itemId = itemId;
        }

        public String itemId() {
            return itemId;
        }

        public long amount() {
            return amount;
        }

        public WindowedTrend trend() {
            return trend;
        }
    }

    /**
     * Synced view of one item. The arrays are indexed by Window ordinal, and a short array makes
     * the accessors return 0 instead of throwing.
     */
    public record Row(String itemId, long amount, long[] delta, float[] spread, int[] coverage,
                      float[][] series) {

        /**
         * Shared empty value, for which hasSeries is false.
         */
        public static final float[][] NO_SERIES = new float[0][];

        public long deltaFor(WindowedTrend.Window w) {
            return delta.length > w.ordinal() ? delta[w.ordinal()] : 0L;
        }

        public float spreadFor(WindowedTrend.Window w) {
            return spread.length > w.ordinal() ? spread[w.ordinal()] : 0f;
        }

        public int coverageFor(WindowedTrend.Window w) {
            return coverage.length > w.ordinal() ? coverage[w.ordinal()] : 0;
        }

        /**
         * Only the focused item's row carries one plot series per window.
         */
        public boolean hasSeries() {
            return series.length == WindowedTrend.Window.values().length;
        }

        public float[] seriesFor(WindowedTrend.Window w) {
            return hasSeries() ? series[w.ordinal()] : new float[0];
        }
    }

    private final Map<String, Track> tracks = new LinkedHashMap<>();
    private WindowedTrend totalTrend = new WindowedTrend();
    private WindowedTrend energyTrend = new WindowedTrend();

    private boolean online;
    private long itemsStored;
    /**
     * -1 means no capacity is known, which makes hasCapacity false and fillPercent -1.
     */
    private long itemCapacity = -1L;
    private long fluidsStored;
    private int itemTypes;
    private int fluidTypes;
    private long energyStored;
    private long energyCapacity;
    private int patternCount;
    private int storageCount;
    private long lastReadTick;

    private final List<Row> rows = new ArrayList<>();
    private String focusedItemId = "";

    public void ingest(RefinedStorageCompatHelper.NetworkRead read, long gameTime) {
        this.online = read.online();
        this.itemsStored = read.itemsStored();
        this.itemCapacity = read.itemCapacity();
        this.fluidsStored = read.fluidsStored();
        this.itemTypes = read.itemTypes();
        this.fluidTypes = read.fluidTypes();
        this.energyStored = read.energyStored();
        this.energyCapacity = read.energyCapacity();
        this.patternCount = read.patternCount();
        this.storageCount = read.storageCount();
        this.lastReadTick = gameTime;

        totalTrend.record(read.itemsStored(), gameTime);
        energyTrend.record(read.energyStored(), gameTime);

        Map<String, Long> seen = new LinkedHashMap<>();
        for (RefinedStorageCompatHelper.Entry entry : read.items()) {
            // If an id appears twice in a read, the later amount wins.
            seen.put(entry.id(), entry.amount());
        }
        for (Map.Entry<String, Long> entry : seen.entrySet()) {
            // New ids are added in order of first appearance, which the LinkedHashMap keeps.
            Track track = tracks.computeIfAbsent(entry.getKey(), Track::new);
            track.amount = entry.getValue();
            track.lastNonZeroTick = gameTime;
            track.trend.record(entry.getValue(), gameTime);
        }

        // Items absent from this read are recorded as 0 each time, so their trends show the drop.
        // They are removed only after the TTL: an item last listed at tick 1000 is removed at the
        // first read after tick 25000.
        tracks.entrySet().removeIf(e -> {
            Track track = e.getValue();
            if (seen.containsKey(e.getKey())) {
                return false;
            }
            track.amount = 0L;
            track.trend.record(0L, gameTime);
            return gameTime - track.lastNonZeroTick > EMPTY_ROW_TTL_TICKS;
        });
        pruneToLimit();
    }

    private void pruneToLimit() {
        if (tracks.size() <= MAX_ROWS) {
            return;
        }
        List<Track> drop = new ArrayList<>(tracks.values());
        // Sorted by amount, largest first, and everything past index 24 is dropped. List.sort is
        // stable, so among equal amounts the earlier-inserted tracks survive.
        drop.sort(Comparator.comparingLong(Track::amount).reversed());
        for (int i = MAX_ROWS; i < drop.size(); i++) {
            tracks.remove(drop.get(i).itemId);
        }
    }

    /**
     * Only the online flag and tick change, so the last readings stay visible.
     */
    public void markOffline(long gameTime) {
        this.online = false;
        this.lastReadTick = gameTime;
    }

    public boolean online() {
        return online;
    }

    public long itemsStored() {
        return itemsStored;
    }

    public long itemCapacity() {
        return itemCapacity;
    }

    public boolean hasCapacity() {
        return itemCapacity > 0;
    }

    public float fillPercent() {
        // Percent of capacity used: 500 of 2000 gives 25.0. Without a capacity the result is -1.
        return hasCapacity() ? (float) ((itemsStored * 100.0) / itemCapacity) : -1f;
    }

    public long fluidsStored() {
        return fluidsStored;
    }

    public int itemTypes() {
        return itemTypes;
    }

    public int fluidTypes() {
        return fluidTypes;
    }

    public long energyStored() {
        return energyStored;
    }

    public long energyCapacity() {
        return energyCapacity;
    }

    public float energyPercent() {
        return energyCapacity > 0 ? (float) ((energyStored * 100.0) / energyCapacity) : -1f;
    }

    public int patternCount() {
        return patternCount;
    }

    public int storageCount() {
        return storageCount;
    }

    public long lastReadTick() {
        return lastReadTick;
    }

    public WindowedTrend totalTrend() {
        return totalTrend;
    }

    public WindowedTrend energyTrend() {
        return energyTrend;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, Track> tracks() {
        return tracks;
    }

    public List<Row> rows() {
        return rows;
    }

    public String focusedItemId() {
        return focusedItemId;
    }

    public Row row(String itemId) {
        for (Row row : rows) {
            if (row.itemId().equals(itemId)) {
                return row;
            }
        }
        return null;
    }

    public CompoundTag save() {
        CompoundTag tag = writeScalars();
        tag.put("Total", totalTrend.save());
        tag.put("Energy", energyTrend.save());
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (Track track : tracks.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Id", track.itemId);
            entry.putLong("Amount", track.amount);
            entry.putLong("Seen", track.lastNonZeroTick);
            entry.put("Trend", track.trend.save());
            list.add(entry);
        }
        tag.put("Tracks", list);
        return tag;
    }

    public static RsNetworkState load(CompoundTag tag) {
        RsNetworkState state = new RsNetworkState();
        if (tag == null) {
            return state;
        }
        state.readScalars(tag);
        net.minecraft.nbt.ListTag list = tag.getList("Tracks", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            String itemId = entry.getString("Id");
            // Entries without an id are skipped.
            if (itemId.isEmpty()) {
                continue;
            }
            Track track = new Track(itemId);
            track.amount = entry.getLong("Amount");
            track.lastNonZeroTick = entry.getLong("Seen");
            // The saved trend replaces the fresh one, so each window keeps its own series and last tick.
            track.trend = WindowedTrend.load(entry.getCompound("Trend"));
            state.tracks.put(itemId, track);
        }
        state.totalTrend = WindowedTrend.load(tag.getCompound("Total"));
        state.energyTrend = WindowedTrend.load(tag.getCompound("Energy"));
        return state;
    }

    public CompoundTag saveSync(String focusedItemId) {
        CompoundTag tag = writeScalars();
        // A null focus is stored as an empty string.
        tag.putString("Focus", focusedItemId == null ? "" : focusedItemId);
        tag.put("TotalSeries", seriesTag(totalTrend));

        List<Track> ordered = new ArrayList<>(tracks.values());
        // Rows go out sorted by amount, largest first, and loadSync keeps that order.
        ordered.sort(Comparator.comparingLong(Track::amount).reversed());
        net.minecraft.nbt.ListTag rowList = new net.minecraft.nbt.ListTag();
        for (Track track : ordered) {
            CompoundTag row = new CompoundTag();
            row.putString("Id", track.itemId);
            row.putLong("N", track.amount);
            WindowedTrend.Window[] windows = WindowedTrend.Window.values();
            long[] delta = new long[windows.length];
            float[] spread = new float[windows.length];
            int[] coverage = new int[windows.length];
            for (int i = 0; i < windows.length; i++) {
                delta[i] = track.trend.delta(windows[i]);
                spread[i] = (float) track.trend.stdDev(windows[i]);
                coverage[i] = track.trend.coverageSeconds(windows[i]);
            }
            row.putLongArray("D", delta);
            row.putIntArray("C", coverage);
            // Spreads are written as a list of float tags, because NBT has no float array type.
            net.minecraft.nbt.ListTag spreads = new net.minecraft.nbt.ListTag();
            for (float s : spread) {
                spreads.add(net.minecraft.nbt.FloatTag.valueOf(s));
            }
            row.put("S", spreads);
            // Only the focused item gets a "Series" entry. Other rows load with NO_SERIES.
            if (track.itemId.equals(focusedItemId)) {
                row.put("Series", seriesTag(track.trend));
            }
            rowList.add(row);
        }
        tag.put("Rows", rowList);
        return tag;
    }

    public static RsNetworkState loadSync(CompoundTag tag) {
        RsNetworkState state = new RsNetworkState();
        if (tag == null) {
            return state;
        }
        state.readScalars(tag);
        state.focusedItemId = tag.getString("Focus");
        // Client side only. totalSeries reads this array.
        state.syncedTotalSeries = readSeries(tag.getCompound("TotalSeries"));

        net.minecraft.nbt.ListTag rowList = tag.getList("Rows", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < rowList.size(); i++) {
            CompoundTag row = rowList.getCompound(i);
            String itemId = row.getString("Id");
            if (itemId.isEmpty()) {
                continue;
            }
            net.minecraft.nbt.ListTag spreadList =
                    row.getList("S", net.minecraft.nbt.Tag.TAG_FLOAT);
            float[] spread = new float[spreadList.size()];
            for (int j = 0; j < spread.length; j++) {
                spread[j] = spreadList.getFloat(j);
            }
            state.rows.add(new Row(itemId, row.getLong("N"), row.getLongArray("D"), spread,
                    row.getIntArray("C"),
                    row.contains("Series") ? readSeries(row.getCompound("Series")) : Row.NO_SERIES));
        }
        return state;
    }

    /**
     * Stays NO_SERIES on the server, so totalSeries returns an empty array there.
     */
    private float[][] syncedTotalSeries = Row.NO_SERIES;

    public float[] totalSeries(WindowedTrend.Window w) {
        // Returns data only when a series was loaded for every window.
        return syncedTotalSeries.length == WindowedTrend.Window.values().length
                ? syncedTotalSeries[w.ordinal()] : new float[0];
    }

    private static CompoundTag seriesTag(WindowedTrend trend) {
        CompoundTag tag = new CompoundTag();
        for (WindowedTrend.Window w : WindowedTrend.Window.values()) {
            float[] plot = trend.plot(w);
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            for (float v : plot) {
                list.add(net.minecraft.nbt.FloatTag.valueOf(v));
            }
            tag.put(w.name(), list);
        }
        return tag;
    }

    /**
     * A window missing from the tag yields an empty array for that window.
     */
    private static float[][] readSeries(CompoundTag tag) {
        WindowedTrend.Window[] windows = WindowedTrend.Window.values();
        float[][] out = new float[windows.length][];
        for (int i = 0; i < windows.length; i++) {
            net.minecraft.nbt.ListTag list =
                    tag.getList(windows[i].name(), net.minecraft.nbt.Tag.TAG_FLOAT);
            float[] values = new float[list.size()];
            for (int j = 0; j < values.length; j++) {
                values[j] = list.getFloat(j);
            }
            out[i] = values;
        }
        return out;
    }

    private CompoundTag writeScalars() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("On", online);
        tag.putLong("Stored", itemsStored);
        tag.putLong("Cap", itemCapacity);
        tag.putLong("Fluid", fluidsStored);
        tag.putInt("Types", itemTypes);
        tag.putInt("FluidTypes", fluidTypes);
        tag.putLong("FE", energyStored);
        tag.putLong("FECap", energyCapacity);
        tag.putInt("Patterns", patternCount);
        tag.putInt("Disks", storageCount);
        tag.putLong("Tick", lastReadTick);
        return tag;
    }

    private void readScalars(CompoundTag tag) {
        online = tag.getBoolean("On");
        itemsStored = tag.getLong("Stored");
        // A missing "Cap" key gives -1, the same as the field's default.
        itemCapacity = tag.contains("Cap") ? tag.getLong("Cap") : -1L;
        fluidsStored = tag.getLong("Fluid");
        itemTypes = tag.getInt("Types");
        fluidTypes = tag.getInt("FluidTypes");
        energyStored = tag.getLong("FE");
        energyCapacity = tag.getLong("FECap");
        patternCount = tag.getInt("Patterns");
        storageCount = tag.getInt("Disks");
        lastReadTick = tag.getLong("Tick");
    }
}
