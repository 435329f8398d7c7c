/*
 * Wires the aviator helmet into the client during mod loading. It registers the two key mappings
 * from AviatorHelmetKeys, two GUI layers drawn by AviatorHud, and the shared
 * AviatorHelmetItemRenderer for the helmet block's item. Each handler only registers what the
 * other classes define.
 */
package com.alsator.aviatorhelmet.client;

import com.alsator.registry.ModBlocks;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** Client bus registrations for the aviator helmet: key mappings, HUD layers and item renderer. */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class AviatorHelmetClientSetup {

    private AviatorHelmetClientSetup() {}

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        event.register(AviatorHelmetKeys.GOGGLES);
        event.register(AviatorHelmetKeys.TONE);
    }

    @SubscribeEvent
    public static void guiLayers(RegisterGuiLayersEvent event) {
        // The lens layer sits just above the camera overlays, so it is drawn beneath the hotbar,
        // while the HUD layer sits above the hotbar and is drawn over it.
        event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS,
                ResourceLocation.fromNamespaceAndPath("create_stats", "aviator_helmet_lenses"),
                AviatorHud::renderLenses);
        event.registerAbove(VanillaGuiLayers.HOTBAR,
                ResourceLocation.fromNamespaceAndPath("create_stats", "aviator_helmet_hud"),
                AviatorHud::renderHud);
    }

    @SubscribeEvent
    public static void itemRenderer(RegisterClientExtensionsEvent event) {
        // The renderer is fetched through get on demand, because its constructor reads the game's
        // block entity dispatcher and entity models.
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return AviatorHelmetItemRenderer.get();
            }
        }, new Item[] {ModBlocks.AVIATOR_HELMET.asItem()});
    }
}
