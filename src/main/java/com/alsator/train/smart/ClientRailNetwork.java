/*
 * Keeps the client's copy of the server's rail snapshot and turns per-tick interest into subscribe
 * and unsubscribe packets. Callers flag interest with requestUpdates during a tick, and tick reads
 * and clears that flag once per client tick. accept installs the snapshots the server sends back.
 * All state is static and shared, and clear returns it to the same starting point as a fresh load.
 */
package com.alsator.train.smart;

import com.alsator.network.RailSubscribePacket;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The client end of the smart system. It holds the last {@link RailSnapshot}
 * received from the server.
 *
 * <h3>Interest, not polling</h3>
 * <p>Nothing subscribes until something asks. Callers invoke
 * {@link #requestUpdates()} while they need the data, and {@link #tick()}
 * turns that into a subscribe packet renewed every {@link #RENEW_INTERVAL}
 * ticks. Once nobody asks during a tick, a single unsubscribe packet is sent.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientRailNetwork {

    private static RailSnapshot snapshot = RailSnapshot.EMPTY;
    /**
     * Wall-clock milliseconds of the last accepted snapshot, which isLive compares against; clear
     * zeroes it.
     */
    private static long lastPacketTime;

    // Interest tracking: we only need to contact the server at all while
    // somebody on this client wants the map.
    private static final int RENEW_INTERVAL = 40; // 2s at 20 tps
    /**
     * Starts at 0, so the first wanted tick sends at once: --0 gives -1, the packet goes out and
     * the countdown becomes 40. A caller asking every tick therefore subscribes on ticks 1, 41, 81
     * and so on.
     */
    private static int renewCountdown;
    private static boolean wantedThisTick;
    private static boolean subscribed;

    private ClientRailNetwork() {}

    /** The last snapshot received. Never null. */
    public static RailSnapshot get() {
        return snapshot;
    }

    /** Whether a real snapshot arrived within the last five seconds. */
    public static boolean isLive() {
        return snapshot != RailSnapshot.EMPTY &&
                System.currentTimeMillis() - lastPacketTime < 5_000L;
    }

    /**
     * Marks that someone wants updates this tick. This does not send anything
     * by itself - {@link #tick()} acts on it.
     */
    public static void requestUpdates() {
        wantedThisTick = true;
    }

    public static void tick() {
        if (wantedThisTick) {
            if (--renewCountdown <= 0) {
                renewCountdown = RENEW_INTERVAL;
                PacketDistributor.sendToServer(new RailSubscribePacket(true));
                subscribed = true;
            }
        } else if (subscribed) {
            // Only send a negative if we previously announced interest and
            // actually stopped. The common case (no map open) sends nothing.
            subscribed = false;
            // Zeroing the countdown means the next request after a gap subscribes at once instead
            // of waiting out the old interval.
            renewCountdown = 0;
            PacketDistributor.sendToServer(new RailSubscribePacket(false));
        }
        // Cleared every tick, so interest must be declared again each tick or it lapses on the
        // next one.
        wantedThisTick = false;
    }

    /**
     * Apply an incoming snapshot. When the topology did not change, the
     * incoming snapshot takes its topology over from the current one.
     */
    public static void accept(RailSnapshot incoming, boolean topologyChanged) {
        if (incoming == null) return;
        // Must run before snapshot is replaced, because the current snapshot is the source of the
        // topology being carried over.
        if (!topologyChanged) incoming.adoptTopology(snapshot);
        snapshot = incoming;
        lastPacketTime = System.currentTimeMillis();
    }

    /** Drop the snapshot and all interest state. */
    public static void clear() {
        snapshot = RailSnapshot.EMPTY;
        lastPacketTime = 0;
        renewCountdown = 0;
        subscribed = false;
        wantedThisTick = false;
    }
}
