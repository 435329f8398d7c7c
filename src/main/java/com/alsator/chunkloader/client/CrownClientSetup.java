/*
 * Registers a client item extension for the Spark Crown's item, on the client side only. The
 * extension's custom renderer is whatever SparkCrownItemRenderer.get() returns.
 */
package com.alsator.chunkloader.client;

import com.alsator.registry.ModBlocks;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/** Wires the Spark Crown item to {@link SparkCrownItemRenderer}. */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class CrownClientSetup {

    private CrownClientSetup() {}

    @SubscribeEvent
    public static void itemRenderer(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // get() is called each time the extension is asked for its renderer. This class
                // keeps no renderer instance of its own.
                return SparkCrownItemRenderer.get();
            }
        }, new Item[]{ModBlocks.SPARK_CROWN.asItem()});
    }
}
