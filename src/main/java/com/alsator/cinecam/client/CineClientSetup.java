/*
 * Registers the camera's client pieces on the mod event bus, only on the client. These are the
 * item's custom renderer, the record key mapping, and a GUI layer drawn above all others by
 * CineOverlay. Each handler just hands a shared object or method reference to its registration
 * event.
 */
package com.alsator.cinecam.client;

import com.alsator.registry.ModBlocks;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CineClientSetup {

    /**
     * Identifier of the overlay layer, in the create_stats namespace.
     */
    public static final ResourceLocation LAYER =
            ResourceLocation.fromNamespaceAndPath("create_stats", "cine_camera");

    /** Record key, R by default. */
    public static final KeyMapping RECORD = new KeyMapping(
            "key.create_stats.cine_camera_record",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_R,
            "key.categories.create_stats");

    private CineClientSetup() {
    }

    @SubscribeEvent
    public static void itemRenderer(RegisterClientExtensionsEvent event) {
        // The extension returns the shared item renderer, so every camera stack draws through the
        // same instance.
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return CineCameraItemRenderer.get();
            }
        }, ModBlocks.CINE_CAMERA.asItem());
    }

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        event.register(RECORD);
    }

    @SubscribeEvent
    public static void layers(RegisterGuiLayersEvent event) {
        // registerAboveAll puts the overlay on top of every other GUI layer.
        event.registerAboveAll(LAYER, CineOverlay::render);
    }
}
