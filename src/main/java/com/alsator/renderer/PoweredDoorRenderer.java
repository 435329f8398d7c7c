/*
 * Draws the powered door block entity each frame. render reads the animation progress, hinge side,
 * opening style, material and lamp state from the block entity. It bundles the pose stack,
 * buffers, light and chosen models into a Pen. It then turns the pose to the block's facing, adds
 * any refusal shake, and hands off to one style routine. Each style routine turns progress into
 * one or more eased fractions, moves or rotates the pose inside a push/pop pair, and has the Pen
 * draw the whole leaf or one half. Offsets are written in pixels and multiplied by PX to become
 * block units.
 */
package com.alsator.renderer;

import com.alsator.block.DoorEase;
import com.alsator.block.DoorMaterial;
import com.alsator.block.DoorOpening;
import com.alsator.block.PoweredDoorBlock;
import com.alsator.blockentity.PoweredDoorBE;
import com.alsator.client.ModPartialModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Draws the powered door's leaves, glass and status lamp, animated
 * according to the door's opening style.
 */
@OnlyIn(Dist.CLIENT)
public class PoweredDoorRenderer implements BlockEntityRenderer<PoweredDoorBE> {

    /**
     * Converts pixels to block units, since 16 pixels span one block; for example TRACK_Z of -5
     * becomes -0.3125 blocks.
     */
    private static final float PX = 1 / 16f;

    // Leaf geometry, in pixels
    private static final float LEAF_D = 4f;
    /**
     * Hinge pivot distance from the block's side edge and from z = 0, in pixels; jambX mirrors it
     * to 13.5 for right-hinged doors.
     */
    private static final float JAMB_INSET = 2.5f;
    /**
     * The crease is the point, at mid-width, about which the seam half turns in the fold-park
     * styles.
     */
    private static final float CREASE_X = 8f;
    private static final float CREASE_Z = 2f;
    /**
     * Crease depth used by fold-retract; it is nearly flush with z = 0.
     */
    private static final float STACK_Z = -0.2f;

    /**
     * FOLD_INNER is applied inside the outer fold's pose with the opposite sign, so the seam
     * half's net turn is 168 - 84 = 84 degrees, mirroring the hinge half.
     */
    private static final float QUARTER = 90f;
    private static final float FOLD_OUTER = 84f;
    private static final float FOLD_INNER = FOLD_OUTER * 2f;

    // Phase split points for the two-phase styles
    private static final float FOLD_PHASE = 0.55f;
    /**
     * Fold-retract folds over [0, 0.55], moves back over [0, 0.45] and slides over [0.45, 1], so
     * folding and sliding overlap between 0.45 and 0.55.
     */
    private static final float SLIDE_PHASE = 0.45f;

    // Set-back onto the track before sliding
    private static final float TRACK_Z = -5f;
    /**
     * Stepping onto the track takes the first quarter of progress, while sliding starts at 0.2, so
     * the two overlap from 0.2 to 0.25.
     */
    private static final float TRACK_PHASE = 0.25f;

    // Deeper set-back for the hinge-side door of a stack
    private static final float STACK_TRACK_Z = TRACK_Z - JAMB_INSET * 2;
    private static final float HANDOVER = 0.8f;

    // Plug: share of the timeline spent pulling back from the frame
    private static final float PLUG_PHASE = 0.35f;

    // Delay before the hinge-side plug starts moving
    private static final float PLUG_LAG = 0.16f;

    // Amplitude of the shake after a refused command, in pixels
    private static final float NUDGE_PX = 0.5f;

    /**
     * Roll-up uses HOOD_DEPTH / LEAF_TOP = 3/32 ≈ 0.094 as its smallest vertical scale, and stack
     * slide reuses 32 pixels (two blocks) as the flipped door's travel.
     */
    private static final float LEAF_TOP = 32f;
    private static final float HOOD_DEPTH = 3f;

    /**
     * The renderer keeps no state; everything needed per frame travels in the Pen.
     */
    public PoweredDoorRenderer(BlockEntityRendererProvider.Context context) {}

    private enum Lamp {
        SHUT, OPEN, MOVING, DENIED;

        /**
         * Picks this state's lamp model from the material's model set.
         */
        PartialModel of(ModPartialModels.DoorModels set) {
            return switch (this) {
                case SHUT -> set.lampShut();
                case OPEN -> set.lampOpen();
                case MOVING -> set.lampMoving();
                case DENIED -> set.lampDenied();
            };
        }

        // A refusal outranks motion, motion outranks the rest state
        static Lamp of(PoweredDoorBE be, float pt) {
            // A non-negative refusedFor value is treated as an active refusal, the same test nudge
            // uses.
            if (be.refusedFor(pt) >= 0)
                return DENIED;
            if (!be.settled())
                return MOVING;
            return be.isOpen() ? OPEN : SHUT;
        }
    }

    // Which part of the leaf to draw
    private static enum Part { FULL, LOW, HIGH }
    /**
     * The seam variant always lands on the seam-side half: a flipped door's atSeam draws LOW,
     * which gets seamL, and an unflipped door's atSeam draws HIGH, which gets seamR. Without a
     * seam, the plain leaf models are used.
     */
    private record Leaves(PartialModel full, PartialModel low, PartialModel high, ModPartialModels.DoorModels set) {
        static Leaves of(ModPartialModels.DoorModels set, boolean seam, boolean flip) {
            return !seam ? new Leaves(set.leaf(), set.leafL(), set.leafR(), set)
                : flip ? new Leaves(set.seamLo(), set.seamL(), set.leafR(), set)
                       : new Leaves(set.seamHi(), set.leafL(), set.seamR(), set);
        }

        PartialModel of(Part part) {
            return switch (part) {
                case FULL -> full;
                case LOW -> low;
                case HIGH -> high;
            };
        }
    }

    // Draw context for one frame: pose stack, buffers, light,
    // leaf models and lamp state
    private record Pen(PoseStack ms, MultiBufferSource buffer, BlockState state,
        int packedLight, Leaves leaves, Lamp lamp) {

        /**
         * FULL draws the leaf, both glass panes and the lamp. LOW draws the low leaf, glassL and
         * the lamp. HIGH draws only the high leaf and glassR. Glass goes in the translucent
         * buffer, and the lamp ignores the blended travel light.
         */
        void draw(Part part) {
            put(packedLight, leaves.of(part), RenderType.solid());
            if (part != Part.HIGH)
                put(packedLight, leaves.set.glassL(), RenderType.translucent());
            if (part != Part.LOW)
                put(packedLight, leaves.set.glassR(), RenderType.translucent());
            if (part != Part.HIGH) // the lamp sits on the low half, fully lit
                put(LightTexture.FULL_BRIGHT, lamp.of(leaves.set), RenderType.solid());
        }

        void full() { draw(Part.FULL); }
        // Half of the leaf on the hinge side, and the half on the seam side
        void atHinge(boolean right) { draw(right ? Part.HIGH : Part.LOW); }
        /**
         * LOW is the half around x = 2.5 and HIGH the half around x = 13.5, matching the jambs
         * used by renderWings. A right hinge (right = true) therefore has HIGH as its hinge half.
         */
        void atSeam(boolean right) { draw(right ? Part.LOW : Part.HIGH); }

        /**
         * Fetches the cached buffer for the partial model in this block state, sets its light, and
         * writes it into the buffer for the render type at the current pose.
         */
        void put(int packedLight, PartialModel partial, RenderType type) {
            CachedBuffers.partial(partial, state)
                .light(packedLight).renderInto(ms, buffer.getBuffer(type));
        }

        /**
         * Every push must be matched by a pop inside the style routine, so that render's final
         * popPose restores the caller's stack.
         */
        void push() { ms.pushPose(); }
        void pop() { ms.popPose(); }
    }

    @Override
    public void render(PoweredDoorBE be, float pt, PoseStack ms, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        BlockState state = be.getBlockState();
        // The HINGE and FACING lookups and the cast below need a PoweredDoorBlock state, so any
        // other state draws nothing.
        if (!(state.getBlock() instanceof PoweredDoorBlock))
            return;

        float progress = be.progress(pt);
        boolean flip = state.getValue(PoweredDoorBlock.HINGE) == DoorHingeSide.RIGHT;
        DoorOpening opening = be.effectiveStyle();
        DoorMaterial material = ((PoweredDoorBlock) state.getBlock()).material();
        DoorEase ease = opening.ease();
        // Passed as the second argument of every ease.curve call.
        boolean open = be.isOpen();

        // Light is computed once per frame and shared by every leaf and glass part.
        Pen pen = new Pen(
            ms, buffer, state, travelLight(be, state, opening, flip, progress, packedLight),
            Leaves.of(ModPartialModels.poweredDoor(material), be.seamDrawn(), flip),
            Lamp.of(be, pt)
        );

        ms.pushPose();
        // The facing turn comes first, so the shake and every style offset act along the door's
        // own axes.
        applyFacing(ms, state.getValue(PoweredDoorBlock.FACING));
        nudge(ms, be.refusedFor(pt));

        // FOLD_PARK and CONCERTINA share one routine.
        switch (opening) {
            case SWING -> renderSwing(pen, progress, open, ease, flip);
            case SLIDE -> renderSlide(pen, progress, open, ease, flip);
            // wings ignore the hinge side
            case WINGS -> renderWings(pen, progress, open, ease);
            case FOLD_PARK, CONCERTINA -> renderFoldPark(pen, progress, open, ease, flip);
            case FOLD_RETRACT -> renderFoldRetract(pen, progress, open, ease, flip);
            case STACK_SLIDE -> renderStackSlide(pen, progress, open, ease, flip);
            case PLUG_RETRACT -> renderPlugRetract(pen, progress, open, ease, flip);
            case ROLL_UP -> renderRollUp(pen, progress, open, ease);
        }

        ms.popPose();
    }

    // Decaying shake after a refused command; refusedFor is
    // negative the rest of the time, so nothing moves then
    private static void nudge(PoseStack ms, float age) {
        if (age < 0) return;
        // The shake is two full sine cycles over age 0 to 1 with a quadratic decay. For example,
        // at age 0.125: sin(π/2) = 1 and rem² ≈ 0.766, giving 0.5 × 0.766 / 16 ≈ 0.024 blocks.
        float rem = 1 - age;

        ms.translate(0, 0, NUDGE_PX * Mth.sin(age * Mth.PI * 4) * rem * rem * PX);
    }

    // Slide-type panels blend towards the light of the block they
    // travel into; other styles keep the shared sample
    private static int travelLight(PoweredDoorBE be, BlockState state, DoorOpening opening,
        boolean flip, float progress, int packedLight) {
        Level level = be.getLevel();
        // At progress 0 the blend would return packedLight anyway, so the world lookup is skipped.
        if (level == null || progress <= 0)
            return packedLight;

        Direction facing = state.getValue(PoweredDoorBlock.FACING);
        Direction width = PoweredDoorBlock.widthAxis(facing);
        // The side the panel travels toward follows the hinge.
        Direction side = flip ? width : width.getOpposite();
        BlockPos at = switch (opening) {
            // Samples the block one step sideways and one step toward the facing.
            case SLIDE, PLUG_RETRACT -> be.getBlockPos().relative(side).relative(facing);
            // Stack slide always travels the same way: two blocks when flipped, matching its
            // 32-pixel travel, and one block otherwise.
            case STACK_SLIDE -> be.getBlockPos().relative(width.getOpposite(), flip ? 2 : 1).relative(facing);
            default -> null;
        };
        return at == null ? packedLight
            : mixLight(packedLight, LevelRenderer.getLightColor(level, at), progress);
    }

    // Blends block light and sky light separately
    private static int mixLight(int packed, int seen, float w) {
        // Block light sits in bits 4-7 and sky light in bits 20-23. For example, block light 12
        // blended toward 4 at w = 0.5 gives 8.
        int b = Math.round(Mth.lerp(w, packed >> 4 & 0xf, seen >> 4 & 0xf));
        int s = Math.round(Mth.lerp(w, packed >> 20 & 0xf, seen >> 20 & 0xf));
        return LightTexture.pack(b, s);
    }

    private static void renderSwing(Pen pen, float progress, boolean open,
        DoorEase ease, boolean flip) {

            // Swings up to 90 degrees about the hinge jamb; the sign flips with the hinge so both
            // sides open mirrored.
            float swing = ease.curve(progress, open);
            pen.push();
            pivotY(pen.ms, jambX(flip), JAMB_INSET, (flip ? QUARTER : -QUARTER) * swing);
            pen.full();
            pen.pop();
    }

    private static void renderSlide(Pen pen, float progress, boolean open,
        DoorEase ease, boolean flip) {
            // Step back onto the track first, then slide sideways
            float engage = ease.curve(phase(progress, 0, TRACK_PHASE), open);
            // At progress 0.5 the glide input is (0.5 - 0.2) / 0.8 = 0.375 before easing. The full
            // slide is one block sideways and 5 pixels back.
            float glide = ease.curve(phase(progress, 0.2f, 1), open);

            pen.push();
            pen.ms.translate(
                (flip ? 16f : -16f) * glide * PX, 0, TRACK_Z * engage * PX);
            pen.full();
            pen.pop();
    }

    private static void renderRollUp(Pen pen, float progress, boolean open, DoorEase ease) {
        // Shutter: scale the leaf vertically about y = 2 so it
        // gathers at the top; min > 0 keeps the face
        float y = Mth.lerp(ease.curve(progress, open), 1, HOOD_DEPTH / LEAF_TOP);
        pen.push();
        // Moving to y = 2 before scaling and back after makes y = 2 the fixed point.
        pen.ms.translate(0, 2, 0);
        pen.ms.scale(1, y, 1);
        pen.ms.translate(0, -2, 0);
        pen.full();
        pen.pop();
    }

    private static void renderWings(Pen pen, float progress,
        boolean open, DoorEase ease) {
        float swing = ease.curve(progress, open);

        // Both halves swing outwards about their own jambs
        pen.push();
        // The low half turns -90 degrees about x = 2.5 and the high half +90 degrees about x =
        // 13.5, so the two wings mirror each other.
        pivotY(pen.ms, JAMB_INSET, JAMB_INSET, -QUARTER * swing);
        pen.draw(Part.LOW);
        pen.pop();

        pen.push();
        pivotY(pen.ms, 16f - JAMB_INSET, JAMB_INSET, QUARTER * swing);
        pen.draw(Part.HIGH);
        pen.pop();
    }

    private static void renderFoldPark(Pen pen, float progress,
        boolean open, DoorEase ease, boolean flip) {
            float fold = ease.curve(progress, open);
            float outer = (flip ? FOLD_OUTER : -FOLD_OUTER) * fold;
            // When fully folded and unflipped, the outer turn is -84 degrees and the inner +168
            // degrees.
            float inner = (flip ? -FOLD_INNER : FOLD_INNER) * fold;

            pen.push();
            pivotY(pen.ms, jambX(flip), JAMB_INSET, outer);
            pen.atHinge(flip);
            // The nested push lets the seam half inherit the hinge half's turn, then add its own
            // turn about the crease.
            pen.push();
            pivotY(pen.ms, CREASE_X, CREASE_Z, inner);
            pen.atSeam(flip);
            pen.pop();
            pen.pop();
    }

    private static void renderFoldRetract(Pen pen, float progress, boolean open,
        DoorEase ease, boolean flip) {
            float fold = ease.curve(phase(progress, 0, FOLD_PHASE), open);
            float retire = ease.curve(phase(progress, SLIDE_PHASE, 1), open);
            // At progress 0.5 the inputs before easing are fold 0.909, carriage 1 and retire
            // 0.091.
            float carriage = ease.curve(phase(progress, 0, SLIDE_PHASE), open);
            float rearX = flip ? CREASE_X : -CREASE_X;

            pen.push();
            // The whole group steps back 5 pixels with the carriage, then slides 8 pixels with
            // retire.
            pen.ms.translate(rearX * retire * PX, 0, TRACK_Z * carriage * PX);
            pen.atHinge(flip);
            pen.push();
            // A 180-degree turn about the crease at x = 8 lays the seam half over the hinge half.
            pivotY(pen.ms, CREASE_X, STACK_Z, (flip ? -QUARTER*2 : QUARTER*2) * fold);
            pen.atSeam(flip);
            pen.pop();
            pen.pop();
    }

    private static void renderStackSlide(Pen pen, float progress,
        boolean open, DoorEase ease, boolean flip) {
            float engage = ease.curve(phase(progress, 0, TRACK_PHASE), open);
            float glide = ease.curve(phase(progress, 0.2f, 1), open);
            float rearX = flip ? -LEAF_TOP : -16f;
            // A flipped door travels 32 pixels on the deeper track, STACK_TRACK_Z = -5 - 5 = -10
            // pixels; an unflipped one travels 16 pixels at -5. Both go toward -x.
            float rearZ = flip ? STACK_TRACK_Z : TRACK_Z;

            pen.push();
            pen.ms.translate(rearX * glide * PX, 0, rearZ * engage * PX);
            pen.full();
            pen.pop();
    }

    private static void renderPlugRetract(Pen pen, float progress, boolean open,
        DoorEase ease, boolean flip) {
            // Plug: pull back from the frame, then slide; the
            // hinge-side door starts later
            float timeline = flip ? phase(progress, PLUG_LAG, 1) : progress;
            float engage = ease.curve(phase(timeline, 0, PLUG_PHASE), open);
            float glide = ease.curve(phase(timeline, 0.28f, 1), open);

            pen.push();
            pen.ms.translate((flip ? 16f : -16f) * glide * PX, 0, TRACK_Z * engage * PX);
            pen.full();
            pen.pop();
    }

    // Maps p from [lo, hi] onto [0, 1], clamped
    private static float phase(float p, float lo, float hi) {
            // Callers always pass lo < hi. For example, phase(0.5, 0.2, 1) = 0.375; inputs below
            // lo give 0 and above hi give 1.
            return Mth.clamp((p - lo) / (hi - lo), 0, 1);
    }

    // Rotates about a vertical axis through (x, z), in pixels
    private static void pivotY(PoseStack ms, float x, float z, float deg) {
        if (deg == 0) return; // identity - skip the matrix ops

        // Translating to the pivot, rotating, and translating back keeps (x, z) fixed; it acts on
        // the current pose, so nested calls compose.
        ms.translate(x * PX, 0, z * PX);
        ms.mulPose(Axis.YP.rotationDegrees(deg));
        ms.translate(-x * PX, 0, -z * PX);
    }

    private static float jambX(boolean flip) {
        // Returns 13.5 pixels for a right hinge and 2.5 otherwise.
        return flip ? 16f - JAMB_INSET : JAMB_INSET;
    }

    // Turns about the block centre to match the facing, before
    // any opening animation
    private static void applyFacing(PoseStack ms, Direction facing) {
        // NORTH and any vertical facing get no turn; EAST turns -90 degrees about the block
        // centre.
        float angle = switch (facing) {
            case EAST -> 90f;
            case SOUTH -> 180f;
            case WEST -> 270f;
            default -> 0f;
        };

        if (angle == 0f) return;

        ms.translate(0.5f, 0.5f, 0.5f);
        ms.mulPose(Axis.YP.rotationDegrees(-angle));
        ms.translate(-0.5f, -0.5f, -0.5f);
    }

    @Override
    public AABB getRenderBoundingBox(PoweredDoorBE be) {
        // The box covers two blocks of height and reaches two blocks out in x and z, so panels
        // that travel up to two blocks aside stay inside it.
        return new AABB(be.getBlockPos()).expandTowards(0, 1, 0).inflate(2, 0, 2);
    }
}
