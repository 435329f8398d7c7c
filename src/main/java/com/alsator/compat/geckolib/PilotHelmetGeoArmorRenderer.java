/*
 * Draws the helmet's GeckoLib model as head armour. It uses PilotHelmetGeoModel for its resources,
 * adds an auto-glowing layer, and keeps one render type for every frame.
 */
package com.alsator.compat.geckolib;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoArmorRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Renders the animated pilot-helmet geo model as an armour item on the player's head.
 * Uses the cutout render type so the model's texels are either opaque or fully
 * transparent.
 */
public final class PilotHelmetGeoArmorRenderer extends GeoArmorRenderer<GeoPilotHelmetItem> {
    public PilotHelmetGeoArmorRenderer() {
        super(new PilotHelmetGeoModel());
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    @Override
    public RenderType getRenderType(GeoPilotHelmetItem animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {
        // The no-cull variant also draws back faces. The choice ignores the animatable and partial
        // tick and depends only on the texture.
        return RenderType.armorCutoutNoCull(texture);
    }
}
