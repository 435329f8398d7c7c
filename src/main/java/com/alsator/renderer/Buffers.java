/*
 * Lets one VertexConsumer stand for a buffer source plus a render type: each vertex call asks the
 * source for that type's buffer again and forwards to it. Each method returns the underlying
 * consumer, so only the first call of a chain passes through the wrapper and later chained setters
 * reach that consumer directly.
 */
package com.alsator.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * A {@link VertexConsumer} that writes straight through to the source in a single fixed render type,
 * for callers that want one consumer across several writes.
 */
public final class Buffers {
    private Buffers() {}

    /**
     * A consumer that calls {@link MultiBufferSource#getBuffer} anew on each write.
     */
    public static VertexConsumer live(MultiBufferSource buffers, RenderType type) {
        return new Live(buffers, type);
    }

    /**
     * Holds no buffer itself, so every write goes to whatever buffer the source hands back at that
     * moment.
     */
    private record Live(MultiBufferSource buffers, RenderType type) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) { return buffers.getBuffer(type).addVertex(x, y, z); }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) { return buffers.getBuffer(type).setColor(r, g, b, a); }

        @Override
        public VertexConsumer setUv(float u, float v) { return buffers.getBuffer(type).setUv(u, v); }

        @Override
        public VertexConsumer setUv1(int u, int v) { return buffers.getBuffer(type).setUv1(u, v); }

        @Override
        public VertexConsumer setUv2(int u, int v) { return buffers.getBuffer(type).setUv2(u, v); }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) { return buffers.getBuffer(type).setNormal(x, y, z); }
    }
}
