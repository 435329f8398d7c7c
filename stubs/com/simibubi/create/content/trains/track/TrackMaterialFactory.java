// Stands in for Create's com.simibubi.create.content.trains.track.TrackMaterialFactory.
package com.simibubi.create.content.trains.track;

import com.tterrag.registrate.util.nullness.NonNullSupplier;
import net.minecraft.resources.ResourceLocation;

public class TrackMaterialFactory {

    private final ResourceLocation id;
    private String langName;
    private NonNullSupplier<NonNullSupplier<? extends TrackBlock>> trackBlock;
    private ResourceLocation particle;
    private TrackMaterial.TrackBlockFactory customFactory = TrackBlock::new;

    public TrackMaterialFactory(ResourceLocation id) {
        this.id = id;
    }

    public static TrackMaterialFactory make(ResourceLocation id) {
        return new TrackMaterialFactory(id);
    }

    public TrackMaterialFactory lang(String langName) {
        this.langName = langName;
        return this;
    }

    public TrackMaterialFactory block(NonNullSupplier<NonNullSupplier<? extends TrackBlock>> trackBlock) {
        this.trackBlock = trackBlock;
        return this;
    }

    public TrackMaterialFactory particle(ResourceLocation particle) {
        this.particle = particle;
        return this;
    }

    public TrackMaterialFactory defaultModels() {
        return this;
    }

    public TrackMaterialFactory customBlockFactory(TrackMaterial.TrackBlockFactory factory) {
        this.customFactory = factory;
        return this;
    }

    public TrackMaterial build() {
        return new TrackMaterial(id, langName, trackBlock, particle, customFactory);
    }
}
