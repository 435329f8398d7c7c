/*
 * Tracks which players are watching pathways in their current dimension and pushes pathway data,
 * health, terrain and live traffic to them. Each player's view lives in VIEWS. ping creates or
 * refreshes a view, and when the view is new, has lapsed or is in another dimension, ping sends
 * the full set through sendAll. Other classes call changed, removed, health and terrain as data
 * changes, and each of these reaches only players whose view is live. Every TRACK_INTERVAL ticks,
 * a level tick sends one shared traffic snapshot, plus the event log for board viewers whose copy
 * is out of date. Logout, dimension change and server stop drop views.
 */
package com.alsator.surveyor;

import com.alsator.surveyor.core.Pathway;
import com.alsator.surveyor.core.PathwayCodec;
import com.alsator.surveyor.network.EditHistoryPacket;
import com.alsator.surveyor.network.PathwayHealthPacket;
import com.alsator.surveyor.network.PathwaySyncPacket;
import com.alsator.surveyor.network.RouteTrackPacket;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Keeps pathways in sync with the players who are viewing them. A player pings while it looks
 * and stops when it is done; only players whose view is recent in this dimension get updates.
 */
@EventBusSubscriber(modid = "create_stats")
public final class PathwaySync {

    /** Ticks a view stays live after its last ping. */
    public static final int VIEW_TIMEOUT = 60; // 3 s

    /** Ticks between traffic updates. */
    public static final int TRACK_INTERVAL = 5;

    /**
     * Per-player viewing state, created by ping or select and read by looking, pendingSelect and
     * takeSelect.
     */
    private static final class View {
        /**
         * Dimension of the last ping, and a view is live only in this dimension. A view made by
         * select alone leaves it null, so that view counts as not looking and the next ping treats
         * it as fresh.
         */
        ResourceKey<Level> dimension;
        /** Game time of the last ping. */
        long last;
        /**
         * Whether the player is on the board; only board views receive the event log in
         * onLevelTick.
         */
        boolean board;
        /** Version of the log last sent, so the log travels again only when it has changed. */
        long logVersion = -1L;
        // Pathway to hand to the client as its selection with the next sync of that pathway.
        UUID select;
    }

    /**
     * Keyed by player UUID. An entry goes on logout, dimension change, server stop, or a ping with
     * selecting false.
     */
    private static final Map<UUID, View> VIEWS = new ConcurrentHashMap<>();

    private PathwaySync() {}

    // ---- Views ----
    /**
     * The player says whether it is still looking, and whether it is on the board. A view that
     * is new or has lapsed gets every pathway sent again.
     */
    public static void ping(ServerPlayer player, boolean selecting, boolean board) {
        // Only players in a ServerLevel are tracked; pings from anywhere else are ignored.
        if (!(player.level() instanceof ServerLevel level)) return;
        // A ping that is no longer selecting ends the view entirely, and any pending selection
        // goes with it.
        if (!selecting) {
            VIEWS.remove(player.getUUID());
            return;
        }
        View v = VIEWS.get(player.getUUID());
        // Fresh when there was no view, the dimension differs, or the gap exceeds VIEW_TIMEOUT:
        // with last at 100 and now at 161, the gap is 61 > 60, so everything is resent.
        boolean fresh = v == null || v.dimension != level.dimension()
                || level.getGameTime() - v.last > VIEW_TIMEOUT;
        if (v == null) VIEWS.put(player.getUUID(), v = new View());
        v.dimension = level.dimension();
        v.last = level.getGameTime();
        // Turning the board on asks for the log now rather than at the next event.
        if (board && !v.board) v.logVersion = -1;
        v.board = board;
        // Runs after the view is updated, so the takeSelect inside sendAll finds this view and its
        // pending selection.
        if (fresh) sendAll(player, level);
    }

    private static boolean looking(ServerPlayer player, ServerLevel level) {
        View v = VIEWS.get(player.getUUID());
        // Live means the same dimension and a ping at most VIEW_TIMEOUT ticks ago; a gap of
        // exactly 60 still counts.
        return v != null && v.dimension == level.dimension()
                && level.getGameTime() - v.last <= VIEW_TIMEOUT;
    }

    /** Every pathway in the dimension, then each one's health and terrain. */
    private static void sendAll(ServerPlayer player, ServerLevel level) {
        // Blobs and owner names are built in the same order, so index i of each list describes the
        // same pathway.
        var all = PathwayStore.get(level).all();
        List<byte[]> blobs = new ArrayList<>(all.size());
        List<String> names = new ArrayList<>(all.size());
        for (Pathway p : all) {
            blobs.add(PathwayCodec.encode(p));
            names.add(ownerName(level, p.owner()));
        }
        // The full listing carries the flag true and consumes any pending selection. Health and
        // terrain follow as separate packets, and only where they exist.
        PacketDistributor.sendToPlayer(player,
                new PathwaySyncPacket(true, blobs, names, List.of(), takeSelect(player)));
        for (Pathway p : all) {
            byte[] health = PathwaySurveyor.healthBytes(level, p);
            if (health != null) PacketDistributor.sendToPlayer(player,
                    new PathwayHealthPacket(p.id(), p.version(), health));
            // Null until PathwayTerrain has finished a scan of this pathway.
            PathwayTerrain.Tile tile = PathwayTerrain.tile(level, p.id());
            if (tile != null) PacketDistributor.sendToPlayer(player, PathwayTerrain.packet(p.id(), tile));
        }
    }

    /** A finished scan goes to everyone watching. */
    static void terrain(ServerLevel level, UUID id, PathwayTerrain.Tile tile) {
        // Called by PathwayTerrain only when a finished scan's colours differ from the tile it
        // last kept.
        for (ServerPlayer p : level.players()) {
            if (looking(p, level))
                PacketDistributor.sendToPlayer(p, PathwayTerrain.packet(id, tile));
        }
    }

    /** Health of one pathway to everyone watching. */
    public static void health(ServerLevel level, Pathway p, byte[] bytes) {
        PathwayHealthPacket packet = null;
        for (ServerPlayer player : level.players()) {
            if (!looking(player, level)) continue;
            // The packet is built once, on the first watcher, and shared by all of them; with no
            // watchers nothing is built.
            if (packet == null) packet = new PathwayHealthPacket(p.id(), p.version(), bytes);
            PacketDistributor.sendToPlayer(player, packet);
        }
    }

    /** Sends the edit history to one player. */
    public static void history(ServerPlayer player, List<String> filled, List<String> cleared) {
        // Goes whether or not the player is watching.
        PacketDistributor.sendToPlayer(player, new EditHistoryPacket(filled, cleared));
    }

    /**
     * Encodes the pathway and its owner's name once, then sends a single-pathway update to each
     * watcher. A player with a pending selection of this pathway receives the update even without
     * a live view. takeSelect clears that selection, so only one packet carries it, and every
     * other player gets NO_SELECT.
     */
    public static void changed(ServerLevel level, Pathway p) {
        byte[] blob = PathwayCodec.encode(p);
        String owner = ownerName(level, p.owner());
        for (ServerPlayer player : level.players()) {
            // A player waiting to select this pathway gets it even while not watching.
            if (!looking(player, level) && !pendingSelect(player, p.id())) continue;
            UUID select = pendingSelect(player, p.id()) ? takeSelect(player) : NO_SELECT;
            PacketDistributor.sendToPlayer(player,
                    new PathwaySyncPacket(false, List.of(blob), List.of(owner), List.of(), select));
        }
    }

    /**
     * Players not watching miss the removal; their next fresh ping rebuilds the full list without
     * this pathway.
     */
    public static void removed(ServerLevel level, UUID id) {
        for (ServerPlayer player : level.players()) {
            if (looking(player, level)) removedTo(player, id);
        }
    }

    /** One pathway to one player. */
    public static void sendTo(ServerPlayer player, Pathway p) {
        // Sent whatever the player's view, and with NO_SELECT, so a pending selection stays
        // pending.
        if (!(player.level() instanceof ServerLevel level)) return;
        PacketDistributor.sendToPlayer(player, new PathwaySyncPacket(false,
                List.of(PathwayCodec.encode(p)), List.of(ownerName(level, p.owner())),
                List.of(), NO_SELECT));
    }

    /**
     * A removal is a packet with no pathways and only this id in the removed list.
     */
    public static void removedTo(ServerPlayer player, UUID id) {
        PacketDistributor.sendToPlayer(player,
                new PathwaySyncPacket(false, List.of(), List.of(), List.of(id), NO_SELECT));
    }

    /** Sent when there is nothing to select. */
    private static final UUID NO_SELECT = new UUID(0, 0);

    /**
     * Stores the id for the next sync of that pathway or the next full listing, creating a view if
     * none exists; such a view counts as not looking until the player pings.
     */
    public static void select(ServerPlayer player, UUID id) {
        VIEWS.computeIfAbsent(player.getUUID(), k -> new View()).select = id;
    }

    private static boolean pendingSelect(ServerPlayer player, UUID id) {
        View v = VIEWS.get(player.getUUID());
        return v != null && id.equals(v.select);
    }

    /**
     * Hands out the pending selection once: it is cleared here, so later packets carry NO_SELECT.
     */
    private static UUID takeSelect(ServerPlayer player) {
        View v = VIEWS.get(player.getUUID());
        if (v == null || v.select == null) return NO_SELECT;
        UUID id = v.select;
        v.select = null;
        return id;
    }

    /**
     * An online owner's name comes straight from the player list.
     */
    public static String ownerName(ServerLevel level, UUID owner) {
        ServerPlayer online = level.getServer().getPlayerList().getPlayer(owner);
        if (online != null) return online.getGameProfile().getName();
        // Offline owners come from the profile cache, if the server has one.
        try {
            GameProfileCache cache = level.getServer().getProfileCache();
            // A missing cache, an unknown profile or any RuntimeException from the lookup all fall
            // back to the same placeholder name.
            if (cache == null) return "someone";
            Optional<GameProfile> profile = cache.get(owner);
            if (!profile.isPresent()) return "someone";
            return profile.get().getName();
        } catch (RuntimeException e) {
            return "someone";
        }
    }

    // ---- Live readings ----
    /**
     * Sends live traffic to every watching player. Players on the board also get the event
     * log, but only when its version has changed since they last got it.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        // Runs only on multiples of TRACK_INTERVAL, so every fifth tick, and not at all when there
        // are no views anywhere.
        if (now % TRACK_INTERVAL != 0 || VIEWS.isEmpty()) return;
        // Nobody watching, nothing to build.
        List<ServerPlayer> watchers = new ArrayList<>();
        for (ServerPlayer p : level.players()) if (looking(p, level)) watchers.add(p);
        if (watchers.isEmpty()) return;

        // One snapshot that every player shares.
        List<RouteTrack> fleet = new ArrayList<>(PathwayTraffic.all(level));
        // Each board view remembers the log version it last received and gets the lines again only
        // when this version differs; ping resets that memory to -1 when the board opens.
        long version = RouteEvents.version(level);
        List<RouteEvents.Line> events = null; // built once, and only if somebody needs it

        for (ServerPlayer player : watchers) {
            View v = VIEWS.get(player.getUUID());
            // A view missing at this point gets no log, but the traffic snapshot still goes.
            boolean sendLog = v != null && v.board && v.logVersion != version;
            if (sendLog) {
                if (events == null) events = RouteEvents.lines(level);
                v.logVersion = version;
            }
            PacketDistributor.sendToPlayer(player,
                    new RouteTrackPacket(now, fleet, sendLog ? events : List.of(), sendLog));
        }
    }

    // ---- Lifecycle ----
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Also has PathwayOps drop whatever it holds for this player.
        VIEWS.remove(event.getEntity().getUUID());
        PathwayOps.forget(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Removing the view makes the next ping fresh, so the new dimension's pathways arrive in
        // full.
        VIEWS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Views do not outlast the server.
        VIEWS.clear();
    }
}
