// Stands in for Create's com.simibubi.create.content.contraptions.render.ContraptionMatrices.
package com.simibubi.create.content.contraptions.render;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Matrix4f;

public class ContraptionMatrices {

    private final PoseStack modelViewProjection = new PoseStack();
    private final PoseStack viewProjection = new PoseStack();
    private final PoseStack model = new PoseStack();
    private final Matrix4f world = new Matrix4f();
    private final Matrix4f light = new Matrix4f();

    public PoseStack getModelViewProjection() {
        return modelViewProjection;
    }

    public PoseStack getViewProjection() {
        return viewProjection;
    }

    public PoseStack getModel() {
        return model;
    }

    public Matrix4f getWorld() {
        return world;
    }

    public Matrix4f getLight() {
        return light;
    }
}
