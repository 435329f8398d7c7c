/*
 * Registers draw as the tuner preview for the seismic scanner block entity at client setup. draw
 * turns the preview depth into survey-bowl dashes, writes them as thin full-bright cuboid lines
 * into a through-walls buffer and flushes it. It then queues a camera-facing label with the bowl
 * bottom's Y. The outline and vectors are static and reused, so calls must not overlap.
 */
package com.alsator.seismic.client;

import com.alsator.client.ThroughWalls;
import com.alsator.client.tuner.TunerPreviews;
import com.alsator.registry.ModBlockEntities;
import com.alsator.seismic.SeismicCatalog;
import com.alsator.seismic.SurveyBowl;
import com.alsator.tuner.TunerStation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.createmod.catnip.outliner.LineOutline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Tuner preview of the seismic scanner: the survey bowl drawn as dashes through walls, with a depth label at its bottom. */
@EventBusSubscriber(modid = "create_stats", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SeismicPreview {

    /** Width of the bowl's dash lines. */
    private static final float WIDTH = 1f / 40f;

    /** Reused buffers: the preview is drawn every frame. */
    private static final LineOutline LINE = new LineOutline();
    private static final Vector3d START = new Vector3d();
    private static final Vector3d END = new Vector3d();
    private static final Vector4f COLOUR = new Vector4f();

    /** Base scale of the depth label text. */
    static final double DEPTH_LABEL = 0.0176;

    private SeismicPreview() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork runs the registration after the parallel setup stage, on the main thread.
        event.enqueueWork(() -> TunerPreviews.register(ModBlockEntities.SEISMIC_SCANNER.get(), SeismicPreview::draw));
    }

    /** Draws the bowl for the previewed depth in the given colour, then its depth label. */
    static void draw(PoseStack.Pose pose, VertexConsumer buf, BlockEntity tile, @Nullable TunerStation station, double preview, int argb) {
        // No depth, no bowl and no label.
        if (preview <= 0) return;

        // Dash count grows with depth, clamped to 32..96.
        List<double[]> dashes = SurveyBowl.dashes(preview, (int) Math.max(32, Math.min(96, Math.round(preview * 1.5))));

        // A fresh stack seeded with the caller's pose and normal, so the label can push and pop
        // without touching the caller's.
        PoseStack ps = new PoseStack();
        ps.last().pose().set(pose.pose());
        ps.last().normal().set(pose.normal());
        // Channels become 0..1 and alpha is cut to 70%, e.g. alpha 0xFF gives 0.7.
        COLOUR.set((argb >> 16 & 0xFF) / 255f, (argb >> 8 & 0xFF) / 255f,
                (argb & 0xFF) / 255f, (argb >>> 24) / 255f * 0.7f);

        var buffers = Gpu.BUFFERS;
        VertexConsumer consumer = buffers.getBuffer(ThroughWalls.type());
        for (double[] dash : dashes) {
            // Dash x and z are offsets from the block's horizontal centre, hence 0.5; y is used as
            // given.
            START.set(0.5 + dash[0], dash[1], 0.5 + dash[2]);
            END.set(0.5 + dash[3], dash[4], 0.5 + dash[5]);
            LINE.bufferCuboidLine(ps, consumer, Vec3.ZERO, START, END, WIDTH, COLOUR, 0xF000F0, false);
        }
        // Flushed at once so the lines are drawn before the label is queued.
        buffers.endBatch(ThroughWalls.type());

        // Depth rounded to whole blocks for the catalog, e.g. 12.6 becomes 13.
        int stub = (int) Math.round(preview);
        String label = "Y " + SeismicCatalog.bowlBottom(tile.getBlockPos().getY(), stub);
        // Placed 0.75 below the bowl's deepest point at -preview.
        ThroughWalls.always(() -> depthLabel(ps, label, -preview - 0.75, argb));
    }

    /** See-through depth text with a faint shadow, facing the camera and scaled with distance. */
    private static void depthLabel(PoseStack ps, String text, double y, int argb) {
        var mc = Minecraft.getInstance();
        var font = mc.font;

        // The label's view-space distance over 7, floored at 1, grows the text far off, e.g. 14
        // blocks doubles it to 0.0352.
        float scale = (float) (DEPTH_LABEL
                * Math.max(1, ps.last().pose().transformPosition(new Vector3f(0.5f, (float) y, 0.5f)).length() / 7));

        ps.pushPose();
        ps.translate(0.5, y, 0.5);
        ps.mulPose(mc.gameRenderer.getMainCamera().rotation());
        // Negative y flips the font's downward axis upright.
        ps.scale(scale, -scale, scale);

        Matrix4f pose = ps.last().pose();
        int a = (argb >>> 24);
        // Text alpha is 90% of the colour's, never below 8, e.g. 255 gives 230.
        int va = Math.max(8, Math.round(a * 0.9f));
        int rgb = argb & 0xFFFFFF;
        float x = -font.width(text) / 2f;
        var buffers = Gpu.LABELS;

        // First pass: nearly transparent text over a black background at 45% of the text alpha
        // (230 gives 104). The second pass draws the text itself with no background.
        font.drawInBatch(text, x, -4, 0x4000000 | rgb, false, pose, buffers, Font.DisplayMode.SEE_THROUGH,
                Math.round(va * 0.45f) << 24, 0xF000F0);
        font.drawInBatch(text, x, -4, (va << 24) | rgb, false, pose, buffers, Font.DisplayMode.SEE_THROUGH,
                0, 0xF000F0);

        ps.popPose();
        // Flushed after popping so the label is drawn before the next call reuses the sources.
        buffers.endBatch();
    }

    /** Buffers created on first use. */
    private static final class Gpu {
        /**
         * Lines and labels get separate sources, so each endBatch flushes only its own.
         */
        static final MultiBufferSource.BufferSource BUFFERS = ThroughWalls.newBuffers();
        static final MultiBufferSource.BufferSource LABELS = ThroughWalls.newBuffers();
    }
}
