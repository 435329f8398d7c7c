// Stands in for Catnip's net.createmod.catnip.render.SuperRenderTypeBuffer.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

public class SuperRenderTypeBuffer implements MultiBufferSource {

    private static final SuperRenderTypeBuffer INSTANCE = new SuperRenderTypeBuffer();

    public static SuperRenderTypeBuffer getInstance() {
        return INSTANCE;
    }

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        return NoopVertexConsumer.INSTANCE;
    }

    public VertexConsumer getEarlyBuffer(RenderType type) {
        return NoopVertexConsumer.INSTANCE;
    }

    public VertexConsumer getLateBuffer(RenderType type) {
        return NoopVertexConsumer.INSTANCE;
    }

    public void draw() {
    }

    public void draw(RenderType type) {
    }

    public void endBatch() {
    }

    public void endBatch(RenderType type) {
    }
}
