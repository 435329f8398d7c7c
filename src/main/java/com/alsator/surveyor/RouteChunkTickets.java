/*
 * Keeps chunk tickets for routed vehicles. For each console id it tracks the dimension and the
 * packed chunk positions that console has forced. around builds a wanted set of chunks, and
 * budgetFor tells whether a console fits under the cap. hold diffs the wanted set against the held
 * one, forcing only new chunks and releasing dropped ones. The static HELD map is the shared
 * state, and its size is the holder count checked against maxVehicles. When the level loads,
 * validate removes every saved ticket of the controller, and the config readers fall back to
 * defaults when reading fails.
 */
package com.alsator.surveyor;

import com.alsator.ModConfiguration;
import com.alsator.vccmk4.route.RouteReflect;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.common.world.chunk.TicketHelper;

/**
 * Forces the chunks around each routed vehicle so it keeps running with no player nearby.
 *
 * <p>Tickets go through the {@code create_stats:vehicle_route} controller. Which chunks each
 * vehicle holds is remembered here, so a later call only forces what is new and releases what is
 * no longer wanted. The number of vehicles holding tickets at once is capped by config.
 */
@EventBusSubscriber(modid = "create_stats", bus = EventBusSubscriber.Bus.MOD)
public final class RouteChunkTickets {

    /**
     * The controller is identified by create_stats:vehicle_route, and validate is passed as its
     * callback, run for the controller's saved tickets when the level loads.
     */
    public static final TicketController CONTROLLER = new TicketController(
            ResourceLocation.fromNamespaceAndPath("create_stats", "vehicle_route"),
            RouteChunkTickets::validate);

    /** Dimension and chunks a vehicle currently holds tickets for. */
    private record Held(String dimension, LongSet chunks) {}

    /**
     * Maps a console id to the dimension string and chunk set it last forced. hold replaces whole
     * entries and never changes a stored set in place. The number of entries is what budgetFor
     * compares with the cap.
     */
    private static final Map<UUID, Held> HELD = new ConcurrentHashMap<>();

    private RouteChunkTickets() {}

    @SubscribeEvent
    public static void register(RegisterTicketControllersEvent event) {
        // NeoForge only lets a ticket controller force chunks if it is registered in this mod-bus
        // event.
        event.register(CONTROLLER);
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // enqueueWork defers the call until after parallel setup, running it on the main thread
        // instead of a setup worker.
        event.enqueueWork(RouteReflect::registerTicketType);
    }

    // ---------------------------------------------------------------- lifecycle

    /**
     * Called for the controller's saved tickets when the level loads: drops all of them and
     * clears every running marker in the pathway store.
     */
    private static void validate(ServerLevel level, TicketHelper helper) {
        // The keys are copied first, so the loop never iterates the map that removeAllTickets
        // changes.
        for (UUID console : new ArrayList<>(helper.getEntityTickets().keySet())) {
            helper.removeAllTickets(console);
        }
        // Clear the running markers as well.
        PathwayStore store = PathwayStore.get(level);
        // Passing null to setRunning clears a marker, and the key set is copied for the same
        // reason as above.
        for (UUID console : new ArrayList<>(store.running().keySet())) {
            store.setRunning(console, null);
        }
    }

    /** Release every ticket {@link RouteReflect} reports as held in this level. */
    public static void sweepSable(ServerLevel level) {
        // Each entry holds the ticket's UUID in slot 0 and a String id in slot 1, as the casts
        // require. HELD is not touched here.
        for (Object[] held : RouteReflect.heldTickets(level)) {
            RouteReflect.releaseById(level, (UUID) held[0], (String) held[1]);
        }
    }

    // ---------------------------------------------------------------- tickets

    /** True if the vehicle already holds tickets or there is room under the vehicle cap. */
    public static boolean budgetFor(UUID console) {
        // A console that already holds tickets always passes, so renewing its set never counts
        // against the cap. Example: with a cap of 8 and 8 holders, a new console gets false, while
        // any of the 8 gets true.
        if (HELD.containsKey(console)) return true;
        return HELD.size() < maxVehicles();
    }

    /** Force the chunks around the vehicle, releasing anything it no longer needs. */
    public static void hold(ServerLevel level, UUID console, LongSet want) {
        // With chunk loading switched off, any tickets still held are dropped instead of forced.
        if (!enabled()) {
            release(level, console);
            return;
        }
        // The dimension is kept as its resource location string, such as minecraft:overworld, and
        // compared as a string below.
        String dim = level.dimension().location().toString();
        Held current = HELD.get(console);
        if (current != null && !current.dimension().equals(dim)) {
            // Moved to another dimension: release the tickets held in the old level.
            ServerLevel old = level.getServer().getLevel(
                    ResourceKey.create(
                            Registries.DIMENSION,
                            ResourceLocation.parse(current.dimension())));
            // release takes the old chunks from HELD and removes the entry. If the old level is
            // not loaded, getLevel gives null, and release then only forgets the entry.
            release(old, console);
            current = null;
        }
        // Because current was set to null above, had is empty, so every wanted chunk is forced
        // anew in the new level.
        LongSet had = current == null ? new LongOpenHashSet() : current.chunks();
        // A copy of want is recorded, so later changes to the caller's set do not alter what HELD
        // holds.
        LongSet now = new LongOpenHashSet(want);

        // New chunks are forced before old ones are released, so chunks shared by both sets stay
        // loaded throughout. The two true flags add the ticket and make it ticking.
        LongSet forced = new LongOpenHashSet();
        for (long packed : now) {
            if (!had.contains(packed)) {
                try {
                    CONTROLLER.forceChunk(level, console,
                            ChunkPos.getX(packed), ChunkPos.getZ(packed), true, true);
                    forced.add(packed);
                } catch (RuntimeException runtime) {
                    RouteReflect.warnOnce("chunkTicket", runtime.toString());
                    // On failure the method stops here, recording the old chunks plus any
                    // forced so far in HELD and skipping the release pass; with none forced, HELD
                    // stays as it was.
                    if (!forced.isEmpty()) {
                        LongSet kept = new LongOpenHashSet(had);
                        kept.addAll(forced);
                        HELD.put(console, new Held(dim, kept));
                    }
                    return;
                }
            }
        }
        for (long packed : had) {
            if (!now.contains(packed)) {
                // Releasing passes false for add, with the same ticking flag as the ticket that
                // was added.
                CONTROLLER.forceChunk(level, console,
                        ChunkPos.getX(packed), ChunkPos.getZ(packed), false, true);
            }
        }
        // Example: with had {A,B} and want {B,C}, C is forced, A is released, B is untouched, and
        // {B,C} is recorded.
        HELD.put(console, new Held(dim, now));
    }

    /**
     * The record is removed first, so the console frees its slot under the cap even when no level
     * is given. A failure on one chunk is logged once per key and the loop goes on.
     */
    public static void release(ServerLevel level, UUID console) {
        Held held = HELD.remove(console);
        if (held == null || level == null) return;
        for (long packed : held.chunks()) {
            try {
                CONTROLLER.forceChunk(level, console,
                        ChunkPos.getX(packed), ChunkPos.getZ(packed), false, true);
            } catch (RuntimeException runtime) {
                RouteReflect.warnOnce("chunkTicket", runtime.toString());
            }
        }
    }

    public static boolean holding(UUID console) {
        return HELD.containsKey(console);
    }

    public static int holders() {
        return HELD.size();
    }

    /** Chunks within {@code ring} chunks of any of {@code points} (x, z block positions). */
    public static LongSet around(double[][] points, int ring) {
        LongSet out = new LongOpenHashSet();
        for (double[] point : points) {
            // Flooring before the cast keeps negative coordinates in the right chunk, and >> 4
            // divides by 16 rounding down. For example, x = -0.5 floors to -1 and gives chunk -1.
            int cx = (int) Math.floor(point[0]) >> 4;
            int cz = (int) Math.floor(point[1]) >> 4;
            // Each point adds a square of side 2*ring+1, so ring 1 gives 9 chunks, and overlapping
            // squares from nearby points merge in the set. Ring 0 gives only the point's own
            // chunk, and a negative ring adds nothing.
            for (int x = -ring; x <= ring; x++) {
                for (int z = -ring; z <= ring; z++) {
                    out.add(ChunkPos.asLong(cx + x, cz + z));
                }
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- config

    public static boolean enabled() {
        try {
            // If reading any config value throws, the readers fall back to defaults: loading on,
            // radius 1, and a cap of 8 vehicles.
            return ModConfiguration.COMMON.routeChunkLoading.get();
        } catch (RuntimeException ignored) {
            return true; // config not loaded yet
        }
    }

    public static int radius() {
        try {
            return ModConfiguration.COMMON.routeChunkRadius.get();
        } catch (RuntimeException ignored) {
            return 1;
        }
    }

    static int maxVehicles() {
        try {
            return ModConfiguration.COMMON.maxRouteVehicles.get();
        } catch (RuntimeException ignored) {
            return 8;
        }
    }

    /** Forget every held set without releasing its tickets. */
    public static void forgetAll() {
        HELD.clear();
    }

    private static Set<UUID> consoles() {
        return HELD.keySet();
    }
}
