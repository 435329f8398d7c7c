/*
 * Handles server-side surveyor events: it cancels staff left-clicks, runs one delayed chunk-ticket
 * sweep per level, and clears state on stop and logout. At server start, each loaded level gets a
 * due game time 200 ticks ahead, stored in SWEEP_AT. Each level tick then compares its own game
 * time with that entry and sweeps once the time is reached. Server stop empties tickets, route
 * hosts and any pending sweeps.
 */
package com.alsator.surveyor;

import com.alsator.vccmk4.route.RouteHosts;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Staff left-click cancel, server lifecycle and the delayed legacy sweep. */
@EventBusSubscriber(modid = "create_stats")
public final class SurveyorEvents {

    /** Ticks after server start before the single legacy sweep runs in each level. */
    static final int LEGACY_SWEEP_TICKS = 20 * 10;

    private SurveyorEvents() {
    }

    /** A left click with the staff never breaks a block: it is cancelled on the server. */
    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Only the server side cancels, so the client-side event is left alone.
        if (event.getLevel().isClientSide) {
            return;
        }
        if (event.getEntity().getMainHandItem().getItem() instanceof SurveyorStaffItem) {
            event.setCanceled(true);
        }
    }

    // ---- Legacy sweep ----

    private static final Map<ResourceKey<Level>, Long> SWEEP_AT = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            // Levels not loaded when the server starts get no entry and are never swept.
            SWEEP_AT.put(level.dimension(), level.getGameTime() + LEGACY_SWEEP_TICKS);
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Long due = SWEEP_AT.get(level.dimension());
        // A level with no entry, or whose game time has not reached its due time, does nothing on
        // this tick.
        if (due != null && level.getGameTime() >= due) {
            // The entry is removed before sweeping, so each level is swept at most once per server
            // run.
            SWEEP_AT.remove(level.dimension());
            RouteChunkTickets.sweepSable(level);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        RouteChunkTickets.forgetAll();
        RouteHosts.clear();
        SWEEP_AT.clear();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Passes the leaving player's UUID to RouteOrders.forget on every logout.
        RouteOrders.forget(event.getEntity().getUUID());
    }
}
