// Stands in for Catnip's net.createmod.catnip.render.PonderRenderTypes.
package net.createmod.catnip.render;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class PonderRenderTypes {

    private PonderRenderTypes() {
    }

    public static RenderType outlineSolid() {
        return RenderType.solid();
    }

    public static RenderType outlineTranslucent(ResourceLocation texture, boolean cull) {
        return RenderType.translucent();
    }

    public static RenderType fluid() {
        return RenderType.translucent();
    }
}
