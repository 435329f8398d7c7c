/*
 * Defines four static pathway render types that take quads with position and colour, two with
 * lightmap as well, and all share translucency and no culling. RIBBON and PAINT add polygon offset
 * and write colour only, so they draw over surfaces without fighting them or hiding later
 * geometry; PARTS and THINGS keep default depth writing. Shards exists only to reach
 * RenderStateShard's protected constants.
 */
package com.alsator.surveyor.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The pathway render types, built once and reused.
 */
@OnlyIn(Dist.CLIENT)
public final class SurveyorRenderTypes {

    /** The ribbon: translucent, polygon-offset, writing colour only, no depth. */
    public static final RenderType RIBBON = RenderType.create(
            "create_stats_pathway_ribbon", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 8192, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(Shards.POS_COLOR)
                    .setLayeringState(Shards.OFFSET)
                    .setTransparencyState(Shards.TRANSLUCENT)
                    .setCullState(Shards.NO_CULL)
                    .setWriteMaskState(Shards.COLOR_ONLY)
                    .createCompositeState(false));

    /** Pathway parts: translucent, unculled, default depth writing. */
    public static final RenderType PARTS = RenderType.create(
            "create_stats_pathway_parts", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 4096, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(Shards.POS_COLOR)
                    .setTransparencyState(Shards.TRANSLUCENT)
                    .setCullState(Shards.NO_CULL)
                    .createCompositeState(false));

    /** Painted markings: lit, polygon-offset, writing colour only. */
    public static final RenderType PAINT = RenderType.create(
            "create_stats_pathway_paint", DefaultVertexFormat.POSITION_COLOR_LIGHTMAP,
            VertexFormat.Mode.QUADS, 16384, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(Shards.POS_COLOR_LIGHTMAP)
                    .setLightmapState(Shards.LIGHTMAP)
                    .setLayeringState(Shards.OFFSET)
                    .setTransparencyState(Shards.TRANSLUCENT)
                    .setCullState(Shards.NO_CULL)
                    .setWriteMaskState(Shards.COLOR_ONLY)
                    .createCompositeState(false));

    /** Lit, translucent, unculled objects with default depth writing. */
    public static final RenderType THINGS = RenderType.create(
            "create_stats_pathway_things", DefaultVertexFormat.POSITION_COLOR_LIGHTMAP,
            VertexFormat.Mode.QUADS, 8192, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(Shards.POS_COLOR_LIGHTMAP)
                    .setLightmapState(Shards.LIGHTMAP)
                    .setTransparencyState(Shards.TRANSLUCENT)
                    .setCullState(Shards.NO_CULL)
                    .createCompositeState(false));

    /**
     * Holds only constants; it is never instantiated.
     */
    private SurveyorRenderTypes() {}

    /** {@link RenderStateShard}'s constants are protected, so they are reached through a subclass. */
    private static final class Shards extends RenderStateShard {
        static final ShaderStateShard POS_COLOR = POSITION_COLOR_SHADER;
        static final ShaderStateShard POS_COLOR_LIGHTMAP = POSITION_COLOR_LIGHTMAP_SHADER;
        /**
         * Qualified because a field named LIGHTMAP initialised with the bare name would refer to
         * itself, not the inherited constant.
         */
        static final LightmapStateShard LIGHTMAP = RenderStateShard.LIGHTMAP;
        /**
         * Polygon offset nudges depth toward the camera, so markings lying on block faces are not
         * lost to z-fighting.
         */
        static final LayeringStateShard OFFSET = POLYGON_OFFSET_LAYERING;
        static final TransparencyStateShard TRANSLUCENT = TRANSLUCENT_TRANSPARENCY;
        /**
         * Qualified for the same name clash as LIGHTMAP.
         */
        static final CullStateShard NO_CULL = RenderStateShard.NO_CULL;
        /**
         * Colour without depth writes: what these types draw does not block later geometry in the
         * depth test.
         */
        static final WriteMaskStateShard COLOR_ONLY = COLOR_WRITE;

        /**
         * The superclass needs a name plus setup and clear actions; they are empty because the
         * constants carry the state, and this private constructor is never called here.
         */
        private Shards() { super("create_stats_pathway_shards", () -> {}, () -> {}); }
    }
}
