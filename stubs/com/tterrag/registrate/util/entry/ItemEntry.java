// Stands in for Registrate's com.tterrag.registrate.util.entry.ItemEntry.
package com.tterrag.registrate.util.entry;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

public class ItemEntry<T extends Item> extends ItemProviderEntry<Item, T> {

    public ItemEntry(ResourceKey<Item> key, Supplier<T> value) {
        super(key, value);
    }
}
