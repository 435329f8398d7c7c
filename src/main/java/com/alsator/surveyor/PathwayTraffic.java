/*
 * Holds the latest RouteTrack reported by each console, grouped by dimension and stamped with the
 * game time of the report. Readers check STALE_TICKS on every call, so a console that stops
 * reporting drops out after 40 ticks even though its entry is still stored. all() is the only
 * place entries are pruned. PathwaySync reads all() on each traffic tick, and both map levels are
 * ConcurrentHashMaps.
 */
package com.alsator.surveyor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * The latest vehicle reading of each console, per dimension. A reading older than
 * STALE_TICKS no longer counts.
 */
@EventBusSubscriber(modid = "create_stats")
public final class PathwayTraffic {

    /** Ticks a reading stays live (2 s). */
    public static final int STALE_TICKS = 40;

    /**
     * Tick is the game time of the report, and staleness is measured from it.
     */
    private record Entry(RouteTrack track, long tick) {}

    private static final Map<ResourceKey<Level>, Map<UUID, Entry>> BY_LEVEL = new ConcurrentHashMap<>();

    private PathwayTraffic() {}

    /** Records a console's latest reading. */
    public static void report(ServerLevel level, RouteTrack track) {
        // A new report replaces the console's previous entry, so each console has at most one
        // reading per dimension.
        BY_LEVEL.computeIfAbsent(level.dimension(), k -> new ConcurrentHashMap<>())
                .put(track.console(), new Entry(track, level.getGameTime()));
    }

    /** The console has gone; so has its reading. */
    public static void forget(ServerLevel level, UUID console) {
        Map<UUID, Entry> live = BY_LEVEL.get(level.dimension());
        if (live != null) live.remove(console);
    }

    /** Live readings on this pathway. */
    public static List<RouteTrack> on(ServerLevel level, UUID pathway) {
        List<RouteTrack> found = new ArrayList<>();
        Map<UUID, Entry> live = BY_LEVEL.get(level.dimension());
        if (live == null) return found;
        long now = level.getGameTime();
        for (Entry e : live.values()) {
            // Readings older than STALE_TICKS are skipped here but left in the map.
            if (now - e.tick() > STALE_TICKS) continue;
            if (e.track().pathway().equals(pathway)) found.add(e.track());
        }
        return found;
    }

    /** Vehicles known to be on this pathway, by count of readings still alive. */
    public static int vehiclesOn(ServerLevel level, UUID pathway) {
        // Counts live readings, so each reporting console counts once.
        return on(level, pathway).size();
    }

    /** Every live reading in the dimension. */
    public static Collection<RouteTrack> all(ServerLevel level) {
        List<RouteTrack> found = new ArrayList<>();
        Map<UUID, Entry> live = BY_LEVEL.get(level.dimension());
        if (live == null) return found;
        long now = level.getGameTime();
        // Prune readings long gone stale, and ones stamped more than 20 ticks in the future.
        live.values().removeIf(e -> now - e.tick() > STALE_TICKS * 10 || e.tick() > now + 20);
        for (Entry e : live.values()) {
            if (now - e.tick() <= STALE_TICKS) found.add(e.track());
        }
        return found;
    }

    /** The reading of a console, if it is still alive. */
    public static RouteTrack find(ServerLevel level, UUID console) {
        Map<UUID, Entry> live = BY_LEVEL.get(level.dimension());
        Entry e = live == null ? null : live.get(console);
        // Null for an unknown console or one whose reading is older than STALE_TICKS.
        return e == null || level.getGameTime() - e.tick() > STALE_TICKS ? null : e.track();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Readings do not outlast the server.
        BY_LEVEL.clear();
    }
}
