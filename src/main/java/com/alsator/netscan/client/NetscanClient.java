/*
 * Keeps named groups of block positions that the local player wants live scan data for, and keeps
 * the server's subscription set equal to the union of those groups. Each watch call replaces,
 * refreshes or removes one group, then reconciles straight away. tickWatch, which the screen calls
 * every frame, reconciles again so that groups no longer refreshed drop out, and it re-sends every
 * standing subscription once a second. Reconciling compares the union with onServer, sends an
 * unsubscribe for each position that left and a subscribe for each that joined, and then copies
 * the union into onServer. acceptLive carries incoming payloads the other way, into the engine of
 * a loaded host.
 */
package com.alsator.netscan.client;

import com.alsator.netscan.NetscanHost;
import com.alsator.network.NetscanSubscribePacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The client's local subscription set for Netscan live scans.
 *
 * Several independent groups (the open screen, the studio, per-face anchors) each register the positions
 * they want watched; the server is subscribed to their union. Changes are sent as soon as they happen, and
 * the standing set is re-sent on a short cadence. Groups that are not refreshed expire.
 */
@OnlyIn(Dist.CLIENT)
public final class NetscanClient {
    private NetscanClient() {}

    /** How often the standing subscriptions are re-sent to the server. */
    private static final long RENEW_INTERVAL_MS = 1_000L;
    /**
     * A group is dropped by the next reconcile once more than this many milliseconds have passed
     * since it was created or last re-set with identical positions.
     */
    private static final long GROUP_EXPIRY_MS = 2_500L;
    private static final String GROUP_SCREEN = "screen";
    private static final String GROUP_STUDIO = "studio";
    /**
     * A face group's key is this prefix followed by the anchor origin's asLong value, so each
     * anchor owns one group and watching() can find face groups by prefix.
     */
    private static final String GROUP_FACE = "face:";

    /**
     * One caller's positions plus the time they were last set; refreshedAt is the only field that
     * changes after construction.
     */
    private static final class Group {
        final LinkedHashSet<BlockPos> positions;
        long refreshedAt;
        Group(LinkedHashSet<BlockPos> positions, long refreshedAt) {
            this.positions = positions;
            this.refreshedAt = refreshedAt;
        }
    }

    /**
     * Insertion order decides both the order of the union and which face group watching() reaches
     * first.
     */
    private static final Map<String, Group> groups = new LinkedHashMap<>();

    /** What the server currently thinks we subscribe to — the reference the diff is taken against. */
    private static final Set<BlockPos> onServer = new LinkedHashSet<>();
    /**
     * Wall-clock time at or after which tickWatch re-sends onServer; every reconcile that changes
     * the set pushes it a full interval ahead, so a fresh change is not followed at once by a
     * renewal.
     */
    private static long nextRenewAt;

    // =====================================================================
    // Intent — what is wanted, in whatever order it was asked for
    // =====================================================================

    /**
     * The scanner the local player is working with: the screen's, else the studio's, else the first face
     * anchor's. Null when none is watched. This is what the overlay draws.
     */
    public static BlockPos watching() {
        // Screen before studio; within a group, the first position inserted is the one returned.
        for (String key : new String[]{GROUP_SCREEN, GROUP_STUDIO}) {
            Group group = groups.get(key);
            if (group != null && !group.positions.isEmpty()) return group.positions.iterator().next();
        }
        // Face groups are tried in map order, so the earliest-inserted non-empty face group wins.
        for (Map.Entry<String, Group> e : groups.entrySet()) {
            if (e.getKey().startsWith(GROUP_FACE) && !e.getValue().positions.isEmpty())
                return e.getValue().positions.iterator().next();
        }
        return null;
    }

    /** The screen subscribes to exactly the position it opened on. */
    public static void beginWatch(BlockPos pos) {
        watch(GROUP_SCREEN, pos == null ? List.of() : List.of(pos));
    }

    public static void endWatch() {
        watch(GROUP_SCREEN, List.of());
    }

    /** The studio's set of watched positions. */
    public static void watch(Collection<BlockPos> positions) {
        watch(GROUP_STUDIO, positions);
    }

    /** The watched positions of one face anchor. */
    public static void watchFace(BlockPos origin, Collection<BlockPos> positions) {
        watch(GROUP_FACE + origin.asLong(), positions);
    }

    private static void watch(String key, Collection<BlockPos> positions) {
        LinkedHashSet<BlockPos> wanted = new LinkedHashSet<>();
        // Null positions are skipped and each kept position is stored through immutable(), so the
        // set does not hold a position object the caller might still mutate.
        if (positions != null) for (BlockPos p : positions) if (p != null) wanted.add(p.immutable());

        long now = System.currentTimeMillis();
        // A null or empty request means the caller stops watching: the group is removed instead of
        // being kept empty.
        if (wanted.isEmpty()) {
            groups.remove(key);
        } else {
            Group existing = groups.get(key);
            // Same positions: only the timestamp moves, so the union stays the same and reconcile
            // sends nothing.
            if (existing != null && existing.positions.equals(wanted)) {
                existing.refreshedAt = now;
            } else {
                // Removing before putting moves a changed group to the end of insertion order,
                // behind groups that did not change.
                groups.remove(key);
                groups.put(key, new Group(wanted, now));
            }
        }
        // Reconcile now, so changes reach the server without waiting for the next tick.
        reconcile(now);
    }

    // =====================================================================
    // Reconciliation — the intent, made true on the wire
    // =====================================================================

    /** Expires stale groups, syncs the union with the server and periodically renews it. */
    public static void tickWatch() {
        long now = System.currentTimeMillis();
        reconcile(now);
        // Re-send every standing subscription once per renew interval.
        if (!onServer.isEmpty() && now >= nextRenewAt) {
            nextRenewAt = now + RENEW_INTERVAL_MS;
            for (BlockPos pos : onServer) send(pos, true);
        }
    }

    private static void reconcile(long now) {
        // With an expiry of 2500 ms, a group refreshed at t=1000 survives at t=3500 (a difference
        // of 2500, not greater) and is removed at t=3501.
        groups.entrySet().removeIf(entry -> now - entry.getValue().refreshedAt > GROUP_EXPIRY_MS);
        Set<BlockPos> union = new LinkedHashSet<>();
        for (Group group : groups.values()) union.addAll(group.positions);
        // Returning early leaves nextRenewAt alone, so renewals keep their one-second cadence
        // while nothing changes.
        if (union.equals(onServer)) return;

        // Unsubscribes go out before subscribes. For example, onServer {A,B} and union {B,C} send
        // A=false and then C=true, and onServer becomes {B,C}.
        for (BlockPos pos : new ArrayList<>(onServer)) if (!union.contains(pos)) send(pos, false);
        for (BlockPos pos : union) if (!onServer.contains(pos)) send(pos, true);
        onServer.clear();
        onServer.addAll(union);
        nextRenewAt = now + RENEW_INTERVAL_MS;
    }

    private static void send(BlockPos pos, boolean subscribe) {
        // Without a connection the packet is dropped, yet reconcile still records the new set in
        // onServer; only the renewal in tickWatch re-sends, and it re-sends subscribes only.
        if (Minecraft.getInstance().getConnection() == null) return;
        PacketDistributor.sendToServer(new NetscanSubscribePacket(pos, subscribe));
    }

    /** Applies a live-scan payload to the engine of the host at {@code pos}, if it is loaded. */
    public static void acceptLive(BlockPos pos, int count, float[] values, float[] volts, float[] amps,
        boolean[] kinds, float[] phase) {
        // The payload is ignored when there is no level, the position is not loaded, or the block
        // entity there is not a NetscanHost.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !mc.level.isLoaded(pos)) return;
        if (!(mc.level.getBlockEntity(pos) instanceof NetscanHost host)) return;
        host.scanEngine().acceptLive(count, values, volts, amps, kinds, phase);
    }
}
