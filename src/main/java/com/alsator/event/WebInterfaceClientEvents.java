/*
 * Ties the client-side local web server to the client's lifecycle. The server is stopped on
 * logout, and the web feed is advanced every client tick only while the server runs.
 */
package com.alsator.event;

import com.alsator.web.LocalWebServer;
import com.alsator.web.WebFeed;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client lifecycle glue for the local web interface.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class WebInterfaceClientEvents {
    private WebInterfaceClientEvents() {}

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Stops on every logout so the server does not keep running between worlds.
        LocalWebServer.get().stop();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The running check keeps feed updates from happening when nothing is serving them.
        if (LocalWebServer.get().isRunning()) WebFeed.tick();
    }
}
