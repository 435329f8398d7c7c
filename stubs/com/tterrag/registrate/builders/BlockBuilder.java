// Stands in for Registrate's com.tterrag.registrate.builders.BlockBuilder.
package com.tterrag.registrate.builders;

import com.tterrag.registrate.AbstractRegistrate;
import com.tterrag.registrate.util.entry.BlockEntry;
import com.tterrag.registrate.util.entry.ItemEntry;
import com.tterrag.registrate.util.nullness.NonNullBiFunction;
import com.tterrag.registrate.util.nullness.NonNullConsumer;
import com.tterrag.registrate.util.nullness.NonNullFunction;
import com.tterrag.registrate.util.nullness.NonNullSupplier;
import com.tterrag.registrate.util.nullness.NonNullUnaryOperator;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class BlockBuilder<T extends Block, P> {

    private final AbstractRegistrate<?> owner;
    private final P parent;
    private final String name;
    private final NonNullFunction<BlockBehaviour.Properties, T> factory;
    private final List<NonNullUnaryOperator<BlockBehaviour.Properties>> properties = new ArrayList<>();
    private final List<Supplier<Supplier<RenderType>>> layers = new ArrayList<>();
    private final List<NonNullConsumer<? super T>> callbacks = new ArrayList<>();
    private NonNullSupplier<? extends Block> initialProperties;
    private NonNullSupplier<? extends Supplier<?>> clientExtension;
    private ItemBuilder<?, BlockBuilder<T, P>> itemBuilder;
    private BlockEntry<T> entry;
    private BlockBehaviour.Properties builtProperties;

    public BlockBuilder(AbstractRegistrate<?> owner, P parent, String name,
            NonNullFunction<BlockBehaviour.Properties, T> factory) {
        this.owner = owner;
        this.parent = parent;
        this.name = name;
        this.factory = factory;
    }

    public BlockBuilder<T, P> properties(NonNullUnaryOperator<BlockBehaviour.Properties> func) {
        properties.add(func);
        return this;
    }

    public BlockBuilder<T, P> initialProperties(NonNullSupplier<? extends Block> block) {
        this.initialProperties = block;
        return this;
    }

    public BlockBuilder<T, P> addLayer(Supplier<Supplier<RenderType>> layer) {
        layers.add(layer);
        return this;
    }

    public BlockBuilder<T, P> onRegister(NonNullConsumer<? super T> callback) {
        callbacks.add(callback);
        return this;
    }

    public BlockBuilder<T, P> clientExtension(NonNullSupplier<? extends Supplier<?>> extension) {
        this.clientExtension = extension;
        return this;
    }

    public <I extends Item> ItemBuilder<I, BlockBuilder<T, P>> item(
            NonNullBiFunction<? super T, Item.Properties, ? extends I> itemFactory) {
        ItemBuilder<I, BlockBuilder<T, P>> builder = new ItemBuilder<>(owner, this, name,
                props -> itemFactory.apply(entry.get(), props));
        this.itemBuilder = builder;
        return builder;
    }

    public BlockBuilder<T, P> simpleItem() {
        return item(BlockItem::new).build();
    }

    private T create() {
        BlockBehaviour.Properties props = initialProperties != null
                ? BlockBehaviour.Properties.ofFullCopy(initialProperties.get()) : BlockBehaviour.Properties.of();
        for (NonNullUnaryOperator<BlockBehaviour.Properties> func : properties)
            props = func.apply(props);
        builtProperties = props;
        T block = factory.apply(props);
        for (NonNullConsumer<? super T> callback : callbacks)
            callback.accept(block);
        return block;
    }

    public BlockEntry<T> register() {
        ItemEntry<?>[] item = new ItemEntry<?>[1];
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK,
                ResourceLocation.fromNamespaceAndPath(owner.getModid(), name));
        entry = owner.register(Registries.BLOCK, name, this::create, value -> new BlockEntry<>(key, value,
                () -> item[0] == null ? null : item[0].get(), () -> builtProperties, layers));
        if (itemBuilder != null)
            item[0] = itemBuilder.register();
        return entry;
    }

    public P build() {
        return parent;
    }
}
