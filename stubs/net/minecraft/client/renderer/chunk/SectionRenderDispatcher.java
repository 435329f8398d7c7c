// Stands in for Minecraft's net.minecraft.client.renderer.chunk.SectionRenderDispatcher.
package net.minecraft.client.renderer.chunk;

import net.minecraft.core.BlockPos;

public class SectionRenderDispatcher {
    public class RenderSection {
        private final BlockPos origin;

        public RenderSection(int index, int x, int y, int z) {
            this.origin = new BlockPos(x, y, z);
        }
    }
}
