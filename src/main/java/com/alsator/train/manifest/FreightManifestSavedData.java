/*
 * Per-level saved data that maps station UUIDs to their manifest station state. `get` loads or
 * creates it, and `peek` returns it only if it already exists. Loading accepts an older
 * per-station form that stored just a "Manifest" compound, but saving always writes the "State"
 * wrapper, so old data is converted the next time it is saved. `putManifest` and a successful
 * `reconcileStationId` mark the data dirty. The state objects returned by
 * `getOrCreateStationState` and `getStationState` are live, and editing them does not call
 * `setDirty` on its own.
 */
package com.alsator.train.manifest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.createmod.catnip.nbt.NBTHelper;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class FreightManifestSavedData extends SavedData {
    /**
     * This is the storage key; renaming it would make `get` start from empty data instead of
     * finding existing saves.
     */
    private static final String DATA_NAME = "create_stats_freight_manifests";
    private final Map<UUID, FreightManifestStationState> stations = new HashMap<>();

    public static FreightManifestSavedData get(ServerLevel level) {
        // Loads the stored data through `load`, or constructs an empty instance when none is
        // stored, and caches it in the level's data storage.
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(FreightManifestSavedData::new, FreightManifestSavedData::load), DATA_NAME);
    }

    /**
     * Returns the station data only if it already exists; unlike {@link #get}, this never
     * creates it.
     */
    @Nullable
    public static FreightManifestSavedData peek(ServerLevel level) {
        return level.getDataStorage().get(new SavedData.Factory<>(FreightManifestSavedData::new, FreightManifestSavedData::load), DATA_NAME);
    }

    private static FreightManifestSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        FreightManifestSavedData data = new FreightManifestSavedData();
        NBTHelper.iterateCompoundList(tag.getList("Stations", Tag.TAG_COMPOUND), stationTag -> {
            // Entries without a station id are skipped without any notice.
            if (!stationTag.hasUUID("StationId")) {
                return;
            }
            UUID stationId = stationTag.getUUID("StationId");
            // The older form has a "Manifest" compound but no "State"; it is wrapped in a new
            // station state set with game time 0.
            if (stationTag.contains("Manifest") && !stationTag.contains("State")) {
                FreightManifestStationState legacyState = new FreightManifestStationState();
                legacyState.setManifest(FreightManifest.load(stationTag.getCompound("Manifest"), registries), 0L);
                data.stations.put(stationId, legacyState);
            } else {
                // An entry with neither key loads from an empty compound, giving a station state
                // built from nothing.
                data.stations.put(stationId, FreightManifestStationState.load(stationTag.contains("State") ? stationTag.getCompound("State") : new CompoundTag(), registries));
            }
        });
        return data;
    }

    @Nullable
    public FreightManifest getManifest(UUID stationId) {
        FreightManifestStationState state = stations.get(stationId);
        return state == null ? null : state.getManifest();
    }

    public DeliveryOrderBoard getPersistentOrders(UUID stationId) {
        FreightManifestStationState state = stations.get(stationId);
        // Without stored state this returns a new board that is not kept, so changes to it are
        // lost.
        return state == null ? new DeliveryOrderBoard() : state.getPersistentOrders();
    }

    @Nullable
    public FreightManifestStationState getStationState(UUID stationId) {
        return stations.get(stationId);
    }

    public List<UUID> getStationsWithOpenVisit() {
        List<UUID> result = new ArrayList<>();
        for (Map.Entry<UUID, FreightManifestStationState> entry : stations.entrySet()) {
            // A station counts as having an open visit whenever its state holds a non-null visit
            // train id.
            if (entry.getValue().getVisitTrainId() != null) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    public FreightManifestStationState getOrCreateStationState(UUID stationId) {
        // A newly created state is added without calling `setDirty`.
        return stations.computeIfAbsent(stationId, unused -> new FreightManifestStationState());
    }

    public void putManifest(UUID stationId, FreightManifest manifest, long gameTime) {
        getOrCreateStationState(stationId).setManifest(manifest, gameTime);
        // Marks the data dirty so the level writes it on its next save.
        setDirty();
    }

    /**
     * Moves a station's state onto a new UUID, unless the target UUID already has state.
     */
    public void reconcileStationId(UUID fromStationId, UUID toStationId) {
        if (fromStationId.equals(toStationId)) {
            return;
        }
        if (stations.containsKey(toStationId)) {
            // Existing state under the target id is never overwritten
            return;
        }
        // The state moves only if the source id has some; otherwise nothing changes and nothing is
        // marked dirty.
        FreightManifestStationState state = stations.remove(fromStationId);
        if (state != null) {
            stations.put(toStationId, state);
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag stationTags = new ListTag();
        for (Map.Entry<UUID, FreightManifestStationState> entry : stations.entrySet()) {
            CompoundTag stationTag = new CompoundTag();
            stationTag.putUUID("StationId", entry.getKey());
            // State is always nested under "State", so anything saved from here on loads through
            // the newer branch of `load`.
            stationTag.put("State", entry.getValue().save(registries));
            stationTags.add(stationTag);
        }
        tag.put("Stations", stationTags);
        return tag;
    }
}
