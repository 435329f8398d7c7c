/*
 * Registers the VCU block, its item and its block entity type on the mod event bus, all under one
 * shared id. It adds the item to the functional blocks creative tab when the config allows, and it
 * registers the client-to-server input payload. The item and block-entity lambdas read BLOCK, so
 * they rely on the block registry event having set it first.
 */
package com.alsator.vcu;

import com.alsator.ModConfiguration;
import com.alsator.vcu.network.VcuInputPacket;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registers the VCU block, its item, its block entity, and the one payload it
 * takes.
 */
@EventBusSubscriber(modid = "create_stats", bus = EventBusSubscriber.Bus.MOD)
public final class VcuRegistry {

    /**
     * This one id names the block, the item and the block entity type alike.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "create_stats", "vehicle_control_unit");

    /**
     * These fields stay null until the registry events have run, which is why creativeTab checks
     * ITEM for null.
     */
    public static VehicleControlUnitBlock BLOCK;
    public static VcuBlockItem ITEM;
    public static BlockEntityType<VehicleControlUnitBE> BLOCK_ENTITY;

    private VcuRegistry() { }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // Each lambda runs only during the event for the registry named by its key.
        event.register(Registries.BLOCK, helper -> {
            BLOCK = new VehicleControlUnitBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(2.0f)
                    .sound(SoundType.METAL)
                    .noOcclusion());
            helper.register(ID, BLOCK);
        });
        event.register(Registries.ITEM, helper -> {
            ITEM = new VcuBlockItem(BLOCK, new Item.Properties());
            helper.register(ID, ITEM);
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            // The type is bound to BLOCK alone, and it creates its entities through the
            // VehicleControlUnitBE constructor.
            BLOCK_ENTITY = BlockEntityType.Builder
                    .of(VehicleControlUnitBE::new, BLOCK)
                    .build(null);
            helper.register(ID, BLOCK_ENTITY);
        });
    }

    /**
     * The VCU is experimental: it is shown in the functional blocks tab only
     * when experimental blocks are enabled in the common config.
     */
    @SubscribeEvent
    public static void creativeTab(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() != CreativeModeTabs.FUNCTIONAL_BLOCKS
                || ITEM == null) {
            return;
        }
        boolean show;
        // If reading the setting throws a runtime exception, for example when the config is not
        // loaded yet, the item is hidden rather than the event failing.
        try {
            show = ModConfiguration.COMMON.showExperimentalBlocks.get();
        } catch (RuntimeException e) {
            show = false;
        }
        if (show) {
            event.accept(ITEM);
        }
    }

    @SubscribeEvent
    public static void payloads(RegisterPayloadHandlersEvent event) {
        // The payloads are registered under version "vcu-1". playToServer means only clients send
        // this packet, and the server hands each one to VcuInputPacket.handle.
        event.registrar("vcu-1").playToServer(
                VcuInputPacket.TYPE,
                VcuInputPacket.STREAM_CODEC,
                (payload, context) -> VcuInputPacket.handle(payload, context));
    }
}
