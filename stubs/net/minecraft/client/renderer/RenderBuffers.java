// Stands in for Minecraft's net.minecraft.client.renderer.RenderBuffers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(786432));
    private final MultiBufferSource.BufferSource crumblingBufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(1536));
    private final OutlineBufferSource outlineBufferSource = new OutlineBufferSource(bufferSource);

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public MultiBufferSource.BufferSource crumblingBufferSource() {
        return crumblingBufferSource;
    }

    public OutlineBufferSource outlineBufferSource() {
        return outlineBufferSource;
    }
}
