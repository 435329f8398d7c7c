/*
 * Outlines block positions in two independent sets: a live set that must be re-sent every frame or
 * two, and a pinned set that lapses at an absolute deadline. show and clear rewrite the live set
 * and its frame counter, while pin and unpin rewrite the pinned set and its deadline. Each frame,
 * onRenderLevel reads both sets, draws whichever is active into one line batch, and counts the
 * live lifetime down. All state is static, so only one highlight of each kind exists at a time.
 */
package com.alsator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client-side renderer for the peer-identify flash: outlines a set of block
 * positions in a given colour.
 *
 * <p>Each {@code show} call refreshes a small time-to-live, so the live
 * highlight disappears a few frames after updates stop arriving. A separate
 * pinned set stays until {@link #unpin()} or an absolute deadline.
 *
 * <p>Each target is drawn as a 12-edge box inflated slightly past the block
 * surface, batched per frame.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class PeerIdentifyHighlight {

    /**
     * Frames the live highlight survives without a fresh {@code show} call.
     */
    private static final int GRACE_FRAMES = 2;

    private PeerIdentifyHighlight() {
    }

    private static final List<BlockPos> TARGETS = new ArrayList<>(4);
    /**
     * Both show(List) and pin keep at most this many positions, in list order; the rest are
     * dropped.
     */
    private static final int MAX_TARGETS = 64;
    private static int color = 0xFF5C90;
    /** Render-frames left before the highlight lapses without a fresh snapshot. */
    private static int ttl = 0;

    /**
     * A pinned highlight: unlike the live set above it is NOT TTL-refreshed —
     * it stays until {@link #unpin()} or an absolute deadline.
     */
    private static final List<BlockPos> PINNED = new ArrayList<>(4);
    private static int pinColor = 0xFF5C90;
    /** {@link System#nanoTime()} after which the pin lapses, or 0 when unpinned. */
    private static long pinUntilNanos = 0L;

    /**
     * Replace the active target set with {@code pos} (or nothing when null) and
     * refresh its lifetime.
     */
    public static void show(BlockPos pos, int rgb) {
        TARGETS.clear();
        // A null position leaves the set empty, which hides the live highlight even though ttl is
        // refreshed below.
        if (pos != null) {
            TARGETS.add(pos.immutable());
        }
        color = rgb;
        // Arms two drawn frames. onRenderLevel tests ttl > 0 before decrementing, so the first
        // frame draws and leaves 1, the second draws and leaves 0, and the third stops.
        ttl = GRACE_FRAMES;
    }

    /** Replace the active target set with a multi-block selection (up to 64 positions) and refresh its lifetime. */
    public static void show(List<BlockPos> positions, int rgb) {
        TARGETS.clear();
        for (BlockPos p : positions) {
            if (TARGETS.size() >= MAX_TARGETS) {
                break;
            }
            TARGETS.add(p.immutable());
        }
        color = rgb;
        ttl = GRACE_FRAMES;
    }

    /** Empty the set and cancel the pending lapse countdown. */
    public static void clear() {
        TARGETS.clear();
        ttl = 0;
    }

    /**
     * Pin a highlight that stays drawn until {@link #unpin()} or {@code seconds}
     * elapse, and is not affected by the live TTL. An empty set clears the pin;
     * non-positive {@code seconds} lets it lapse immediately.
     */
    public static void pin(List<BlockPos> positions, int rgb, float seconds) {
        PINNED.clear();
        for (BlockPos p : positions) {
            if (PINNED.size() >= MAX_TARGETS) {
                break;
            }
            PINNED.add(p.immutable());
        }
        pinColor = rgb;
        // Example: 2.5 seconds adds 2,500,000,000 ns to the current clock. Zero or negative
        // seconds add nothing, so the strict comparison in onRenderLevel fails from the next frame
        // on. An empty set stores 0 and is also rejected by the isEmpty test there.
        pinUntilNanos = PINNED.isEmpty() ? 0L : System.nanoTime() + (long) (Math.max(0f, seconds) * 1_000_000_000L);
    }

    /** Cancel any pin. */
    public static void unpin() {
        PINNED.clear();
        pinUntilNanos = 0L;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        boolean liveActive = !TARGETS.isEmpty() && ttl > 0;
        // The pin lapses by absolute deadline (not the TTL above), so use the
        // monotonic clock.
        boolean pinActive = !PINNED.isEmpty() && System.nanoTime() < pinUntilNanos;
        if (!liveActive && !pinActive) {
            return;
        }
        // The countdown runs on every frame that gets this far, including frames where only the
        // pin is active. It also runs before the level check, so a frame without a level still
        // uses one up.
        if (ttl > 0) {
            ttl--;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        Vec3 cam = event.getCamera().getPosition();

        PoseStack poseStack = event.getPoseStack();
        // One buffer and one endBatch cover both sets, so live and pinned boxes are flushed
        // together.
        VertexConsumer consumer = mc.renderBuffers().bufferSource().getBuffer(RenderType.lines());

        if (liveActive) {
            draw(consumer, poseStack, cam, TARGETS, color);
        }
        if (pinActive) {
            draw(consumer, poseStack, cam, PINNED, pinColor);
        }

        mc.renderBuffers().bufferSource().endBatch(RenderType.lines());
    }

    /** Inflated box around every position in {@code targets}, in the RGB colour {@code argb}. */
    private static void draw(VertexConsumer consumer, PoseStack poseStack, Vec3 cam, List<BlockPos> targets, int argb) {
        // A negative offset places the corners at -0.01 and 1.01, so every line sits just outside
        // the block's faces.
        final float o = -0.01f;
        for (BlockPos pos : targets) {
            poseStack.pushPose();
            poseStack.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);
            // Translated per target, so box works in block-local coordinates.
            box(consumer, poseStack.last().pose(), o, 1f - o, argb);
            poseStack.popPose();
        }
    }

    /**
     * o is the low corner and e the high corner on all three axes, so the box is always a cube.
     */
    private static void box(VertexConsumer consumer, Matrix4f matrix, float o, float e, int rgb) {
        // bottom
        edge(consumer, matrix, o, o, o, e, o, o, rgb);
        edge(consumer, matrix, e, o, o, e, o, e, rgb);
        edge(consumer, matrix, e, o, e, o, o, e, rgb);
        edge(consumer, matrix, o, o, e, o, o, o, rgb);
        // top
        edge(consumer, matrix, o, e, o, e, e, o, rgb);
        edge(consumer, matrix, e, e, o, e, e, e, rgb);
        edge(consumer, matrix, e, e, e, o, e, e, rgb);
        edge(consumer, matrix, o, e, e, o, e, o, rgb);
        // verticals
        edge(consumer, matrix, o, o, o, o, e, o, rgb);
        edge(consumer, matrix, e, o, o, e, e, o, rgb);
        edge(consumer, matrix, e, o, e, e, e, e, rgb);
        edge(consumer, matrix, o, o, e, o, e, e, rgb);
    }

    private static void edge(VertexConsumer consumer, Matrix4f matrix, float x1, float y1, float z1, float x2, float y2, float z2, int argb) {
        float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1e-5f) {
            return;
        }
        float nx = dx / len, ny = dy / len, nz = dz / len;
        // Only the low 24 bits are read; the top byte is ignored and alpha is fixed at 0.9.
        // Example: 0x80FF00 gives red 128/255 ≈ 0.502, green 1.0 and blue 0.0.
        float cr = ((argb >> 16) & 0xFF) / 255f;
        float cg = ((argb >> 8) & 0xFF) / 255f;
        float cb = (argb & 0xFF) / 255f;
        consumer.addVertex(matrix, x1, y1, z1).setColor(cr, cg, cb, 0.9f).setNormal(nx, ny, nz);
        consumer.addVertex(matrix, x2, y2, z2).setColor(cr, cg, cb, 0.9f).setNormal(nx, ny, nz);
    }
}
