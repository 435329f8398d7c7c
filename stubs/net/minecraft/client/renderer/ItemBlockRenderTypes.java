// Stands in for Minecraft's net.minecraft.client.renderer.ItemBlockRenderTypes.
package net.minecraft.client.renderer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class ItemBlockRenderTypes {
    public static RenderType getRenderType(BlockState state) {
        return Sheets.cutoutBlockSheet();
    }

    public static RenderType getChunkRenderType(BlockState state) {
        return RenderType.solid();
    }

    public static RenderType getRenderType(BlockState state, boolean cull) {
        return Sheets.cutoutBlockSheet();
    }

    public static RenderType getRenderType(ItemStack stack, boolean cull) {
        return Sheets.cutoutBlockSheet();
    }
}
