// Stands in for Minecraft's net.minecraft.client.renderer.SectionOcclusionGraph.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.world.level.ChunkPos;

public class SectionOcclusionGraph {
    private ViewArea viewArea;
    private boolean needsFullUpdate = true;

    public void waitAndReset(ViewArea viewArea) {
        this.viewArea = viewArea;
        this.needsFullUpdate = true;
    }

    public void invalidate() {
        needsFullUpdate = true;
    }

    public void onSectionCompiled(SectionRenderDispatcher.RenderSection section) {
    }

    public void onChunkLoaded(ChunkPos pos) {
    }
}
