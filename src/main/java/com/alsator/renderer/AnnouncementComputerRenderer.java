/*
 * Draws the animated parts of an announcement computer block entity: a spinning rotor, a pilot
 * lamp whose light level follows a glow value, three bars scaled by signal levels, one lit
 * severity lens, and the cables to its linked blocks. render draws the cables first, using the
 * pose as it arrives. It then pushes one pose turned to the block's facing and runs the part
 * helpers inside it, and each helper isolates its own translate, rotate or scale. Every value is
 * read from the block entity each frame, interpolated by the partial tick wherever the getter
 * takes one.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.AnnouncementComputerBlock;
import com.alsator.blockentity.AnnouncementComputerBE;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.client.ModPartialModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Part-built Announcement Computer: rotor fan, pilot lamp, three
 * signal-level bars, the lens cluster's severity lights and the wires to
 * its links. Every dynamic part pivots about block-local px/16 coordinates.
 */
@OnlyIn(Dist.CLIENT)
public class AnnouncementComputerRenderer implements BlockEntityRenderer<AnnouncementComputerBE> {

    /**
     * Converts block-local pixels to block units for every constant below.
     */
    private static final float PX = 1f / 16f;

    // Pivots, block-local px.
    private static final float FAN_CX = 7.0f, FAN_CY = 15.5f, FAN_CZ = 11.5f;
    private static final float PILOT_CX = 13.3f, PILOT_CY = 15.3f, PILOT_CZ = 4.1f;
    private static final float[] BAR_XS = {3.5f, 5.0f, 6.5f};
    /**
     * The translate to this base happens before the scale, so bars grow upward from it.
     */
    private static final float BAR_BASE = 6.8f;     // bar bottom
    /**
     * Multiplied by a bar's level to give its y scale; a level of 1 stretches the unit bar by 4.
     */
    private static final float BAR_MAX = 4.0f;      // scale: y spans 0..4 px
    private static final float BAR_Z = 1.68f;
    private static final float LENS_CX = 13.8f;
    /**
     * Indexed by litLens: 0 is notice, 1 is warning and 2 is critical, each at its own height.
     */
    private static final float[] LENS_CYS = {3.95f, 2.8f, 1.65f}; // notice/warning/critical
    private static final float LENS_CZ = 0.5f;

    public AnnouncementComputerRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(AnnouncementComputerBE be, float pt, PoseStack poseStack,
            MultiBufferSource buffer, int light, int overlay) {
        BlockState state = be.getBlockState();
        // Skips any state whose block is not an AnnouncementComputerBlock, since FACING is read
        // from it below.
        if (!(state.getBlock() instanceof AnnouncementComputerBlock)) {
            return;
        }

        // Cables are world-anchored: served before the block transform.
        renderWires(be, poseStack, buffer, light);

        // The facing rotation applies only to the parts below; the cables are already drawn.
        poseStack.pushPose();
        applyFacing(poseStack, state.getValue(AnnouncementComputerBlock.FACING));

        renderFan(be, pt, poseStack, buffer, state, light);
        renderPilot(be, pt, poseStack, buffer, state);
        renderBars(be, pt, poseStack, buffer, state);
        renderLens(be, poseStack, buffer, state);

        poseStack.popPose();
    }

    /** Fan: spin the rotor about its hub. */
    private void renderFan(AnnouncementComputerBE be, float pt, PoseStack poseStack,
            MultiBufferSource buffer, BlockState state, int light) {
        poseStack.pushPose();
        poseStack.translate(FAN_CX * PX, FAN_CY * PX, FAN_CZ * PX);
        poseStack.mulPose(Axis.YP.rotationDegrees(be.fanAngle(pt)));
        draw(poseStack, buffer, state, light, ModPartialModels.PA_BRAIN_FAN);
        poseStack.popPose();
    }

    /** Pilot lamp: brightness follows the BE's glow. */
    private void renderPilot(AnnouncementComputerBE be, float pt, PoseStack poseStack,
            MultiBufferSource buffer, BlockState state) {
        poseStack.pushPose();
        poseStack.translate(PILOT_CX * PX, PILOT_CY * PX, PILOT_CZ * PX);
        // The pilot always uses its lit model; only its packed light changes with the glow.
        draw(poseStack, buffer, state, glowLight(be.pilotGlow(pt)),
                ModPartialModels.PA_BRAIN_PILOT_ON);
        poseStack.popPose();
    }

    /** Signal bars: vertical scale from the BE's levels; the model provides
     *  the unit bar. */
    private void renderBars(AnnouncementComputerBE be, float pt, PoseStack poseStack,
            MultiBufferSource buffer, BlockState state) {
        for (int i = 0; i < BAR_XS.length; i++) {
            float level = be.barLevel(i, pt);
            poseStack.pushPose();
            poseStack.translate(BAR_XS[i] * PX, BAR_BASE * PX, BAR_Z * PX);
            // Scales height only; for example, a level of 0.5 gives a y scale of 2, and a level of
            // 0 flattens the bar.
            poseStack.scale(1f, level * BAR_MAX, 1f);
            draw(poseStack, buffer, state, LightTexture.FULL_BRIGHT,
                    ModPartialModels.PA_BRAIN_BAR);
            poseStack.popPose();
        }
    }

    /** Severity lens: lights the lens the BE selects, if any. */
    private void renderLens(AnnouncementComputerBE be, PoseStack poseStack,
            MultiBufferSource buffer, BlockState state) {
        int idx = be.litLens();
        // Any out-of-range index, negative ones included, draws no lens; the check also keeps
        // LENS_CYS[idx] in bounds.
        if (idx < 0 || idx >= LENS_CYS.length) {
            return;
        }
        PartialModel lens = switch (idx) {
            case 0 -> ModPartialModels.PA_BRAIN_LENS_NOTICE;
            case 1 -> ModPartialModels.PA_BRAIN_LENS_WARNING;
            // Reached only for index 2, given the range check above.
            default -> ModPartialModels.PA_BRAIN_LENS_CRITICAL;
        };
        poseStack.pushPose();
        poseStack.translate(LENS_CX * PX, LENS_CYS[idx] * PX, LENS_CZ * PX);
        draw(poseStack, buffer, state, LightTexture.FULL_BRIGHT, lens);
        poseStack.popPose();
    }

    /** Block light follows the glow; sky light stays full. */
    private static int glowLight(float glow) {
        // Packs block light then sky light; for example, a glow of 0.5 gives block light 7
        // (truncated) with sky light 15.
        return LightTexture.pack((int) (glow * 15f), 15);
    }

    private static void draw(PoseStack poseStack, MultiBufferSource buffer,
            BlockState state, int light, PartialModel model) {
        CachedBuffers.partial(model, state)
                .light(light)
                .renderInto(poseStack, buffer.getBuffer(RenderType.solid()));
    }

    private static void applyFacing(PoseStack poseStack, Direction facing) {
        float yaw = switch (facing) {
            case SOUTH -> 180f;
            case WEST -> 270f;
            case EAST -> 90f;
            default -> 0f;
        };
        if (yaw == 0) {
            return;
        }
        // Rotates about the block centre by the negated yaw; NORTH, UP and DOWN skip this.
        poseStack.translate(0.5f, 0.5f, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
        poseStack.translate(-0.5f, -0.5f, -0.5f);
    }

    private static void renderWires(AnnouncementComputerBE be, PoseStack poseStack,
            MultiBufferSource buffer, int light) {
        if (be.links().isEmpty()) {
            return;
        }
        BlockPos pos = be.getBlockPos();
        VertexConsumer vc = PowerConnectorRenderer.wireBuffer(buffer);
        // Captured before render applies the facing, so the 0.5 centre and the link offsets are in
        // unrotated block space.
        Matrix4f pose = poseStack.last().pose();
        // Terminal at the block centre, running to each link's attach point.
        for (BlockPos link : be.links()) {
            if (!PowerConnectorRenderer.drawsSpan(be.getLevel(), pos, link)) {
                continue;
            }
            Vec3 mEnd = PowerConnectorRenderer.attachPoint(be.getLevel(), link, pos);
            // The local end is fixed at the block centre. The far end is the link's attach point
            // shifted by the link minus this position.
            PowerConnectorRenderer.drawCable(vc, pose, be.getLevel(), pos, link,
                    0.5f, 0.5f, 0.5f,
                    (float) (link.getX() - pos.getX() + mEnd.x),
                    (float) (link.getY() - pos.getY() + mEnd.y),
                    (float) (link.getZ() - pos.getZ() + mEnd.z),
                    light, be.tierOf(link));
        }
    }

    @Override
    public boolean shouldRenderOffScreen(AnnouncementComputerBE be) {
        // Keeps drawing while the block is off screen, so cables crossing the view still appear.
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(AnnouncementComputerBE be) {
        // The culling box spans this block and its links, via wireBounds.
        return PowerConnectorRenderer.wireBounds(be.getBlockPos(), be.links());
    }

    @Override
    public int getViewDistance() {
        // A base of 64 is widened by the wire range, then capped by the configuration.
        return ModConfiguration.cappedViewDistance(64 + PowerConnectorBE.wireRange());
    }
}
