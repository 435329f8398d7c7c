// Stands in for Create's com.simibubi.create.AllItems.
package com.simibubi.create;

import com.google.common.base.Suppliers;
import com.simibubi.create.content.equipment.goggles.GogglesItem;
import com.tterrag.registrate.util.entry.ItemEntry;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class AllItems {

    public static final ItemEntry<Item> WRENCH = item("wrench", Item::new);
    public static final ItemEntry<GogglesItem> GOGGLES = item("goggles", GogglesItem::new);
    public static final ItemEntry<Item> EXP_NUGGET = item("experience_nugget", Item::new);
    public static final ItemEntry<Item> COPPER_SHEET = item("copper_sheet", Item::new);

    private static <T extends Item> ItemEntry<T> item(String name, Function<Item.Properties, T> factory) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("create", name);
        Supplier<T> item = Suppliers.memoize(() ->
                Registry.register(BuiltInRegistries.ITEM, id, factory.apply(new Item.Properties())));
        return new ItemEntry<>(ResourceKey.create(Registries.ITEM, id), item);
    }
}
