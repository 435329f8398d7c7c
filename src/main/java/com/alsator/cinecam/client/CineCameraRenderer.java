/*
 * Draws the cine camera block entity by stacking pose-stack transforms and rendering cached
 * partial models. It interpolates the block entity's animation values, then hands them to draw,
 * which the item renderer also calls. draw first turns everything to the block's facing and builds
 * the three-part tripod once per bearing. It then lifts to the head, where each later rotation is
 * left on the stack, so the pitched body carries the reels, filter wheel, driver, eyeglass, tally
 * and plunger. Pivots are CineRig arrays in pixels, converted to blocks by dividing by 16.
 */
package com.alsator.cinecam.client;

import com.alsator.cinecam.CineCameraBE;
import com.alsator.cinecam.CineCameraBlock;
import com.alsator.cinecam.core.CineHead;
import com.alsator.cinecam.core.CineMode;
import com.alsator.cinecam.core.CineRig;
import com.alsator.client.ModPartialModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;

/**
 * Renders the cine camera from partial models: crown, and per bearing a lug,
 * leg, foot and brace; then the azimuth wheel, head, elevation wheel, body,
 * reels, filter wheel with its filters, driver, eyeglass, tally light and
 * plunger. Pivots come from CineRig.
 */
public class CineCameraRenderer implements BlockEntityRenderer<CineCameraBE> {

    /** Reel models and their pivots. */
    private static final PartialModel[] REELS = {
            ModPartialModels.CINE_REEL_F, ModPartialModels.CINE_REEL_R,
    };
    /**
     * Indexed in step with REELS, so the two arrays must keep the same length and order.
     */
    private static final double[][] REEL_PIVOTS = { CineRig.P_REEL_F, CineRig.P_REEL_R };


    public CineCameraRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    /** Interpolated animation state passed to {@link #draw}. */
    public record Pose(float yaw, float pitch, float reel, double driver, float plunger,
                       int mode, boolean filming) {
        /**
         * Values in field order: yaw 0, pitch 6, reel 0, driver 0, plunger 0, mode index 0, not
         * filming.
         */
        public static final Pose REST = new Pose(0f, 6f, 0f, 0f, 0f, 0, false);
    }

    @Override
    public boolean shouldRenderOffScreen(CineCameraBE be) {
        // Keeps the rig drawn even when the block's own position is off screen, since the legs and
        // head extend beyond it.
        return true;
    }

    @Override
    public int getViewDistance() {
        // The renderer reports 96 as its view distance.
        return 96;
    }

    @Override
    public AABB getRenderBoundingBox(CineCameraBE be) {
        // Covers the splayed legs and the head above the block.
        return new AABB(be.getBlockPos()).inflate(1.0, 0, 1.0).expandTowards(0, 1.6, 0);
    }

    @Override
    public void render(CineCameraBE be, float pt, PoseStack pose,
                       MultiBufferSource buffer, int light, int overlay) {
        final var state = be.getBlockState();
        // Only the lower half draws the rig.
        if (!(state.getBlock() instanceof CineCameraBlock)
                || state.getValue(CineCameraBlock.HALF) != DoubleBlockHalf.LOWER) return;
        // Hidden while looking through this camera.
        if (CineView.lookingThrough(be.getBlockPos())) return;

        // The second light is sampled at the block above, where the head sits, and falls back to
        // the given light when there is no level.
        final int fullBright = be.getLevel() == null ? light
                : LevelRenderer.getLightColor(be.getLevel(), be.getBlockPos().above());
        // lerp(pt, a, b) = a + pt × (b − a): with pt 0.25, prevYaw 10 and dispYaw 30, the yaw
        // drawn is 15.
        draw(pose, buffer, state, light, fullBright, new Pose(
                Mth.lerp(pt, be.prevYaw, be.dispYaw),
                Mth.lerp(pt, be.prevPitch, be.dispPitch),
                Mth.lerp(pt, be.prevReel, be.reel),
                Mth.lerp(pt, be.prevDriver, be.driver),
                Mth.lerp(pt, be.prevPlunger, be.plunger),
                be.mode(), be.filming()));
    }

    /**
     * Shared with the item renderer. Offsets are in pixels; the first light is
     * used for the tripod, the second for the head and everything on it.
     */
    public static void draw(PoseStack pose, MultiBufferSource buffer, BlockState state,
                            int light, int overlay, Pose rig) {
        final var solid = buffer.getBuffer(RenderType.cutout());
        pose.pushPose();
        final double facing = CineCameraBlock.facingDegrees(state);
        // Rotating about (8, 0, 8) pixels turns about the block's centre column, so every part
        // follows the facing.
        about(pose, 8, 0, 8, Axis.YP.rotationDegrees((float) -facing));

        // Crown, then per bearing: lug, leg, foot and brace.
        part(pose, solid, state, ModPartialModels.CINE_CROWN, light);
        for (double deg : CineRig.BEARINGS) {
            // Each bearing is pushed and popped so the bearing rotations do not accumulate.
            pose.pushPose();
            about(pose, 8, 0, 8, Axis.YP.rotationDegrees(-(float) deg));

            part(pose, solid, state, ModPartialModels.CINE_LUG, light);

            // Leg, splayed about its top.
            pose.pushPose();
            // Moves to the top of the leg (3.2 + 0.2 px in Z) and splays there. The way back
            // subtracts LEG_LEN in Y rather than 10.5, so the leg model hangs from the pivot.
            move(pose, 8, 10.5, 3.2 + 0.2);
            pose.mulPose(Axis.XP.rotationDegrees((float) CineRig.LEG_SPLAY));
            move(pose, -8, -CineRig.LEG_LEN, -8);
            part(pose, solid, state, ModPartialModels.CINE_LEG, light);
            pose.popPose();

            pose.pushPose();
            // The foot gets its own push, so it is offset 8.8 px in the bearing's frame without
            // the leg's splay.
            move(pose, 0, 0, -8.8);
            part(pose, solid, state, ModPartialModels.CINE_FOOT, light);
            pose.popPose();

            // Brace, tilted about its upper end.
            pose.pushPose();
            // Forward (8, 5.4, 6.6) and back (−8, 0, −8) are not inverses, so the brace ends up
            // 1.4 px further in −Z after tilting.
            move(pose, 8, 5.4, 6.6);
            pose.mulPose(Axis.XP.rotationDegrees((float) CineRig.BRACE_TILT));
            move(pose, -8, 0, -8);
            part(pose, solid, state, ModPartialModels.CINE_BRACE, light);

            pose.popPose();

            pose.popPose();
        }

        // The head assembly sits on top of the tripod.
        move(pose, 0, 14, 0);

        // The azimuth wheel has its own push and is drawn before the yaw, so it turns only by its
        // dial angle.
        pose.pushPose();
        about(pose, CineRig.P_HEAD, Axis.YP.rotationDegrees(90));
        final double dial = CineHead.azimuthWheel(rig.yaw());
        about(pose, CineRig.P_AZ_WHEEL, Axis.YP.rotationDegrees((float) dial));
        // From here on, parts use the second light, the one sampled above the block.
        part(pose, solid, state, ModPartialModels.CINE_AZ_WHEEL, overlay);
        pose.popPose();

        // Not popped: everything drawn after this follows the yaw.
        about(pose, CineRig.P_HEAD, Axis.YP.rotationDegrees(rig.yaw()));
        part(pose, solid, state, ModPartialModels.CINE_HEAD, overlay);

        pose.pushPose();
        // The elevation wheel comes before the body pitch, so it follows yaw but turns only by its
        // own angle.
        about(pose, CineRig.P_EL_WHEEL, Axis.XP.rotationDegrees((float) CineHead.elevationWheel(rig.pitch())));
        part(pose, solid, state, ModPartialModels.CINE_EL_WHEEL, overlay);
        pose.popPose();

        // Also left on the stack, so the reels, filter wheel, driver, eyeglass, tally and plunger
        // all tilt with the body.
        about(pose, CineRig.P_BODY, Axis.XP.rotationDegrees(rig.pitch()));
        part(pose, solid, state, ModPartialModels.CINE_BODY, overlay);

        // Reels spin about the X axis.
        for (int i = 0; i < REELS.length; i++) {
            pose.pushPose();
            about(pose, REEL_PIVOTS[i], Axis.XP.rotationDegrees(rig.reel()));
            part(pose, solid, state, REELS[i], overlay);
            pose.popPose();
        }

        final double turret = CineRig.geneva(rig.driver());
        pose.pushPose();
        // The filters are drawn inside this push so they turn with the wheel.
        about(pose, CineRig.P_WHEEL, Axis.ZP.rotationDegrees((float) turret));
        part(pose, solid, state, ModPartialModels.CINE_WHEEL, overlay);

        // The filter within 20 degrees of the wheel's zero angle is drawn lit.
        for (int slot = 0; slot < 4; slot++) {
            final int tone = CineMode.slotColour(slot);
            // Each slot sits 90 degrees further round. With turret −90, slot 1 is at 0 and lit,
            // while slots 0, 2 and 3 are at −90, 90 and 180 and are dimmed to 0.62 with the second
            // light.
            final boolean infront = Math.abs(CineHead.wrap180(turret + 90.0 * slot)) < 20;
            tinted(pose, solid, state, ModPartialModels.CINE_FILTERS[slot],
                    infront ? LightTexture.FULL_BRIGHT : overlay, tone, infront ? 1.0f : 0.62f, infront);
        }
        pose.popPose();

        // Driver gear.
        pose.pushPose();
        about(pose, CineRig.P_DRIVER, Axis.ZP.rotationDegrees((float) rig.driver()));
        part(pose, solid, state, ModPartialModels.CINE_DRIVER, overlay);
        pose.popPose();

        // Eyeglass in the mode colour; the tally lights up while filming.
        tinted(pose, solid, state, ModPartialModels.CINE_EYEGLASS,
                LightTexture.FULL_BRIGHT, CineMode.byIndex(rig.mode()).colour(), 1.0f, true);
        // Unlit, the white tone is scaled by 0.42, so each channel is (int)(255 × 0.42) = 107.
        tinted(pose, solid, state, ModPartialModels.CINE_TALLY,
                rig.filming() ? LightTexture.FULL_BRIGHT : overlay, 0xFFFFFF,
                rig.filming() ? 1.0f : 0.42f, rig.filming());

        // Plunger, lowered by its travel.
        pose.pushPose();
        // Plunger travel is in pixels, so a value of 1 lowers it by 1/16 block.
        move(pose, 0, -rig.plunger(), 0);
        part(pose, solid, state, ModPartialModels.CINE_PLUNGER, overlay);
        pose.popPose();

        // Balances the push at the start of draw, undoing the facing turn, the head lift, the yaw
        // and the pitch together.
        pose.popPose();
    }

    private static void part(PoseStack pose, VertexConsumer solid, BlockState state,
                             PartialModel model, int light) {
        final PoseStack copy = pose;
        CachedBuffers.partial(model, state).light(light).renderInto(copy, solid);
    }

    /** A part tinted with a colour scaled by a brightness factor, optionally without diffuse shading. */
    private static void tinted(PoseStack pose, VertexConsumer solid, BlockState state,
                               PartialModel model,
                               int light, int tone, float scale, boolean unshaded) {
        // Each channel is taken from the 0xRRGGBB tone and multiplied by scale, truncating. Alpha
        // is always 0xFF.
        final SuperByteBuffer part = CachedBuffers.partial(model, state).light(light)
                .color((int) (((tone >> 16) & 0xFF) * scale),
                       (int) (((tone >> 8) & 0xFF) * scale),
                       (int) ((tone & 0xFF) * scale), 0xFF);
        if (unshaded) part.disableDiffuse();
        part.renderInto(pose, solid);
    }

    private static void move(PoseStack pose, double xPx, double yPx, double zPx) {
        // Pixels to blocks: 16 px is one block, so 8 px is 0.5.
        pose.translate(xPx / 16.0, yPx / 16.0, zPx / 16.0);
    }

    /** Rotate about a pivot given in pixels. */
    private static void about(PoseStack pose, double xPx, double yPx, double zPx, Quaternionf rot) {
        move(pose, xPx, yPx, zPx);
        pose.mulPose(rot);
        move(pose, -xPx, -yPx, -zPx);
    }

    private static void about(PoseStack pose, double[] pivotPx, Quaternionf rot) {
        about(pose, pivotPx[0], pivotPx[1], pivotPx[2], rot);
    }
}
