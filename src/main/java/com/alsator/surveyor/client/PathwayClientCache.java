/*
 * Holds client-side copies of server pathway data in static maps, filled by the accept overloads
 * from four packet types and read by renderers and screens. Pathways are wrapped in Entry, which
 * lazily builds the spline, speed plan and flow, and throttles PathwayChecks walks. Health is
 * served only when its version matches the held pathway. Each Vehicle keeps its last two sightings
 * for interpolation and a ring-buffer trail stamped with server time. generation is bumped by
 * pathway, terrain and health packets and by clear, but not by vehicle packets.
 */
package com.alsator.surveyor.client;

import com.alsator.CreateStats;
import com.alsator.surveyor.PathwayChecks;
import com.alsator.surveyor.RouteEvents;
import com.alsator.surveyor.RouteTrack;
import com.alsator.surveyor.core.PathHealth;
import com.alsator.surveyor.core.PathSpline;
import com.alsator.surveyor.core.Pathway;
import com.alsator.surveyor.core.PathwayCodec;
import com.alsator.surveyor.core.SegmentCheck;
import com.alsator.surveyor.core.SpeedPlan;
import com.alsator.surveyor.network.PathwayHealthPacket;
import com.alsator.surveyor.network.PathwaySyncPacket;
import com.alsator.surveyor.network.PathwayTerrainPacket;
import com.alsator.surveyor.network.RouteTrackPacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

/**
 * Client mirror of the server's pathways, their health, terrain and the
 * vehicles running on them.
 */
public final class PathwayClientCache
{
    private PathwayClientCache() {}

    /**
     * How often a pathway's checks recompute even when nothing was edited.
     */
    public static final int GROUND_TICKS = 40;
    /** How far the checks look. */
    public static final double LOOK_RANGE = 160;

    // The breadcrumb trail: a ring of each vehicle's sampled positions,
    // one sample at most every TRAIL_EVERY ticks. At one sample per second,
    // 720 entries is twelve minutes.
    static final int TRAIL_MAX = 720;
    /**
     * Compared against differences in packet time, so it counts server ticks; at 20 ticks per
     * second that is one sample per second.
     */
    static final int TRAIL_EVERY = 20;

    /**
     * A pathway plus the things a render frame must never rebuild: spline,
     * speed plan and flow, built on first look. An entry is replaced whole
     * when a newer copy of the pathway arrives.
     */
    public static final class Entry
    {
        /**
         * The pathway is final, and the caches below are built from it, so they stay valid for the
         * entry's whole life; a newer version replaces the entry instead.
         */
        public final Pathway pathway;
        /**
         * Empty when the sync packet lists fewer owners than pathways.
         */
        public final String owner;
        private PathSpline spline;
        private SpeedPlan plan;
        /** Driving time from the start to each sample, seconds. */
        private double[] flow;
        /** The last PathwayChecks walk. */
        private PathwayChecks.Result checks;
        private long checksTick = Long.MIN_VALUE;
        /**
         * -1 can never equal a real figure, because checks() always resolves radius and half to
         * positive values.
         */
        private double checksRadius = -1;
        private double checksHalf = -1;

        Entry(Pathway pathway, String owner)
        {
            this.pathway = pathway;
            this.owner = owner;
        }

        public PathSpline spline()
        {
            // Built on first call and kept; plan and flow are both built from this same spline.
            if (spline == null) spline = PathSpline.of(pathway);
            return spline;
        }

        public SpeedPlan plan()
        {
            if (plan == null) plan = SpeedPlan.of(spline(), pathway);
            return plan;
        }

        /** Driving seconds: trapezoids over the plan, one entry per sample. */
        public double[] flow()
        {
            if (flow == null)
            {
                PathSpline spline = spline();
                SpeedPlan plan = plan();
                // t[0] stays 0, so each entry is the driving time from the spline's start to that
                // sample.
                double[] t = new double[spline.sampleCount()];
                for (int i = 1; i < t.length; i++)
                {
                    // The speed is the mean of the two neighbouring samples, floored at 0.3 so a
                    // stretch at zero speed gives a finite time. Example: speeds 0 and 0.4 average
                    // 0.2, which is raised to 0.3, so a 1 m step takes about 3.33 s.
                    double v = Math.max(0.3, 0.5 * (plan.sample(i) + plan.sample(i - 1)));
                    t[i] = t[i - 1] + spline.step() / v;
                }
                flow = t;
            }
            return flow;
        }

        /**
         * The PathwayChecks result, recomputed every {@link #GROUND_TICKS}
         * ticks, when the clock goes backwards, and when the largest
         * measured minimum radius or half-width of the vehicles on the
         * pathway changes.
         */
        @Nullable
        public PathwayChecks.Result checks(Level level, double fromS, double viewS, long gameTime)
        {
            // Minimum-radius reports at or below 0.5 and half-width reports at or below 0.4 are
            // skipped, and the largest remaining values are used.
            double radius = 0;
            double half = 0;
            for (Vehicle v : vehiclesOn(pathway.id()))
            {
                if (v.now == null) continue;
                if (v.now.minRadius() > 0.5f) radius = Math.max(radius, v.now.minRadius());
                if (v.now.halfWidth() > 0.4f) half = Math.max(half, v.now.halfWidth());
            }
            // No vehicle to measure: fall back to default figures.
            if (radius <= 0) radius = 4;
            if (half <= 0) half = 1.5;

            // checks == null comes first, so the very first call walks without depending on the
            // subtraction from Long.MIN_VALUE, which would overflow.
            if (checks == null || gameTime - checksTick >= GROUND_TICKS || gameTime < checksTick
                || radius != checksRadius || half != checksHalf)
            {
                try
                {
                    // fromS and viewS only shape the walk itself; they are not part of the
                    // recompute test above.
                    checks = PathwayChecks.check(level, pathway, spline(), radius, half, fromS, viewS, LOOK_RANGE);
                }
                catch (RuntimeException e)
                {
                    // A failing walk must not take the caller down: keep
                    // the last result and log why.
                    CreateStats.LOGGER.debug("[Pathways] checks failed for {}: {}", pathway.name(), e.toString());
                }
                // The stamp is set even when the walk threw, so a failing walk is retried after
                // GROUND_TICKS or when a figure changes, not on every call.
                checksTick = gameTime;
                checksRadius = radius;
                checksHalf = half;
            }
            return checks;
        }

        /** The last walk, without recomputing. */
        @Nullable
        public PathwayChecks.Result lastChecks()
        {
            return checks;
        }

        /** The worst verdict of the cached walk. */
        public SegmentCheck.Level worst()
        {
            // With no walk yet, the pathway counts as FINE.
            return checks == null ? SegmentCheck.Level.FINE : SegmentCheck.worst(checks.findings());
        }
    }

    /** A vehicle's trail, oldest first: server time, spline position and laps per sample. */
    public record Trail(long[] time, float[] s, int[] laps) {}

    /** A RouteTrack with two sightings and the client time of each. */
    public static final class Vehicle
    {
        /**
         * prevTime and nowTime are client game ticks at arrival, and they drive at(); the trail
         * uses server time instead.
         */
        public RouteTrack prev;
        public RouteTrack now;
        public long prevTime;
        public long nowTime;

        @Nullable
        private UUID trailPathway;
        /**
         * Three parallel fixed-size rings: trailStart is the oldest slot and trailCount the number
         * of live samples.
         */
        private final long[] trailTime = new long[TRAIL_MAX];
        private final float[] trailS = new float[TRAIL_MAX];
        private final int[] trailLaps = new int[TRAIL_MAX];
        private int trailStart;
        private int trailCount;

        /** Append the sighting if it is due (server clock). */
        void sample(long time, RouteTrack track)
        {
            if (!track.pathway().equals(trailPathway))
            {
                // First sighting, or the vehicle moved to another pathway:
                // start a fresh trail.
                trailPathway = track.pathway();
                trailCount = 0;
                trailStart = 0;
            }
            if (trailCount > 0)
            {
                long last = trailTime[(trailStart + trailCount - 1) % TRAIL_MAX];
                // A sample is skipped while it is under TRAIL_EVERY after the last one and not
                // earlier than it. Example: last 100, time 115 is skipped, and 120 is kept.
                if (time - last < TRAIL_EVERY && time >= last) return;
                // The clock went backwards: the old trail belongs to another
                // timeline, so start afresh.
                if (time < last) trailCount = 0;
            }
            int slot;
            // While not full, the sample goes into the slot after the newest and the count grows.
            if (trailCount < TRAIL_MAX) slot = (trailStart + trailCount++) % TRAIL_MAX;
            else
            {
                // When full, the oldest slot is overwritten and the start moves on. Example: full
                // with start 0, the write goes to slot 0 and start becomes 1.
                slot = trailStart;
                trailStart = (trailStart + 1) % TRAIL_MAX;
            }
            trailTime[slot] = time;
            trailS[slot] = track.s();
            trailLaps[slot] = track.laps();
        }

        /** The trail, oldest first, in plain arrays. */
        public Trail trail()
        {
            // Copies unrolled from the ring, so callers can keep or alter the result without
            // touching the ring.
            long[] t = new long[trailCount];
            float[] s = new float[trailCount];
            int[] laps = new int[trailCount];
            for (int i = 0; i < trailCount; i++)
            {
                int slot = (trailStart + i) % TRAIL_MAX;
                t[i] = trailTime[slot];
                s[i] = trailS[slot];
                laps[i] = trailLaps[slot];
            }
            return new Trail(t, s, laps);
        }

        /**
         * Interpolated [x, y, z, heading] at {@code gameTime}, blended
         * between the two sightings with the heading wrapped; with only one
         * sighting it is the newest place.
         */
        public double[] at(double gameTime)
        {
            // now must already be set; this branch covers a single sighting or two sightings whose
            // times do not increase.
            if (prev == null || nowTime <= prevTime)
                return new double[]{now.x(), now.y(), now.z(), now.heading()};
            // t is 0 at prevTime and 1 at nowTime, then clamped. Example: prevTime 100, nowTime
            // 110, gameTime 105 gives t = 0.5, halfway between the sightings.
            double t = Math.max(0, Math.min(1, (gameTime - nowTime) / (double) (nowTime - prevTime) + 1));
            double heading = prev.heading() + PathSpline.wrapAngle(now.heading() - prev.heading()) * t;
            return new double[]{
                prev.x() + (now.x() - prev.x()) * t,
                prev.y() + (now.y() - prev.y()) * t,
                prev.z() + (now.z() - prev.z()) * t,
                heading
            };
        }
    }

    /** One pathway's computed health, stamped with the version it describes. */
    public record Health(long version, List<PathHealth.Item> items) {}

    /**
     * Insertion order is kept, so all() and vehicles() list entries in the order they first
     * arrived.
     */
    private static final Map<UUID, Entry> PATHWAYS = new LinkedHashMap<>();
    private static final Map<UUID, Health> HEALTH = new HashMap<>();
    private static final Map<UUID, PathwayTerrainPacket> TERRAIN = new HashMap<>();
    private static final Map<UUID, Vehicle> VEHICLES = new LinkedHashMap<>();
    /**
     * Replaced only when a track packet says the log changed.
     */
    private static List<RouteEvents.Line> log = List.of();
    private static long serverTime;
    /**
     * Client game time at which serverTime arrived; serverTime() extrapolates from it.
     */
    private static long receivedAt;
    private static int generation;

    public static void accept(PathwaySyncPacket packet)
    {
        // A full sync clears the map first, and then every decoded copy is stored regardless of
        // version.
        if (packet.full()) PATHWAYS.clear();
        for (int i = 0; i < packet.pathways().size(); i++)
        {
            try
            {
                Pathway pathway = PathwayCodec.decode(packet.pathways().get(i));
                Entry held = PATHWAYS.get(pathway.id());
                // Never let an older copy win over a newer one.
                if (held == null || held.pathway.version() <= pathway.version() || packet.full())
                    PATHWAYS.put(pathway.id(), new Entry(pathway, i < packet.owners().size() ? packet.owners().get(i) : ""));
            }
            catch (Exception e)
            {
                // One unreadable pathway must not spoil the rest of the sync.
                CreateStats.LOGGER.warn("[Pathways] a pathway from the server could not be read: {}", e.toString());
            }
        }
        // Removal drops a pathway's health and terrain as well, but vehicles are left to the next
        // track packet.
        for (UUID vanished : packet.removed())
        {
            PATHWAYS.remove(vanished);
            HEALTH.remove(vanished);
            TERRAIN.remove(vanished);
            // A selection pointing at a removed pathway is dropped.
            if (vanished.equals(StaffInput.selected())) StaffInput.select(null);
        }
        // The sync may carry a selection to adopt; the nil UUID keeps what
        // is held.
        if (packet.select().getMostSignificantBits() != 0 || packet.select().getLeastSignificantBits() != 0)
            StaffInput.select(packet.select());
        // Bumped on every sync, even one that changed nothing.
        generation++;
    }

    /** One pathway's terrain surface snapshot. */
    public static void accept(PathwayTerrainPacket packet)
    {
        // A packet whose grid size disagrees with its samples is dropped.
        if (packet.w() * packet.h() != packet.colours().length) return;
        // The newest picture replaces the last.
        TERRAIN.put(packet.pathway(), packet);
        // Stored even when no pathway with that id is held.
        generation++;
    }

    /** Every retained terrain surface. */
    public static Collection<PathwayTerrainPacket> terrain()
    {
        // A read-only live view, so later packets show through it.
        return Collections.unmodifiableCollection(TERRAIN.values());
    }

    public static void accept(PathwayHealthPacket packet)
    {
        try
        {
            // Stored without any version check; a list can arrive before or after its pathway, and
            // health() filters by version at read time.
            HEALTH.put(packet.pathway(), new Health(packet.version(), PathHealth.decode(packet.items())));
        }
        catch (Exception e)
        {
            // An unreadable list is logged and skipped.
            CreateStats.LOGGER.warn("[Pathways] a pathway's health from the server could not be read: {}", e.toString());
        }
        // Bumped even when decoding failed.
        generation++;
    }

    /** A pathway's health items – empty when none are known or they describe an older edit. */
    public static List<PathHealth.Item> health(UUID pathway)
    {
        Health held = HEALTH.get(pathway);
        Entry entry = PATHWAYS.get(pathway);
        // Example: a health list stamped version 5 against a held pathway at version 6 reads as
        // empty until a version-6 list arrives.
        return held != null && entry != null && held.version() == entry.pathway.version()
            ? held.items() : List.of();
    }

    /** <b>true</b> when a health list for the CURRENT edit has arrived (even an empty one). */
    public static boolean healthKnown(UUID pathway)
    {
        Health held = HEALTH.get(pathway);
        Entry entry = PATHWAYS.get(pathway);
        return held != null && entry != null && held.version() == entry.pathway.version();
    }

    public static void accept(RouteTrackPacket packet)
    {
        // Every track in one packet gets the same client arrival time.
        long clientTime = clientTime();
        Set<UUID> seen = new HashSet<>();
        for (RouteTrack track : packet.tracks())
        {
            seen.add(track.console());
            // Vehicles are keyed by the track's console id.
            Vehicle vehicle = VEHICLES.computeIfAbsent(track.console(), key -> new Vehicle());
            // The previous sighting shifts to prev before now is overwritten, which gives at() its
            // two ends.
            vehicle.prev = vehicle.now;
            vehicle.prevTime = vehicle.nowTime;
            vehicle.now = track;
            vehicle.nowTime = clientTime;
            vehicle.sample(packet.time(), track);
        }
        // Each packet is a full list: any vehicle it does not mention is dropped, trail and all.
        VEHICLES.keySet().retainAll(seen);
        if (packet.logChanged()) log = List.copyOf(packet.log());
        serverTime = packet.time();
        receivedAt = clientTime;
    }

    /** Leaving the world: nothing carries over into the next server. */
    public static void clear()
    {
        PATHWAYS.clear();
        HEALTH.clear();
        TERRAIN.clear();
        VEHICLES.clear();
        log = List.of();
        generation++;
    }

    public static Collection<Entry> all()
    {
        return Collections.unmodifiableCollection(PATHWAYS.values());
    }

    @Nullable
    public static Entry get(@Nullable UUID id)
    {
        // A null id is accepted and gives null; GhostRun relies on this when no run is active.
        return id == null ? null : PATHWAYS.get(id);
    }

    public static Collection<Vehicle> vehicles()
    {
        return Collections.unmodifiableCollection(VEHICLES.values());
    }

    @Nullable
    public static Vehicle vehicle(UUID train)
    {
        return VEHICLES.get(train);
    }

    /** Vehicles the server currently reports on a pathway. */
    public static List<Vehicle> vehiclesOn(UUID pathway)
    {
        // A new list on every call, built by scanning all vehicles.
        List<Vehicle> found = new ArrayList<>();
        for (Vehicle vehicle : VEHICLES.values())
            if (vehicle.now != null && vehicle.now.pathway().equals(pathway))
                found.add(vehicle);
        return found;
    }

    public static List<RouteEvents.Line> log()
    {
        return log;
    }

    /** Server-side game time, extrapolated from the last packet. */
    public static long serverTime()
    {
        // Adds the client ticks elapsed since the last packet, never a negative amount. Example:
        // server 5000 received at client 200, read at client 230, gives 5030; if the client clock
        // drops below 200, it stays at 5000.
        return serverTime + Math.max(0, clientTime() - receivedAt);
    }

    /** Bumps whenever displayed data changed. */
    public static int generation()
    {
        return generation;
    }

    /** The client clock: the level's game time, or 0 with no level. */
    static long clientTime()
    {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0 : mc.level.getGameTime();
    }
}
