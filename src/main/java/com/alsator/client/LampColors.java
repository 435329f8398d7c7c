/*
 * Subscribes on the client mod bus and, when item colour handlers are registered, attaches a
 * single handler to thirteen lamp block items. The handler gives tint layer 0 the white dye's
 * texture colour and returns -1, which means no tint, for every other layer. The block list is
 * resolved through get() inside the event call.
 */
package com.alsator.client;

import com.alsator.registry.ModBlocks;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

/**
 * Registers the item tint for the lamp block items: tint index 0 takes the white dye colour,
 * every other layer renders untinted.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class LampColors {

    /**
     * Holds only static members; never instantiated.
     */
    private LampColors() {}

    /**
     * Builds a fresh array on each call, resolving every registered block at that moment.
     */
    private static Block[] lamps() {
        return new Block[] {
            ModBlocks.CAGED_BULKHEAD_LAMP.get(),
            ModBlocks.HIGH_BAY_LAMP.get(),
            ModBlocks.STRIP_LAMP.get(),
            ModBlocks.DOME_LAMP.get(),
            ModBlocks.WALL_SCONCE.get(),
            ModBlocks.PANEL_LAMP.get(),
            ModBlocks.PENDANT_LAMP.get(),
            ModBlocks.FLOOD_LAMP.get(),
            ModBlocks.VAPOUR_TIGHT_LAMP.get(),
            ModBlocks.WELL_GLASS_LAMP.get(),
            ModBlocks.FILAMENT_BULB.get(),
            ModBlocks.EMERGENCY_LAMP.get(),
            ModBlocks.BANKERS_LAMP.get()
        };
    }

    @SubscribeEvent
    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
        event.register(LampColors::tint, lamps());
    }

    private static int tint(ItemStack stack, int tintIndex) {
        // The stack is ignored, so every listed lamp item receives the same colour on layer 0.
        return tintIndex == 0 ? tint(DyeColor.WHITE) : -1;
    }

    /** RGB of the dye's texture colour, with the alpha byte set fully opaque. */
    private static int tint(DyeColor color) {
        return color.getTextureDiffuseColor() | 0xFF000000;
    }
}
