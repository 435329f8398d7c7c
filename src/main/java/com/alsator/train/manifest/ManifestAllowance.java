/*
 * Computes how much of each resource may still move in one direction and cargo kind at a station,
 * as a per-key quota that callers read with allowanceFor and reduce with spend. The server-level
 * capture looks up the station's saved state and decides whether the manifest restricts anything.
 * It then re-evaluates the station for the docked train and folds the matching manifest lines,
 * their delivered amounts and the visit ledger of ManifestUnloadTracker into the remaining map. An
 * unrestricted allowance lets everything through. A restricted one with an empty map blocks
 * everything, because absent keys read as zero.
 */
package com.alsator.train.manifest;

import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;

public final class ManifestAllowance {
    /**
     * Returned by allowanceFor when nothing is limited; the shown handlers test isRestricted
     * first, so they never act on this value.
     */
    public static final int UNRESTRICTED = -1;

    private final boolean restricted;
    /**
     * Mutable per-resource quota shared by every holder of this instance, so a spend in one caller
     * lowers what the next caller reads.
     */
    private final Map<FreightManifestResourceKey, Integer> remaining;

    private ManifestAllowance(boolean restricted, Map<FreightManifestResourceKey, Integer> remaining) {
        this.restricted = restricted;
        this.remaining = remaining;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public int allowanceFor(FreightManifestResourceKey key) {
        if (!restricted) {
            return UNRESTRICTED;
        }
        // Clamped at zero because spend can push an entry below it: a remaining 3 after spending 5
        // stores -2 and reads as 0.
        return Math.max(0, remaining.getOrDefault(key, 0));
    }

    public void spend(FreightManifestResourceKey key, int amount) {
        if (!restricted || amount <= 0) {
            return;
        }
        // An absent key takes the merge value itself, so spending 4 on it stores -4, which
        // allowanceFor still reports as 0.
        remaining.merge(key, -amount, Integer::sum);
    }

    public static ManifestAllowance capture(ServerLevel level, UUID stationId, @Nullable Train train, ManifestOperation operation,
            ManifestCargoKind cargoKind) {
        FreightManifestSavedData data = FreightManifestSavedData.get(level);
        FreightManifestStationState state = data.getStationState(stationId);
        if (state == null) {
            return unrestricted();
        }

        FreightManifest manifest = state.peekManifest();
        // A completed once-gate keeps the station restricted even when its manifest has no lines.
        boolean gatedDone = state.hasCompletedOnceGate(operation, cargoKind);
        if (manifest.isEmpty() && !gatedDone) {
            return unrestricted();
        } else if (train != null) {
            GlobalStation currentStation = train.getCurrentStation();
            // A train not stopped at this very station counts as absent, which leads to a closed
            // result below.
            if (currentStation == null || !stationId.equals(currentStation.getId())) {
                train = null;
            }
        }

        if (train == null) {
            // The station restricts but no train is docked here, so nothing may move.
            return closed();
        }

        // Runs before the order boards and the gate are read below, so those reads see the state
        // after this evaluation.
        FreightManifestLogic.evaluateStation(data, stationId, train, level.getGameTime(), null);
        return capture(manifest, operation, cargoKind, state.getPersistentOrders(),
                        state.isVisitActive(train.id) ? state.getVisitOrders() : null,
                        ManifestUnloadTracker.getOrCreate(stationId, train.id))
                .withCompletedOnceGate(state.hasCompletedOnceGate(operation, cargoKind));
    }

    ManifestAllowance withCompletedOnceGate(boolean completedOnceGate) {
        // Only an unrestricted result is turned into closed by a completed gate; a restricted
        // result is kept as it is.
        return !restricted && completedOnceGate ? closed() : this;
    }

    static ManifestAllowance capture(FreightManifest manifest, ManifestOperation operation, ManifestCargoKind cargoKind,
            DeliveryOrderBoard persistentOrders, @Nullable DeliveryOrderBoard visitOrders,
            @Nullable ManifestUnloadTracker.StationVisitState carry) {
        List<Demand> demands = new ArrayList<>();
        for (FreightManifestLine line : manifest.getLines()) {
            if (line.getOperation() != operation || line.getCargoKind() != cargoKind) {
                continue;
            }
            FreightManifestResourceKey key = line.getResourceKey();
            if (key == null || line.getAmount() <= 0) {
                continue;
            }
            // Persistent lines read progress from the station-wide board, and the others read it
            // from the per-visit board, which may be null.
            DeliveryOrderBoard board = line.getResetMode().isPersistent() ? persistentOrders : visitOrders;
            DeliveryOrderLineState live = board == null ? null : board.get(line.getLineId());
            // Delivered is capped at the line's own target, so a line with target 10 and 15
            // delivered counts 10 and its excess cannot use up another line's quota for the same
            // key.
            int delivered = live == null ? 0 : Math.min(live.getDeliveredAmount(), line.getAmount());
            demands.add(new Demand(key, line.getAmount(), delivered));
        }
        return fromDemands(demands, operation, carry);
    }

    record Demand(FreightManifestResourceKey key, int target, int delivered) {
    }

    static ManifestAllowance fromDemands(List<Demand> demands, ManifestOperation operation,
            @Nullable ManifestUnloadTracker.StationVisitState carry) {
        if (demands.isEmpty()) {
            return unrestricted();
        }
        Map<FreightManifestResourceKey, Integer> targets = new HashMap<>();
        Map<FreightManifestResourceKey, Integer> demandDelivered = new HashMap<>();
        for (Demand demand : demands) {
            // Lines for the same key add up: lines of 32 and 16 with 10 delivered give a target of
            // 48 and 10 delivered.
            targets.merge(demand.key(), demand.target(), Integer::sum);
            demandDelivered.merge(demand.key(), demand.delivered(), Integer::sum);
        }
        Map<FreightManifestResourceKey, Integer> remaining = new HashMap<>();
        for (Map.Entry<FreightManifestResourceKey, Integer> entry : targets.entrySet()) {
            FreightManifestResourceKey key = entry.getKey();
            int delivered = demandDelivered.getOrDefault(key, 0);
            if (carry != null) {
                // Amounts already moved during this visit count as delivered.
                delivered = Math.max(delivered, carry.getMoved(key, operation));
            }
            // The larger of board progress and ledger is used, not their sum, so a movement
            // recorded in both is counted once: target 48, board 10, ledger 20 leaves 28.
            remaining.put(key, Math.max(0, entry.getValue() - delivered));
        }
        return new ManifestAllowance(true, remaining);
    }

    private static ManifestAllowance unrestricted() {
        // Differs from closed only in the flag; the empty map is never read while unrestricted.
        return new ManifestAllowance(false, new HashMap<>());
    }

    private static ManifestAllowance closed() {
        // Restricted with no keys, so every allowanceFor call returns 0.
        return new ManifestAllowance(true, new HashMap<>());
    }
}
