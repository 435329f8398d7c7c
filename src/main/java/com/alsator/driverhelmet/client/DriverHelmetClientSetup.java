/*
 * Registers the helmet's client pieces on the mod bus while the game loads: three key mappings,
 * two GUI layers and the item's custom renderer. Each handler only hands existing objects to its
 * event, so the objects it names must already exist when the events fire.
 */
package com.alsator.driverhelmet.client;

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

@EventBusSubscriber(modid = "create_stats", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DriverHelmetClientSetup {
    private DriverHelmetClientSetup() {
    }

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        event.register(DriverHelmetKeys.VISOR);
        event.register(DriverHelmetKeys.NIGHT_VISION);
        event.register(DriverHelmetKeys.THEME);
    }

    @SubscribeEvent
    public static void guiLayers(RegisterGuiLayersEvent event) {
        // The visor layer sits just above the camera overlays, and the HUD above the hotbar, so
        // HUD text is drawn over the hotbar.
        event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS,
                ResourceLocation.fromNamespaceAndPath("create_stats", "driver_helmet_visor"),
                DriverHelmetHud::renderVisor);
        event.registerAbove(VanillaGuiLayers.HOTBAR,
                ResourceLocation.fromNamespaceAndPath("create_stats", "driver_helmet_hud"),
                DriverHelmetHud::renderHud);
    }

    @SubscribeEvent
    public static void itemRenderer(RegisterClientExtensionsEvent event) {
        // the helmet item is drawn by its own renderer so the visor can move
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return DriverHelmetItemRenderer.get();
            }
        }, new Item[]{ModBlocks.DRIVER_HELMET.asItem()});
    }
}
