/*
 * Draws the locker's moving parts and its light panels each frame from block-entity state. render
 * first turns the pose to the block's FACING, then nests a door transform that the door, the three
 * bolts, the dial and the display all inherit, so they swing and slide as one. Every part reads
 * LockerMotion at the same time value and direction, which keeps them in step. The display and
 * level pips are flat fullbright quads built by quad; the pips are drawn after the door transform
 * is popped, so they stay on the fixed body.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.block.LockerMotion;
import com.alsator.block.SecurityLockerBlock;
import com.alsator.blockentity.SecurityLockerBE;
import com.alsator.client.ModPartialModels;
import com.alsator.gui.security.SecurityTheme;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Renders the Security Locker's moving parts (door, bolts, dial) and its
 * display and level pips.
 */
@OnlyIn(Dist.CLIENT)
public class SecurityLockerRenderer implements BlockEntityRenderer<SecurityLockerBE> {

    /**
     * One model pixel in block units; every pixel constant is multiplied by it before it reaches
     * the pose or a vertex.
     */
    private static final float PX = 1 / 16f;

    /** Door hinge position, in model pixels. */
    private static final float PIN_X = 3.2f;
    private static final float PIN_Z = 7.7f;

    /**
     * Bolt centrelines in model pixels; each bolt is the same model shifted by its difference from
     * BOLT_AUTHORED_Y, so the offsets are -4, 0 and +4 pixels.
     */
    private static final float[] BOLT_Y = { 4f, 8f, 12f };
    /** The bolt model's authored centreline. */
    private static final float BOLT_AUTHORED_Y = 8f;

    /** Dial rotation centre, in model pixels. */
    private static final float DIAL_CX = 6f;
    private static final float DIAL_CY = 8f;

    /** Display quad bounds, in model pixels. */
    private static final float DISP_X0 = 9f;
    private static final float DISP_Y0 = 9.2f;
    private static final float DISP_X1 = 12f;
    private static final float DISP_Y1 = 11f;
    private static final float DISP_Z = 6.61f;

    /**
     * All pips share one x, width and height; PIP_Y holds each pip's bottom edge, so at most five
     * can light.
     */
    private static final float PIP_X = 2.1f, PIP_W = 0.8f, PIP_H = 0.9f;
    private static final float[] PIP_Y = { 4f, 6f, 8f, 10f, 12f };
    private static final float PIP_Z = 7.01f;

    private static final ResourceLocation GLOW =
        ResourceLocation.fromNamespaceAndPath("create_stats", "textures/block/security_locker_glow.png");
    /**
     * Light value given to every panel vertex, so the quads ignore the world light passed to
     * render.
     */
    private static final int FULLBRIGHT = 0x00F0_00F0;

    private static final int STANDBY = 0x521e18;   // powered, shut
    private static final int PASSED = 0x54e892;    // open
    private static final int DENIED = 0xff3a28;

    public SecurityLockerRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(SecurityLockerBE be, float partialTicks, PoseStack pose,
                       MultiBufferSource bufferSource, int light, int overlay) {
        BlockState state = be.getBlockState();
        if (!state.hasProperty(SecurityLockerBlock.FACING)) return;

        float t = be.motionTicks(partialTicks);
        boolean closing = be.lockingNow();
        // door() is used as an angle in degrees and lead() as a slide in pixels.
        float open = LockerMotion.door(t, closing);
        float sweep = LockerMotion.lead(t, closing);

        pose.pushPose();
        orient(pose, state.getValue(SecurityLockerBlock.FACING));

        // Door: swings about its hinge, then slides out by the lead offset.
        pose.pushPose();
        // Translating to the pin, rotating and translating back turns the door about a vertical
        // axis through the hinge, not the block corner.
        pose.translate(PIN_X * PX, 0, PIN_Z * PX);
        pose.mulPose(Axis.YP.rotationDegrees(-open));
        pose.translate(-PIN_X * PX, 0, -PIN_Z * PX);
        // This comes after the rotation in the stack, so the slide runs along the door's own
        // turned z axis.
        pose.translate(0, 0, sweep * PX);

        put(pose, bufferSource, state, ModPartialModels.LOCKER_DOOR, light);

        // The bolts sit inside the door transform, so they swing with it and add their own travel
        // along x.
        for (int i = 0; i < BOLT_Y.length; i++) {
            float out = LockerMotion.bolt(i, t, closing);
            pose.pushPose();
            pose.translate(out * PX, (BOLT_Y[i] - BOLT_AUTHORED_Y) * PX, 0);
            put(pose, bufferSource, state, ModPartialModels.LOCKER_BOLT, light);
            pose.popPose();
        }

        // Dial: the wheel and its spoke turn together about the dial centre.
        pose.pushPose();
        // This is the same pivot pattern as the door, about the z axis through the dial centre;
        // the dial angle is negated before use.
        pose.translate(DIAL_CX * PX, DIAL_CY * PX, 0);
        pose.mulPose(Axis.ZP.rotationDegrees(-LockerMotion.dial(t, closing)));
        pose.translate(-DIAL_CX * PX, -DIAL_CY * PX, 0);
        put(pose, bufferSource, state, ModPartialModels.LOCKER_DIAL, light);
        put(pose, bufferSource, state, ModPartialModels.LOCKER_SPOKE, light);
        pose.popPose();

        int solid = displayColour(be);
        // The display is skipped when unpowered, and it moves with the door because it is still
        // inside the door transform.
        if (solid >= 0) quad(pose, bufferSource, DISP_X0, DISP_Y0, DISP_X1, DISP_Y1, DISP_Z, solid);

        // Pops only the door transform; the facing turn from orient stays for the pips and is
        // undone by the final pop.
        pose.popPose();

        // Pips sit on the fixed enclosure, not the door: one lit per required level.
        int level = be.requiredLevel();
        // Nothing lights unless the locker is governed and powered; level 3 draws pips 0 to 2
        // (bottoms at 4, 6 and 8 pixels), 5 or more lights all five, and 0 or less lights none.
        boolean lit = be.governed() && be.hasPower();
        for (int i = 0; i < PIP_Y.length; i++) {
            if (!lit) break;
            if (i + 1 > level) continue;
            // All lit pips take the one ladder colour for the level, masked to its RGB bits
            // because quad writes its own alpha.
            quad(pose, bufferSource, PIP_X, PIP_Y[i], PIP_X + PIP_W, PIP_Y[i] + PIP_H,
                 PIP_Z, SecurityTheme.ladderInk(level) & 0x00FF_FFFF);
        }
        pose.popPose();
    }

    /**
     * Display colour: -1 (not drawn) when unpowered, blinking while being mined,
     * otherwise open or standby.
     */
    private static int displayColour(SecurityLockerBE be) {
        if (!be.hasPower()) return -1;
        if (be.beingMined()) {
            long time = be.getLevel() == null ? 0 : be.getLevel().getGameTime();
            // The colour switches every 5 game ticks: ticks 0 to 4 give DENIED and ticks 5 to 9
            // the other colour. With no level the time stays 0, so DENIED holds.
            return (time / 5 % 2 == 0) ? DENIED : 0x521208;
        }
        return be.isOpen() ? PASSED : STANDBY;
    }

    private static void orient(PoseStack pose, Direction facing) {
        // The turn pivots on the block centre so the model stays inside its block; NORTH and any
        // facing not listed keep the model as authored.
        pose.translate(0.5, 0.5, 0.5);
        switch (facing) {
            case SOUTH -> pose.mulPose(Axis.YP.rotationDegrees(180));
            case WEST -> pose.mulPose(Axis.YP.rotationDegrees(90));
            case EAST -> pose.mulPose(Axis.YP.rotationDegrees(270));
            default -> {}
        }
        pose.translate(-0.5, -0.5, -0.5);
    }

    private static void put(PoseStack pose, MultiBufferSource source, BlockState state,
                            PartialModel model, int light) {
        // The partial model is taken from the cache for this model and state, lit with the world
        // light and drawn into the solid layer.
        CachedBuffers.partial(model, state)
            .light(light)
            .renderInto(pose, source.getBuffer(RenderType.solid()));
    }

    /** One flat fullbright face on the panel plane, coordinates in model pixels. */
    private static void quad(PoseStack pose, MultiBufferSource source,
                             float x0, float y0, float x1, float y1, float z, int rgb) {
        VertexConsumer buf = source.getBuffer(RenderType.entityCutoutNoCull(GLOW));
        Matrix4f mat = pose.last().pose();
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // The UVs take the same pixel rectangle from the 16-pixel glow texture, with v flipped
        // because y grows upward; the display gets u 0.5625 to 0.75 and v 0.3125 to 0.425.
        float u0 = x0 / 16f, u1 = x1 / 16f;
        float v0 = (16f - y1) / 16f, v1 = (16f - y0) / 16f;
        float zz = z * PX;
        // Corners run top-left, bottom-left, bottom-right, top-right, which is counter-clockwise
        // seen from +z and matches the +z normal.
        vertex(buf, mat, x0 * PX, y1 * PX, zz, u0, v0, r, g, b);
        vertex(buf, mat, x0 * PX, y0 * PX, zz, u0, v1, r, g, b);
        vertex(buf, mat, x1 * PX, y0 * PX, zz, u1, v1, r, g, b);
        vertex(buf, mat, x1 * PX, y1 * PX, zz, u1, v0, r, g, b);
    }

    private static void vertex(VertexConsumer buf, Matrix4f mat,
                               float x, float y, float z, float u, float v, int r, int g, int b) {
        buf.addVertex(mat, x, y, z)
            .setColor(r, g, b, 255)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(FULLBRIGHT)
            .setNormal(0, 0, 1);
    }

    @Override
    public boolean shouldRenderOffScreen(SecurityLockerBE be) {
        return false;
    }

    @Override
    public int getViewDistance() {
        // Asks for 48 blocks, passed through the configured cap.
        return ModConfiguration.cappedViewDistance(48);
    }
}
