/*
 * Runs the server side of the rail map. Players subscribe, and the overworld tick expires lapsed
 * subscriptions, rescans the world every few ticks and pushes the result to each online
 * subscriber. Each subscriber records the topology checksum it was last sent, which decides
 * whether it gets the full encoding or the lighter one. All state is static, and reset clears it
 * along with the scanner.
 */
package com.alsator.train.smart;

import com.alsator.network.RailSnapshotPacket;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side producer of the shared rail snapshot, and the place that knows
 * which players want it and whether each one's topology is up to date.
 *
 * <ul>
 *   <li><b>No cost until someone looks.</b> Without subscribers nothing is
 *       scanned.</li>
 *   <li><b>One scan serves everybody.</b> The world is scanned at most every
 *       {@link #LIVE_INTERVAL_TICKS} ticks and the same snapshot goes to all
 *       subscribers.</li>
 *   <li><b>Subscriptions expire themselves.</b> Interest lapses
 *       {@link #SUBSCRIPTION_TTL_TICKS} ticks after its last renewal.</li>
 *   <li><b>Topology is sent once per change.</b> A subscriber whose known
 *       checksum already matches gets the snapshot without topology.</li>
 * </ul>
 */
public final class RailNetworkService {

    /** Re-scan the live world this often while anything is subscribed. */
    private static final int LIVE_INTERVAL_TICKS = 5;

    /** Interest lapses this long after its last renewal. */
    private static final int SUBSCRIPTION_TTL_TICKS = 100;

    private static final class Subscriber {
        long expiresAt;
        /**
         * MIN_VALUE marks a subscriber that has never received topology, so it reads as stale and
         * gets a full packet on the next scan.
         */
        int knownChecksum = Integer.MIN_VALUE;
    }

    private static final Map<UUID, Subscriber> SUBSCRIBERS = new HashMap<>();

    // Marks that no scan has happened yet.
    private static final long NEVER_SCANNED = Long.MIN_VALUE;

    private static long lastScanTick = NEVER_SCANNED;

    /** The snapshot most recently produced. */
    private static RailSnapshot lastLive = RailSnapshot.EMPTY;

    private RailNetworkService() {}

    // --- Subscription ---

    public static void subscribe(ServerPlayer player) {
        if (player == null) return;
        long now = player.level().getGameTime();
        // Renewal only pushes expiresAt forward and keeps knownChecksum, so a steady subscriber is
        // not sent topology again. With the client renewing every 40 ticks, a TTL of 100 tolerates
        // one missed renewal.
        SUBSCRIBERS.computeIfAbsent(player.getUUID(), uuid -> new Subscriber())
                .expiresAt = now + SUBSCRIPTION_TTL_TICKS;
    }

    public static void unsubscribe(ServerPlayer player) {
        // Removing the entry forgets its checksum, so subscribing again later starts stale and
        // receives full topology.
        if (player != null) SUBSCRIBERS.remove(player.getUUID());
    }

    public static boolean hasSubscribers() {
        return !SUBSCRIBERS.isEmpty();
    }

    /** The snapshot most recently produced. */
    public static RailSnapshot current() {
        return lastLive;
    }

    // --- Tick ---

    public static void tick(Level level) {
        // Without subscribers this returns before reading the clock or scanning anything.
        if (!(level instanceof ServerLevel serverLevel) || SUBSCRIBERS.isEmpty()) return;
        long now = serverLevel.getGameTime();

        // Only the overworld tick drives the scan, so it runs once per server
        // tick rather than once per dimension.
        if (serverLevel.dimension() != Level.OVERWORLD) return;

        // Expiring before the scan keeps lapsed players out of both the staleness check and the
        // send loop.
        expire(now);
        if (SUBSCRIBERS.isEmpty()) return;

        boolean rescan = dueForScan(now);
        // Example: after a scan at tick 1000, ticks 1001 to 1004 send nothing and tick 1005 scans
        // again.
        if (rescan) lastScanTick = now;

        if (rescan) {
            // Staleness is judged against the previous snapshot's checksum before the new scan,
            // and any stale subscriber makes the scanner include topology.
            boolean topologyChanged = anyStale();
            RailSnapshot snapshot = RailScanner.scan(serverLevel, topologyChanged);
            // A light scan still reports the world's current checksum. When it differs from the
            // previous snapshot's, the layout changed under subscribers that were all current, so
            // the scan is taken again with topology and the round sends full packets.
            if (!topologyChanged && snapshot.topologyChecksum != lastLive.topologyChecksum) {
                topologyChanged = true;
                snapshot = RailScanner.scan(serverLevel, true);
            }
            // Without a full scan, the topology is carried over from the
            // previous snapshot.
            if (!topologyChanged) snapshot.adoptTopology(lastLive);
            lastLive = snapshot;

            // Two encodings of the same snapshot: one without topology, and a
            // full one only when some subscriber is stale.
            RailSnapshotPacket live = new RailSnapshotPacket(lastLive, false);
            RailSnapshotPacket full = topologyChanged
                    ? new RailSnapshotPacket(lastLive, true) : null;

            for (var entry : SUBSCRIBERS.entrySet()) {
                ServerPlayer player = serverLevel.getServer()
                        .getPlayerList().getPlayer(entry.getKey());
                // A subscriber who is not currently online is skipped but kept until it expires.
                if (player == null) continue;
                Subscriber sub = entry.getValue();

                // A subscriber already on the new checksum gets the light packet even in a full
                // round. After a full packet its checksum is recorded, so later rounds send it
                // only live data.
                if (full != null && sub.knownChecksum != lastLive.topologyChecksum) {
                    PacketDistributor.sendToPlayer(player, full);
                    sub.knownChecksum = lastLive.topologyChecksum;
                } else {
                    PacketDistributor.sendToPlayer(player, live);
                }
            }
        }

    }

    private static boolean dueForScan(long now) {
        if (lastScanTick == NEVER_SCANNED) return true;
        // A clock that runs backwards restarts the interval instead of
        // waiting it out.
        long elapsed = now - lastScanTick;
        return elapsed < 0 || elapsed >= LIVE_INTERVAL_TICKS;
    }

    private static boolean anyStale() {
        for (Subscriber s : SUBSCRIBERS.values()) {
            if (s.knownChecksum != lastLive.topologyChecksum) return true;
        }
        return false;
    }

    private static void expire(long now) {
        Iterator<Map.Entry<UUID, Subscriber>> it = SUBSCRIBERS.entrySet().iterator();
        while (it.hasNext()) {
            // An entry expires on the exact tick expiresAt is reached: renewed at tick 1000, it is
            // gone at tick 1100.
            if (it.next().getValue().expiresAt <= now) it.remove();
        }
    }

    /** Forget all subscribers and the last snapshot. */
    public static void reset() {
        SUBSCRIBERS.clear();
        lastLive = RailSnapshot.EMPTY;
        // Resetting the scan tick makes the first tick after a reset scan immediately.
        lastScanTick = NEVER_SCANNED;
        RailScanner.reset();
    }
}
