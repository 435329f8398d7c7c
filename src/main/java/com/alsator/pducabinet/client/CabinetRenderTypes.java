/*
 * Builds the two translucent render types the mesh uses for its glass layers, both sampling one
 * glass texture with the entity translucent shader, no back-face culling, lightmap and overlay.
 * They differ only in blending: ordinary alpha blending for panes and the lightning-style additive
 * blend for the glint. Depth writes are off, so glass does not hide other glass or quads drawn
 * after it.
 */
package com.alsator.pducabinet.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Translucent render types for the cabinet's glass, drawn without depth writes. */
@OnlyIn(Dist.CLIENT)
final class CabinetRenderTypes {
    static final ResourceLocation GLASS =
        ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/pdu_cabinet/glass.png");

    /** Alpha-blended glass. */
    static final RenderType PANE = glass("create_stats_cabinet_glass_pane", CabinetRenderTypes.Shards.TRANSLUCENT);

    /** Additively blended glass for the glint layer. */
    static final RenderType GLINT = glass("create_stats_cabinet_glass_glint", CabinetRenderTypes.Shards.ADDED);

    private CabinetRenderTypes() {
    }

    private static RenderType glass(String name, RenderStateShard.TransparencyStateShard transparency) {
        // Uses the new-entity vertex format with quad primitives and a 256-byte initial buffer;
        // the false and true flags turn off crumbling support and turn on sorting on upload, which
        // orders translucent quads by distance.
        return RenderType.create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256,
            false, true,
            RenderType.CompositeState.builder()
                .setShaderState(CabinetRenderTypes.Shards.ENTITY_TRANSLUCENT)
                .setTextureState(new RenderStateShard.TextureStateShard(GLASS, false, false))
                .setTransparencyState(transparency)
                .setCullState(CabinetRenderTypes.Shards.NO_CULL_STATE)
                .setLightmapState(CabinetRenderTypes.Shards.LIGHTMAP_ON)
                .setOverlayState(CabinetRenderTypes.Shards.OVERLAY_ON)
                .setWriteMaskState(CabinetRenderTypes.Shards.COLOR_ONLY)
                .createCompositeState(false));
    }

    /** RenderStateShard exposes these protected; a subclass reaches them. */
    private static final class Shards extends RenderStateShard {
        static final ShaderStateShard ENTITY_TRANSLUCENT = RENDERTYPE_ENTITY_TRANSLUCENT_SHADER;
        static final TransparencyStateShard TRANSLUCENT = TRANSLUCENT_TRANSPARENCY;
        static final TransparencyStateShard ADDED = LIGHTNING_TRANSPARENCY;
        static final CullStateShard NO_CULL_STATE = NO_CULL;
        static final LightmapStateShard LIGHTMAP_ON = LIGHTMAP;
        static final OverlayStateShard OVERLAY_ON = OVERLAY;
        static final WriteMaskStateShard COLOR_ONLY = COLOR_WRITE;

        /**
         * Never instantiated; the null arguments only satisfy the superclass constructor.
         */
        private Shards() {
            super(null, null, null);
        }
    }
}
