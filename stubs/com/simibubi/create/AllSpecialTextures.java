// Stands in for Create's com.simibubi.create.AllSpecialTextures.
package com.simibubi.create;

import java.util.Locale;
import net.createmod.catnip.render.BindableTexture;
import net.minecraft.resources.ResourceLocation;

public enum AllSpecialTextures implements BindableTexture {
    BLANK, CHECKERED, HIGHLIGHT_CHECKERED, SELECTION, GLUE;

    private final ResourceLocation location = ResourceLocation.fromNamespaceAndPath("create",
            "textures/special/" + name().toLowerCase(Locale.ROOT) + ".png");

    @Override
    public ResourceLocation getLocation() {
        return location;
    }
}
