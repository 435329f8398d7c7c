/*
 * Keeps static, in-memory per-visit ledgers keyed by station. Each ledger belongs to one train and
 * counts how much of each resource moved in each direction. ManifestAllowance reads a ledger as
 * carry, so movements already made this visit lower the remaining quota. A second map links
 * interface block positions to the station they were bound to. Both maps are concurrent and ledger
 * methods synchronize on the ledger; clearAll empties everything.
 */
package com.alsator.train.manifest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

public class ManifestUnloadTracker {
    public static class StationVisitState {
        private final UUID trainId;
        private final Map<FreightManifestResourceKey, Integer> movedToStation = new HashMap<>();
        /**
         * UNLOAD amounts go to movedToStation and LOAD amounts go to movedToTrain, as sideFor
         * selects.
         */
        private final Map<FreightManifestResourceKey, Integer> movedToTrain = new HashMap<>();

        StationVisitState(UUID trainId) {
            this.trainId = trainId;
        }

        public UUID getTrainId() {
            return trainId;
        }

        public synchronized int getMoved(FreightManifestResourceKey key, ManifestOperation operation) {
            return sideFor(operation).getOrDefault(key, 0);
        }

        public synchronized void record(FreightManifestResourceKey key, ManifestOperation operation, int amount) {
            // Zero or negative amounts are ignored, so totals only ever grow.
            if (amount <= 0) {
                return;
            }
            sideFor(operation).merge(key, amount, Integer::sum);
        }

        private Map<FreightManifestResourceKey, Integer> sideFor(ManifestOperation operation) {
            return operation == ManifestOperation.UNLOAD ? movedToStation : movedToTrain;
        }
    }

    private static final Map<UUID, StationVisitState> ACTIVE_VISITS = new ConcurrentHashMap<>();
    private static final Map<BlockPos, UUID> INTERFACE_STATIONS = new ConcurrentHashMap<>();

    /** The per-visit ledger shared by every interface binding during that train visit. */
    public static StationVisitState getOrCreate(UUID stationId, UUID trainId) {
        // A different train at the same station replaces the ledger and drops the previous train's
        // totals. compute runs as one step per key, so concurrent callers get the same instance.
        return ACTIVE_VISITS.compute(stationId, (id, existing) -> {
            if (existing == null || !existing.trainId.equals(trainId)) {
                return new StationVisitState(trainId);
            }
            return existing;
        });
    }

    public static void registerInterface(BlockPos pos, UUID stationId) {
        // Re-binding the same position overwrites its earlier station.
        INTERFACE_STATIONS.put(pos, stationId);
    }

    public static void onInterfaceDisconnect(BlockPos pos) {
        INTERFACE_STATIONS.remove(pos);
    }

    public static void endVisit(UUID stationId) {
        // The next getOrCreate for this station starts from zero.
        ACTIVE_VISITS.remove(stationId);
    }

    public static void clearAll() {
        ACTIVE_VISITS.clear();
        INTERFACE_STATIONS.clear();
    }
}
