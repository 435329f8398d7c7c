/*
 * Persists one level's pathways and the console-to-pathway running entries as saved data, obtained
 * through get, which loads or creates the store. Mutators call setDirty so that changes are
 * written on the next save. Pathways are saved as a list of codec byte blobs, and running entries
 * as compound tags with an optional SubLevel. Both maps keep insertion order, so save order
 * matches the order of loading and adding.
 */
package com.alsator.surveyor;

import com.alsator.CreateStats;
import com.alsator.surveyor.core.Pathway;
import com.alsator.surveyor.core.PathwayCodec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Every pathway in one level's save, and which console runs which.
 */
public final class PathwayStore extends SavedData {

    static final String FILE = "create_stats_pathways";

    /** the pathway a console runs, with its sub-level if any */
    public record Running(@Nullable UUID subLevel, UUID pathway) {}

    /**
     * Keyed by pathway id, so putting a pathway with an existing id replaces the earlier one.
     */
    private final Map<UUID, Pathway> pathways = new LinkedHashMap<>();

    /**
     * Active schedules keyed by console, saved alongside the pathways.
     */
    private final Map<UUID, Running> running = new LinkedHashMap<>();

    public static PathwayStore get(ServerLevel level) {
        // Loads the store from FILE through load if saved data exists, and otherwise starts an
        // empty one.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(PathwayStore::new, PathwayStore::load), FILE);
    }

    public Collection<Pathway> all() {
        // A read-only view that reflects later puts and removes.
        return Collections.unmodifiableCollection(pathways.values());
    }

    @Nullable
    public Pathway get(@Nullable UUID id) {
        return id == null ? null : pathways.get(id);
    }

    public void put(Pathway pathway) {
        pathways.put(pathway.id(), pathway);
        // Marked dirty even when the same pathway is stored again.
        setDirty();
    }

    @Nullable
    public Pathway remove(UUID id) {
        Pathway removed = pathways.remove(id);
        // Removing an unknown id leaves the store clean and returns null.
        if (removed != null) setDirty();
        return removed;
    }

    public int countOwnedBy(UUID owner) {
        int n = 0;
        for (Pathway p : pathways.values()) if (p.owner().equals(owner)) n++;
        return n;
    }

    /**
     * The first colour in the ladder that none of the owner's pathways wears;
     * once all sixteen are taken, the ladder is cycled by how many they own.
     */
    public int nextColour(UUID owner) {
        boolean[] used = new boolean[16];
        for (Pathway p : pathways.values()) {
            // The colour is masked to its low four bits, so any stored value maps into 0 to 15.
            if (p.owner().equals(owner)) used[p.colour() & 0xF] = true;
        }

        // the order in which colours are handed out
        int[] ladder = {3, 1, 5, 14, 11, 4, 10, 2, 6, 9, 13, 0, 8, 12, 7, 15};
        for (int c : ladder) {
            if (!used[c]) return c;
        }
        // With every colour taken, an owner of 17 pathways gets ladder[17 % 16], which is colour
        // 1.
        return ladder[countOwnedBy(owner) % ladder.length];
    }

    public Map<UUID, Running> running() {
        return Collections.unmodifiableMap(running);
    }

    /** record which pathway a console runs, or end it (null) */
    public void setRunning(UUID console, @Nullable Running to) {
        // put and remove return the previous entry, so the store is marked dirty only when the
        // mapping actually changes.
        Running prev = to == null ? running.remove(console) : running.put(console, to);
        if (!Objects.equals(prev, to)) setDirty();
    }

    public boolean isRunning(UUID console) {
        return running.containsKey(console);
    }

    private static PathwayStore load(CompoundTag tag, HolderLookup.Provider lookup) {
        PathwayStore store = new PathwayStore();
        for (Tag t : tag.getList("Pathways", Tag.TAG_BYTE_ARRAY)) {
            // Entries that are not byte arrays are skipped.
            if (!(t instanceof ByteArrayTag blob)) continue;
            try {
                Pathway p = PathwayCodec.decode(blob.getAsByteArray());
                store.pathways.put(p.id(), p);
            } catch (Exception e) {
                // one unreadable blob must not erase every pathway after it
                CreateStats.LOGGER.warn(
                        "[Pathways] a saved pathway could not be read and was skipped: {}", e.toString());
            }
        }
        for (Tag t : tag.getList("Running", Tag.TAG_COMPOUND)) {
            // Entries missing Console or Pathway are dropped, and a missing SubLevel loads as
            // null.
            if (!(t instanceof CompoundTag c) || !c.hasUUID("Console") || !c.hasUUID("Pathway")) continue;
            store.running.put(c.getUUID("Console"), new Running(
                    c.hasUUID("SubLevel") ? c.getUUID("SubLevel") : null, c.getUUID("Pathway")));
        }
        return store;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        ListTag list = new ListTag();
        for (Pathway p : pathways.values()) list.add(new ByteArrayTag(PathwayCodec.encode(p)));
        tag.put("Pathways", list);

        ListTag run = new ListTag();
        for (Map.Entry<UUID, Running> e : running.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.putUUID("Console", e.getKey());
            c.putUUID("Pathway", e.getValue().pathway());
            // SubLevel is written only when present, which matches load reading its absence as
            // null.
            if (e.getValue().subLevel() != null) c.putUUID("SubLevel", e.getValue().subLevel());
            run.add(c);
        }
        tag.put("Running", run);
        return tag;
    }

    /** Stable order for display: yours first, then by name. */
    public List<Pathway> sortedFor(UUID player) {
        List<Pathway> out = new ArrayList<>(pathways.values());
        // Pathways owned by the player come first, then all pathways are ordered by name ignoring
        // case. List.sort is stable, so equal names keep their insertion order.
        out.sort((a, b) -> {
            boolean ma = a.owner().equals(player);
            if (ma != b.owner().equals(player)) return ma ? -1 : 1;
            return a.name().compareToIgnoreCase(b.name());
        });
        return out;
    }
}
