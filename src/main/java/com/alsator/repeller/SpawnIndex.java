/*
 * Holds one immutable snapshot of repeller entries for a level, built by of and queried by the
 * spawn and mob hooks. of drops unusable entries, files each one under every chunk its horizontal
 * disc touches, and freezes those buckets into arrays. find then reads only the bucket for the
 * query point's chunk. The same entries are also kept as a list, as a flat array for mentions, and
 * in an id map for byId. The only mutable state is each entry's AtomicLong, which the hooks bump
 * when a spawn matches.
 */
package com.alsator.repeller;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An immutable per-level index of live repeller volumes, bucketed by the
 * chunks each volume touches so a spawn query only walks the volumes
 * registered in the candidate's chunk.
 */
public final class SpawnIndex<T> {

    /**
     * One live repeller volume.
     *
     * @param id       the entry's key.
     * @param type     its frequency.
     * @param shape    the volume's shape.
     * @param x        volume centre, world coordinates.
     * @param y        volume centre, world coordinates.
     * @param z        volume centre, world coordinates.
     * @param radius   volume radius.
     * @param repelled this entry's running count of repelled spawns.
     */
    public record Entry<T>(long id, T type, RepellerShape shape,
                           double x, double y, double z, double radius,
                           AtomicLong repelled) {
    }

    /** The index with no entries. */
    private static final SpawnIndex EMPTY = new SpawnIndex(new Long2ObjectOpenHashMap<>(), 0, List.of());

    /** Packed chunk key → the live entries whose volume touches that chunk. */
    private final Long2ObjectOpenHashMap<Entry<T>[]> byChunk;
    /**
     * This is the count of kept entries. Because of returns EMPTY when nothing survives filtering,
     * zero means the shared empty index.
     */
    private final int size;
    private final List<Entry<T>> entries;
    /** {@link #entries} as an array, iterated by {@link #mentions} without an iterator. */
    private final Object[] all;
    private final Long2ObjectOpenHashMap<Entry<T>> byId;

    @SuppressWarnings("unchecked")
    private SpawnIndex(Long2ObjectOpenHashMap<Entry<T>[]> byChunk, int size, List<Entry<T>> entries) {
        this.byChunk = byChunk;
        this.size = size;
        this.entries = entries;
        this.all = entries.toArray();
        // If two entries share an id, the later one overwrites the earlier, so byId returns the
        // last.
        this.byId = new Long2ObjectOpenHashMap<>(entries.size());
        for (Entry<T> entry : entries) {
            byId.put(entry.id(), entry);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> SpawnIndex<T> empty() {
        // A single raw instance serves every T; the unchecked cast cannot go wrong because the
        // instance holds no entries.
        return EMPTY;
    }

    /**
     * Builds the index from entries. Ones with no radius or no type are
     * dropped.
     */
    @SuppressWarnings("unchecked")
    public static <T> SpawnIndex<T> of(Collection<Entry<T>> lit) {
        List<Entry<T>> kept = new ArrayList<>();
        for (Entry<T> entry : lit) {
            // Entries with a zero or negative radius, or a null type, are removed here, so find
            // and mentions never see them.
            if (entry.radius() > 0 && entry.type() != null) {
                kept.add(entry);
            }
        }
        if (kept.isEmpty()) {
            return empty();
        }
        Long2ObjectOpenHashMap<List<Entry<T>>> spill = new Long2ObjectOpenHashMap<>();
        for (Entry<T> entry : kept) {
            // An entry is added to every bucket its disc touches. For example, a volume centred at
            // x 8, z 8 with radius 20 lands in nine buckets.
            for (long chunk : RepellerShape.chunksTouched(entry.x(), entry.z(), entry.radius())) {
                spill.computeIfAbsent(chunk, key -> new ArrayList<>()).add(entry);
            }
        }
        Long2ObjectOpenHashMap<Entry<T>[]> byChunk = new Long2ObjectOpenHashMap<>(spill.size());
        for (Long2ObjectMap.Entry<List<Entry<T>>> bucket : spill.long2ObjectEntrySet()) {
            Entry<T>[] array = bucket.getValue().toArray(new Entry[0]);
            byChunk.put(bucket.getLongKey(), array);
        }
        // No more inserts follow, so the table is shrunk to fit its final contents.
        byChunk.trim();
        return new SpawnIndex<>(byChunk, kept.size(), List.copyOf(kept));
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int size() {
        return size;
    }

    public List<Entry<T>> entries() {
        return entries;
    }

    /**
     * The first volume of {@code type} containing the point, or null.
     */
    public Entry<T> find(T type, double x, double y, double z) {
        if (size == 0) {
            return null;
        }
        // One bucket is enough, because every volume whose horizontal circle reaches the point's
        // chunk was filed under it. The Y test is left to contains.
        Entry<T>[] bucket = byChunk.get(RepellerShape.chunkKeyAt(x, z));
        if (bucket == null) {
            return null;
        }
        for (Entry<T> entry : bucket) {
            // The type is matched by identity first, then by equals. The first match in bucket
            // order wins, so overlapping volumes of one type credit only one of them.
            if ((entry.type() == type || Objects.equals(entry.type(), type))
                    && entry.shape().contains(entry.x(), entry.y(), entry.z(), entry.radius(), x, y, z)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The entry with this id, or null.
     */
    public Entry<T> byId(long id) {
        // The size guard answers null for the empty index without touching its map.
        return size == 0 ? null : byId.get(id);
    }

    /**
     * Does any volume key this frequency?
     */
    public boolean mentions(T type) {
        // Unlike find, this scans every entry linearly, since there is no index by type.
        for (int index = 0; index < all.length; index++) {
            Entry entry = (Entry) all[index];
            if (entry.type() == type || Objects.equals(entry.type(), type)) {
                return true;
            }
        }
        return false;
    }
}
