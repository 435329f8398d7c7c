// Stands in for Flywheel's dev.engine_room.flywheel.lib.model.baked.PartialModel.
package dev.engine_room.flywheel.lib.model.baked;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;

public final class PartialModel {

    private static final Map<ResourceLocation, PartialModel> ALL = new ConcurrentHashMap<>();

    private final ResourceLocation modelLocation;
    private BakedModel bakedModel;

    private PartialModel(ResourceLocation modelLocation) {
        this.modelLocation = modelLocation;
    }

    public static PartialModel of(ResourceLocation modelLocation) {
        return ALL.computeIfAbsent(modelLocation, PartialModel::new);
    }

    public BakedModel get() {
        if (bakedModel == null) {
            Minecraft minecraft = Minecraft.getInstance();
            return minecraft == null ? null : minecraft.getModelManager().getMissingModel();
        }
        return bakedModel;
    }

    public void set(BakedModel bakedModel) {
        this.bakedModel = bakedModel;
    }

    public ResourceLocation modelLocation() {
        return modelLocation;
    }

    @Override
    public String toString() {
        return "PartialModel[" + modelLocation + "]";
    }
}
