/*
 * Points the old gyroscope_core id at storm_coil in the block, item and block-entity registries.
 * The three deferred registers are given no entries here; they only carry the aliases. The static
 * block adds the aliases when the class first loads. register then attaches the registers to the
 * given event bus, so the aliases take effect alongside the real registrations.
 */
package com.alsator.stormcoil;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Maps the old id {@code create_stats:gyroscope_core} to
 * {@code create_stats:storm_coil} for blocks, items and block entities, so
 * worlds saved under the old id still load.
 */
public final class StormCoilAliases {

    public static final ResourceLocation GYROSCOPE_CORE =
            ResourceLocation.fromNamespaceAndPath("create_stats", "gyroscope_core");
    public static final ResourceLocation STORM_COIL =
            ResourceLocation.fromNamespaceAndPath("create_stats", "storm_coil");

    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.BLOCK, "create_stats");
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "create_stats");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "create_stats");

    static {
        // Initialization runs on first access to the class, so calling register guarantees the
        // aliases are added before the registers are attached.
        BLOCKS.addAlias(GYROSCOPE_CORE, STORM_COIL);
        ITEMS.addAlias(GYROSCOPE_CORE, STORM_COIL);
        BLOCK_ENTITIES.addAlias(GYROSCOPE_CORE, STORM_COIL);
    }

    private StormCoilAliases() {}

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
    }
}
