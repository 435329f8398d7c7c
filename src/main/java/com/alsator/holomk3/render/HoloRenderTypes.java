/*
 * Three RenderType layers for hologram geometry, all POSITION_COLOR quads with culling disabled.
 * Two additive glow layers write colour only: one uses the vanilla position-colour shader and the
 * other uses the HoloShaders core shader. A third, translucent skin layer covers solid volumes.
 * additive(boolean) returns the shaded layer only when it is requested and the shader has loaded,
 * and otherwise the plain layer. The nested Shards class exists to reach the protected shard
 * constants of RenderStateShard.
 */
package com.alsator.holomk3.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Render layers for the Mk3 hologram: additive glow (plain or with the core shader) and a
 * translucent skin layer.
 */
@OnlyIn(Dist.CLIENT)
public final class HoloRenderTypes {
    /**
     * Buffer size 4096. The two false flags disable crumbling and upload sorting, since additive
     * blending gives the same result in any draw order.
     */
    public static final RenderType ADDITIVE = RenderType.create(
            "create_stats_holo_additive", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 4096, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(Shards.POS_COLOR).setTransparencyState(Shards.ADDITIVE)
                    .setCullState(Shards.NO_CULL_STATE).setWriteMaskState(Shards.COLOR_ONLY)
                    .createCompositeState(false));
    public static final RenderType ADDITIVE_SHADED = RenderType.create(
            "create_stats_holo_additive_shaded", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 4096, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(Shards.HOLO).setTransparencyState(Shards.ADDITIVE)
                    .setCullState(Shards.NO_CULL_STATE).setWriteMaskState(Shards.COLOR_ONLY)
                    .createCompositeState(false));
    /**
     * Unlike the glow layers, SKIN enables upload sorting because translucent blending depends on
     * order. It keeps the default write mask, so it writes depth as well as colour.
     */
    public static final RenderType SKIN = RenderType.create(
            "create_stats_holo_skin", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 2048, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(Shards.POS_COLOR).setTransparencyState(Shards.TRANSLUCENT)
                    .setCullState(Shards.NO_CULL_STATE).createCompositeState(false));

    private HoloRenderTypes() {
    }

    public static RenderType additive(final boolean shaded) {
        return shaded && HoloShaders.available() ? ADDITIVE_SHADED : ADDITIVE;
    }

    private static final class Shards extends RenderStateShard {
        static final ShaderStateShard POS_COLOR = POSITION_COLOR_SHADER;
        /**
         * The supplier is queried each time the layer is set up. That is when the current uniforms
         * get pushed, and when a missing core shader is replaced by vanilla.
         */
        static final ShaderStateShard HOLO = new ShaderStateShard(HoloShaders::activeOrFallback);
        static final TransparencyStateShard ADDITIVE = LIGHTNING_TRANSPARENCY;
        static final TransparencyStateShard TRANSLUCENT = TRANSLUCENT_TRANSPARENCY;
        static final CullStateShard NO_CULL_STATE = NO_CULL;
        static final WriteMaskStateShard COLOR_ONLY = COLOR_WRITE;

        private Shards() {
            // Never instantiated; the constructor exists only to satisfy the superclass.
            super(null, null, null);
        }
    }
}
