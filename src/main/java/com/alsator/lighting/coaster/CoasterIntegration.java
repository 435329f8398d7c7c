/*
 * Server-side tick hook that reads Create's global railway manager and checks for trains,
 * swallowing any exception raised there.
 */
package com.alsator.lighting.coaster;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.GlobalRailwayManager;

import net.minecraft.server.level.ServerLevel;

public class CoasterIntegration {
    public static void tick(ServerLevel level) {
        // Null or client-side levels return early, before any railway access.
        if (level == null || level.isClientSide()) return;
        try {
            GlobalRailwayManager manager = Create.RAILWAYS;
            if (manager != null && manager.trains.values().isEmpty()) {
                // no trains
            }
        } catch (Exception ignored) {
        }
    }
}
