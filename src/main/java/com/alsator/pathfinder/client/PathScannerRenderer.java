/*
 * Draws glowing overlays on the scanner block only when a viewer is within range and the block
 * entity reports queued or recent scanning, loaded chunks or unknown chunks. render turns the
 * block entity's counters into three flags, derives alphas from them and a pulse, then emits front
 * and top quads in a pose rotated to the block's facing. When busy, it also draws a rotating lens
 * arc and a forward fan with a moving marker, both timed by AnimationClock.
 */
package com.alsator.pathfinder.client;

import com.alsator.ModConfiguration;
import com.alsator.client.AnimationClock;
import com.alsator.pathfinder.block.PathScannerBlock;
import com.alsator.pathfinder.blockentity.PathScannerBE;
import com.alsator.renderer.HologramRenderHelper;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nonnull;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Scanner display driven by the block entity's scan counters.
 */
@OnlyIn(Dist.CLIENT)
public class PathScannerRenderer implements BlockEntityRenderer<PathScannerBE> {
    /**
     * Used both for the per-frame distance check and, once capped, as the renderer's view
     * distance.
     */
    private static final double VIEW_DISTANCE = 32.0;
    private static final float FRONT_Z = -0.006F;

    public PathScannerRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(@Nonnull PathScannerBE blockEntity, float partialTick, @Nonnull PoseStack stack,
                       @Nonnull MultiBufferSource source, int packedLight, int packedOverlay) {
        if (!PathfinderBlockVisuals.closeEnough(blockEntity, VIEW_DISTANCE)) return;

        long gameTime = PathfinderBlockVisuals.gameTime(blockEntity);
        // Busy while work is queued, or for 24 ticks after a scan that processed chunks; a scan at
        // tick 1000 keeps it busy through tick 1024.
        boolean busy = blockEntity.queueDepth() > 0
                || (blockEntity.lastProcessedChunks() > 0
                && gameTime - blockEntity.lastScanTick() <= 24L);
        boolean loaded = blockEntity.expectedChunkCount() > 0 && blockEntity.loadedChunkCount() > 0;
        boolean unknown = blockEntity.expectedChunkCount() > 0 && blockEntity.unknownChunkCount() > 0;
        // With no activity, no loaded chunks and no unknown chunks, nothing is drawn and no pose
        // is pushed.
        if (!busy && !loaded && !unknown) return;

        BlockState state = blockEntity.getBlockState();
        // Falls back to NORTH when the state has no FACING property.
        Direction facing = state.hasProperty(PathScannerBlock.FACING)
                ? state.getValue(PathScannerBlock.FACING) : Direction.NORTH;
        // The phase offset comes from the low five bits of the packed position, so nearby scanners
        // pulse out of step; low bits of 10 give an offset of 2.1.
        float pulse = PathfinderBlockVisuals.pulse(gameTime, partialTick, 0.18F,
                (blockEntity.getBlockPos().asLong() & 31L) * 0.21F);
        // Busy frames start at 130 and add 60 per unit of pulse; otherwise loaded frames use 74
        // and the rest 30.
        int frameAlpha = PathfinderBlockVisuals.alpha(busy ? 130.0F + pulse * 60.0F
                : loaded ? 74.0F : 30.0F);
        // The amber top quad is still emitted when there are no unknown chunks, but with an alpha
        // input of zero.
        int unknownAlpha = PathfinderBlockVisuals.alpha(unknown ? 78.0F + pulse * 72.0F : 0.0F);

        // The push here and the pop at the end keep the facing rotation from leaking into later
        // renderers.
        stack.pushPose();
        PathfinderBlockVisuals.orientNorthModel(stack, facing);
        VertexConsumer glow = PathfinderBlockVisuals.glowBuffer(source);
        PoseStack.Pose pose = stack.last();
        PathfinderBlockVisuals.frontQuad(glow, pose, 0.385F, 0.385F, 0.615F, 0.505F, FRONT_Z,
                64, 225, 255, frameAlpha);
        PathfinderBlockVisuals.topQuad(glow, pose, 0.886F, 0.720F, 0.390F, 0.840F, 0.610F,
                64, 225, 255, PathfinderBlockVisuals.alpha(loaded ? 72.0F + pulse * 48.0F : 22.0F));
        PathfinderBlockVisuals.topQuad(glow, pose, 0.886F, 0.160F, 0.390F, 0.280F, 0.610F,
                255, 174, 64, unknownAlpha);

        if (busy) {
            renderLensSweep(glow, stack, gameTime, partialTick, frameAlpha);
            renderScanFan(glow, pose, gameTime, partialTick, pulse);
        }
        stack.popPose();
    }

    private static void renderLensSweep(VertexConsumer glow, PoseStack stack, long gameTime,
                                        float partialTick, int frameAlpha) {
        double seconds = AnimationClock.time(gameTime, partialTick);
        // One full turn every 48 seconds; at 60 seconds progress is 12/48 = 0.25, a quarter turn.
        float progress01 = (float) (seconds % 48.0) / 48.0F;
        PathfinderBlockVisuals.frontArc(glow, stack, 0.5F, 0.445F, -0.008F,
                0.180F, 0.215F, progress01 * (float) (Math.PI * 2.0), 1.35F,
                8, 64, 225, 255, PathfinderBlockVisuals.alpha(frameAlpha * 0.7F));
    }

    private static void renderScanFan(VertexConsumer glow, PoseStack.Pose pose, long gameTime,
                                      float partialTick, float pulse) {
        Matrix4f matrix = pose.pose();
        Matrix3f normal = pose.normal();
        float y = 0.455F;
        HologramRenderHelper.emitQuad(glow, matrix, normal,
                0.460F, y, -0.050F,
                0.540F, y, -0.050F,
                0.860F, y, -0.780F,
                0.140F, y, -0.780F,
                64, 225, 255, PathfinderBlockVisuals.alpha(30.0F + pulse * 26.0F),
                0xF000F0, 0.0F, 1.0F, 0.0F);
        double seconds = AnimationClock.time(gameTime, partialTick);
        // Over each 30-second cycle the marker moves from z -0.110 to -0.670 while its alpha input
        // falls from 92 to 52.
        float sweep = (float) (seconds % 30.0) / 30.0F;
        HologramRenderHelper.emitCube(glow, matrix, normal,
                0.500F, y, -0.110F - sweep * 0.560F,
                0.018F, 64, 225, 255, PathfinderBlockVisuals.alpha(92.0F - sweep * 40.0F), 0xF000F0);
    }

    @Override
    public int getViewDistance() {
        // The cast gives 32 before the configured cap is applied.
        return ModConfiguration.cappedViewDistance((int) VIEW_DISTANCE);
    }
}
