/*
 * Poses the moving parts of the Bread Slicer from its block entity's interpolated state every
 * frame and draws each one as a cached partial model. render rotates the whole pose once for the
 * block's facing. It then runs the blade, feed, fascia and hood passes in that order, and each
 * pass pushes and pops its own transform so no offset leaks into the next; the wire pass runs
 * after the facing is popped. Positions are worked out in model pixels and multiplied by PX just
 * before translating. Wires reuse PowerConnectorRenderer's cable drawing, and the culling box and
 * view distance are widened so linked cables stay visible.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.BreadSlicerBlock;
import com.alsator.blockentity.BreadSlicerBE;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.client.ModPartialModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Posed geometry for the Bread Slicer: each moving part is a partial model
 * placed according to the slicer's state.
 *
 * <ol>
 *   <li>Blade — lift during the back part of the stroke, plus a saw wobble
 *       driven by the feed.</li>
 *   <li>Pusher and loaf — the loaf is a scaled slab ending at the pusher.</li>
 *   <li>Slices — a stack of slabs, one pitch each, in front of the loaf.</li>
 *   <li>Fascia — lever travel, then the two buttons.</li>
 *   <li>Hood — frame and glass swung about the hinge line.</li>
 *   <li>Wires to linked power connectors.</li>
 * </ol>
 *
 * <p>Units are model pixels ({@link #PX}).
 */
@OnlyIn(Dist.CLIENT)
public class BreadSlicerRenderer implements BlockEntityRenderer<BreadSlicerBE> {

    /** Model pixels → blocks. */
    private static final float PX = 0.0625f;

    /** X of the cut (also the inner face of the slice stack). */
    private static final float CUT_X = 7.4f;
    private static final float BLADE_PARK = 7.85f;
    /** Lift at full swing, in pixels. */
    private static final float BLADE_LIFT = 3.9f;
    /** Saw wobble amplitude, in pixels. */
    private static final float SAW_Z = 0.26f;
    /** Saw oscillations per unit of feed. */
    private static final float SAW_PER_PASS = 40f;
    /** Lift at which the saw wobble reaches full amplitude. */
    private static final float SAW_ONSET = 0.75f;

    /**
     * X of the pusher, in pixels, at zero travel. The block entity's travel value is subtracted
     * from it, so the pusher moves toward lower X.
     */
    private static final float PUSH_START = 12.52f;
    private static final float PUSH_END = 8.0f;

    /** Longest loaf drawn, in pixels. */
    private static final float LOAF_LEN = 4.6f;
    private static final float LOAF_H = 3.4f;
    private static final float HEEL = 0.6f;
    /** Gap trimmed from each side of a slice. */
    private static final float KERF = 0.05f;

    /** Hood hinge line (pixels) and full open angle (degrees). */
    private static final float HOOD_HINGE_Y = 8.15f;
    private static final float HOOD_HINGE_Z = 11.9f;
    private static final float HOOD_OPEN = 50f;

    /** Lever rest position and offset per lever step. */
    private static final float LEVER_X0 = 6.1625f;
    private static final float LEVER_STEP = -1.625f;
    /**
     * Depth in pixels that a pressed button sinks along Z.
     */
    private static final float BUTTON_PRESS = 0.16f;

    /**
     * The context is not needed, because every model is fetched through CachedBuffers at draw
     * time.
     */
    public BreadSlicerRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(BreadSlicerBE be, float pt, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        BlockState state = be.getBlockState();
        // The block entity can briefly sit under a different block state. Without this guard,
        // reading FACING would fail.
        if (!(state.getBlock() instanceof BreadSlicerBlock)) return;
        pose.pushPose();
        // Applied once, outside every part's own push/pop, so all parts share the rotated frame; the
        // wires are drawn after it is popped.
        applyFacing(pose, state.getValue(BreadSlicerBlock.FACING));

        renderBlade(be, pt, pose, buffers, state, light);
        renderFeed(be, pt, pose, buffers, state, light);
        renderFascia(be, pt, pose, buffers, state, light);
        renderHood(be, pt, pose, buffers, state, light);

        pose.popPose();
        // Wires go in the unturned frame: the terminal point is already turned to the facing, and
        // the far ends are world-axis offsets.
        renderWires(be, pose, buffers, light);
    }

    private void renderBlade(BreadSlicerBE be, float pt, PoseStack pose,
                             MultiBufferSource buffers, BlockState state, int light) {
        // A stopped slicer keeps the blade down whatever its stroke phase.
        float lift = be.isRunning() ? lift(be.strokePhase(pt)) : 0f;
        pose.pushPose();
        // Lift moves the blade up in Y, and the saw wobble moves it along Z.
        pose.translate(0, lift * PX, saw(be.feed(pt), lift) * PX);
        draw(pose, buffers, state, light, ModPartialModels.BREAD_SLICER_BLADE);
        pose.popPose();
    }

    /** 0 for the first part of the stroke, then eased up to full lift and
     *  eased back down by the end of the stroke. */
    private static float lift(float strokePhase) {
        // Worked values: phase 0.59 gives t=0.5 and ease 0.5, so 1.95 px. Phase 0.78 gives the
        // full 3.9 px. Phase 0.89 is halfway back down, also 1.95 px, and phase 1.0 gives 0.
        if (strokePhase < 0.4f) return 0f;
        if (strokePhase < 0.78f) {
            return BLADE_LIFT * ease((strokePhase - 0.4f) / (0.78f - 0.4f));
        }
        float rising = (strokePhase - 0.78f) / (1f - 0.78f);
        return BLADE_LIFT * (1f - ease(rising));
    }

    /** Sinusoidal wobble driven by the feed, ramped in with the lift and
     *  absent while the blade is down. */
    private static float saw(float feed, float lift) {
        // The amplitude grows linearly until lift reaches SAW_ONSET. For example, a lift of 0.375
        // px gives a factor of 0.5, so a peak of 0.13 px. One unit of feed gives 40 full
        // oscillations.
        if (lift <= 0f) return 0f;
        return Mth.sin(feed * SAW_PER_PASS * Mth.TWO_PI) * SAW_Z
                * Mth.clamp(lift / SAW_ONSET, 0f, 1f);
    }

    /**
     * Cosine ease mapping 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends. Input
     * outside 0..1 is clamped first.
     */
    private static float ease(float t) {
        return 0.5f * (1f - Mth.cos(Mth.clamp(t, 0f, 1f) * Mth.PI));
    }

    /**
     * Pusher, the remaining loaf and its stack of cut slices.
     *
     * <p>The loaf runs from the pusher back to whichever is further: the
     * pusher minus {@link #LOAF_LEN}, or the cut face behind the fed but not yet
     * cut pitches. The cut slices stand in front of it. With no loaf, any output
     * is drawn as a stack standing at {@link #CUT_X}.
     */
    private void renderFeed(BreadSlicerBE be, float pt, PoseStack pose,
                            MultiBufferSource buffers, BlockState state, int light) {
        // Current pusher X in pixels. The loaf's back end is always drawn at this X.
        float x = PUSH_START - be.travel(pt);

        pose.pushPose();
        pose.translate(x * PX, 0, 0);
        draw(pose, buffers, state, light, ModPartialModels.BREAD_SLICER_PUSHER);
        pose.popPose();

        // strokes is forced to at least 1 so the division cannot be by zero. The 4 px being split
        // is the full slice length, so for example 4 strokes give a 1 px pitch.
        int strokes = Math.max(1, be.strokes());
        float pitch = 4.0f / strokes;
        int cut = be.strokesCut(pt);

        if (!be.loaf().isEmpty()) {
            float fed = be.fedPitches(pt);
            // Example: travel 2 puts x at 10.52. With fed=3, cut=1 and pitch=1, the fed-face bound
            // is 7.4-2=5.4 and the length bound is 5.92, so the loaf spans 5.92 to 10.52 and is
            // 4.6 px long.
            float front = Math.max(x - LOAF_LEN, CUT_X - (fed - cut) * pitch);
            slab(pose, buffers, state, light,
                    cut == 0 ? ModPartialModels.BREAD_SLICER_LOAF_WHOLE
                             : ModPartialModels.BREAD_SLICER_LOAF,
                    front, x - front);
            stack(pose, buffers, state, light, front, pitch, cut);
        } else if (!be.output().isEmpty()) {
            // With only output left, at most one full loaf's worth of slices is drawn, however
            // large the stack count is.
            stack(pose, buffers, state, light, CUT_X, pitch, Math.min(be.output().getCount(), strokes));
        }
    }

    /** Draw {@code count} slices stepping back from {@code front} one pitch
     *  each, trimmed by {@link #KERF} on both sides. */
    private void stack(PoseStack pose, MultiBufferSource buffers, BlockState state, int light,
                       float front, float pitch, int count) {
        // Slice i sits one pitch further back per index, trimmed by KERF on both sides. For
        // example, with front 5.92 and pitch 1, slice 0 starts at 4.97 and is 0.9 px long.
        for (int i = 0; i < count; i++) {
            slab(pose, buffers, state, light, ModPartialModels.BREAD_SLICER_SLICE,
                    front - (i + 1) * pitch + KERF, pitch - 2 * KERF);
        }
    }

    /** Draw {@code model} shifted to {@code mouthX} and stretched along X by
     *  {@code length}; nothing when the length is not positive. */
    private void slab(PoseStack pose, MultiBufferSource buffers, BlockState state, int light,
                      PartialModel model, float mouthX, float length) {
        if (length <= 0f) return;
        pose.pushPose();
        pose.translate(mouthX * PX, 0, 0);
        // The scale comes after the translate, so the stretch starts at mouthX and the model's own
        // X extent is multiplied by length.
        pose.scale(length, 1f, 1f);
        draw(pose, buffers, state, light, model);
        pose.popPose();
    }

    /** Lever slides along the fascia; the buttons depress when pressed. */
    private void renderFascia(BreadSlicerBE be, float pt, PoseStack pose,
                              MultiBufferSource buffers, BlockState state, int light) {
        pose.pushPose();
        // The lever position multiplies a negative step. For example, position 2 gives
        // 6.1625-3.25=2.9125 px, so the lever slides toward lower X as the position grows.
        pose.translate((LEVER_X0 + be.leverPosition(pt) * LEVER_STEP) * PX, 0, 0);
        draw(pose, buffers, state, light, ModPartialModels.BREAD_SLICER_LEVER);
        pose.popPose();

        int pressed = be.pressedButton();
        boolean lit = be.isCutting();
        // The lit model takes priority over the dead one, and only the lit button gets the fixed
        // light value in place of the block's light. dead() calls checkRun every frame while the
        // slicer is not cutting.
        button(pose, buffers, state, lit ? 0xF000F0 : light, 0, pressed,
                lit ? ModPartialModels.BREAD_SLICER_BTN_START_LIT
                    : dead(be) ? ModPartialModels.BREAD_SLICER_BTN_START_DEAD
                    : ModPartialModels.BREAD_SLICER_BTN_START);
        // The stop button (index 1) has a single model and always uses the block's light.
        button(pose, buffers, state, light, 1, pressed,
                ModPartialModels.BREAD_SLICER_BTN_STOP);
    }

    /** True when the slicer refuses to run with NO_POWER, SHED or GATED. */
    private static boolean dead(BreadSlicerBE be) {
        var refusal = be.checkRun();
        // Any other refusal, or none, leaves the normal start model.
        return refusal == BreadSlicerBE.Refusal.NO_POWER
                || refusal == BreadSlicerBE.Refusal.SHED
                || refusal == BreadSlicerBE.Refusal.GATED;
    }

    private void button(PoseStack pose, MultiBufferSource buffers, BlockState state, int light,
                        int index, int pressed, PartialModel model) {
        pose.pushPose();
        // Only the button whose index matches pressedButton sinks. Any other value leaves both
        // buttons up.
        pose.translate(0, 0, (pressed == index ? BUTTON_PRESS : 0f) * PX);
        draw(pose, buffers, state, light, model);
        pose.popPose();
    }

    /** Hood swings open about its hinge line at (y=8.15, z=11.9) px. */
    private void renderHood(BreadSlicerBE be, float pt, PoseStack pose, MultiBufferSource buffers,
                            BlockState state, int light) {
        float open = be.hood(pt);
        pose.pushPose();
        // Translating to the hinge, rotating, then translating back turns the hood about the hinge
        // line instead of the model origin. When closed the transform is skipped, leaving the hood
        // at rest.
        if (open > 0f) {
            pose.translate(0, HOOD_HINGE_Y * PX, HOOD_HINGE_Z * PX);
            pose.mulPose(Axis.XP.rotationDegrees(ease(open) * HOOD_OPEN));
            pose.translate(0, -HOOD_HINGE_Y * PX, -HOOD_HINGE_Z * PX);
        }
        draw(pose, buffers, state, light, ModPartialModels.BREAD_SLICER_HOOD_FRAME);
        // The frame goes through the solid buffer and the glass through the translucent one, both
        // under the same hinge transform.
        drawGlass(pose, buffers, state, light, ModPartialModels.BREAD_SLICER_HOOD_GLASS);
        pose.popPose();
    }

    private void renderWires(BreadSlicerBE be, PoseStack pose, MultiBufferSource buffers,
                             int light) {
        // No links means no wire buffer is requested.
        if (be.links().isEmpty()) return;
        BlockPos origin = be.getBlockPos();
        VertexConsumer wire = PowerConnectorRenderer.wireBuffer(buffers);
        // The matrix is taken once, without the facing rotation; every span reuses it.
        Matrix4f matrix = pose.last().pose();
        Vec3 termA = terminalAttachPoint(be.getBlockState());
        for (BlockPos linked : be.links()) {
            // Spans that drawsSpan rejects are skipped entirely.
            if (!PowerConnectorRenderer.drawsSpan(be.getLevel(), origin, linked)) continue;
            Vec3 termB = PowerConnectorRenderer.attachPoint(be.getLevel(), linked, origin);
            PowerConnectorRenderer.drawCable(wire, matrix, be.getLevel(), origin, linked,
                    (float) termA.x, (float) termA.y, (float) termA.z,
                    (float) (linked.getX() - origin.getX() + termB.x),
                    (float) (linked.getY() - origin.getY() + termB.y),
                    (float) (linked.getZ() - origin.getZ() + termB.z), light,
                    be.tierOf(linked));
        }
    }

    /** Wire terminal of the slicer, converted from its authored frame at
     *  (5.6, 3.5, 14.75); the block centre for anything else. */
    public static Vec3 terminalAttachPoint(@Nullable BlockState state) {
        // A missing or foreign state falls back to the block centre, so wire drawing still has an
        // end point.
        if (state == null || !(state.getBlock() instanceof BreadSlicerBlock)) {
            return new Vec3(0.5, 0.5, 0.5);
        }
        return BreadSlicerBlock.fromAuthoredFrameLocal(state,
                5.6, 3.5, 14.75);
    }

    private static void draw(PoseStack pose, MultiBufferSource buffers, BlockState state,
                             int light, PartialModel model) {
        // Solid render type for opaque parts. drawGlass differs only in using the translucent
        // buffer.
        CachedBuffers.partial(model, state).light(light)
                .renderInto(pose, buffers.getBuffer(RenderType.solid()));
    }

    private static void drawGlass(PoseStack pose, MultiBufferSource buffers, BlockState state,
                                  int light, PartialModel model) {
        CachedBuffers.partial(model, state).light(light)
                .renderInto(pose, buffers.getBuffer(RenderType.translucent()));
    }

    private static void applyFacing(PoseStack pose, Direction facing) {
        // North and any non-horizontal facing leave the pose unrotated. The negative angle turns
        // the model clockwise seen from above for the given yaw.
        float yaw = switch (facing) {
            case SOUTH -> 180; case WEST -> 270; case EAST -> 90; default -> 0;
        };
        if (yaw == 0) return;
        // The rotation is about the block centre, so the model turns in place instead of swinging
        // around the block corner.
        pose.translate(0.5f, 0.5f, 0.5f);
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        pose.translate(-0.5f, -0.5f, -0.5f);
    }

    @Override
    public AABB getRenderBoundingBox(BreadSlicerBE be) {
        // Cabled machines must cover the span to their linked terminals too,
        // or the wires vanish while the block itself is off-screen.
        return be.links().isEmpty()
                ? new AABB(be.getBlockPos()).inflate(0.5)
                : PowerConnectorRenderer.wireBounds(be.getBlockPos(), be.links());
    }

    @Override
    public boolean shouldRenderOffScreen(BreadSlicerBE be) {
        // Always true, so wires are still drawn when the block's own bounds leave the view.
        return true;
    }

    public int getViewDistance() {
        // The distance covers the base 64 blocks plus the longest wire reach, so cables are not
        // cut short, subject to the configured cap.
        return ModConfiguration.cappedViewDistance(64 + PowerConnectorBE.wireRange());
    }
}
