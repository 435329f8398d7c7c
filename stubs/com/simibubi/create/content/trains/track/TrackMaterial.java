// Stands in for Create's com.simibubi.create.content.trains.track.TrackMaterial.
package com.simibubi.create.content.trains.track;

import com.tterrag.registrate.util.nullness.NonNullSupplier;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class TrackMaterial {

    public static final Map<ResourceLocation, TrackMaterial> ALL = new LinkedHashMap<>();

    @FunctionalInterface
    public interface TrackBlockFactory {
        TrackBlock create(BlockBehaviour.Properties properties, TrackMaterial material);
    }

    public final ResourceLocation id;
    public final String langName;
    public final ResourceLocation particle;
    private final NonNullSupplier<NonNullSupplier<? extends TrackBlock>> trackBlock;
    private final TrackBlockFactory blockFactory;

    public TrackMaterial(ResourceLocation id, String langName,
            NonNullSupplier<NonNullSupplier<? extends TrackBlock>> trackBlock, ResourceLocation particle,
            TrackBlockFactory blockFactory) {
        this.id = id;
        this.langName = langName;
        this.trackBlock = trackBlock;
        this.particle = particle;
        this.blockFactory = blockFactory;
        ALL.put(id, this);
    }

    public NonNullSupplier<? extends TrackBlock> getBlock() {
        return trackBlock.get();
    }

    public TrackBlock createBlock(BlockBehaviour.Properties properties) {
        return blockFactory.create(properties, this);
    }

    public ResourceLocation getId() {
        return id;
    }
}
