// Stands in for Create's com.simibubi.create.content.kinetics.base.ShaftRenderer.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

public class ShaftRenderer<T extends KineticBlockEntity> extends KineticBlockEntityRenderer<T> {

    public ShaftRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }
}
