// Stands in for Catnip's net.createmod.catnip.render.BindableTexture.
package net.createmod.catnip.render;

import net.minecraft.resources.ResourceLocation;

public interface BindableTexture {

    ResourceLocation getLocation();

    default void bind() {
    }
}
