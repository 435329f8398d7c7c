/*
 * Stores sealed NBT payloads in level saved data, keyed by random UUIDs. seal keeps a copy and
 * returns its id; redeem removes and returns the payload, so each id works once. get finds the
 * store in the level's data storage under one name, creating it empty or loading it from the Seals
 * list on first use. of always goes to the overworld's storage, so every dimension shares one
 * record. Each change marks the data dirty so the game writes it back through save.
 */
package com.alsator.security;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * The level's record of sealed locker payloads, each kept under a random id
 * until it is redeemed once.
 *
 * <p>It is kept on the overworld and reached through {@link #of(Level)} on the
 * server side only.
 */
public final class LockerSeals extends SavedData {
    private static final String DATA_NAME = "create_stats_locker_seals";

    private final Map<UUID, CompoundTag> records = new HashMap<>();

    public static LockerSeals get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(LockerSeals::new, LockerSeals::load), DATA_NAME);
    }

    @Nullable
    public static LockerSeals of(@Nullable Level level) {
        // Client levels and levels without a server get null, so callers must handle a null store.
        if (level == null || level.isClientSide() || level.getServer() == null) return null;
        ServerLevel overworld = level.getServer().overworld();
        return overworld == null ? null : get(overworld);
    }

    private static LockerSeals load(CompoundTag tag, HolderLookup.Provider registries) {
        LockerSeals store = new LockerSeals();
        ListTag list = tag.getList("Seals", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // Entries without an Id are skipped; if an Id repeats, the later payload replaces the
            // earlier one.
            if (entry.hasUUID("Id")) store.records.put(entry.getUUID("Id"), entry.getCompound("Payload"));
        }
        return store;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, CompoundTag> entry : records.entrySet()) {
            CompoundTag compound = new CompoundTag();
            compound.putUUID("Id", entry.getKey());
            compound.put("Payload", entry.getValue());
            list.add(compound);
        }
        tag.put("Seals", list);
        return tag;
    }

    /** Keeps a copy of the payload, and hands back the id to redeem it by. */
    public UUID seal(CompoundTag payload) {
        UUID id = UUID.randomUUID();
        // Copied so later changes to the caller's tag do not alter what is sealed.
        records.put(id, payload.copy());
        setDirty();
        return id;
    }

    /**
     * Hands the payload back, removing it, so it can be redeemed only once.
     *
     * @return what was sealed there, or null if nothing is held under that id
     */
    @Nullable
    public CompoundTag redeem(UUID id) {
        // The removal is what makes a second redeem of the same id return null; the dirty mark
        // follows only a real removal.
        CompoundTag removed = records.remove(id);
        if (removed != null) setDirty();
        return removed;
    }

    public int size() {
        return records.size();
    }
}
