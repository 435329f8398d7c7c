/*
 * Builds translucent quad render types that draw through vanilla's text shader with lightmapping
 * and no face culling. One samples the block atlas with mipmapping and one samples a blank texture
 * for flat colour. Both are created once, when the class initialises, and then reused.
 */
package com.alsator.renderer.inventory;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The render types the inventory surfaces are drawn with: the text shader over quads, translucent,
 * lightmapped and without culling.
 */
@OnlyIn(Dist.CLIENT)
public final class InventoryRenderTypes {

    private InventoryRenderTypes() {}

    /** The blank texture the flat surfaces are drawn with. */
    public static final ResourceLocation BLANK = ResourceLocation.fromNamespaceAndPath(
            "create_stats", "textures/special/blank.png");

    /** A quad render type over the given texture, optionally mipmapped. */
    public static RenderType surface(ResourceLocation texture, boolean mipped) {
        // Each call builds a new RenderType under the same name. The vertex format carries
        // position, colour, texture coordinates and lightmap, 1536 is the buffer size in bytes,
        // and both crumbling and sort-on-upload are off.
        return RenderType.create("create_stats_inventory_surface",
                DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP,
                VertexFormat.Mode.QUADS,
                1536, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(Shards.TEXT)
                        .setTextureState(new RenderStateShard.TextureStateShard(texture, false, mipped))
                        .setTransparencyState(Shards.TRANSLUCENT)
                        .setLightmapState(Shards.LIGHTMAP_ON)
                        .setCullState(Shards.CULL_OFF)
                        .createCompositeState(false));
    }

    /** The block-atlas textured surfaces, mipmapped. */
    public static final RenderType ATLAS = surface(InventoryMenu.BLOCK_ATLAS, true);

    /** The flat surfaces over the blank texture. */
    public static final RenderType FLAT = surface(BLANK, false);

    /**
     * Vanilla's shard constants are not public, so name them here from a subclass.
     */
    private static final class Shards extends RenderStateShard {
        /**
         * These copies are read when Shards first initialises, which happens on the first surface
         * call during this class's static setup.
         */
        static final ShaderStateShard TEXT = RENDERTYPE_TEXT_SHADER;
        static final TransparencyStateShard TRANSLUCENT = TRANSLUCENT_TRANSPARENCY;
        static final LightmapStateShard LIGHTMAP_ON = LIGHTMAP;
        static final CullStateShard CULL_OFF = NO_CULL;

        private Shards() {
            // Never called. It exists only because RenderStateShard has no no-argument
            // constructor, and the class is used just for its static fields.
            super(null, null, null);
        }
    }
}
