// Stands in for Create's com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringRenderer.
package com.simibubi.create.foundation.blockEntity.behaviour.filtering;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.client.renderer.MultiBufferSource;

public class FilteringRenderer {

    public static void renderOnBlockEntity(SmartBlockEntity be, float partialTicks, PoseStack ms,
            MultiBufferSource buffer, int light, int overlay) {
    }
}
