// Stands in for Registrate's com.tterrag.registrate.util.entry.ItemProviderEntry.
package com.tterrag.registrate.util.entry;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class ItemProviderEntry<R extends ItemLike, T extends R> extends RegistryEntry<R, T> implements ItemLike {

    public ItemProviderEntry(ResourceKey<R> key, Supplier<T> value) {
        super(key, value);
    }

    @Override
    public Item asItem() {
        T value = get();
        return value == null ? null : value.asItem();
    }

    public ItemStack asStack() {
        return new ItemStack(asItem());
    }

    public ItemStack asStack(int count) {
        return new ItemStack(asItem(), count);
    }

    public boolean isIn(ItemStack stack) {
        Item item = asItem();
        return stack != null && item != null && stack.is(item);
    }
}
