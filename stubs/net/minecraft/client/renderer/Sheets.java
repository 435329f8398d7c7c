// Stands in for Minecraft's net.minecraft.client.renderer.Sheets.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class Sheets {
    private static final ResourceLocation BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    public static RenderType solidBlockSheet() {
        return RenderType.entitySolid(BLOCKS);
    }

    public static RenderType cutoutBlockSheet() {
        return RenderType.entityCutout(BLOCKS);
    }

    public static RenderType translucentCullBlockSheet() {
        return RenderType.entityTranslucentCull(BLOCKS);
    }
}
