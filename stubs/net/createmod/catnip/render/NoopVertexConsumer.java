// Stands in for Catnip's internal vertex sink: a consumer that keeps nothing, since nothing renders here.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

final class NoopVertexConsumer implements VertexConsumer {

    static final NoopVertexConsumer INSTANCE = new NoopVertexConsumer();

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }
}
