/*
 * Draws a motorised stage light as a stack of transformed part models with a light beam. Each
 * frame the block entity's target pan and tilt are eased by a critically damped spring using
 * wall-clock frame time. The eased values are written back into the entity's client fields, so the
 * next frame continues from them. The eased beam direction is split into a yaw for the yoke and a
 * pitch for the head. The lens and beam are drawn in the head's frame, so the beam follows the
 * head. Beam length comes from a block raycast whose result is kept on the entity and refreshed at
 * most every 120 ms.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.StageLightBlock;
import com.alsator.blockentity.StageLightBE;
import com.alsator.blockentity.StageLightMk2BE;
import com.alsator.client.ModPartialModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
public class StageLightRenderer implements BlockEntityRenderer<StageLightBE> {

    /** Client smoothing time for pan/tilt. */
    private static final float SMOOTH_TIME = 0.3f;

    /**
     * The head pitches about the X axis through this height.
     */
    private static final float HUB_Y = 0.625f;            // tilt pivot height (block units)
    private static final int BEAM_SEGMENTS = 18;          // circle tessellation
    /**
     * The beam's base height in the head frame for the first model; the next constant is the same
     * for Mk2.
     */
    private static final float LENS_Y  = 0.7875f;
    private static final float MK2_LENS_Y = 0.84375f;

    /** Degrees the base cog turns per unit of smoothed pan. */
    private static final float COG_RATIO = 3.0f;

    public StageLightRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(StageLightBE be, float partialTick, PoseStack ps,
            MultiBufferSource buffer, int combinedLight, int combinedOverlay) {
        BlockState blockState = be.getBlockState();
        if (!(blockState.getBlock() instanceof StageLightBlock)) return;
        Direction facing = blockState.getValue(StageLightBlock.FACING);
        float tPan = be.getPan();
        float tTilt = be.getTilt();

        // First-seen handling: snap to target immediately
        long nowNs = System.nanoTime();
        // On the first frame seen, the client angles snap to the target with zero velocity, so the
        // head does not swing in from zero.
        if (!be.clientAnimInit) {
            be.clientPan = tPan;
            be.clientTilt = tTilt;
            be.clientPanVel = 0f;
            be.clientTiltVel = 0f;
            be.clientAnimInit = true;
        }
        float dt = (nowNs - be.clientLastNanos) / 1_000_000_000f;
        be.clientLastNanos = nowNs;
        // Any gap, such as a pause or a stale timestamp, is capped at 0.1 s so the spring cannot
        // overshoot; a negative delta becomes 0.
        dt = Mth.clamp(dt, 0f, 0.1f);

        // Client smoothing approaches the target rotation, both axes
        float[] panOut = smoothDamp(be.clientPan, tPan, be.clientPanVel, SMOOTH_TIME, dt);
        // Both value and velocity must be written back, or the spring restarts from rest every
        // frame.
        be.clientPan = panOut[0]; be.clientPanVel = panOut[1];
        float[] tiltOut = smoothDamp(be.clientTilt, tTilt, be.clientTiltVel, SMOOTH_TIME, dt);
        be.clientTilt = tiltOut[0]; be.clientTiltVel = tiltOut[1];

        // Beam direction in the "up" frame, split into yaw and pitch
        Vector3f dirUp = StageLightBE.rotateFacingToUpFrame(facing,
            StageLightBE.computeBeamDirection(facing, be.clientPan, be.clientTilt));
        // Pitch is the angle from the up axis; a horizontal beam (y = 0) gives 90 degrees. The
        // clamp keeps acos defined when rounding pushes y just past ±1.
        float pitchDeg = (float) Math.toDegrees(Math.acos(Mth.clamp(dirUp.y, -1f, 1f)));
        // atan2(x, z) measures yaw from +Z toward +X, so a beam along +X gives 90 degrees.
        float yawDeg = (float) Math.toDegrees(Math.atan2(dirUp.x, dirUp.z));

        ps.pushPose();

        ps.translate(0.5, 0.5, 0.5);
        // Everything after this is modelled as if the light faces up, turned about the block
        // centre.
        applyFacingRotation(ps, facing);
        ps.translate(-0.5, -0.5, -0.5);

        boolean mk2 = be instanceof StageLightMk2BE;
        PartialModel basePm = mk2 ? ModPartialModels.STAGE_LIGHT_MK2_BASE : ModPartialModels.STAGE_LIGHT_BASE;
        PartialModel yokePm = mk2 ? ModPartialModels.STAGE_LIGHT_MK2_YOKE : ModPartialModels.STAGE_LIGHT_YOKE;
        PartialModel headPm = mk2 ? ModPartialModels.STAGE_LIGHT_MK2_HEAD : ModPartialModels.STAGE_LIGHT_HEAD;
        PartialModel lensPm = mk2 ? ModPartialModels.STAGE_LIGHT_MK2_HEAD_LENS : ModPartialModels.STAGE_LIGHT_HEAD_LENS;

        // Static base
        renderPart(basePm, blockState, ps, buffer, combinedLight);

        // Base cog, turning with the smoothed pan
        ps.pushPose();
        ps.translate(0.5, 0.0, 0.5);
        // The cog turns with the eased pan itself, not with the derived yaw; for example a pan of
        // 30 turns it 90 degrees. The push and pop keep this rotation out of the yoke.
        ps.mulPose(Axis.YP.rotationDegrees(be.clientPan * COG_RATIO));
        ps.translate(-0.5, 0.0, -0.5);
        renderPart(mk2 ? ModPartialModels.STAGE_LIGHT_MK2_COG
            : ModPartialModels.STAGE_LIGHT_COG, blockState, ps, buffer, combinedLight);
        ps.popPose();

        ps.translate(0.5, 0.0, 0.5);
        // Applied without a push, so the head, lens and beam inherit the yaw.
        ps.mulPose(Axis.YP.rotationDegrees(yawDeg));
        ps.translate(-0.5, 0.0, -0.5);
        renderPart(yokePm, blockState, ps, buffer, combinedLight);

        ps.translate(0.5, HUB_Y, 0.5);
        // Head, lens and beam also inherit this pitch about the hub.
        ps.mulPose(Axis.XP.rotationDegrees(pitchDeg));
        ps.translate(-0.5, -HUB_Y, -0.5);
        renderPart(headPm, blockState, ps, buffer, combinedLight);

        Level level = be.getLevel();
        // Without a level the effects are evaluated at game time 0.
        long gameTime = level != null ? level.getGameTime() : 0L;
        float effectBrightness = StageLightBE.effectBrightnessFactor(
            be.getEffect(), be.getEffectSpeed(), gameTime, partialTick);
        int effectTint = StageLightBE.effectTint(
            be.getEffect(), be.getEffectSpeed(), be.getTint(), gameTime, partialTick);

        // Lit lens is full-bright; the lens always takes the effect tint
        int lensLight = be.isLit() && effectBrightness > 0f ? 0xF000F0 : combinedLight;
        renderLens(lensPm, blockState, ps, buffer, lensLight, effectTint);

        if (be.isLit() && effectBrightness > 0f)
            renderBeam(be, facing, ps, buffer, effectBrightness, effectTint);

        ps.popPose();
    }

    private static void renderPart(PartialModel pm, BlockState blockState,
            PoseStack ps, MultiBufferSource buffer, int combinedLight) {
        CachedBuffers.partial(pm, blockState).light(combinedLight)
            .renderInto(ps, buffer.getBuffer(RenderType.solid()));
    }

    private static void renderLens(PartialModel pm, BlockState blockState,
            PoseStack ps, MultiBufferSource buffer, int combinedLight, int tintRGB) {
        // Unpacks a 0xRRGGBB tint; for example 0xFF8000 gives 255, 128, 0 at full alpha.
        CachedBuffers.partial(pm, blockState).light(combinedLight)
            .color((tintRGB >> 16) & 0xFF, (tintRGB >> 8) & 0xFF, tintRGB & 0xFF, 255)
            .renderInto(ps, buffer.getBuffer(RenderType.solid()));
    }

    private static void renderBeam(StageLightBE be, Direction facing,
            PoseStack ps, MultiBufferSource buffer, float effectBrightness, int tintRGB) {
        if (!be.isBeamVisible()) return;
        Level level = be.getLevel();
        Minecraft mc = Minecraft.getInstance();
        // The player is needed as the raycast's context entity.
        if (level == null || mc.player == null) return;

        Vector3f dirVec = StageLightBE.computeBeamDirection(facing, be.clientPan, be.clientTilt);
        Vec3 dir = new Vec3(dirVec.x, dirVec.y, dirVec.z);
        // Guards normalize against a zero direction.
        if (dir.lengthSqr() < 1e-6) return;
        dir = dir.normalize();

        // The ray starts 0.6 blocks out from the block centre along the beam.
        Vec3 start = Vec3.atCenterOf(be.getBlockPos()).add(dir.scale(0.6));
        int maxRange = be.getRange();

        // Clip result is cached and refreshed every 120 ms
        long nowNs = System.nanoTime();
        // The clip result is shared through fields on the entity; every frame in between reuses
        // the last blocked flag and length.
        if (nowNs - be.clientBeamClipNanos > 120_000_000L) {
            be.clientBeamClipNanos = nowNs;
            Vec3 end = start.add(dir.scale(maxRange));
            BlockHitResult hit = level.clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
            be.clientBeamBlocked = hit.getType() == HitResult.Type.BLOCK;
            // Adding 0.6 back measures from the block centre. For example a hit 4 blocks from the
            // start gives length 4.6; an unblocked beam takes the full range.
            be.clientBeamLen = be.clientBeamBlocked
                ? (float) hit.getLocation().distanceTo(start) + 0.6f
                : maxRange;
        }
        boolean blocked = be.clientBeamBlocked;
        float length = be.clientBeamLen;
        if (length < 0.2f) return;

        float r = ((tintRGB >> 16) & 0xFF) / 255f;
        float g = ((tintRGB >> 8) & 0xFF) / 255f;
        float b = (tintRGB & 0xFF) / 255f;

        // Beam: translucent cone shells from the lens to the hit point or the
        // full range, widening with focus up to the beam width.
        float scaled = Mth.clamp(be.getBrightness() / 15f, 0.15f, 1f) * effectBrightness;
        // Width grows with length times focus, capped at the beam width; for example length 13 and
        // focus 2 give 1 + 26/26 = 2.
        float bw = Math.min(1f + length * be.getFocus() / 26f, be.getBeamWidth());

        float lensY = be instanceof StageLightMk2BE ? MK2_LENS_Y : LENS_Y;
        Matrix4f pose = ps.last().pose();
        VertexConsumer vc = buffer.getBuffer(RenderType.lightning());
        // Heights are along the head's local Y, which the yaw and pitch above point along the
        // beam.
        float y0 = lensY, y1 = lensY + length;
        if (be.isVolumetric()) {
            // Volumetric: three nested shells.
            coneShell(vc, pose, 0.14f, bw * 1.08f, y0, y1, r, g, b, 0.055f * scaled, 0f);
            coneShell(vc, pose, 0.11f, bw * 0.78f, y0, y1, r, g, b, 0.055f * scaled, 0f);
            coneShell(vc, pose, 0.07f, bw * 0.48f, y0, y1, r, g, b,
                0.065f * scaled, 0f);
        } else {
            coneShell(vc, pose, 0.12f, bw, y0, y1, r, g, b, 0.09f * scaled, 0f);
            coneShell(vc, pose, 0.06f, bw * 0.55f, y0, y1, r, g, b,
                0.15f * scaled, 0f);
        }

        // When the ray hit a block, a disc of the beam's full width is laid at the far end.
        if (blocked) splashDisc(vc, pose, bw, y1, r, g, b,
            (be.isVolumetric() ? 0.22f : 0.3f) * scaled);
    }

    /** Appends a cone shell from innerR at y0 to outerR at y1, alpha going from aIn to aOut. */
    private static void coneShell(VertexConsumer vc, Matrix4f pose,
            float innerR, float outerR, float y0, float y1,
            float r, float g, float b, float aIn, float aOut) {
        for (int i = 0; i < BEAM_SEGMENTS; i++) {
            // With 18 segments each slice spans 20 degrees around the local Y axis through the
            // block centre at x = z = 0.5.
            double a0 = (double) i / BEAM_SEGMENTS * Math.PI * 2;
            double a1 = (double) (i + 1) / BEAM_SEGMENTS * Math.PI * 2;
            float cx0 = (float) Math.cos(a0), cz0 = (float) Math.sin(a0);
            float cx1 = (float) Math.cos(a1), cz1 = (float) Math.sin(a1);
            float in0x = 0.5f + innerR * cx0, in0z = 0.5f + innerR * cz0;
            float in1x = 0.5f + innerR * cx1, in1z = 0.5f + innerR * cz1;
            float out0x = 0.5f + outerR * cx0, out0z = 0.5f + outerR * cz0;
            float out1x = 0.5f + outerR * cx1, out1z = 0.5f + outerR * cz1;
            // Quad: inner0 -> outer0 -> outer1 -> inner1
            vertex(vc, pose, in0x, y0, in0z, r, g, b, aIn);
            // The outer edge sits at the far height y1, so each shell widens from innerR to outerR
            // along the beam.
            vertex(vc, pose, out0x, y1, out0z, r, g, b, aOut);
            vertex(vc, pose, out1x, y1, out1z, r, g, b, aOut);
            vertex(vc, pose, in1x, y0, in1z, r, g, b, aIn);
        }
    }

    /** Flat disc at height y, at full alpha in the centre and fading out to the rim. */
    private static void splashDisc(VertexConsumer vc, Matrix4f pose, float radius, float y,
            float r, float g, float b, float alpha) {
        for (int i = 0; i < BEAM_SEGMENTS; i++) {
            double a0 = (double) i / BEAM_SEGMENTS * Math.PI * 2;
            double a1 = (double) (i + 1) / BEAM_SEGMENTS * Math.PI * 2;
            float x0 = 0.5f + radius * (float) Math.cos(a0), z0 = 0.5f + radius * (float) Math.sin(a0);
            float x1 = 0.5f + radius * (float) Math.cos(a1), z1 = 0.5f + radius * (float) Math.sin(a1);
            // Each quad repeats the centre vertex, which makes it a triangle from the centre to
            // two rim points.
            vertex(vc, pose, 0.5f, y, 0.5f, r, g, b, alpha);
            vertex(vc, pose, x0, y, z0, r, g, b, 0f);
            vertex(vc, pose, x1, y, z1, r, g, b, 0f);
            vertex(vc, pose, 0.5f, y, 0.5f, r, g, b, alpha);
        }
    }

    private static void vertex(VertexConsumer vc, Matrix4f pose,
            float x, float y, float z, float r, float g, float b, float a) {
        vc.addVertex(pose, x, y, z).setColor(r, g, b, a);
    }

    /** SmoothDamp (critically damped spring); returns {new value, new velocity}. */
    private static float[] smoothDamp(float current, float target, float currentVelocity,
            float smoothTime, float dt) {
        // With smoothTime 0.3, omega is about 6.67; the max keeps a zero smooth time from dividing
        // by zero.
        float omega = 2f / Math.max(0.0001f, smoothTime);
        float x = omega * dt;
        // The cubic denominator approximates e^x, so exp approximates e^(-x); for example dt 1/60
        // gives x ≈ 0.111 and exp ≈ 0.895.
        float exp = 1f / (1f + x + 0.48f * x * x + 0.235f * x * x * x);
        float change = current - target;
        // This is a velocity step: when already at the target with no velocity, both the change
        // and this step are 0, so the value stays at the target with velocity 0.
        float temp = (currentVelocity + omega * change) * dt;
        float newVel = (currentVelocity - omega * temp) * exp;
        // The value is taken relative to the target and decays toward it by exp each step.
        float out = target + (change + temp) * exp;
        return new float[]{ out, newVel };
    }

    /** Rotates the canonical up-frame model to the four facings & top/bottom. */
    private static void applyFacingRotation(PoseStack ps, Direction facing) {
        // All six directions are handled; UP keeps the model as built.
        switch (facing) {
            case UP -> {
                // 默认朝向,不旋转
            }
            case DOWN -> ps.mulPose(Axis.XP.rotationDegrees(180));
            case NORTH -> ps.mulPose(Axis.XP.rotationDegrees(-90));
            case SOUTH -> ps.mulPose(Axis.XP.rotationDegrees(90));
            case WEST -> ps.mulPose(Axis.ZP.rotationDegrees(90));
            case EAST -> ps.mulPose(Axis.ZP.rotationDegrees(-90));
        }
    }

    @Override
    public AABB getRenderBoundingBox(StageLightBE be) {
        // Grown by the beam range, and at least one block, on every side, so the light is not
        // culled while its beam is on screen.
        return new AABB(be.getBlockPos()).inflate(Math.max(1.0, be.getRange()));
    }

    public int getViewDistance() { return ModConfiguration.cappedViewDistance(96); }
}
