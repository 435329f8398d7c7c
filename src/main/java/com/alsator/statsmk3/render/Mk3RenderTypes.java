package com.alsator.statsmk3.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** The panel's solid layer: position-colour quads with per-vertex alpha,
 *  no texture, translucent blending, no culling and colour-only writes. */
@OnlyIn(Dist.CLIENT)
public final class Mk3RenderTypes {

    /** Translucent position-colour quads: no culling and no depth write. */
    public static final RenderType PANEL = RenderType.create("create_stats_mk3_panel",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 2048, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(Shards.POS_COLOR)
                    .setTransparencyState(Shards.TRANSLUCENT)
                    .setCullState(Shards.NO_CULL_STATE)
                    .setWriteMaskState(Shards.COLOR_ONLY)
                    .createCompositeState(false));

    /**
     * Holds constants only and is never instantiated.
     */
    private Mk3RenderTypes() {}

    /** Exposes Minecraft's protected render-state shards so the custom render type
     *  can be assembled from them. */
    private static final class Shards extends RenderStateShard {
        /**
         * Nested subclass so the protected static shards can be reached from inside the render
         * type builder.
         */
        static final RenderStateShard.ShaderStateShard POS_COLOR = RenderStateShard.POSITION_COLOR_SHADER;
        static final RenderStateShard.TransparencyStateShard TRANSLUCENT = RenderStateShard.TRANSLUCENT_TRANSPARENCY;
        static final RenderStateShard.CullStateShard NO_CULL_STATE = RenderStateShard.NO_CULL;
        static final RenderStateShard.WriteMaskStateShard COLOR_ONLY = RenderStateShard.COLOR_WRITE;

        private Shards() {
            // Never instantiated; the constructor exists only to satisfy the superclass.
            super(null, null, null);
        }
    }
}
