/*
 * Tracks which aerial telemetry sources feed one panel, each held by a heartbeat lease, with the
 * oldest surviving link acting as primary. Every server tick, stale leases are dropped first. The
 * primary source is then pulled at most once every four ticks, and the frame its planner produces
 * goes to players tracking the panel's chunk. Derived channels are republished to the owning panel
 * as auto-data at most once per CHANNEL_TICKS. Commands go only to the primary source and are
 * checked first against its last snapshot. save and load persist positions and beats, and the
 * network form also carries the primary snapshot. On the client, Feed decodes frames, interpolates
 * between the last two and caches derived frames; all of its methods synchronize on the Feed.
 */
package com.alsator.blockentity;

import com.alsator.CreateStats;
import com.alsator.aerial.AerialAlerts;
import com.alsator.aerial.AerialChannels;
import com.alsator.aerial.AerialCodec;
import com.alsator.aerial.AerialCommand;
import com.alsator.aerial.AerialFeedPlanner;
import com.alsator.aerial.AerialFrame;
import com.alsator.aerial.AerialSnapshot;
import com.alsator.aerial.AerialTelemetrySource;
import com.alsator.aerial.AirframeMath;
import com.alsator.aerial.AirframeReadout;
import com.alsator.aerial.NeedleSpring;
import com.alsator.aerial.Quat;
import com.alsator.aerial.V3;
import com.alsator.network.AerialFeedPacket;
import com.alsator.statsmk3.ui.Motion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The subscription set: which aerial telemetry sources feed this panel, and which of them is the
 * primary one — the first link that went in. Also holds the client-side feed.
 *
 * <p>A link stays while its source keeps beating; it is dropped once the beat is older than
 * {@link #HEARTBEAT_TIMEOUT}, or older than {@link #REMOVED_DELAY} when the loaded block at its
 * position is no longer an aerial source.
 */
public final class AerialLinks {

    /** Ticks without a heartbeat after which a link is dropped. */
    public static final long HEARTBEAT_TIMEOUT = 200L;

    /**
     * Ticks without a heartbeat after which a link is dropped when its block is loaded but no
     * longer an aerial source.
     */
    public static final long REMOVED_DELAY = 40L;

    /** Channel re-publish window: minimum ticks between rewrites of the primary link's auto-data. */
    public static final long CHANNEL_TICKS = 20L;

    /** The source-type string every link's channels are published under. */
    public static final String SOURCE_TYPE = "VCC Mk IV Aerial";

    /**
     * Owning panel; it is told through markAerialLinksChanged each time the link set grows or
     * shrinks, and it receives the published auto-data.
     */
    private final StatsDisplayPanelBE panel;

    /** Insertion ordered — the first link that went in is the primary one. */
    private final Map<BlockPos, Link> links = new LinkedHashMap<>();

    /** Client side. */
    private final Feed feed = new Feed();

    AerialLinks(StatsDisplayPanelBE panel) {
        this.panel = panel;
    }

    /** One aerial link: its source, its lease and its own feed planner. */
    static final class Link {
        final BlockPos source;
        /**
         * Game time of the latest heartbeat; serverTick measures silence from here, and load
         * restores it from the saved Beat.
         */
        long lastBeat;
        /** Last game time a snapshot was pulled off this link (Long.MIN_VALUE = not yet). */
        long lastPull = Long.MIN_VALUE;
        /** Last game time this link's channels were republished. */
        long lastChannels = Long.MIN_VALUE;
        /**
         * Each link keeps its own planner, so links that are not primary keep their state
         * untouched; it is reset when nobody is watching and after each command.
         */
        final AerialFeedPlanner planner = new AerialFeedPlanner();
        /** Newest snapshot pulled off this link. */
        AerialSnapshot latest;
        /** Alert codes from the last publish, carried into the next evaluation. */
        List<AerialAlerts.Code> held = List.of();
        /** Whether the last pull failed, so a failing source is logged once rather than every pull. */
        boolean failing;

        Link(BlockPos source, long lastBeat) {
            // Stored as an immutable copy so a caller reusing a mutable position cannot move the
            // key.
            this.source = source.immutable();
            this.lastBeat = lastBeat;
        }
    }

    // -- Subscription ---------------------------------------------------------------------------

    /** Refresh a link's lease, or start one. */
    public void heartbeat(BlockPos source, long now) {
        // A new source joins at the end of the insertion order, so it never displaces the current
        // primary; a refresh only moves the lease forward, keeps the order and does not notify the
        // panel.
        Link link = links.get(source);
        if (link == null) {
            links.put(source.immutable(), new Link(source, now));
            panel.markAerialLinksChanged();
        } else {
            link.lastBeat = now;
        }
    }

    /** Retire one link; false if it was not there. */
    public boolean remove(BlockPos source) {
        // Removing the primary promotes the next-oldest link on the following tick.
        if (links.remove(source) == null) return false;
        panel.markAerialLinksChanged();
        return true;
    }

    public boolean hasLinks() {
        return !links.isEmpty();
    }

    /** The primary source — null while nothing is subscribed. */
    public BlockPos primarySource() {
        return links.isEmpty() ? null : links.keySet().iterator().next();
    }

    /** The newest snapshot off the primary link. */
    public AerialSnapshot latestServerSnapshot() {
        Link link = primary();
        return link == null ? null : link.latest;
    }

    private Link primary() {
        return links.isEmpty() ? null : links.values().iterator().next();
    }

    // -- Server tick ----------------------------------------------------------------------------

    /**
     * Age the links, pull the primary source every four ticks, send the frame to watching
     * players and republish the channels.
     */
    public void serverTick(ServerLevel level, long now) {
        if (links.isEmpty()) return;

        // Age out before touching the source.
        boolean retired = false;
        // Sources that are not loaded get a null block entity, so they count as listed and keep
        // the full HEARTBEAT_TIMEOUT.
        Iterator<Link> each = links.values().iterator();
        while (each.hasNext()) {
            Link link = each.next();
            boolean loaded = level.isLoaded(link.source);
            BlockEntity be = loaded ? level.getBlockEntity(link.source) : null;
            boolean deListed = loaded && !(be instanceof AerialTelemetrySource);
            long silence = now - link.lastBeat;
            // A loaded block that is no longer a source gets the shorter lease.
            long allowed = deListed ? REMOVED_DELAY : HEARTBEAT_TIMEOUT;
            // With lastBeat 1000, a listed link drops at now 1201 (silence 201 > 200) and a
            // de-listed one at 1041; a negative silence, where the beat lies ahead of now, drops
            // the link at once.
            if (silence > allowed || silence < 0) {
                each.remove();
                retired = true;
            }
        }
        if (retired) {
            panel.markAerialLinksChanged();
            // An empty payload makes clients clear their feed, since acceptFeed treats zero length
            // as a clear.
            if (links.isEmpty()) send(level, new byte[0]);
        }

        Link link = primary();
        if (link == null) return;
        // With lastPull 100, ticks 101 to 103 return here and tick 104 pulls; a clock behind
        // lastPull pulls at once.
        if (link.lastPull != Long.MIN_VALUE
                && now >= link.lastPull
                && now - link.lastPull < 4L) return;
        // Stamped before the load and type checks, so an absent source also waits out the
        // four-tick window.
        link.lastPull = now;

        if (!level.isLoaded(link.source)) return;
        if (!(level.getBlockEntity(link.source) instanceof AerialTelemetrySource source)) return;

        AerialSnapshot snap;
        try {
            // The panel holds a reference to a foreign block entity, so any runtime failure in the
            // source is contained here and the tick ends.
            snap = source.aerialSnapshot();
        } catch (RuntimeException e) {
            // One warn per failure streak, not per pull.
            if (!link.failing) {
                CreateStats.LOGGER.warn("[Aerial] snapshot from {} failed: {}", link.source, e.toString(), e);
                link.failing = true;
            }
            return;
        }
        // A good pull ends the streak, so the next failure is logged again.
        link.failing = false;
        // A null snapshot leaves the previous latest and the channels as they were.
        if (snap == null) return;
        link.latest = snap;

        if (hasViewers(level)) {
            // The planner turns the snapshot into the payload for this tick; AerialFeedPacket
            // carries it to the panel's position on each client.
            send(level, link.planner.next(snap, now));
        } else {
            // Nobody watching: the next viewer starts from a fresh baseline.
            link.planner.reset();
        }

        // Republish at most every CHANNEL_TICKS, or at once if the clock went backwards.
        if (link.lastChannels == Long.MIN_VALUE || now - link.lastChannels >= CHANNEL_TICKS
                || now < link.lastChannels) {
            link.lastChannels = now;
            // Channels depend only on the snapshot, so they are published even when no player is
            // watching.
            publish(link, snap);
        }
    }

    private void publish(Link link, AerialSnapshot snap) {
        // The readout is derived from the raw snapshot, and the codes lit now become the held set
        // passed into the next publish on this link.
        AirframeReadout r = AirframeMath.read(snap);
        // Evaluated with zero age: the snapshot was just pulled.
        List<AerialAlerts.Alert> lit = AerialAlerts.evaluate(r, link.held, 0.0);
        link.held = AerialAlerts.codes(lit);
        // Every channel is tagged with this link's source position and SOURCE_TYPE before it
        // reaches the panel's auto-data.
        AerialChannels.publish(r, lit, (key, label, value, kind) ->
                panel.onAutoData(link.source, SOURCE_TYPE, key, label, value, kind));
    }

    private boolean hasViewers(ServerLevel level) {
        // Viewers are players whose tracked chunks include the panel's chunk, the same set send
        // reaches.
        return !level.getChunkSource().chunkMap.getPlayers(new ChunkPos(panel.getBlockPos()), false)
                .isEmpty();
    }

    private void send(ServerLevel level, byte[] payload) {
        PacketDistributor.sendToPlayersTrackingChunk(level, new ChunkPos(panel.getBlockPos()),
                new AerialFeedPacket(panel.getBlockPos(), payload));
    }

    // -- Command path ---------------------------------------------------------------------------

    /**
     * Forward an aerial command to the primary source and reset its planner. False if there is no
     * primary link, the last snapshot does not accept the command, or the source is not there.
     */
    public boolean command(ServerLevel level, AerialCommand command) {
        // Any later check that fails leaves the planner untouched; only a command that reaches the
        // source resets it.
        Link link = primary();
        if (link == null || command == null) return false;
        // Revalidate against what this panel last heard.
        if (link.latest == null || !link.latest.accepts(command)) return false;
        if (!level.isLoaded(link.source)) return false;
        if (!(level.getBlockEntity(link.source) instanceof AerialTelemetrySource source)) return false;
        // The planner is reset whatever the source returns, so the next frame is planned afresh
        // after any command.
        boolean applied = source.onAerialCommand(command);
        link.planner.reset();
        return applied;
    }

    // -- Persistence ----------------------------------------------------------------------------

    public void save(CompoundTag tag, boolean network) {
        // Only position and beat are written; pull times, planner state, held alerts and the
        // failure flag are rebuilt at runtime.
        ListTag list = new ListTag();
        for (Link link : links.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("Pos", link.source.asLong());
            entry.putLong("Beat", link.lastBeat);
            list.add(entry);
        }
        tag.put("AerialLinks", list);
        if (network) {
            AerialSnapshot snap = latestServerSnapshot();
            // The network form carries the full encoded primary snapshot so a client can fill its
            // feed before any feed packet arrives.
            if (snap != null) tag.putByteArray("AerialSnap", AerialCodec.encode(snap));
        }
    }

    public void load(CompoundTag tag, boolean network) {
        if (!tag.contains("AerialLinks", Tag.TAG_LIST)) {
            // A network update with no list means no links, so the client drops both links and
            // feed; a disk load without the list keeps the links already present.
            if (network) {
                links.clear();
                feed.clear();
            }
            return;
        }

        // Rebuild in the saved order but carry each surviving link's state across rather than
        // minting fresh ones over them.
        Map<BlockPos, Link> prior = new LinkedHashMap<>(links);
        links.clear();
        ListTag list = tag.getList("AerialLinks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            BlockPos pos = BlockPos.of(entry.getLong("Pos"));
            Link keep = prior.get(pos);
            Link link = keep != null ? keep : new Link(pos, entry.getLong("Beat"));
            // Saved order decides the primary, and the saved beat overrides any kept link's lease.
            link.lastBeat = entry.getLong("Beat");
            links.put(pos, link);
        }

        if (network) {
            // An empty list clears the feed; otherwise the feed changes only when a snapshot came
            // along.
            if (links.isEmpty()) {
                feed.clear();
            } else if (tag.contains("AerialSnap", Tag.TAG_BYTE_ARRAY)) {
                feed.accept(tag.getByteArray("AerialSnap"));
            }
        }
    }

    // -- Client side ----------------------------------------------------------------------------

    /** Feed an {@link AerialFeedPacket} in; an empty payload clears the feed. */
    public void acceptFeed(byte[] payload) {
        // A null payload is treated like an empty one and clears the feed.
        if (payload == null || payload.length == 0) feed.clear();
        else feed.accept(payload);
    }

    public Feed feed() {
        return feed;
    }

    // -- Client-side state ----------------------------------------------------------------------

    /**
     * The client half: received frames, the interpolation between them, and the alert state.
     * Timing runs on {@link System#nanoTime()}.
     */
    public static final class Feed {

        private AerialSnapshot current, previous;
        private long currentNanos;
        /** The observed beat interval, clamped to 50 ms – 1 s. */
        private long intervalNanos = 200_000_000L;
        private List<AerialAlerts.Code> held = new ArrayList<>();
        private AerialFrame cached;
        private long cachedNanos;

        /**
         * Decodes against the current snapshot; a payload that fails to decode changes no state at
         * all.
         */
        synchronized void accept(byte[] payload) {
            AerialSnapshot decoded;
            try {
                decoded = AerialCodec.decode(payload, current);
            } catch (IOException e) {
                CreateStats.LOGGER.debug("[Aerial] dropped a feed packet: {}", e.getMessage());
                return;
            }
            long now = System.nanoTime();
            // The interval comes from the game-time gap between beats: 4 ticks gives 4 × 50 ms =
            // 200 ms, a 30-tick gap is clamped to 1 s, and a gap of zero or less keeps the old
            // value.
            if (current != null && decoded.gameTime() > current.gameTime()) {
                long beat = (decoded.gameTime() - current.gameTime()) * 50_000_000L;
                intervalNanos = Math.max(50_000_000L, Math.min(1_000_000_000L, beat));
            }

            // Stamp the moment a known helm's ring count climbs.
            if (current != null && current.helm().known() && decoded.helm().known()
                    && decoded.helm().rings() > current.helm().rings()) {
                // Only a rise between two known helms counts; a helm going from unknown to known
                // stamps nothing.
                rungNanos = now;
            }

            previous = current;
            current = decoded;
            currentNanos = now;
            // Dropping the cache makes the next frame call rebuild from the new pair.
            cached = null;
        }

        synchronized void clear() {
            current = previous = null;
            held = new ArrayList<>();
            cached = null;
            // Needles restart from rest.
            orderNeedle.reset();
            engineNeedle.reset();
            rungNanos = Long.MIN_VALUE;
        }

        public synchronized boolean hasData() {
            return current != null;
        }

        /** Seconds since the last beat. Infinite with no data. */
        public synchronized double age(long nowNanos) {
            // Measured against the arrival time of the current frame on the local clock, not
            // against game time.
            return current == null ? Double.POSITIVE_INFINITY : (nowNanos - currentNanos) / 1e9;
        }

        /** The body interpolated from the previous beat toward the current one. */
        public synchronized AerialSnapshot interpolated(long nowNanos) {
            if (current == null) return null;
            if (previous == null) return current;
            // With a 200 ms interval and 100 ms since arrival, t is 0.5; the body eases from the
            // previous beat to the current one across one interval and then holds at the current
            // one.
            double t = AirframeMath.clamp(
                    (double) (nowNanos - currentNanos) / intervalNanos, 0, 1);
            AerialSnapshot.Body a = previous.body(), b = current.body();
            V3 position = a.position().lerp(b.position(), t);
            Quat orientation = a.orientation().slerp(b.orientation(), t);
            // Position, velocity and spin are lerped, orientation is slerped, and nose is taken
            // from the current beat unchanged.
            return current.withBody(new AerialSnapshot.Body(
                    position, orientation, b.nose(),
                    a.velocity().lerp(b.velocity(), t),
                    a.spin().lerp(b.spin(), t)));
        }

        /** Derived readout and evaluated alerts for the current frame. Cached for 16 ms. */
        public synchronized AerialFrame frame(long nowNanos) {
            // A clock reading earlier than the cached stamp forces a rebuild instead of reusing
            // the cache.
            if (cached != null && nowNanos - cachedNanos < 16_000_000L && nowNanos >= cachedNanos) {
                return cached;
            }
            AerialSnapshot snap = interpolated(nowNanos);
            if (snap == null) return null;

            // Telegraph needles follow the helm, or snap to it under reduced motion.
            AerialSnapshot.Helm helm = snap.helm();
            if (helm.known()) {
                // The step is the time since the last cached frame, capped at 0.25 s; it is zero
                // when nothing is cached, which includes the first frame after each accepted
                // packet.
                double dt = cached == null ? 0
                        : Math.min(0.25, (nowNanos - cachedNanos) / 1e9);
                boolean reduce = Motion.reducedMotion();
                snap = snap.withMind(helm.withTelegraph(
                        reduce ? orderNeedle.snap(helm.order()) : orderNeedle.follow(helm.order(), dt),
                        reduce ? engineNeedle.snap(helm.engine()) : engineNeedle.follow(helm.engine(), dt)),
                        snap.parts());
            }

            double age = age(nowNanos);
            AirframeReadout readout = AirframeMath.read(snap);
            // Age feeds the alert evaluation, so the alerts can react to a feed going quiet, and
            // the lit codes are held for the next evaluation.
            List<AerialAlerts.Alert> lit = AerialAlerts.evaluate(readout, held, age);
            held = AerialAlerts.codes(lit);
            // Never-rung reads as infinite seconds, and a clock behind the stamp reads as zero.
            double sinceRung = rungNanos == Long.MIN_VALUE
                    ? Double.POSITIVE_INFINITY
                    : Math.max(0, (nowNanos - rungNanos) / 1e9);
            cached = new AerialFrame(readout, lit, age, sinceRung);
            cachedNanos = nowNanos;
            return cached;
        }

        /** When a climbed ring count last arrived. */
        private long rungNanos = Long.MIN_VALUE;

        /** The order-telegraph needle. */
        private final NeedleSpring orderNeedle = new NeedleSpring();

        /** The engine needle. */
        private final NeedleSpring engineNeedle = new NeedleSpring();
    }
}
