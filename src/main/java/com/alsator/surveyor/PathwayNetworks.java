/*
 * Caches one built network per level, keyed by a hash of the pathway ids and versions, and keeps
 * per-level reservations of places by consoles. Both maps are weak on the level and are cleared
 * when the server stops. Each hold records the tick it was taken or renewed, and another console's
 * hold blocks only while it is within STALE_TICKS of now.
 */
package com.alsator.surveyor;

import com.alsator.surveyor.core.PathNetwork;
import com.alsator.surveyor.core.Pathway;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Built networks per level, cached until the set of pathways changes.
 *
 * <p>Holds live here too, not on the pathways: a console's hold on a place
 * lapses after {@link #STALE_TICKS} unless renewed.
 */
@EventBusSubscriber(modid = "create_stats")
public final class PathwayNetworks {

    /** a reservation untouched this long lapses */
    public static final int STALE_TICKS = 40;

    private record Built(long key, PathNetwork net) {}

    private record Hold(UUID console, String pathway, long tick) {}

    private static final Map<ServerLevel, Built> NETS = new WeakHashMap<>();
    private static final Map<ServerLevel, Map<Long, Hold>> HOLDS = new WeakHashMap<>();

    private PathwayNetworks() {}

    /** the current set of pathways as a network (rebuilt only when it changes) */
    public static PathNetwork of(ServerLevel level) {
        Collection<Pathway> all = PathwayStore.get(level).all();

        // a fingerprint of the set — sorted by id, so the stored order doesn't churn it
        long key = 1469598103934665603L;
        List<Pathway> sorted = new ArrayList<>(all);
        sorted.sort((a, b) -> a.id().compareTo(b.id()));
        for (Pathway p : sorted) {
            key = ((key ^ p.id().getMostSignificantBits()) * 0x100000001b3L
                    ^ p.id().getLeastSignificantBits()) * 0x100000001b3L
                    ^ p.version();
            key *= 0x100000001b3L;
        }

        Built built = NETS.get(level);
        if (built == null || built.key() != key) {
            // The network is built from the id-sorted list, so it does not depend on the store's
            // order.
            built = new Built(key, PathNetwork.of(sorted));
            NETS.put(level, built);
        }
        return built.net();
    }

    /**
     * The rounded x goes in the high 32 bits and the rounded z in the low 32 bits. z is masked so
     * that a negative z does not overwrite x: x 3, z -1 gives 0x3FFFFFFFF. Zones that round to the
     * same x and z share a key.
     */
    private static long place(PathNetwork.Zone z) {
        return ((Math.round(z.x())) << 32) ^ (Math.round(z.z()) & 0xffffffffL);
    }

    /**
     * The name held by another console's still-fresh hold on this place, or
     * null once this console holds it.
     */
    @Nullable
    public static String reserve(ServerLevel level, PathNetwork.Zone zone, UUID console, String who, long now) {
        // Creates the level's hold map the first time a reservation is made.
        Map<Long, Hold> holds = HOLDS.computeIfAbsent(level, l -> new HashMap<>());
        long key = place(zone);
        Hold hold = holds.get(key);
        // another console's hold counts only if it is recent and not later than now
        if (hold != null && !hold.console().equals(console)
                && now - hold.tick() <= STALE_TICKS && hold.tick() <= now) {
            return hold.pathway();
        }
        // If this console already holds the place, or the other hold has lapsed or is stamped
        // after now, the caller takes or renews the hold with the tick refreshed to now.
        holds.put(key, new Hold(console, who, now));
        return null;
    }

    public static void release(ServerLevel level, PathNetwork.Zone zone, UUID console) {
        Map<Long, Hold> holds = HOLDS.get(level);
        // A level that never had a reservation has nothing to release.
        if (holds == null) return;
        long key = place(zone);
        Hold hold = holds.get(key);
        // only the holder may release its own hold
        if (hold != null && hold.console().equals(console)) holds.remove(key);
    }

    /** let go of everything this console holds */
    public static void releaseAll(ServerLevel level, UUID console) {
        Map<Long, Hold> holds = HOLDS.get(level);
        // removeIf on the values view removes the matching entries from the backing map.
        if (holds != null) holds.values().removeIf(h -> h.console().equals(console));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent e) {
        NETS.clear();
        HOLDS.clear();
    }
}
