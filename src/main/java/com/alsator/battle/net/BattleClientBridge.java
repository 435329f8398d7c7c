/*
 * Forwards clientbound battle packets to a client-only hook class that is named only by a string.
 * That class is looked up by reflection when a packet arrives rather than linked when this class
 * loads.
 */
package com.alsator.battle.net;

import com.alsator.CreateStats;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Client-side entry points for the battle display, so common packet code never
 * references client classes (which would load on a dedicated server). Each call
 * resolves and invokes {@code BattleClientHooks} by reflection, and only after
 * confirming {@code FMLEnvironment.dist == Dist.CLIENT} at runtime, so the hook
 * class is never loaded server-side.
 */
public final class BattleClientBridge {

    private static final String HOOKS = "com.alsator.battle.client.BattleClientHooks";

    private BattleClientBridge() {}

    public static void shape(BattleShapePacket pkt) {
        invoke("shape", BattleShapePacket.class, pkt);
    }

    public static void detail(BattleDetailPacket pkt) {
        invoke("detail", BattleDetailPacket.class, pkt);
    }

    public static void watch(BattleWatchPacket pkt) {
        invoke("watch", BattleWatchPacket.class, pkt);
    }

    /**
     * Looks the class and method up again on every call, with no caching. The hook must declare a
     * public static method with exactly this name and parameter type. An exception thrown inside
     * the hook arrives wrapped in InvocationTargetException, which is a
     * ReflectiveOperationException, so it is logged here and not propagated.
     */
    private static void invoke(String method, Class<?> argType, Object arg) {
        // Resolve + invoke only on the client, so HOOKS never loads on a server.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        try {
            Class.forName(HOOKS).getMethod(method, argType).invoke(null, arg);
        } catch (ReflectiveOperationException e) {
            CreateStats.LOGGER.error("[Battle] client hook {} failed", method, e);
        }
    }
}
