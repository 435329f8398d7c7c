/*
 * Registers an item alias so stacks saved under create_stats:factory_manual resolve to
 * create_stats:students_manual. A deferred item register is created only to carry that alias,
 * which is added when the class loads. The register method attaches it to the mod event bus, so
 * the alias applies only once register has been called.
 */
package com.alsator.book;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Keeps the book's old registry name working.
 *
 * <p>The guidebook was first called the factory manual. The old item id is registered as an
 * alias of the current one, so saved stacks under the old name resolve to the new item.
 */
public final class BookAliases {
    /** The name the book had. */
    public static final ResourceLocation FACTORY_MANUAL =
            ResourceLocation.fromNamespaceAndPath("create_stats", "factory_manual");
    /** The current name. */
    public static final ResourceLocation STUDENTS_MANUAL =
            ResourceLocation.fromNamespaceAndPath("create_stats", "students_manual");

    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "create_stats");

    static {
        // Runs on class load, which any call to register triggers first, so the alias is always in
        // place before the register is attached.
        ITEMS.addAlias(FACTORY_MANUAL, STUDENTS_MANUAL);
    }

    private BookAliases() {}

    /** Attaches the register, and with it the alias, to the mod event bus. */
    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
