/*
 * Declares two RenderType constants, each built once when the class loads. They combine vanilla
 * RenderStateShard values that are protected, so the nested Shards subclass exposes them. MATTER
 * takes vertices with position, colour, UV, light and normal, as CrownMatterSink emits. FLOOR
 * takes plain position-colour vertices, as CrownLightSink emits.
 */
package com.alsator.chunkloader.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Render types for the Spark Crown: {@link #MATTER} draws the textured,
 * lightmapped crown geometry from the block atlas with the solid shader, and
 * {@link #FLOOR} draws untextured, additive colored quads for the floor
 * decals.
 */
@OnlyIn(Dist.CLIENT)
public final class CrownRenderTypes {

    private CrownRenderTypes() {
    }

    /** Matter: textured block-format quads with lightmap. */
    public static final RenderType MATTER = RenderType.create(
            "create_stats_crown_matter",
            DefaultVertexFormat.BLOCK,
            VertexFormat.Mode.QUADS,
            262144,
            true,
            false,
            RenderType.CompositeState.builder()
                    .setLightmapState(Shards.LIGHTMAP_ON)
                    .setShaderState(Shards.SOLID)
                    .setTextureState(Shards.BLOCKS)
                    .createCompositeState(true));

    /** Floor decals: additive, no culling, color-only writes, polygon offset. */
    public static final RenderType FLOOR = RenderType.create(
            "create_stats_crown_floor",
            DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS,
            8192,
            false,
            false,
            RenderType.CompositeState.builder()
                    .setShaderState(Shards.POS_COLOR)
                    .setTransparencyState(Shards.ADDITIVE)
                    .setCullState(Shards.NO_CULL_STATE)
                    .setWriteMaskState(Shards.COLOR_ONLY)
                    .setLayeringState(Shards.OFFSET)
                    .createCompositeState(false));

    /** Subclass giving access to the protected shards of {@link RenderStateShard}. */
    private static final class Shards extends RenderStateShard {
        static final RenderStateShard.ShaderStateShard SOLID =
                RenderStateShard.RENDERTYPE_SOLID_SHADER;
        static final RenderStateShard.TextureStateShard BLOCKS =
                RenderStateShard.BLOCK_SHEET_MIPPED;
        static final RenderStateShard.LightmapStateShard LIGHTMAP_ON =
                RenderStateShard.LIGHTMAP;
        static final RenderStateShard.ShaderStateShard POS_COLOR =
                RenderStateShard.POSITION_COLOR_SHADER;
        static final RenderStateShard.TransparencyStateShard ADDITIVE =
                RenderStateShard.LIGHTNING_TRANSPARENCY;
        static final RenderStateShard.CullStateShard NO_CULL_STATE =
                RenderStateShard.NO_CULL;
        static final RenderStateShard.WriteMaskStateShard COLOR_ONLY =
                RenderStateShard.COLOR_WRITE;
        static final RenderStateShard.LayeringStateShard OFFSET =
                RenderStateShard.POLYGON_OFFSET_LAYERING;

        /**
         * Shards is never instantiated. The null arguments only satisfy the superclass
         * constructor.
         */
        private Shards() {
            super(null, null, null);
        }
    }
}
