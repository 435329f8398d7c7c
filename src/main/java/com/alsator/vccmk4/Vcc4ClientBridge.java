/*
 * Forwards snapshot, helm and aerial-view packets to static methods on the client hooks class,
 * which is looked up by name at call time. invoke returns at once off the client dist, so the
 * hooks class is only ever loaded on a client.
 */
package com.alsator.vccmk4;

import com.alsator.CreateStats;
import com.alsator.vccmk4.network.AerialViewPacket;
import com.alsator.vccmk4.network.Vcc4HelmPacket;
import com.alsator.vccmk4.network.Vcc4SnapshotPacket;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Server-to-client handoff for VCC Mark IV sync packets.
 *
 * <p>The receiving hooks live in the client package. They are named here only as a
 * string and reached reflectively on the client dist, so a dedicated server never
 * loads them.
 */
public final class Vcc4ClientBridge {

    private static final String HOOKS = "com.alsator.vccmk4.client.Vcc4ClientHooks";

    private Vcc4ClientBridge() {}

    /**
     * Apply a block-entity snapshot on the client.
     * @param packet snapshot
     */
    public static void snapshot(Vcc4SnapshotPacket packet) {
        invoke("snapshot", new Class<?>[]{ Vcc4SnapshotPacket.class }, packet);
    }

    /**
     * Apply a helm report on the client.
     * @param packet helm
     */
    public static void helm(Vcc4HelmPacket packet) {
        invoke("helm", new Class<?>[]{ Vcc4HelmPacket.class }, packet);
    }

    /**
     * Apply an aerial view packet on the client.
     * @param packet view packet
     */
    public static void aerialView(AerialViewPacket packet) {
        invoke("aerialView", new Class<?>[]{ AerialViewPacket.class }, packet);
    }

    private static void invoke(String name, Class<?>[] types, Object... args) {
        // On a dedicated server every forwarding call does nothing.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        try {
            // The hook must be a public static method taking exactly the listed parameter type,
            // because it is found with getMethod and invoked on null.
            Class.forName(HOOKS).getMethod(name, types).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            // Failures are logged, not rethrown, including an exception thrown inside the hook,
            // which arrives wrapped as a reflective exception.
            CreateStats.LOGGER.error("[VCC Mk IV] client hook {} failed", name, e);
        }
    }
}
