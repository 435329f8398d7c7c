// Stands in for Registrate's com.tterrag.registrate.builders.ItemBuilder.
package com.tterrag.registrate.builders;

import com.tterrag.registrate.AbstractRegistrate;
import com.tterrag.registrate.util.entry.ItemEntry;
import com.tterrag.registrate.util.nullness.NonNullFunction;
import com.tterrag.registrate.util.nullness.NonNullUnaryOperator;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemBuilder<T extends Item, P> {

    private final AbstractRegistrate<?> owner;
    private final P parent;
    private final String name;
    private final NonNullFunction<Item.Properties, T> factory;
    private final List<NonNullUnaryOperator<Item.Properties>> properties = new ArrayList<>();

    public ItemBuilder(AbstractRegistrate<?> owner, P parent, String name,
            NonNullFunction<Item.Properties, T> factory) {
        this.owner = owner;
        this.parent = parent;
        this.name = name;
        this.factory = factory;
    }

    public ItemBuilder<T, P> properties(NonNullUnaryOperator<Item.Properties> func) {
        properties.add(func);
        return this;
    }

    public P build() {
        return parent;
    }

    private T create() {
        Item.Properties props = new Item.Properties();
        for (NonNullUnaryOperator<Item.Properties> func : properties)
            props = func.apply(props);
        return factory.apply(props);
    }

    public ItemEntry<T> register() {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM,
                ResourceLocation.fromNamespaceAndPath(owner.getModid(), name));
        return owner.register(Registries.ITEM, name, this::create, value -> new ItemEntry<>(key, value));
    }
}
