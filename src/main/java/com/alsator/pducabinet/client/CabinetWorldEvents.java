/*
 * On a client-side level unload, releases every cached panel texture; cabinets seen afterwards get
 * fresh textures built on their next draw.
 */
package com.alsator.pducabinet.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Drops cached cabinet textures when a world unloads. */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class CabinetWorldEvents {
    private CabinetWorldEvents() {
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel().isClientSide()) {
            CabinetTextures.clear();
        }
    }
}
