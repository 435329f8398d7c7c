/*
 * Tracks which owner drives each jet, per dimension, and hands jets back once their claims lapse.
 * Callers renew a claim every tick through renew, which asks the dimension's Table and is denied
 * while another owner's live lease holds the jet; the first claim captures the jet's nozzle
 * target. After each server level tick, onLevelTick drains expired leases and handBack releases
 * each jet, passing the captured nozzle only when a vane move was recorded. releaseAll drains one
 * owner's leases at once, and all tables are dropped when the server stops.
 */
package com.alsator.vccmk4;

import com.alsator.flight.bridge.SableBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Lease table for {@link Vcc4Jets} driver claims.
 *
 * <p>Whoever drives a jet holds a lease on its block. A lease must be renewed
 * every tick; after {@link #LEASE_TICKS} without renewal {@link #onLevelTick}
 * hands the jet back via {@link Vcc4Jets.Type#release}, restoring the nozzle
 * captured when the claim was first taken if the vanes were moved.
 *
 * <p>State is per-dimension.
 */
@EventBusSubscriber(modid = "create_stats")
public final class Vcc4ThrustLeases {

    /** Lease length in game ticks. */
    public static final int LEASE_TICKS = 2;

    /**
     * One jet's claim. {@code nozzle} is the nozzle target captured when the
     * claim was opened, or null if none was available. {@code nozzleMoved}
     * turns true once the owner moves the vanes.
     */
    public record Lease(UUID owner, long expiry, @Nullable float[] nozzle, boolean nozzleMoved) {
        /** True while the owner's renewal is fresh enough to still hold the jet. */
        public boolean live(long now) {
            // With LEASE_TICKS 2, renew sets expiry to now + 1: the lease is live at now and now +
            // 1 and lapses at now + 2. An expiry more than one tick ahead of now also counts as
            // not live.
            return now <= expiry && expiry - now < Vcc4ThrustLeases.LEASE_TICKS;
        }
    }

    /**
     * The lease map as a plain value object, usable without a level or a live jet.
     */
    public static final class Table {
        /**
         * Keyed by packed BlockPos long; an entry stays after it lapses until takeExpired or
         * takeOwned removes it, or renew overwrites it.
         */
        private final Map<Long, Lease> leases = new HashMap<>();

        /**
         * Renew {@code owner}'s claim on the jet at {@code pos}, opening it if
         * expired or unheld.
         *
         * @return the renewed lease, or {@code null} when a LIVE claim by
         *     someone else holds the jet and {@code owner} must not fly it.
         */
        @Nullable
        public Lease renew(long pos, UUID owner, long now, Supplier<float[]> defaultNozzle) {
            Lease held = leases.get(pos);
            // The same owner may always renew, and any owner may take over a lease that is no
            // longer live.
            if (held != null && held.live(now) && !held.owner().equals(owner)) return null;
            // Subtracting 1 makes expiry the last tick the lease stays live, so live() covers
            // exactly LEASE_TICKS ticks counting the current one.
            long expiry = now + LEASE_TICKS - 1;
            // An existing entry, live or not, passes on its captured nozzle and moved flag; the
            // supplier is called only when no entry exists, so the nozzle is read once per claim.
            Lease renewed = held != null
                    ? new Lease(owner, expiry, held.nozzle(), held.nozzleMoved())
                    : new Lease(owner, expiry,
                            defaultNozzle == null ? null : defaultNozzle.get(), false);
            leases.put(pos, renewed);
            return renewed;
        }

        /** Note that the owner has moved this jet's vanes. */
        public void nozzleMoved(long pos, UUID owner) {
            Lease held = leases.get(pos);
            // Only the owner can set the flag, and once set it is not rewritten; the expiry stays
            // as it was.
            if (held != null && held.owner().equals(owner) && !held.nozzleMoved()) {
                leases.put(pos, new Lease(owner, held.expiry(), held.nozzle(), true));
            }
        }

        /** True when a live lease by someone OTHER than {@code asker} holds the jet at {@code pos}. */
        public boolean heldByAnother(long pos, UUID asker, long now) {
            Lease held = leases.get(pos);
            return held != null && held.live(now) && !held.owner().equals(asker);
        }

        /** Drain and return every lease that is no longer live. */
        public Map<Long, Lease> takeExpired(long now) {
            Map<Long, Lease> expired = new HashMap<>();
            // Matches are collected first and removed afterwards, since removing from a HashMap
            // while iterating its entry set would throw.
            for (Map.Entry<Long, Lease> entry : leases.entrySet()) {
                if (!entry.getValue().live(now)) expired.put(entry.getKey(), entry.getValue());
            }
            expired.keySet().forEach(leases::remove);
            return expired;
        }

        /** Drain and return every lease held by {@code owner}. */
        public Map<Long, Lease> takeOwned(UUID owner) {
            Map<Long, Lease> owned = new HashMap<>();
            for (Map.Entry<Long, Lease> entry : leases.entrySet()) {
                if (entry.getValue().owner().equals(owner)) owned.put(entry.getKey(), entry.getValue());
            }
            owned.keySet().forEach(leases::remove);
            return owned;
        }

        public int size() {
            return leases.size();
        }
    }

    /**
     * Shared static state, one Table per dimension; the outer map is concurrent, while each Table
     * uses a plain HashMap.
     */
    private static final Map<ResourceKey<Level>, Table> BY_LEVEL = new ConcurrentHashMap<>();

    private Vcc4ThrustLeases() {
    }

    /** The lease table for {@code level}, created on demand. */
    static Table table(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level.dimension(), key -> new Table());
    }

    // ---- Hooks -------------------------------------------------------------

    /**
     * Renew (or open) {@code owner}'s lease on the jet at {@code jetPos},
     * capturing the block's nozzle target when the claim is first taken.
     * Returns whether {@code owner} may fly it; a live foreign claim denies.
     */
    static boolean renew(ServerLevel level, BlockPos jetPos, UUID owner, BlockEntity jet,
                         Vcc4Jets.Type type) {
        // The nozzle supplier is lazy, so type.nozzleTarget(jet) is read only when the table has
        // no entry for this jet.
        return table(level).renew(jetPos.asLong(), owner, level.getGameTime(),
                () -> type.nozzleTarget(jet)) != null;
    }

    /** Note that a leased jet's vanes were moved. */
    static void nozzleMoved(ServerLevel level, BlockPos jetPos, UUID owner) {
        table(level).nozzleMoved(jetPos.asLong(), owner);
    }

    /** Whether a live lease by someone other than {@code asker} holds the jet at {@code jetPos}. */
    static boolean heldByAnother(ServerLevel level, BlockPos jetPos, UUID asker) {
        return table(level).heldByAnother(jetPos.asLong(), asker, level.getGameTime());
    }

    /** Hand back every jet {@code owner} was holding. */
    static void releaseAll(ServerLevel level, UUID owner) {
        handBack(level, table(level).takeOwned(owner));
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Table table = BY_LEVEL.get(level.dimension());
        // Skips dimensions that have no table yet, rather than creating one through table().
        if (table == null || table.size() == 0) return;
        handBack(level, table.takeExpired(level.getGameTime()));
    }

    /** Drop all per-dimension lease state when the server closes. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        BY_LEVEL.clear();
    }

    /**
     * Release the given leases' jets. A jet whose block entity is missing or
     * removed is skipped.
     */
    private static void handBack(ServerLevel level, Map<Long, Lease> expired) {
        if (expired.isEmpty()) return;
        for (long posLong : new ArrayList<>(expired.keySet())) {
            Lease lease = expired.get(posLong);
            BlockPos pos = BlockPos.of(posLong);
            // The lookup goes through SableBridge so jets on contraptions are found too; a jet
            // that cannot be resolved is not released, but its lease was already removed by the
            // drain that built this map.
            BlockEntity be = SableBridge.getBlockEntityOnContraption(level, pos);
            Vcc4Jets.Type type = Vcc4Jets.of(be);
            if (type == null || be == null || be.isRemoved()) continue;
            // Restore the captured nozzle only if the vanes were moved.
            type.release(level, be,
                    lease.nozzleMoved() ? lease.nozzle() : null);
        }
    }
}
