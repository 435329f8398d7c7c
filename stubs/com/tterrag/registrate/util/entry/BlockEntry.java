// Stands in for Registrate's com.tterrag.registrate.util.entry.BlockEntry.
package com.tterrag.registrate.util.entry;

import java.util.List;
import java.util.function.Supplier;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntry<T extends Block> extends ItemProviderEntry<Block, T> {

    private final Supplier<? extends Item> item;
    private final Supplier<BlockBehaviour.Properties> properties;
    private final List<Supplier<Supplier<RenderType>>> layers;

    public BlockEntry(ResourceKey<Block> key, Supplier<T> value, Supplier<? extends Item> item) {
        this(key, value, item, () -> null, List.of());
    }

    public BlockEntry(ResourceKey<Block> key, Supplier<T> value, Supplier<? extends Item> item,
            Supplier<BlockBehaviour.Properties> properties, List<Supplier<Supplier<RenderType>>> layers) {
        super(key, value);
        this.item = item;
        this.properties = properties;
        this.layers = layers;
    }

    @Override
    public Item asItem() {
        Item built = item.get();
        return built != null ? built : super.asItem();
    }

    public boolean hasItem() {
        return item.get() != null;
    }

    public BlockBehaviour.Properties getProperties() {
        return properties.get();
    }

    public List<Supplier<Supplier<RenderType>>> getLayers() {
        return layers;
    }

    public BlockState getDefaultState() {
        return get().defaultBlockState();
    }

    public boolean has(BlockState state) {
        return state != null && state.is(get());
    }
}
