/*
 * Keeps a vehicle's stop signal on Create's redstone link network as one virtual transmitter at a
 * position. Calls to set replace the transmitter only when the position or frequency pair changes,
 * and clear takes it off the network. Failures from the network are logged once and leave nothing
 * transmitting.
 */
package com.alsator.vccmk4.route;

import com.simibubi.create.Create;
import com.simibubi.create.content.redstone.link.IRedstoneLinkable;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;

import javax.annotation.Nullable;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;

/**
 * Keeps at most one transmitting redstone link at a position, registered directly with
 * Create's redstone link network.
 */
final class StopLinks {
    /**
     * The transmitter currently registered with the network, or null when none is.
     */
    @Nullable private Transmitter live;

    void set(LevelAccessor level, @Nullable BlockPos at, String f1, String f2) {
        // No position, or both frequencies empty, means nothing should transmit.
        if (at == null || f1.isEmpty() && f2.isEmpty()) { clear(level); return; }
        var key = Couple.create(RouteSensors.frequency(f1), RouteSensors.frequency(f2));
        // Repeat calls with the same position and key keep the existing registration instead of
        // re-adding it on every call.
        if (live != null && live.at.equals(at) && live.key.equals(key)) return;
        clear(level);
        Transmitter t = new Transmitter(at, key);
        try {
            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, t);
            // Assigned only after registration succeeds, so a failure leaves transmitting false.
            live = t;
        } catch (RuntimeException | LinkageError e) {
            RouteReflect.warnOnce("dockedLink", e.toString());
        }
    }

    /** Transmit on an exact frequency pair. */
    void set(LevelAccessor level, BlockPos at,
             Couple<RedstoneLinkNetworkHandler.Frequency> key) {
        if (live != null && live.at.equals(at) && live.key.equals(key)) return;
        clear(level);
        Transmitter t = new Transmitter(at, key);
        try {
            Create.REDSTONE_LINK_NETWORK_HANDLER.addToNetwork(level, t);
            live = t;
        } catch (RuntimeException | LinkageError e) {
            RouteReflect.warnOnce("dockLink", e.toString());
        }
    }

    void clear(LevelAccessor level) {
        Transmitter t = live;
        // live is dropped before removal, so a failing removal still leaves this class not
        // transmitting.
        live = null;
        if (t == null) return;
        // Marks it dead first, so the network reads strength 0 and sees it as not alive even if
        // removal fails.
        t.alive = false;
        try { Create.REDSTONE_LINK_NETWORK_HANDLER.removeFromNetwork(level, t); }
        catch (RuntimeException | LinkageError e) { RouteReflect.warnOnce("dockedLink", e.toString()); }
    }

    boolean transmitting() { return live != null; }

    private static final class Transmitter implements IRedstoneLinkable {
        private final BlockPos at;
        private final Couple<RedstoneLinkNetworkHandler.Frequency> key;
        private boolean alive = true;

        Transmitter(BlockPos at, Couple<RedstoneLinkNetworkHandler.Frequency> key) {
            // Stores an immutable copy, so a mutable position the caller changes later cannot move
            // the transmitter.
            this.at = at.immutable();
            this.key = key;
        }

        /**
         * Full strength 15 while registered; the transmitter only sends and never listens.
         */
        public int getTransmittedStrength() { return alive ? 15 : 0; }
        public void setReceivedStrength(int power) { }
        public boolean isListening() { return false; }
        public boolean isAlive() { return alive; }
        public Couple<RedstoneLinkNetworkHandler.Frequency> getNetworkKey() { return key; }
        public BlockPos getLocation() { return at; }
    }
}
