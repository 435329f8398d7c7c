// Stands in for NeoForge's net.neoforged.neoforge.client.RenderTypeHelper.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;

public final class RenderTypeHelper {
    private RenderTypeHelper() {
    }

    public static RenderType getEntityRenderType(RenderType chunkRenderType, boolean cull) {
        if (chunkRenderType == RenderType.translucent()) {
            return Sheets.translucentCullBlockSheet();
        }
        return Sheets.cutoutBlockSheet();
    }

    public static RenderType getMovingBlockRenderType(RenderType renderType) {
        return renderType;
    }
}
