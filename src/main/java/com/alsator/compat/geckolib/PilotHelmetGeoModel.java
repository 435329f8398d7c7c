/*
 * Points GeckoLib at fixed model, texture and animation files under the create_stats namespace.
 * Every helmet instance gets the same three locations, since each getter ignores its animatable
 * argument.
 */
package com.alsator.compat.geckolib;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * Resource locations for the animated pilot helmet: the geo model, its texture,
 * and its animation file.
 */
public final class PilotHelmetGeoModel extends GeoModel<GeoPilotHelmetItem> {
    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath("create_stats", "geo/pilot_helmet.geo.json");
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("create_stats", "textures/armor/pilot_helmet_geo.png");
    /**
     * This animation file must define clips named deploy and retract, because those are the names
     * GeoPilotHelmetItem plays.
     */
    private static final ResourceLocation ANIMATION =
            ResourceLocation.fromNamespaceAndPath("create_stats", "animations/pilot_helmet.animation.json");

    @Override
    public ResourceLocation getModelResource(GeoPilotHelmetItem animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(GeoPilotHelmetItem animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(GeoPilotHelmetItem animatable) {
        return ANIMATION;
    }
}
