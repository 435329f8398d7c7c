/*
 * Keeps a cache of ShipRecord saved data for each dimension, loading or creating records through
 * the level's data storage and finding them by key, by ship UUID or by block position. Only
 * getOrCreate fills the cache and updates the Index, a saved map from record file name to the game
 * time it was last loaded. After each load it asks the Index to evict the oldest file once the
 * count passes MAX_PER_LEVEL, and forget deletes that file unless it is cached. The static LOADED
 * map is shared by all levels until clear is called.
 */
package com.alsator.battle.world;

import com.alsator.CreateStats;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * Per-dimension registry of {@link ShipRecord}s.
 *
 * <p>Two ways to look a record up: by {@linkplain RecordKey key} ({@link #getOrCreate},
 * {@link #existing}) or by the space it occupies right now ({@link #loadedShip},
 * {@link #groundAt}). Records are cached per dimension once loaded.
 */
public final class ShipRecords {
    /** Most records kept per dimension. Records still loaded in the cache are not deleted,
        and the least recently seen goes first. */
    public static final int MAX_PER_LEVEL = 64;
    /**
     * Saved-data name of the index, kept once in each level's own data storage.
     */
    private static final String INDEX = "create_stats_battle_index";

    /**
     * Outer map keyed by dimension, inner by RecordKey; entries are removed only by clear, never
     * one at a time.
     */
    private static final Map<ResourceKey<Level>, Map<RecordKey, ShipRecord>> LOADED =
            new ConcurrentHashMap<>();

    private ShipRecords() {}

    /** The record for {@code key}, created at {@code pos} if there is none. */
    public static ShipRecord getOrCreate(ServerLevel level, RecordKey key, BlockPos pos) {
        Map<RecordKey, ShipRecord> cache = LOADED.computeIfAbsent(level.dimension(),
                d -> new ConcurrentHashMap<>());
        ShipRecord found = cache.get(key);
        // A cache hit returns before the index is touched, so the index time is when the record
        // was first loaded since the last clear, not its latest use.
        if (found != null) return found;

        // The data storage either reads the file named key.fileName() or builds a new record
        // through the factory.
        ShipRecord record = level.getDataStorage()
                .computeIfAbsent(ShipRecord.factory(key, pos), key.fileName());
        cache.put(key, record);

        // Remember it as used now, and drop the oldest if this pushed the level past the cap.
        Index index = level.getDataStorage().computeIfAbsent(Index.FACTORY, INDEX);
        index.seen(key.fileName(), level.getGameTime());
        // With a cap of 64, loading the 65th distinct file makes the size 65, so the entry with
        // the smallest time, never the just-loaded file, is removed and returned.
        String overflow = index.dropOldest(MAX_PER_LEVEL, key.fileName());
        // A record that is still cached keeps its file, so it goes back into the index as seen now.
        if (overflow != null) {
            if (cache.keySet().stream().anyMatch(k -> k.fileName().equals(overflow))) {
                index.seen(overflow, level.getGameTime());
            } else {
                forget(level, overflow);
            }
        }

        return record;
    }

    /** The record for {@code key}, or null when there never was one. Never creates a file. */
    @Nullable
    public static ShipRecord existing(ServerLevel level, RecordKey key) {
        Map<RecordKey, ShipRecord> cache = LOADED.get(level.dimension());
        if (cache != null && cache.containsKey(key)) return cache.get(key);
        // get reads an existing file but never creates one, and the result is not cached, so
        // loadedShip and groundAt will not see it.
        return level.getDataStorage().get(
                ShipRecord.factory(key, BlockPos.ZERO), key.fileName());
    }

    /**
     * The space record for the ship with this UUID, if one is loaded.
     *
     * <p>Never reads the disk.
     */
    @Nullable
    public static ShipRecord loadedShip(ServerLevel level, UUID shipId) {
        Map<RecordKey, ShipRecord> cache = LOADED.get(level.dimension());
        if (cache == null) return null;
        for (ShipRecord record : cache.values()) {
            // A linear scan over the cache; ground records are skipped and the first space record
            // with that ship UUID wins.
            if (!record.ground() && shipId.equals(record.key().ship())) return record;
        }
        return null;
    }

    /**
     * The loaded ground records whose terrain box contains {@code pos}.
     */
    public static List<ShipRecord> groundAt(ServerLevel level, BlockPos pos) {
        Map<RecordKey, ShipRecord> cache = LOADED.get(level.dimension());
        if (cache == null || cache.isEmpty()) return List.of();
        // A fresh mutable list when the cache has records, but the immutable List.of() when it has
        // none.
        List<ShipRecord> found = new ArrayList<>(1);
        for (ShipRecord record : cache.values()) {
            if (record.ground() && record.inGroundBox(pos)) found.add(record);
        }
        return found;
    }

    /** Forget every loaded record; the data on disk is untouched. */
    public static void clear() {
        // Covers every dimension; afterwards getOrCreate reloads records from data storage.
        LOADED.clear();
    }

    /**
     * Delete one stored record whose {@linkplain RecordKey#fileName file name} is
     * {@code fileName}, unless it is still loaded in that level.
     */
    private static void forget(ServerLevel level, String fileName) {
        Map<RecordKey, ShipRecord> cache = LOADED.get(level.dimension());
        // A record that is still loaded keeps its file.
        if (cache != null && cache.keySet().stream().anyMatch(k -> k.fileName().equals(fileName))) return;
        try {
            // Builds world root, then dimension folder, then data, then name.dat.
            Path root = level.getServer().getWorldPath(LevelResource.ROOT);
            Path file = DimensionType
                    .getStorageFolder(level.dimension(), root)
                    .resolve("data").resolve(fileName + ".dat");
            Files.deleteIfExists(file);
            CreateStats.LOGGER.info("[Battle] dropped the least recently seen battle record {} (more than {} in {})",
                    fileName, MAX_PER_LEVEL, level.dimension().location());
        } catch (Exception e) {
            CreateStats.LOGGER.warn("[Battle] could not drop battle record {}: {}", fileName, e.toString());
        }
    }

    /**
     * Per-dimension index of every battle record file and when it was last used.
     *
     * <p>Stored as saved data so the capacity can be enforced across restarts.
     */
    static final class Index extends SavedData {
        static final Factory<Index> FACTORY =
                new Factory<>(Index::new, Index::load, null);

        private final Map<String, Long> seen = new HashMap<>();

        /** Mark a record used now, dirtying the index only when the time actually changed. */
        void seen(String fileName, long gameTime) {
            Long previous = seen.put(fileName, gameTime);
            // Comparing the unboxed long skips dirtying when the same tick is recorded twice.
            if (previous == null || previous != gameTime) setDirty();
        }

        /**
         * Forget the least recently used record when there are more than {@code cap}.
         *
         * @param keep the record that was just used, never dropped in its own favour
         * @return the file name to delete from the dimension, or null
         */
        @Nullable
        String dropOldest(int cap, String keep) {
            // Removes at most one entry per call, and only when the count is strictly over the
            // cap.
            if (seen.size() <= cap) return null;
            String oldest = null;
            long oldestAt = Long.MAX_VALUE;
            for (Map.Entry<String, Long> e : seen.entrySet()) {
                if (e.getKey().equals(keep)) continue;
                // Strict less-than means that on equal times the first entry in HashMap iteration
                // order is chosen.
                if (e.getValue() < oldestAt) {
                    oldestAt = e.getValue();
                    oldest = e.getKey();
                }
            }
            // oldest stays null only when keep is the sole entry, for example with a cap of 0.
            if (oldest != null) {
                seen.remove(oldest);
                setDirty();
            }
            return oldest;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            CompoundTag files = new CompoundTag();
            // Each file name becomes a long tag under the Seen compound.
            for (Map.Entry<String, Long> e : seen.entrySet()) files.putLong(e.getKey(), e.getValue());
            tag.put("Seen", files);
            return tag;
        }

        static Index load(CompoundTag tag, HolderLookup.Provider registries) {
            Index index = new Index();
            // A tag without Seen gives an empty compound, so the index loads empty.
            CompoundTag files = tag.getCompound("Seen");
            for (String name : files.getAllKeys()) index.seen.put(name, files.getLong(name));
            return index;
        }
    }
}
