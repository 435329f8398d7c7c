/*
 * Makes the mod's client-only registrations on the mod event bus: a screen factory per menu type,
 * the Ponder plugin, the mug content property, dynamic lights, shaders and the multimeter's item
 * renderer. NeoForge fires each of these events once during client startup. Client setup work is
 * queued with enqueueWork, so it runs on the main thread after the parallel setup phase rather
 * than alongside other mods.
 */
package com.alsator.client;

import com.alsator.gui.ArcFurnaceScreen;
import com.alsator.gui.FactoryLogicControllerScreen;
import com.alsator.gui.InductionSmelterScreen;
import com.alsator.gui.SecurityLockerScreen;
import com.alsator.registry.ModBlocks;
import com.alsator.registry.ModItems;
import com.alsator.registry.ModMenuTypes;

import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * bus = MOD, because menu screen, shader and client extension registration events are posted on
 * the mod bus, unlike the game-bus events in ClientEvents.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class ClientModBusEvents {

    /**
     * Each factory builds its screen when the server opens that menu for this client; a menu type
     * left out here has no screen to show.
     */
    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenuTypes.ARC_FURNACE.get(),
                (menu, inventory, title) -> new ArcFurnaceScreen(menu, inventory, title));
        event.register(ModMenuTypes.SECURITY_LOCKER.get(),
                (menu, inventory, title) -> new SecurityLockerScreen(menu, inventory, title));
        event.register(ModMenuTypes.INDUCTION_SMELTER.get(),
                (menu, inventory, title) -> new InductionSmelterScreen(menu, inventory, title));
        event.register(ModMenuTypes.FACTORY_LOGIC_CONTROLLER.get(),
                (menu, inventory, title) -> new FactoryLogicControllerScreen(menu, inventory, title));
        event.register(ModMenuTypes.FLIGHT_CONTROL_COMPUTER.get(),
                (menu, inventory, title) -> new com.alsator.flight.screen.FlightControlComputerScreen(
                        menu, inventory, title));
        event.register(ModMenuTypes.VCC_MK_II.get(),
                (menu, inventory, title) -> new com.alsator.vccmk2.VccMk2Screen(
                        menu, inventory, title));
        event.register(ModMenuTypes.VCC_MK3.get(),
            (menu, inventory, title) -> new com.alsator.vccmk3.client.VccMk3Screen(menu, inventory, title));
        event.register(ModMenuTypes.PATH_SCANNER.get(),
            (menu, inventory, title) -> new com.alsator.pathfinder.client.PathScannerScreen(menu, inventory, title));
        event.register(ModMenuTypes.PATHFINDER_COMPUTER.get(),
            (menu, inventory, title) -> new com.alsator.pathfinder.client.PathfinderComputerScreen(menu, inventory, title));
    }

    /** 注册 Ponder 插件和杯子物品属性，并初始化客户端动态光源。 */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // FMLClientSetupEvent handlers run in parallel across mods, so this work is deferred to
        // the main thread.
        event.enqueueWork(() -> {
            PonderIndex.addPlugin(new CreateStatsPonderPlugin());
            registerMugIcons();
            com.alsator.client.dynlight.ClientDynamicLights.init();
        });
    }

    /** 注册杯子物品的 {@code create_stats:content} 属性：值为杯中内容的序号。 */
    private static void registerMugIcons() {
        // Item property id create_stats:content, which mug item models can test in their
        // overrides.
        ResourceLocation model = ResourceLocation.fromNamespaceAndPath("create_stats", "content");
        for (Item mug : new Item[]{ModBlocks.CERAMIC_MUG.asItem(), ModBlocks.ENAMEL_MUG.asItem(), ModBlocks.STEEL_MUG.asItem()}) {
            // The value is the ordinal of the mug's content, so reordering that enum shifts the
            // number each content reports and changes which model override matches.
            ItemProperties.register(mug, model, (stack, level, holder, seed) ->
                    com.alsator.item.CoffeeMugItem.contentOf(stack).ordinal());
        }
    }

    /**
     * Shader registration is handed to HoloShaders, which receives the event itself.
     */
    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) {
        com.alsator.holomk3.render.HoloShaders.register(event);
    }

    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // Kinetic Multimeter — custom item renderer
        event.registerItem(
                new IClientItemExtensions() {
                    // Every call returns the same renderer from getInstance, and only the
                    // multimeter item is bound to it.
                    @Override
                    public net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer getCustomRenderer() {
                        return KineticMultimeterRenderer.getInstance();
                    }
                },
                ModItems.KINETIC_MULTIMETER.get()
        );
    }
}
