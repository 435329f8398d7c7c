/*
 * Hooks the cabinet into client startup on the mod event bus by registering a custom item renderer
 * for the cabinet item and a resource reload listener. The reload listener empties both the parsed
 * mesh and the panel texture cache, so the next draw re-reads the mesh data from the new resources
 * and repaints every panel.
 */
package com.alsator.pducabinet.client;

import com.alsator.registry.ModBlocks;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Client-only registrations for the cabinet: the item renderer and the reload
 * listener that drops the parsed mesh and panel textures so they are rebuilt.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CabinetClientSetup {
    private CabinetClientSetup() {
    }

    @SubscribeEvent
    public static void items(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // One shared renderer is handed out; it is created lazily on first request, after
                // the game client exists.
                return CabinetItemRenderer.get();
            }
        }, ModBlocks.PDU_CABINET.asItem());
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            CabinetMesh.clear();
            CabinetTextures.clear();
        });
    }
}
