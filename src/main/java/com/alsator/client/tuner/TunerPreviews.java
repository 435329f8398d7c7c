/*
 * Holds one shared preview at a time. show sets the owner, position, station and target range.
 * release clears the owner and stamps the fade start, and forget drops everything once
 * PreviewLinger reports the fade over. Each render after translucent blocks finds the block entity
 * at the position and its registered Drawer, eases the drawn radius exponentially toward the
 * range, and fades the colour by time since release. It then calls the drawer with a pose
 * translated relative to the camera. Drawers emit segments through polylines into the lines render
 * type, which is flushed right after.
 */
package com.alsator.client.tuner;

import com.alsator.tuner.PreviewLinger;
import com.alsator.tuner.TunerStation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Draws the shape of a tuned device's effect in the world, using a drawer
 * registered per block entity type.
 *
 * <p>The radius eases toward the target rather than snapping, and the preview
 * fades out after it is released.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class TunerPreviews {

    /** Draws one device's shape, at the origin. The pose already translates. */
    @FunctionalInterface
    public interface Drawer {
        void draw(PoseStack.Pose pose, VertexConsumer consumer, BlockEntity blockEntity,
                  @Nullable TunerStation station, double radius, int colour);
    }

    /**
     * A later register for the same type replaces the earlier drawer.
     */
    private static final Map<BlockEntityType<?>, Drawer> DRAWERS = new HashMap<>();

    /** Time constant of the radius easing, in milliseconds. */
    private static final double EASE_MS = 70;

    /**
     * The identity of whoever last called show; release and showing compare it by reference.
     */
    @Nullable
    private static Object owner;
    @Nullable
    private static BlockPos pos;
    @Nullable
    private static TunerStation station;
    private static int range;
    /**
     * The radius currently drawn. -1 means unset, and the next frame snaps it to range.
     */
    private static double shown = -1;
    /**
     * The previous render's time, used for the easing step. It starts at zero, so the first
     * frame's step is clamped to 250 ms.
     */
    private static long lastFrame;
    /** When the preview was released; zero while it is still shown. */
    private static long releasedAt;

    private TunerPreviews() {
    }

    public static void register(final BlockEntityType<?> type, final Drawer drawer) {
        DRAWERS.put(type, drawer);
    }

    /** Shows the preview for the host at {@code pos}. On a new position the
     *  drawn radius starts from {@code initialShown} and eases toward
     *  {@code range}. */
    public static void show(final Object owner, final BlockPos pos,
                            @Nullable final TunerStation station, final int range,
                            final int initialShown) {
        // Showing the same position again keeps the current radius, so it eases from where it is
        // instead of jumping to initialShown.
        if (!pos.equals(TunerPreviews.pos)) {
            shown = initialShown;
        }
        TunerPreviews.owner = owner;
        TunerPreviews.pos = pos.immutable();
        TunerPreviews.station = station;
        TunerPreviews.range = range;
        // A new show cancels any fade in progress.
        releasedAt = 0;
    }

    /** Starts the fade-out, if {@code by} still owns the preview. */
    public static void release(final Object by) {
        // Only the current owner can release, so a stale caller's release after someone else
        // called show is ignored.
        if (owner == by) {
            owner = null;
            // Never zero, since zero means still shown.
            releasedAt = Math.max(1, Util.getMillis());
        }
    }

    /** As {@link #release(Object)}, also updating the station and range the
     *  fade draws. */
    public static void release(final Object by, @Nullable final TunerStation station, final int range) {
        if (owner == by) {
            TunerPreviews.station = station;
            TunerPreviews.range = range;
            release(by);
        }
    }

    private static void forget() {
        owner = null;
        pos = null;
        station = null;
        shown = -1;
        releasedAt = 0;
    }

    /** Whether {@code by} currently owns the preview. */
    public static boolean showing(final Object by) {
        return owner == by;
    }

    @SubscribeEvent
    public static void onRenderLevel(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || pos == null) {
            return;
        }
        final long now = Util.getMillis();
        // gone is zero while the preview is shown and the milliseconds since release otherwise;
        // PreviewLinger decides from it when the fade ends and how strong the colour is.
        final long gone = releasedAt == 0 ? 0 : now - releasedAt;
        if (PreviewLinger.gone(gone)) {
            // Faded out completely: drop the preview.
            forget();
            return;
        }

        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        // A missing block entity or unregistered type skips this frame but keeps the preview
        // state.
        final BlockEntity blockEntity = minecraft.level.getBlockEntity(pos);
        final Drawer drawer = blockEntity == null ? null : DRAWERS.get(blockEntity.getType());
        if (drawer == null) {
            return;
        }

        // dt is clamped to 0–250 ms, so after a long pause the radius moves only as far as 250 ms
        // of easing allows.
        final double dt = Math.min(250, Math.max(0, now - lastFrame));
        lastFrame = now;
        if (shown < 0) {
            shown = range;
        }
        // Each frame closes 1 - e^(-dt/70) of the gap. At 16 ms that is about 20%, so easing from
        // 0 toward 32 reaches about 6.5 on the first frame.
        shown += (range - shown) * (1 - Math.exp(-dt / EASE_MS));
        // Snapping within 0.001 stops the value creeping toward range without ever reaching it.
        if (Math.abs(range - shown) < 0.001) {
            shown = range;
        }

        final int colour = station == null
            ? 0xC0B0B0B0
            // Station colours are RGB; give them the preview's alpha.
            : 0xE0000000 | station.colour() & 0xFFFFFF;
        final int drawn = PreviewLinger.fade(colour, PreviewLinger.strength(gone));

        final Vec3 camera = event.getCamera().getPosition();
        final PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        // This puts the block's minimum corner at the pose origin, relative to the camera.
        poseStack.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
        final VertexConsumer buffer = minecraft.renderBuffers().bufferSource().getBuffer(RenderType.lines());
        final PoseStack.Pose pose = poseStack.last();
        drawer.draw(pose, buffer, blockEntity, station, shown, drawn);
        // Ending the lines batch at once submits the segments within this render stage.
        minecraft.renderBuffers().bufferSource().endBatch(RenderType.lines());
        poseStack.popPose();
    }

    /**
     * Draws each polyline, given as x, y, z triples, as line segments offset by
     * the origin. Zero-length segments are skipped.
     */
    public static void polylines(final PoseStack.Pose pose, final VertexConsumer consumer,
                                 final List<double[]> lines,
                                 final double originX, final double originY, final double originZ,
                                 final int colour) {
        // The colour is ARGB, and the unsigned shift keeps alpha positive when the top bit is set.
        final float a = (colour >>> 24) / 255f;
        final float r = ((colour >> 16) & 0xFF) / 255f;
        final float g = ((colour >> 8) & 0xFF) / 255f;
        final float b = (colour & 0xFF) / 255f;
        for (final double[] line : lines) {
            // start + 5 < length guarantees a full next point, so a line of n points gives n - 1
            // segments and any trailing partial values are ignored.
            for (int start = 0; start + 5 < line.length; start += 3) {
                final float x0 = (float) (originX + line[start]);
                final float y0 = (float) (originY + line[start + 1]);
                final float z0 = (float) (originZ + line[start + 2]);
                final float x1 = (float) (originX + line[start + 3]);
                final float y1 = (float) (originY + line[start + 4]);
                final float z1 = (float) (originZ + line[start + 5]);
                final float dx = x1 - x0;
                final float dy = y1 - y0;
                final float dz = z1 - z0;
                final float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                // A zero length would divide into NaN normals.
                if (length < 1.0E-6f) {
                    continue;
                }
                final float nx = dx / length;
                final float ny = dy / length;
                final float nz = dz / length;
                // Line render types take a per-vertex normal giving the segment direction, and
                // both ends share it.
                consumer.addVertex(pose, x0, y0, z0).setColor(r, g, b, a).setNormal(pose, nx, ny, nz);
                consumer.addVertex(pose, x1, y1, z1).setColor(r, g, b, a).setNormal(pose, nx, ny, nz);
            }
        }
    }
}
