/*
 * Tracks which telemetry sources are linked to a display panel and moves their data to the
 * server-side channels and to the client view. Sources call heartbeat to create or refresh a link,
 * and serverTick drops stale links. Only the first-inserted surviving link is pulled, at most once
 * every 4 ticks. Each pull is encoded and sent to players tracking the panel's chunk, and its
 * derived channels are pushed back into the panel about once a second. On the client, packets and
 * saved tags go through acceptFeed or load into Feed, which interpolates between the two newest
 * snapshots for rendering.
 */
package com.alsator.blockentity;

import com.alsator.CreateStats;
import com.alsator.aerial.Quat;
import com.alsator.aerial.V3;
import com.alsator.ground.DriveMath;
import com.alsator.ground.DriveReadout;
import com.alsator.ground.GroundAlerts;
import com.alsator.ground.GroundChannels;
import com.alsator.ground.GroundCodec;
import com.alsator.ground.GroundCommand;
import com.alsator.ground.GroundFeedPlanner;
import com.alsator.ground.GroundFrame;
import com.alsator.ground.GroundSnapshot;
import com.alsator.ground.GroundTelemetrySource;
import com.alsator.network.GroundFeedPacket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The panel's linked ground telemetry sources, the server-side pull loop, and the client-side feed.
 *
 * <p>Links are kept alive by {@link #heartbeat} calls and pruned in {@link #serverTick}. Only the
 * first link (the primary) is pulled: its snapshot is encoded by a {@link GroundFeedPlanner} and
 * sent to players tracking the panel's chunk, and its drive channels are published to the panel
 * every {@link #CHANNEL_TICKS} ticks.</p>
 */
public final class GroundLinks {

    /** Source-type label passed to {@code onAutoData} for published channels. */
    public static final String SOURCE_TYPE = "VCC Ground Mk IV";
    /** A link is dropped after this many ticks without a heartbeat. */
    public static final long HEARTBEAT_TIMEOUT = 200L;
    /** Shorter timeout for a link whose loaded source is no longer a telemetry source. */
    public static final long REMOVED_DELAY = 40L;
    /** Ticks between channel publishes (~1 Hz). */
    public static final long CHANNEL_TICKS = 20L;

    /**
     * Owning panel: it is told when the link set changes, it receives the published channels, and
     * its block position picks the chunk whose trackers get the feed.
     */
    private final StatsDisplayPanelBE panel;
    /** Linked sources keyed by position, in insertion order; the first one is the primary. */
    private final Map<BlockPos, Link> links = new LinkedHashMap<>();
    /** The client's copy of the ground feed. */
    private final Feed feed = new Feed();

    /** Per-source bookkeeping. */
    static final class Link {

        /** Position of the linked source; the link is keyed on it. */
        final BlockPos source;
        /** Game time of the most recent heartbeat. */
        long lastBeat;
        /** Game time of the last snapshot pull; {@link Long#MIN_VALUE} means never pulled. */
        long lastPull = Long.MIN_VALUE;
        /** Game time the channels were last published; {@link Long#MIN_VALUE} means never. */
        long lastChannels = Long.MIN_VALUE;
        /** Per-source feed planner. */
        final GroundFeedPlanner planner = new GroundFeedPlanner();
        /** The most recent snapshot this source produced, or {@code null} before the first. */
        GroundSnapshot latest;
        /** Alarm codes carried between publishes for the alarm holds. */
        List<GroundAlerts.Code> held = List.of();
        /** Whether the last pull threw; the failure is logged only on the first one. */
        boolean failing;

        /**
         * lastPull and lastChannels start at Long.MIN_VALUE, so a new primary is pulled and
         * published on its first eligible tick.
         */
        Link(BlockPos pos, long beat) {
            // Stored in immutable form to match the map key that heartbeat inserts.
            this.source = pos.immutable();
            this.lastBeat = beat;
        }
    }

    GroundLinks(StatsDisplayPanelBE panel) {
        this.panel = panel;
    }

    /**
     * Records a heartbeat for {@code source}: creates its link on first sight (and marks the panel's
     * links changed), otherwise just updates the link's {@code lastBeat}.
     */
    public void heartbeat(BlockPos source, long gameTime) {
        // BlockPos compares by coordinates, so a mutable position finds the same link.
        Link link = links.get(source);
        if (link == null) {
            // Insertion order decides the primary: the first source to beat stays primary until
            // its link is dropped.
            links.put(source.immutable(), new Link(source, gameTime));
            panel.markGroundLinksChanged();
        } else {
            // Refreshing an existing link leaves the map order unchanged, so a later source never
            // displaces the primary.
            link.lastBeat = gameTime;
        }
    }

    /**
     * Drops the link for {@code source}.
     *
     * @return whether a link was found and removed
     */
    public boolean remove(BlockPos source) {
        // The panel is only marked changed when a link was actually present.
        if (links.remove(source) == null) return false;
        panel.markGroundLinksChanged();
        return true;
    }

    /** Whether any source is linked to this panel. */
    public boolean hasLinks() {
        return !links.isEmpty();
    }

    /** @return the primary linked source, or {@code null} when no link exists */
    public BlockPos primarySource() {
        // LinkedHashMap iterates in insertion order, so this is the earliest surviving link's
        // position.
        return links.isEmpty() ? null : links.keySet().iterator().next();
    }

    /** The primary link's latest snapshot on the server, or {@code null}. */
    public GroundSnapshot latestServerSnapshot() {
        Link primary = primary();
        return primary == null ? null : primary.latest;
    }

    /** The first link, or {@code null} when there are none. */
    private Link primary() {
        return links.isEmpty() ? null : links.values().iterator().next();
    }

    /**
     * Server tick: prunes dead links, pulls a snapshot from the primary source at most every 4
     * ticks, sends the encoded feed to chunk viewers, and publishes the channels every
     * {@link #CHANNEL_TICKS} ticks.
     */
    public void serverTick(ServerLevel level, long gameTime) {
        // With no links there is nothing to prune or send; the empty-feed packet is only sent on
        // the tick the last link disappears.
        if (links.isEmpty()) return;

        // Drop links whose heartbeat is stale or lies in the future; a loaded source of the wrong
        // type gets the shorter grace window.
        boolean removedLink = false;
        // Example: at gameTime 1000 a link last beaten at 790 has age 210 > 200 and is dropped. A
        // loaded non-source last beaten at 950 has age 50 > 40 and is also dropped. A lastBeat of
        // 1005 gives a negative age and is dropped too.
        Iterator<Link> iterator = this.links.values().iterator();
        while (iterator.hasNext()) {
            Link link = iterator.next();
            // An unloaded source is never counted as the wrong type, so only the 200-tick timeout
            // can drop it.
            boolean loaded = level.isLoaded(link.source);
            BlockEntity source = loaded ? level.getBlockEntity(link.source) : null;
            boolean wrongType = loaded && !(source instanceof GroundTelemetrySource);
            long age = gameTime - link.lastBeat;
            if (age > HEARTBEAT_TIMEOUT || wrongType && age > REMOVED_DELAY || age < 0) {
                iterator.remove();
                removedLink = true;
            }
        }
        if (removedLink) {
            panel.markGroundLinksChanged();
            if (links.isEmpty()) {
                // Zero-length bytes tell clients to clear their feed, since acceptFeed treats
                // empty input as a clear.
                send(level, new byte[0]);
                return;
            }
        }

        // Self-throttle: one snapshot pull per 4 game ticks; a clock that went backward pulls at once.
        Link primary = primary();
        if (primary == null) return;
        // Example: lastPull 100 skips ticks 101 to 103 and pulls again at 104. If gameTime drops
        // below lastPull, the comparison fails and the pull happens immediately.
        boolean elapsed =
                primary.lastPull != Long.MIN_VALUE
                        && gameTime >= primary.lastPull
                        && gameTime - primary.lastPull < 4L;
        if (elapsed) return;
        // Stamped before the load and type checks, so an unloaded or wrong-type primary is also
        // only probed every 4 ticks.
        primary.lastPull = gameTime;

        if (!level.isLoaded(primary.source)
                || !(level.getBlockEntity(primary.source) instanceof GroundTelemetrySource ts)) return;

        GroundSnapshot snapshot;
        try {
            // Only RuntimeException is caught; the link and its latest snapshot stay untouched on
            // failure.
            snapshot = ts.groundSnapshot();
        } catch (RuntimeException failure) {
            // Logs once per run of failures; the flag is cleared at the next successful pull, so a
            // later failure is logged again.
            if (!primary.failing) {
                CreateStats.LOGGER.warn("[Ground] snapshot from {} failed: {}",
                        primary.source, failure.toString(), failure);
                primary.failing = true;
            }
            return;
        }
        primary.failing = false;
        // A null snapshot keeps the previous latest and skips sending and publishing.
        if (snapshot == null) return;
        primary.latest = snapshot;
        // Encode only while someone is watching; otherwise reset the planner.
        if (hasViewers(level)) {
            // The planner receives every pulled snapshot while viewers exist; with no viewers it
            // is reset instead, so its state does not span a gap in which nothing was sent.
            byte[] wire = primary.planner.next(snapshot, gameTime);
            send(level, wire);
        } else {
            primary.planner.reset();
        }
        // Publish channels at ~1 Hz for the panel's update mode.
        if (primary.lastChannels == Long.MIN_VALUE
                || gameTime - primary.lastChannels >= CHANNEL_TICKS
                || gameTime < primary.lastChannels) {
            // Publishes happen only on pull ticks. Example: with pulls at 1000, 1004, 1008 and so
            // on, the next publish after 1000 is at 1020, when the gap reaches 20.
            primary.lastChannels = gameTime;
            publish(primary, snapshot);
        }
    }

    /** Reads the snapshot, evaluates alarms against the carried codes and publishes the channels. */
    private void publish(Link primary, GroundSnapshot snapshot) {
        // The age is fixed at 0.0 because the server readout comes straight from a just-pulled
        // snapshot.
        DriveReadout readout = DriveMath.read(snapshot);
        List<GroundAlerts.Alert> alarms = GroundAlerts.evaluate(readout, primary.held, 0.0);
        primary.held = GroundAlerts.codes(alarms); // carry which alarms were active for the hold
        // Each channel becomes one onAutoData call tagged with the source's position and
        // SOURCE_TYPE.
        GroundChannels.publish(
                readout,
                alarms,
                (label, unit, value, metric) ->
                        panel.onAutoData(primary.source, SOURCE_TYPE, label, unit, value, metric));
    }

    /** Whether any player is tracking this panel's chunk. */
    private boolean hasViewers(ServerLevel level) {
        // Checks the panel's chunk, not the source's, which matches the chunk that send targets.
        return !level
                .getChunkSource()
                .chunkMap
                .getPlayers(new ChunkPos(panel.getBlockPos()), false)
                .isEmpty();
    }

    /** Sends the feed bytes to all players tracking the panel's chunk; empty bytes clear the feed. */
    private void send(ServerLevel level, byte[] wire) {
        // The packet carries the panel position so the client can route the bytes to this panel's
        // feed.
        PacketDistributor.sendToPlayersTrackingChunk(
                level,
                new ChunkPos(panel.getBlockPos()),
                new GroundFeedPacket(panel.getBlockPos(), wire));
    }

    /**
     * Forwards a command to the primary source if its latest snapshot accepts it.
     *
     * @return whether the source applied the command
     */
    public boolean command(ServerLevel level, GroundCommand command) {
        // Commands only ever reach the primary link; other links are never commanded.
        Link primary = primary();
        if (primary == null || command == null) return false;
        // The check runs against the last pulled server snapshot, so no command passes before the
        // first successful pull.
        if (primary.latest == null || !primary.latest.accepts(command)) return false;
        if (!level.isLoaded(primary.source)
                || !(level.getBlockEntity(primary.source) instanceof GroundTelemetrySource ts))
            return false;
        // The block entity is looked up again here, so a source that unloaded or changed type
        // since the last pull rejects the command.
        boolean applied = ts.onGroundCommand(command);
        // The planner is reset whether or not the command applied.
        primary.planner.reset();
        return applied;
    }

    /**
     * Writes the links under {@code GroundLinks} (position and last heartbeat each) and, when
     * {@code clientView}, the encoded latest snapshot under {@code GroundSnap}.
     */
    public void save(CompoundTag tag, boolean clientView) {
        // Links are written in map order, so load rebuilds the same primary.
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (Link link : links.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("Pos", link.source.asLong());
            entry.putLong("Beat", link.lastBeat);
            list.add(entry);
        }
        tag.put("GroundLinks", list);
        if (clientView) {
            GroundSnapshot snapshot = latestServerSnapshot();
            // Only the primary's snapshot goes into the client view; nothing is written before the
            // first pull.
            if (snapshot != null) tag.putByteArray("GroundSnap", GroundCodec.encode(snapshot));
        }
    }

    /**
     * Restores the links, keeping an existing in-memory link for a position that is still present.
     * When {@code clientView}, also clears or refills the client feed from {@code GroundSnap}.
     */
    public void load(CompoundTag tag, boolean clientView) {
        // Without a list, a client view drops everything, while the server keeps its in-memory
        // links.
        if (!tag.contains("GroundLinks", net.minecraft.nbt.Tag.TAG_LIST)) {
            if (clientView) {
                links.clear();
                feed.clear();
            }
            return;
        }
        // The old map is copied so surviving Link objects keep their planner, latest snapshot,
        // held codes and failure flag across a reload; the order now follows the saved list.
        Map<BlockPos, Link> previous = new LinkedHashMap<>(links);
        links.clear();
        net.minecraft.nbt.ListTag list = tag.getList("GroundLinks", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag entry = list.getCompound(index);
            BlockPos position = BlockPos.of(entry.getLong("Pos"));
            Link previousLink = previous.get(position);
            Link link = previousLink != null ? previousLink : new Link(position, entry.getLong("Beat"));
            // The saved beat always overwrites the in-memory one, including for reused links.
            link.lastBeat = entry.getLong("Beat");
            links.put(position, link);
        }
        if (clientView) {
            // A client with links but no GroundSnap keeps its current feed unchanged.
            if (links.isEmpty()) feed.clear();
            else if (tag.contains("GroundSnap", net.minecraft.nbt.Tag.TAG_BYTE_ARRAY))
                feed.accept(tag.getByteArray("GroundSnap"));
        }
    }

    /** Feeds one {@link GroundFeedPacket}'s bytes to the client feed; null or empty bytes clear it. */
    public void acceptFeed(byte[] wire) {
        // Null and empty bytes both clear the feed; the server sends empty bytes when the last
        // link is dropped.
        if (wire == null || wire.length == 0) feed.clear();
        else feed.accept(wire);
    }

    /** The client feed. */
    public Feed feed() {
        return feed;
    }

    /**
     * Client-side snapshot feed and interpolation buffer. The {@code synchronized} methods guard all
     * shared fields.
     */
    public static final class Feed {
        /** The newest snapshot received — the end of the interpolation window. */
        private GroundSnapshot current;
        /** The snapshot before it — the start of the window. */
        private GroundSnapshot previous;
        /** Receive time of {@link #current} in nanos — the interpolation clock origin. */
        private long currentNanos;
        /** The gap between {@link #previous} and {@link #current}, in nanos. */
        private long intervalNanos = 200_000_000L; // 0.2 s until two snapshots establish a rate
        /** The active alarm codes, carried frame to frame for the alarm holds. */
        private List<GroundAlerts.Code> held = new ArrayList<>();
        /** The last frame built; reused for frames within 16 ms of it. */
        private GroundFrame cached;

        /** Render time the cached frame was built for. */
        private long cachedNanos;

        /**
         * Decodes a wire-format snapshot against {@link #current}, shifts it into the interpolation
         * buffer and re-derives the snapshot interval. Undecodable packets are dropped.
         */
        synchronized void accept(byte[] wire) {
            GroundSnapshot decoded;
            try {
                // Decoding uses the current snapshot as a base, so each packet depends on the
                // previous one having been accepted.
                decoded = GroundCodec.decode(wire, current);
            } catch (IOException malformed) {
                CreateStats.LOGGER.debug("[Ground] dropped a feed packet: {}",
                        malformed.getMessage());
                return;
            }
            long now = System.nanoTime();
            // Example: snapshots 4 ticks apart give 200 ms, 30 ticks apart clamp to 1 s, and 0.5
            // ticks is impossible, so the floor is one tick. Equal or older game times leave the
            // interval unchanged.
            if (current != null && decoded.gameTime() > current.gameTime()) {
                // Ticks to nanos (50 ms per tick), clamped to 50 ms .. 1 s.
                intervalNanos = Math.max(50_000_000L,
                        Math.min(1_000_000_000L, (decoded.gameTime() - current.gameTime()) * 50_000_000L));
            }
            // The newest snapshot becomes the window start, so playback always runs from the
            // previous snapshot toward the newest.
            previous = current;
            current = decoded;
            currentNanos = now;
            cached = null; // new interpolation window — last frame's cache is stale
        }

        /** Drops all buffered snapshots, the cached frame and the hold state. */
        synchronized void clear() {
            // intervalNanos and currentNanos are left as they are; hasData and age depend only on
            // current.
            current = null;
            previous = null;
            held = new ArrayList<>();
            cached = null;
        }

        /** Whether at least one decoded snapshot is buffered. */
        public synchronized boolean hasData() {
            return current != null;
        }

        /** Seconds since the newest snapshot landed, or {@link Double#POSITIVE_INFINITY} before the first. */
        public synchronized double age(long nowNanos) {
            // Example: with a receive time of 1.0e9 ns and now at 1.5e9 ns, the age is 0.5 s.
            return current == null ? Double.POSITIVE_INFINITY : (nowNanos - currentNanos) / 1e9;
        }

        /**
         * The pose at {@code nowNanos}, interpolated between the two buffered snapshots with the
         * fraction clamped to [0, 1]; the nose and gravity are taken from the newest snapshot.
         */
        public synchronized GroundSnapshot interpolated(long nowNanos) {
            if (current == null) return null;
            if (previous == null) return current;
            // Example: 100 ms after receipt with a 200 ms interval gives fraction 0.5; after 300
            // ms it clamps to 1, so the pose holds at the newest snapshot and does not
            // extrapolate.
            double fraction = DriveMath.clamp((nowNanos - currentNanos) / (double) intervalNanos, 0.0, 1.0);
            GroundSnapshot.Body a = previous.body();
            GroundSnapshot.Body b = current.body();
            V3 position = a.position().lerp(b.position(), fraction);
            Quat orientation = a.orientation().slerp(b.orientation(), fraction);
            // Fields other than the body come from the newest snapshot through withBody.
            return current.withBody(new GroundSnapshot.Body(position, orientation, b.nose(),
                    a.velocity().lerp(b.velocity(), fraction),
                    lerp(a.yawRate(), b.yawRate(), fraction),
                    lerp(a.forwardSpeed(), b.forwardSpeed(), fraction),
                    a.accel().lerp(b.accel(), fraction),
                    b.gravity()));
        }

        /** Lerp that falls back to {@code b} when either value is not finite. */
        private static double lerp(double a, double b, double fraction) {
            // Example: a = NaN, b = 3 returns 3 at any fraction, so a non-finite value never
            // spreads into the blend.
            return Double.isFinite(a) && Double.isFinite(b) ? a + (b - a) * fraction : b;
        }

        /**
         * Everything one rendered frame needs: the interpolated readout, the evaluated alarms, the
         * snapshot age, the game tick and the partial tick. Cached for 16 ms.
         *
         * @param now nanos for this frame
         * @return the frame, or {@code null} before the first snapshot lands
         */
        public synchronized GroundFrame frame(long now, long gameTime, float partialTick) {
            // Reuse the cached frame within 16 ms; a clock that moved backward forces a rebuild.
            if (cached != null && now - cachedNanos < 16_000_000L && now >= cachedNanos) return cached;
            // Calls to interpolated and age re-enter this object's monitor, which Java allows for
            // the same thread.
            GroundSnapshot pose = interpolated(now);
            if (pose == null) return null;
            double age = age(now);
            DriveReadout readout = DriveMath.read(pose);
            // The snapshot age goes into evaluation, so alarm state can respond to a stalled feed.
            List<GroundAlerts.Alert> alarms = GroundAlerts.evaluate(readout, held, age);
            held = GroundAlerts.codes(alarms); // carry for the next frame's holds
            // gameTime and partialTick are stored as given and are not part of the cache test, so
            // a reused frame carries the values from when it was built.
            cached = new GroundFrame(readout, alarms, age, gameTime, partialTick);
            cachedNanos = now;
            return cached;
        }
    }
}
