/*
 * Keeps the newest TrainChargeReading for each train id as world saved data, so a train's charge
 * stays known while its carriages are unloaded. get fetches or creates the one shared instance.
 * load rebuilds it from the "Trains" list and save writes it back. record and retainOnly are the
 * only methods that change the map, and each calls setDirty only when something actually changed.
 */
package com.alsator.train.power;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Each train's last charge reading, saved with the world in the overworld's
 * data storage.
 *
 * <p>Keyed by train id. A reading older than the one already held is
 * refused; the data is only marked dirty when the stored values change.
 */
public final class TrainChargeLedger extends SavedData {

    private static final String DATA_NAME = "create_stats_train_charge";

    private final Map<UUID, TrainChargeReading> readings = new HashMap<>();

    @Nullable
    public static TrainChargeLedger get(@Nullable MinecraftServer server) {
        if (server == null)
            return null;
        // computeIfAbsent builds an empty ledger on first use and otherwise returns the held or
        // loaded instance, so every caller shares one map.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(TrainChargeLedger::new, TrainChargeLedger::load), DATA_NAME);
    }

    private static TrainChargeLedger load(CompoundTag tag, HolderLookup.Provider registries) {
        TrainChargeLedger ledger = new TrainChargeLedger();
        ListTag list = tag.getList("Trains", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // Entries without a UUID are skipped instead of failing the whole load.
            if (entry.hasUUID("Id"))
                ledger.readings.put(entry.getUUID("Id"), TrainChargeReading.load(entry.getCompound("R")));
        }
        return ledger;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (var entry : readings.entrySet()) {
            CompoundTag e = new CompoundTag();
            e.putUUID("Id", entry.getKey());
            e.put("R", entry.getValue().save());
            list.add(e);
        }
        tag.put("Trains", list);
        return tag;
    }

    @Nullable
    public TrainChargeReading get(UUID trainId) {
        return readings.get(trainId);
    }

    public void record(UUID trainId, TrainChargeReading reading) {
        TrainChargeReading previous = readings.get(trainId);
        // Only strictly older readings are refused. A reading with an equal tick replaces the held
        // one, so the later of two calls in the same tick wins.
        if (previous != null && previous.tick() > reading.tick())
            return;
        readings.put(trainId, reading);
        // A change of tick alone does not mark the data dirty, so a train holding a steady charge
        // triggers no save, although its newer tick is still kept in memory.
        if (previous == null || previous.stored() != reading.stored()
                || previous.capacity() != reading.capacity()
                || !previous.where().equals(reading.where()))
            setDirty();
    }

    /** Drops entries for trains not in the given set. */
    public void retainOnly(Set<UUID> live) {
        // retainAll returns true only when it removed something, so a map left unchanged is not
        // marked dirty.
        if (readings.keySet().retainAll(live))
            setDirty();
    }
}
