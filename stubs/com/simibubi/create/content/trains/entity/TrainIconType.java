// Stands in for Create's com.simibubi.create.content.trains.entity.TrainIconType.
package com.simibubi.create.content.trains.entity;

import net.minecraft.resources.ResourceLocation;

public class TrainIconType {

    private final ResourceLocation id;

    public TrainIconType(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() {
        return id;
    }
}
