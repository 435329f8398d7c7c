/*
 * Renders a Battery Controller each frame in two stages. First, for every one of six ports, it
 * draws a cable from the port's top centre to each linked block's attach point;
 * PowerConnectorRenderer supplies the buffer, attach point and cable drawing. Then, if
 * BatteryControllerTextureManager returns a texture, a full-bright quad carrying it is placed just
 * in front of the screen on the block's facing side. The bounding box and view distance are
 * widened to reach linked blocks, so cables are not culled with the controller.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.blockentity.BatteryControllerBE;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.power.BatteryControllerPorts;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Block entity renderer for the Battery Controller: paints the texture from
 * {@link BatteryControllerTextureManager} on a screen quad at the front of the block, and draws
 * a tiered cable from each port to every block linked to it, using {@link PowerConnectorRenderer}.
 */
public class BatteryControllerRenderer implements BlockEntityRenderer<BatteryControllerBE> {

    // Screen quad bounds, relative to the block centre.
    static final float SCREEN_L = -6 / 16f, SCREEN_R = 6 / 16f;
    static final float SCREEN_B = -4 / 16f, SCREEN_T = 5 / 16f;
    /** Distance from the block centre to the screen plane, towards the front. */
    private static final float SCREEN_OUT = 0.3145f;

    /** Extra offset of the quad vertices in front of the screen plane. */
    private static final float Z_FACE = 0.005f;

    public BatteryControllerRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public boolean shouldRenderOffScreen(BatteryControllerBE blockEntity) {
        // Cables reach beyond this block, so keep rendering when the block itself is off screen.
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(BatteryControllerBE be) {
        // Union of the controller and every linked block, so cables aren't culled with the block.
        PowerConnectorRenderer.WireBounds bounds = new PowerConnectorRenderer.WireBounds(be.getBlockPos());
        // Ports are indexed 0 to 5, each with its own list of links.
        for (int port = 0; port < 6; port++)
            for (BatteryControllerBE.PortLink link : be.links(port))
                bounds.include(link.to());
        return bounds.build();
    }

    @Override
    public int getViewDistance() {
        // Adds the wire range to a 64-block base, so a cable reaching full range stays drawn at
        // that distance, then applies the configured cap.
        return ModConfiguration.cappedViewDistance(64 + PowerConnectorBE.wireRange());
    }

    @Override
    public void render(BatteryControllerBE be, float partialTick, PoseStack ms, MultiBufferSource buffer,
                       int light, int overlay) {
        // Falls back to NORTH when the state lacks FACING.
        Direction facing = be.getBlockState().hasProperty(HorizontalDirectionalBlock.FACING)
                ? be.getBlockState().getValue(HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;

        drawPortWires(be, facing, ms, buffer, light);

        // Without a texture the model's own screen stays visible; the cables are already drawn.
        ResourceLocation texture = BatteryControllerTextureManager.getOrUpdateTexture(be);
        if (texture == null) return;

        ms.pushPose();
        // After centring, the rotation by minus the facing's Y rotation turns local +Z toward the
        // front. For NORTH, toYRot is 180, so the screen plane ends up at z = 0.5 - 0.3145 =
        // 0.1855.
        ms.translate(0.5f, 0.5f, 0.5f);
        ms.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        ms.translate(0, 0, SCREEN_OUT);

        // The screen is drawn at full brightness.
        var consumer = Buffers.live(buffer, RenderType.entityCutoutNoCull(texture));
        Matrix4f pose = ms.last().pose();
        // Vertices go top-left, bottom-left, bottom-right, top-right, with v growing downward, so
        // the texture appears upright.
        vertex(consumer, pose, SCREEN_L, SCREEN_T, 0, 0, 15728880);
        vertex(consumer, pose, SCREEN_L, SCREEN_B, 0, 1, 15728880);
        vertex(consumer, pose, SCREEN_R, SCREEN_B, 1, 1, 15728880);
        vertex(consumer, pose, SCREEN_R, SCREEN_T, 1, 0, 15728880);

        ms.popPose();
    }

    private static void drawPortWires(BatteryControllerBE be, Direction facing, PoseStack ms,
                                      MultiBufferSource buffer, int light) {
        Level level = be.getLevel();
        // A level is needed to look up the linked blocks' states.
        if (level == null) return;
        VertexConsumer wire = null;
        Matrix4f pose = ms.last().pose();
        BlockPos pos = be.getBlockPos();
        for (int port = 0; port < 6; port++) {
            List<BatteryControllerBE.PortLink> links = be.links(port);
            if (links.isEmpty()) continue;
            // The wire buffer is fetched only once a port actually has links.
            if (wire == null) wire = PowerConnectorRenderer.wireBuffer(buffer);
            double[] box = BatteryControllerPorts.boxOf(facing, port);
            // The box is read as [minX, minZ, maxX, maxZ], so its midpoint is the port centre; for
            // example, [0.1, 0.2, 0.3, 0.4] gives x 0.2 and z 0.3.
            float portX = (float) ((box[0] + box[2]) * 0.5), portZ = (float) ((box[1] + box[3]) * 0.5);
            float portY = (float) BatteryControllerPorts.topY();
            for (BatteryControllerBE.PortLink link : links) {
                BlockState linked = level.getBlockState(link.to());
                Vec3 attach = PowerConnectorRenderer.attachPoint(linked);
                // Both ends are in this block's local space: the linked block's offset plus its
                // attach point. For example, a link at pos + (3, 0, -2) with attach (0.5, 0.5,
                // 0.5) ends at (3.5, 0.5, -1.5).
                PowerConnectorRenderer.drawCable(wire, pose, level, pos, link.to(),
                        portX, portY, portZ,
                        (float) (link.to().getX() - pos.getX() + attach.x),
                        (float) (link.to().getY() - pos.getY() + attach.y),
                        (float) (link.to().getZ() - pos.getZ() + attach.z),
                        light, link.tier());
            }
        }
    }

    /**
     * Every vertex sits at Z_FACE on local z, is white so the texture colours pass through
     * unchanged, and has its normal along +Z, which faces the front after the rotation in render.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f pose, float x, float y, float u, float v, int light) {
        consumer.addVertex(pose, x, y, Z_FACE)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0, 0, 1);
    }
}
