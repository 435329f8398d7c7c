// Stands in for Create's com.simibubi.create.foundation.data.CreateRegistrate.
package com.simibubi.create.foundation.data;

import com.simibubi.create.content.fluids.VirtualFluid;
import com.tterrag.registrate.AbstractRegistrate;
import com.tterrag.registrate.builders.FluidBuilder;
import com.tterrag.registrate.util.entry.RegistryEntry;
import com.tterrag.registrate.util.nullness.NonNullConsumer;
import com.tterrag.registrate.util.nullness.NonNullFunction;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredHolder;

public class CreateRegistrate extends AbstractRegistrate<CreateRegistrate> {

    private static final List<CreateRegistrate> INSTANCES = new ArrayList<>();
    private static final Map<Block, Supplier<NonNullFunction<BakedModel, ? extends BakedModel>>> BLOCK_MODELS =
            new IdentityHashMap<>();

    protected CreateRegistrate(String modid) {
        super(modid);
    }

    public static CreateRegistrate create(String modid) {
        CreateRegistrate registrate = new CreateRegistrate(modid);
        INSTANCES.add(registrate);
        return registrate;
    }

    public static boolean isInCreativeTab(RegistryEntry<?, ?> entry, DeferredHolder<CreativeModeTab, ?> tab) {
        for (CreateRegistrate registrate : INSTANCES) {
            Object entryTab = registrate.getCreativeTab(entry);
            if (entryTab != null)
                return entryTab == tab;
        }
        return false;
    }

    public static <T extends Block> NonNullConsumer<? super T> blockModel(
            Supplier<NonNullFunction<BakedModel, ? extends BakedModel>> model) {
        return block -> BLOCK_MODELS.put(block, model);
    }

    public static Supplier<NonNullFunction<BakedModel, ? extends BakedModel>> getBlockModel(Block block) {
        return BLOCK_MODELS.get(block);
    }

    public FluidBuilder<VirtualFluid, CreateRegistrate> virtualFluid(String name, ResourceLocation stillTexture,
            ResourceLocation flowingTexture, FluidBuilder.FluidTypeFactory typeFactory,
            NonNullFunction<FluidBuilder.Properties, VirtualFluid> sourceFactory,
            NonNullFunction<FluidBuilder.Properties, VirtualFluid> flowingFactory) {
        return new FluidBuilder<>(this, this, name, stillTexture, flowingTexture, typeFactory, sourceFactory,
                flowingFactory);
    }
}
