// Stands in for Registrate's com.tterrag.registrate.util.entry.BlockEntityEntry.
package com.tterrag.registrate.util.entry;

import com.tterrag.registrate.util.nullness.NonNullFunction;
import com.tterrag.registrate.util.nullness.NonNullSupplier;
import dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityEntry<T extends BlockEntity> extends RegistryEntry<BlockEntityType<?>, BlockEntityType<T>> {

    private final List<NonNullSupplier<? extends Block>> validBlocks;
    private final NonNullSupplier<NonNullFunction<BlockEntityRendererProvider.Context, BlockEntityRenderer<? super T>>> renderer;
    private final NonNullSupplier<SimpleBlockEntityVisualizer.Factory<T>> visual;
    private final boolean renderNormally;

    public BlockEntityEntry(ResourceKey<BlockEntityType<?>> key, Supplier<BlockEntityType<T>> value,
            List<NonNullSupplier<? extends Block>> validBlocks,
            NonNullSupplier<NonNullFunction<BlockEntityRendererProvider.Context, BlockEntityRenderer<? super T>>> renderer,
            NonNullSupplier<SimpleBlockEntityVisualizer.Factory<T>> visual, boolean renderNormally) {
        super(key, value);
        this.validBlocks = validBlocks;
        this.renderer = renderer;
        this.visual = visual;
        this.renderNormally = renderNormally;
    }

    public List<Block> getValidBlocks() {
        List<Block> blocks = new ArrayList<>();
        for (NonNullSupplier<? extends Block> block : validBlocks)
            blocks.add(block.get());
        return blocks;
    }

    public NonNullSupplier<NonNullFunction<BlockEntityRendererProvider.Context, BlockEntityRenderer<? super T>>> getRenderer() {
        return renderer;
    }

    public NonNullSupplier<SimpleBlockEntityVisualizer.Factory<T>> getVisual() {
        return visual;
    }

    public boolean rendersNormally() {
        return renderNormally;
    }

    public T create(BlockPos pos, BlockState state) {
        return get().create(pos, state);
    }

    public boolean is(BlockEntity blockEntity) {
        return blockEntity != null && blockEntity.getType() == get();
    }

    @SuppressWarnings("unchecked")
    public Optional<T> get(BlockGetter level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return is(blockEntity) ? Optional.of((T) blockEntity) : Optional.empty();
    }
}
