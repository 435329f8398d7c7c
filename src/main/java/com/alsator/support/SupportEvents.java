/*
 * Routes server lifecycle events into SupportSessions. It declares the two permission nodes, sends
 * status to joining players with at least SAFE access, and forwards logouts. It calls the session
 * tick on every twentieth post-tick and resets the sessions when the server stops.
 */
package com.alsator.support;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;

/**
 * Lifecycle wiring for player-assisted support: permission node registration, joins, leaves, the
 * periodic session tick and the reset on server stop.
 */
@EventBusSubscriber(modid = "create_stats")
public final class SupportEvents {
    private SupportEvents() {
    }

    /** Registers the two support permission nodes. */
    @SubscribeEvent
    public static void onGatherPermissions(PermissionGatherEvent.Nodes event) {
        event.addNodes(SupportSessions.NODE_TIER1, SupportSessions.NODE_TIER2);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players pass, and players below SAFE get nothing on join.
        if (event.getEntity() instanceof ServerPlayer player
                && SupportSessions.access(player).atLeast(SupportPolicy.Level.SAFE)) {
            SupportSessions.sendStatus(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SupportSessions.onLogout(player);
        }
    }

    /**
     * The counter is static and is never cleared by onServerStopped, so its phase carries into the
     * next server started in the same JVM.
     */
    private static int tickCounter;

    /** Session tick, every 20 server ticks. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The counter is incremented before the test, so the first session tick fires on the 20th
        // post-tick, then on the 40th, 60th and so on.
        if (++tickCounter % 20 == 0) {
            SupportSessions.tick(event.getServer());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SupportSessions.reset();
    }
}
