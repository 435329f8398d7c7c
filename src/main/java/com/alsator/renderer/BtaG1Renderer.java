/*
 * Draws the controller block entity from the motion frame for the current partial tick. The whole
 * pose is first turned to the block's horizontal facing. The wheel, levers and needle are then
 * placed as cached partial models, each moved to its pivot and rotated by the frame's angles. The
 * dial and lamps are drawn at full light with a grey strength, halos go into an emissive
 * translucent buffer, and the glass goes last into the translucent buffer. All of it shares one
 * pushed pose that is popped at the end, and one pixel is 1/16 of a block throughout.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.client.ModPartialModels;
import com.alsator.vccmk4.BtaG1BE;
import com.alsator.vccmk4.core.BtaG1Motion;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Renders the BTA G1 controller: the wheel, throttle and brake levers and the dial needle as moving
 * parts, the lit dial and lamps as flat-lit layers, emissive halo cards around lit lamps, and the
 * glass pane as a translucent layer on top.
 */
@OnlyIn(Dist.CLIENT)
public class BtaG1Renderer implements BlockEntityRenderer<BtaG1BE> {

    // The face raking backward about the block-centre hinge, in degrees.
    private static final float RAKE_DEGREES = -22.5f;
    /**
     * The hinge sits at the block centre, and both onPanel and the raked halos turn about it, so
     * panel parts and their halos stay aligned.
     */
    private static final float HINGE_X = 0.5f;
    private static final float HINGE_Y = 0.5f;
    private static final float HINGE_Z = 0.5f;
    // The needle's pivot on the dial.
    private static final float DIAL_X = 0.34375f; // 5.5 px
    private static final float DIAL_Y = 0.71875f; // 11.5 px
    private static final float DIAL_Z = 0.5f; // 8 px
    // The wheel's pivot and its tilt.
    private static final float WHEEL_RAKE_DEGREES = -67.5f;
    private static final float WHEEL_X = 0.328125f; // 5.25 px
    private static final float WHEEL_Y = 0.46875f; // 7.5 px
    private static final float WHEEL_Z = 0.72365f;
    // Throttle and brake pivots.
    private static final float THROTTLE_X = 0.625f; // 10 px
    private static final float THROTTLE_Y = 0.21875f; // 3.5 px
    private static final float THROTTLE_Z = 0.71875f; // 11.5 px
    private static final float BRAKE_X = 0.8125f; // 13 px
    private static final float BRAKE_Y = 0.21875f;
    private static final float BRAKE_Z = 0.71875f;

    // Halo geometry, in pixels, as { cx, cy, cz, halfW, halfH, raked }.
    private static final float[][] HALO = {
        { 10.25f, 13.25f, 8.1f, 2.25f, 2.75f, 1 }, // BRAKE
        { 12.75f, 13.25f, 8.1f, 2.25f, 2.75f, 1 }, // PARK
        { 10.25f, 9.75f, 8.1f, 2.25f, 2.75f, 1 }, // HOLD
        { 12.75f, 9.75f, 8.1f, 2.25f, 2.75f, 1 }, // REVERSE
        { 3.0f, 15.25f, 5.6f, 2.5f, 2.25f, 0 }, // LEFT
        { 5.5f, 15.25f, 5.6f, 2.5f, 2.25f, 0 }, // READY
        { 8.0f, 15.25f, 5.6f, 2.5f, 2.25f, 0 }, // AUTO
        { 10.5f, 15.25f, 5.6f, 2.5f, 2.25f, 0 }, // BOOST
        { 13.0f, 15.25f, 5.6f, 2.5f, 2.25f, 0 }, }; // RIGHT
    /**
     * Opaque RGB per lamp, also indexed by ordinal; the alpha byte is added at draw time.
     */
    private static final int[] HALO_RGB = {
        0xFF4E3E, 0xFF4E3E, 0xFFB62E, 0xF4F6FF, 0x5CF09C, 0x5CF09C, 0x5CE4FF,
        0x6AA8FF, 0x5CF09C, };
    private static final ResourceLocation HALO_CARD = ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/lamp_halo.png");
    // The block centre, about which parts pivot after their own translation.
    private static final float CENTRE = 0.5f;

    public BtaG1Renderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(BtaG1BE be, float pt, PoseStack pose, MultiBufferSource buf, int light, int overlay) {
        BlockState state = be.getBlockState();
        // Without a facing the orientation is unknown, so nothing is drawn rather than failing on
        // getValue.
        if (!state.hasProperty(HorizontalDirectionalBlock.FACING)) return;
        // Every angle and light level used below comes from this one frame.
        BtaG1Motion.Frame f = be.frame(pt);
        // The solid parts share the cutout-mipped buffer, so open it once for the whole block.
        VertexConsumer out = buf.getBuffer(RenderType.cutoutMipped());

        // Everything below, halos and glass included, is drawn inside this pose so the facing
        // rotation applies to all of it; the matching popPose keeps the caller's stack balanced.
        pose.pushPose();
        applyFacing(pose, state.getValue(HorizontalDirectionalBlock.FACING));
        // The wheel: tilted, then turned by its per-frame angle.
        SuperByteBuffer wheel = CachedBuffers.partial(ModPartialModels.BTA_G1_WHEEL, state)
            .translate(WHEEL_X, WHEEL_Y, WHEEL_Z).rotateDegrees(WHEEL_RAKE_DEGREES, Direction.EAST)
            .rotateDegrees((float) f.wheelDeg, Direction.SOUTH)
            .translate(-CENTRE, -CENTRE, -CENTRE);
        // The chain above turns the wheel about its own pivot, not the panel hinge: it moves to
        // the pivot, tilts 67.5 degrees back about the east axis, spins about the tilted south
        // axis, then shifts by the block centre so the model's centre lands on the pivot.
        wheel.light(light).renderInto(pose, out);
        // Levers turn about the east axis at their own pivots and are not raked with the face.
        lever(ModPartialModels.BTA_G1_THROTTLE, state, THROTTLE_X, THROTTLE_Y, THROTTLE_Z, (float) f.throttleDeg, light, pose, out);
        lever(ModPartialModels.BTA_G1_BRAKE, state, BRAKE_X, BRAKE_Y, BRAKE_Z, (float) f.brakeDeg, light, pose, out);

        // The needle is lit at least as brightly as the dial reading.
        int needleLight = SuperByteBuffer.maxLight(light, LightTexture.pack(Math.round((float) f.dial * 15f), 0));
        // The needle's block light is the dial level on the 0 to 15 scale, with sky light 0; e.g.
        // dial 0.5 gives round(7.5) = 8. It rakes with the face first, then spins about the dial
        // pivot.
        onPanel(CachedBuffers.partial(ModPartialModels.BTA_G1_NEEDLE, state))
            .translate(DIAL_X, DIAL_Y, DIAL_Z).rotateDegrees((float) f.needleDeg, Direction.SOUTH)
            .translate(-CENTRE, -CENTRE, -CENTRE).light(needleLight).renderInto(pose, out);

        // The dial is always raked, while each lamp takes its rake from raked(), which agrees with
        // the raked column in HALO.
        glow(ModPartialModels.BTA_G1_DIAL_LIT, true, f.dial, state, pose, out);
        for (BtaG1Motion.Lamp lamp : BtaG1Motion.Lamp.values()) {
            glow(modelOf(lamp), raked(lamp), f.lamp(lamp), state, pose, out);
        }
        // Halos, then the glass pane as its own translucent layer on top.

        halos(f, pose, buf);
        // The glass follows the halos, drawn without diffuse shading and lit by the block's own
        // light.
        onPanel(CachedBuffers.partial(ModPartialModels.BTA_G1_GLASS, state))
            .disableDiffuse().light(light).renderInto(pose, buf.getBuffer(RenderType.translucent()));

        pose.popPose();
    }

    /** Lamp halos as emissive translucent cards, drawn only for lamps bright enough to show. */
    private static void halos(BtaG1Motion.Frame f, PoseStack pose, MultiBufferSource buf) {
        // Fetched lazily, so the emissive buffer is requested only when at least one halo is
        // visible.
        VertexConsumer out = null;
        for (BtaG1Motion.Lamp lamp : BtaG1Motion.Lamp.values()) {
            int alpha = BtaG1Motion.haloAlpha(f.lamp(lamp));
            // Alphas of 0 to 2 are skipped as too faint to show.
            if (alpha <= 2) continue;
            if (out == null) out = buf.getBuffer(RenderType.entityTranslucentEmissive(HALO_CARD));
            float[] halo = HALO[lamp.ordinal()];
            pose.pushPose();
            if (halo[5] > 0.5f) { // lenses rake with the face; the strip stands upright
                // Same hinge and angle about +X as onPanel, so a lens halo sits on its raked lens.
                pose.translate(HINGE_X, HINGE_Y, HINGE_Z);
                pose.mulPose(Axis.XP.rotationDegrees(RAKE_DEGREES));
                pose.translate(-HINGE_X, -HINGE_Y, -HINGE_Z);
            }
            // Halo values are pixels: BRAKE's cx 10.25 becomes 0.640625 blocks, and its half-width
            // of 2.25 px gives a card 4.5 px wide.
            float s = 1.0f / 16.0f;
            // Alpha fills the top byte, e.g. alpha 128 with 0xFF4E3E gives 0x80FF4E3E.
            int color = (alpha << 24) | HALO_RGB[lamp.ordinal()];
            card(out, pose.last(), halo[0] * s, halo[1] * s, halo[2] * s, halo[3] * s, halo[4] * s, color);
            pose.popPose();
        }
    }

    /** One glow card as a quad, counter-clockwise seen from +Z. */
    private static void card(VertexConsumer out, PoseStack.Pose pose, float cx, float cy, float z,
                             float hw, float hh, int color) {
        // These four corners, in this order, form one quad lying in the plane at z and facing +Z.
        corner(out, pose, cx - hw, cy - hh, z, 0, 1, color); // bottom-left  (image bottom)
        corner(out, pose, cx + hw, cy - hh, z, 1, 1, color); // bottom-right
        corner(out, pose, cx + hw, cy + hh, z, 1, 0, color); // top-right     (image top)
        corner(out, pose, cx - hw, cy + hh, z, 0, 0, color); // top-left
    }

    private static void corner(VertexConsumer out, PoseStack.Pose pose,
                               float x, float y, float z, float u, float v, int color) {
        // 0xF000F0 packs full block and sky light, so halos ignore world light. The normal goes
        // through the pose so it follows the rake and facing.
        out.addVertex(pose, x, y, z).setColor(color).setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
            .setNormal(pose, 0, 0, 1);
    }

    /**
     * Moves the part to its pivot, rotates it about the east axis, then offsets by the block
     * centre so the model's centre lands on the pivot; the facing comes from the pose stack.
     */
    private static void lever(PartialModel model, BlockState state, float x, float y, float z,
                              float degrees, int light, PoseStack pose, VertexConsumer out) {
        CachedBuffers.partial(model, state).translate(x, y, z)
            .rotateDegrees(degrees, Direction.EAST).translate(-CENTRE, -CENTRE, -CENTRE)
            .light(light).renderInto(pose, out);
    }

    /** Rakes a part with the face about the hinge. */
    private static SuperByteBuffer onPanel(SuperByteBuffer part) {
        // Turns the part about the hinge rather than the block corner and returns the result for
        // further chaining.
        return part.translate(HINGE_X, HINGE_Y, HINGE_Z)
            .rotateDegrees(RAKE_DEGREES, Direction.EAST)
            .translate(-HINGE_X, -HINGE_Y, -HINGE_Z);
    }

    // Indicators are flat-lit (full light) and take their strength from a grey level.
    private static void glow(PartialModel model, boolean raked, double level,
                              BlockState state, PoseStack pose, VertexConsumer out) {
        // Levels at or below 0.004 are skipped, since 0.004 * 255 rounds to a grey of only 1.
        if (level <= 0.004) return;
        // Levels above 1 clamp to white; e.g. level 0.5 gives round(127.5) = 128 for each channel.
        int grey = Math.round((float) Math.min(1.0, level) * 255f);
        SuperByteBuffer part = CachedBuffers.partial(model, state);
        if (raked) onPanel(part);
        // Full light and no diffuse shading leave the grey colour as the only thing setting
        // brightness, independent of world light.
        part.disableDiffuse().light(0xF000F0).color(grey, grey, grey, 255).renderInto(pose, out);
    }

    /**
     * The switch covers every constant without a default, so a new Lamp constant will not compile
     * here until it is mapped.
     */
    private static PartialModel modelOf(BtaG1Motion.Lamp lamp) {
        return switch (lamp) {
            case BRAKE -> ModPartialModels.BTA_G1_LENS_BRAKE;
            case PARK -> ModPartialModels.BTA_G1_LENS_PARK;
            case HOLD -> ModPartialModels.BTA_G1_LENS_HOLD;
            case REVERSE -> ModPartialModels.BTA_G1_LENS_REV;
            case LEFT -> ModPartialModels.BTA_G1_STRIP_LEFT;
            case READY -> ModPartialModels.BTA_G1_STRIP_READY;
            case AUTO -> ModPartialModels.BTA_G1_STRIP_AUTO;
            case BOOST -> ModPartialModels.BTA_G1_STRIP_BOOST;
            case RIGHT -> ModPartialModels.BTA_G1_STRIP_RIGHT;
        };
    }

    /**
     * Lenses rake with the face and strips stand upright, matching the last HALO column.
     */
    private static boolean raked(BtaG1Motion.Lamp lamp) {
        return switch (lamp) {
            case BRAKE, PARK, HOLD, REVERSE -> true;
            case LEFT, READY, AUTO, BOOST, RIGHT -> false;
        };
    }

    /** Rotates about the block's vertical centreline to the controller's horizontal facing. */
    private static void applyFacing(PoseStack pose, Direction facing) {
        // NORTH, and any non-horizontal value, falls to 0 and needs no turn.
        float angle = switch (facing) {
            case EAST -> 90f;
            case SOUTH -> 180f;
            case WEST -> 270f;
            default -> 0f;
        };
        if (angle == 0f) return;
        pose.translate(0.5f, 0.5f, 0.5f);
        // Turning by the negative angle about the centre maps north onto the facing; e.g. EAST
        // turns -90 degrees about +Y, which carries (0, 0, -1) to (1, 0, 0).
        pose.mulPose(Axis.YP.rotationDegrees(-angle));
        pose.translate(-0.5f, -0.5f, -0.5f);
    }

    @Override
    public boolean shouldRenderOffScreen(BtaG1BE be) {
        // With false, the renderer is not kept drawing when the block is out of view.
        return false;
    }

    @Override
    public int getViewDistance() {
        // Requests 64 blocks, passed through the configured cap.
        return ModConfiguration.cappedViewDistance(64);
    }
}
