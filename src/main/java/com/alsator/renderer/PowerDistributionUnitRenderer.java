/*
 * Renders a power distribution unit's front screen and the cables running from its top-face studs
 * to the nodes they feed. render first draws every stud cable in block-local space with the
 * unrotated pose. It then rotates about the block centre by the facing and pushes out to the face
 * plane to draw one textured quad. The quad's bounds match the texture manager's face rectangle,
 * so the texture it returns maps onto the face without scaling, and a null texture skips the
 * screen. getRenderBoundingBox and shouldRenderOffScreen keep the block drawn while only its
 * cables are on screen.
 */
package com.alsator.renderer;

import com.alsator.ModConfiguration;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.power.PduStuds;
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
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * <p>Draws the PDU face plus the <b>customer-node wires</b>: it reads the unit's
 * saved {@link  PowerDistributionUnitBE.StudLink} records and strings a {@link PowerConnectorRenderer
 * cable} from each linked stud's centre to the node it feeds.
 */
public class PowerDistributionUnitRenderer implements BlockEntityRenderer<PowerDistributionUnitBE> {

    /**
     * SCREEN_L, SCREEN_R, GLASS_B and SCREEN_T bound the drawn quad and equal U0, U1, V0 and V1 in
     * PowerDistributionUnitTextureManager, so one texel covers 1/256 of a block.
     */
    static final float SCREEN_L = -5 / 16f;
    static final float SCREEN_R = 5 / 16f;
    static final float GLASS_B = -2 / 16f;
    static final float SCREEN_B = -0.012499988f;
    static final float SCREEN_T = 6 / 16f;
    /**
     * Distance from the block centre to the screen plane along the rotated +Z; Z_FACE adds a
     * further small offset inside vertex.
     */
    private static final float SCREEN_OUT = 0.252f;
    private static final float Z_FACE = 0.005f;

    public PowerDistributionUnitRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(PowerDistributionUnitBE be, float partialTick, PoseStack ps, MultiBufferSource buffers, int light, int overlay) {
        // A state without FACING falls back to north rather than failing.
        Direction facing = be.getBlockState().hasProperty(HorizontalDirectionalBlock.FACING)
                ? be.getBlockState().getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;

        // Drawn before the push so the cables use block-local coordinates that do not turn with
        // the facing; stud positions take the facing into account through PduStuds.boxOf instead.
        drawStudWires(be, facing, ps, buffers, light);

        ps.pushPose();
        ps.translate(0.5f, 0.5f, 0.5f);
        ps.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        ps.translate(0f, 0f, SCREEN_OUT);
        ResourceLocation texture = PowerDistributionUnitTextureManager.getOrUpdateTexture(be);
        // Pops before returning so the pose stack stays balanced when no texture could be made.
        if (texture == null) { ps.popPose(); return; }
        VertexConsumer vc = Buffers.live(buffers, RenderType.entityCutoutNoCull(texture));
        Matrix4f m = ps.last().pose();
        // A fixed light value is used in place of the light argument, so screen brightness does
        // not follow world lighting; corners run top-left, bottom-left, bottom-right, top-right
        // with v growing downward.
        vertex(vc, m, SCREEN_L, SCREEN_T, 0f, 0f, 15728880);
        vertex(vc, m, SCREEN_L, GLASS_B, 0f, 1f, 15728880);
        vertex(vc, m, SCREEN_R, GLASS_B, 1f, 1f, 15728880);
        vertex(vc, m, SCREEN_R, SCREEN_T, 1f, 0f, 15728880);
        ps.popPose();
    }

    /** Draws one customer-node cable per live link, anchored to its stud on the top face. */
    private static void drawStudWires(PowerDistributionUnitBE be, Direction facing, PoseStack ps,
                                      MultiBufferSource buffers, int light) {
        // A level is needed to look up each target's block state; zero wires skips all work.
        if (be.wiresOnStuds() <= 0 || be.getLevel() == null) return;
        VertexConsumer vc = PowerConnectorRenderer.wireBuffer(buffers);
        Matrix4f m = ps.last().pose();
        BlockPos origin = be.getBlockPos();
        for (int s = 0; s < 8; s++) {
            List<PowerDistributionUnitBE.StudLink> links = be.studLinks(s);
            if (links.isEmpty()) continue;
            double[] box = PduStuds.boxOf(facing, s);
            // The stud centre is the midpoint of the box's x extent (indices 0 and 2) and z extent
            // (indices 1 and 3), as returned for this facing.
            float sx = (float) ((box[0] + box[2]) * 0.5);
            float sz = (float) ((box[1] + box[3]) * 0.5);
            float sy = (float) PduStuds.topY();
            for (PowerDistributionUnitBE.StudLink link : links) {
                // The end point is the target position relative to this block plus its attach
                // point; for a target at origin + (3, 0, -2) with anchor (0.5, 0.8, 0.5) the cable
                // ends at (3.5, 0.8, -1.5).
                Vec3 anchor = PowerConnectorRenderer.attachPoint(be.getLevel().getBlockState(link.to()));
                PowerConnectorRenderer.drawCable(vc, m, be.getLevel(), origin, link.to(), sx, sy, sz,
                        (float) (link.to().getX() - origin.getX() + anchor.x),
                        (float) (link.to().getY() - origin.getY() + anchor.y),
                        (float) (link.to().getZ() - origin.getZ() + anchor.z), light, link.tier());
            }
        }
    }

    /**
     * Cables can reach far outside the block, so it is drawn even when the block itself is off
     * screen.
     */
    @Override
    public boolean shouldRenderOffScreen(PowerDistributionUnitBE be) { return true; }

    @Override
    public AABB getRenderBoundingBox(PowerDistributionUnitBE be) {
        // The box grows to take in every linked target, so frustum culling keeps a cable whose far
        // end is visible.
        PowerConnectorRenderer.WireBounds wire = new PowerConnectorRenderer.WireBounds(be.getBlockPos());
        for (int s = 0; s < 8; s++) {
            for (PowerDistributionUnitBE.StudLink link : be.studLinks(s)) wire.include(link.to());
        }
        return wire.build();
    }

    /** Base distance of 64 plus the wire range, capped by the config. */
    @Override
    public int getViewDistance() {
        // If wireRange returns 32, the requested distance is 96 before the config cap.
        return ModConfiguration.cappedViewDistance(64 + PowerConnectorBE.wireRange());
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, float x, float y, float u, float v, int light) {
        // White vertex colour leaves the texture unchanged; the +Z normal points out of the face
        // in the rotated frame.
        vc.addVertex(m, x, y, Z_FACE).setColor(255, 255, 255, 255).setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0f, 0f, 1f);
    }
}
