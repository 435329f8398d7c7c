// Stands in for Minecraft's net.minecraft.client.renderer.LevelRenderer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    private final SectionOcclusionGraph sectionOcclusionGraph = new SectionOcclusionGraph();
    private final it.unimi.dsi.fastutil.objects.ObjectArrayList<net.minecraft.client.renderer.chunk.SectionRenderDispatcher.RenderSection> visibleSections = new it.unimi.dsi.fastutil.objects.ObjectArrayList<>();
    private ViewArea viewArea;
    private double prevCamX = Double.MIN_VALUE;
    private double prevCamY = Double.MIN_VALUE;
    private double prevCamZ = Double.MIN_VALUE;
    private double prevCamRotX = Double.MIN_VALUE;
    private double prevCamRotY = Double.MIN_VALUE;

    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return LightTexture.FULL_BRIGHT;
    }

    public static int getLightColor(BlockAndTintGetter level, BlockState state, BlockPos pos) {
        return LightTexture.FULL_BRIGHT;
    }

    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, AABB box,
            float red, float green, float blue, float alpha) {
    }

    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, double minX, double minY,
            double minZ, double maxX, double maxY, double maxZ, float red, float green, float blue, float alpha) {
    }

    public static void renderLineBox(PoseStack poseStack, VertexConsumer consumer, double minX, double minY,
            double minZ, double maxX, double maxY, double maxZ, float red, float green, float blue, float alpha,
            float red2, float green2, float blue2) {
    }

    public RenderTarget getTranslucentTarget() {
        return null;
    }

    public void doEntityOutline() {
    }

    public void needsUpdate() {
        sectionOcclusionGraph.invalidate();
    }

    public void addRecentlyCompiledSection(net.minecraft.client.renderer.chunk.SectionRenderDispatcher.RenderSection section) {
        sectionOcclusionGraph.onSectionCompiled(section);
    }

    public void onChunkLoaded(net.minecraft.world.level.ChunkPos pos) {
        sectionOcclusionGraph.onChunkLoaded(pos);
    }

    public void blockChanged(net.minecraft.world.level.BlockGetter level, BlockPos pos, BlockState oldState,
            BlockState newState, int flags) {
    }
}
