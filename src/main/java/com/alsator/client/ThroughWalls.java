/*
 * Rendering helpers for effects drawn through terrain. type returns one shared translucent entity
 * render type that skips the depth test and writes only colour. newBuffers gives callers their own
 * immediate buffer source. always wraps any drawing in a GL_ALWAYS depth function and then
 * restores GL_LEQUAL. The render type sits in a nested holder class, so it is built on the first
 * call to type, and a second nested class reaches the protected state shards it needs.
 */
package com.alsator.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.createmod.ponder.enums.PonderSpecialTextures;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

/**
 * Rendering helpers for drawing effects through walls and terrain.
 */
public final class ThroughWalls {

    private ThroughWalls() {}

    /** Render type without depth test. */
    public static RenderType type() {
        // The first call initializes Gpu and builds the render type once; later calls return the
        // same instance.
        return Gpu.XRAY;
    }

    /** Own immediate buffer source. */
    public static MultiBufferSource.BufferSource newBuffers() {
        // A 65536-byte buffer owned by the caller. Nothing from an immediate source is drawn until
        // the caller flushes it with endBatch.
        return MultiBufferSource.immediate(new ByteBufferBuilder(1 << 16));
    }

    /** Runs the given drawing with the depth function set to GL_ALWAYS, then restores GL_LEQUAL. */
    public static void always(Runnable draw) {
        RenderSystem.depthFunc(519); // GL_ALWAYS
        // The finally block restores GL_LEQUAL even if the drawing throws, so later rendering is
        // not left without depth testing.
        try {
            draw.run();
        } finally {
            RenderSystem.depthFunc(515); // GL_LEQUAL
        }
    }

    private static final class Gpu {
        /**
         * Quads in the entity vertex format with a 256-byte buffer. The two false flags turn off
         * block-crumbling use and sorting on upload.
         */
        static final RenderType XRAY = RenderType.create(
                "create_stats_through_walls",
                DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS,
                256,
                false,
                false,
                RenderType.CompositeState.builder()
                        .setShaderState(Shards.ENTITY_TRANSLUCENT)
                        // blank white texture
                        .setTextureState(new RenderStateShard.TextureStateShard(
                                PonderSpecialTextures.BLANK.getLocation(), false, false))
                        .setTransparencyState(Shards.TRANSLUCENT)
                        .setDepthTestState(Shards.ALWAYS)
                        .setLayeringState(Shards.EVERY_FRAGMENT)
                        .setWriteMaskState(Shards.COLOUR_ONLY)
                        .setCullState(Shards.CULLED)
                        .setLightmapState(Shards.LIT)
                        .setOverlayState(Shards.OVERLAID)
                        .createCompositeState(false)
        );
    }

    /**
     * Extends RenderStateShard only to reach its protected constants; the private constructor is
     * never called.
     */
    private static final class Shards extends RenderStateShard {
        static final RenderStateShard.ShaderStateShard ENTITY_TRANSLUCENT = RENDERTYPE_ENTITY_TRANSLUCENT_SHADER;
        static final RenderStateShard.TransparencyStateShard TRANSLUCENT = TRANSLUCENT_TRANSPARENCY;
        static final RenderStateShard.DepthTestStateShard ALWAYS = NO_DEPTH_TEST;
        /**
         * Sets GL_ALWAYS during this render type's setup and restores GL_LEQUAL on teardown, so
         * the draw call itself runs without depth rejection.
         */
        static final RenderStateShard.LayeringStateShard EVERY_FRAGMENT =
                new RenderStateShard.LayeringStateShard("create_stats_every_fragment",
                        () -> RenderSystem.depthFunc(519),
                        () -> RenderSystem.depthFunc(515));
        /**
         * Writes colour but not depth, so these effects never hide geometry drawn after them.
         */
        static final RenderStateShard.WriteMaskStateShard COLOUR_ONLY = COLOR_WRITE;
        static final RenderStateShard.CullStateShard CULLED = CULL;
        static final RenderStateShard.LightmapStateShard LIT = LIGHTMAP;
        static final RenderStateShard.OverlayStateShard OVERLAID = OVERLAY;

        private Shards() {
            super(null, null, null);
        }
    }
}
