/*
 * Renders a placed cabinet in two passes: first the cables from each of its eight studs to every
 * linked block, in unrotated block space, then the cabinet mesh turned to match the block's
 * facing. Door angle and flag height are interpolated by partial tick, and the lamp mask comes
 * from the readout and the world game time. The render box grows to cover every cable end, and
 * off-screen rendering stays on so cables running into view are still drawn.
 */
package com.alsator.pducabinet.client;

import com.alsator.block.PduCabinetBlock;
import com.alsator.blockentity.PduCabinetBE;
import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.pducabinet.CabinetGeometry;
import com.alsator.pducabinet.CabinetReadout;
import com.alsator.renderer.PowerConnectorRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Draws the cabinet model and the cables attached to its studs. */
public final class CabinetRenderer implements BlockEntityRenderer<PduCabinetBE> {
    public CabinetRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(PduCabinetBE be, float partialTick, PoseStack pose,
            MultiBufferSource buffer, int light, int overlay) {
        int turn = PduCabinetBlock.turn(be.getBlockState().getValue(PduCabinetBlock.FACING));

        // Cables from each stud to its linked blocks.
        if (be.getLevel() != null && be.wiresOnStuds() > 0) {
            VertexConsumer cable = PowerConnectorRenderer.wireBuffer(buffer);
            BlockPos origin = be.getBlockPos();
            for (int stud = 0; stud < 8; stud++) {
                // Stud positions already account for the turn, since cables are drawn before the
                // mesh rotation is pushed.
                double[] tap = CabinetGeometry.stud(stud, turn);
                for (PowerDistributionUnitBE.StudLink link : be.studLinks(stud)) {
                    Vec3 attach = PowerConnectorRenderer.attachPoint(be.getLevel(), link.to(), origin);
                    // The far end is the target block's offset from this block plus its attach
                    // point within that block.
                    PowerConnectorRenderer.drawCable(cable, pose.last().pose(), be.getLevel(), origin,
                        link.to(), (float) tap[0], (float) tap[1], (float) tap[2],
                        (float) (link.to().getX() - origin.getX()) + (float) attach.x,
                        (float) (link.to().getY() - origin.getY()) + (float) attach.y,
                        (float) (link.to().getZ() - origin.getZ()) + (float) attach.z, light, link.tier());
                }
            }
        }

        pose.pushPose();
        pose.translate(0.5, 0.0, 0.5);
        // Rotates about the block centre; turn 1 gives -90 degrees around the vertical axis.
        pose.mulPose(Axis.YP.rotationDegrees(-90 * turn));
        pose.translate(-0.5, 0.0, -0.5);

        ResourceLocation panel = CabinetTextures.get(be, be.readout());
        CabinetMesh.draw(pose, buffer, light, overlay, panel, be.doorAngle(partialTick),
            be.flagHeight(partialTick),
            be.getLevel() == null ? 0 : blinking(be.readout(), be.getLevel().getGameTime()));
        pose.popPose();
    }

    /**
     * Mask of lamps that are dark this tick (port n <-> bit n): bit 9 is dark
     * for 15 of every 20 ticks, and lamps of tripped ports flash every 8 ticks.
     */
    static int blinking(CabinetReadout readout, long gameTime) {
        // Example: at game time 10, 10 mod 20 is at least 5 so bit 9 is set, and bit 3 of 10 is 1
        // so tripped ports are added too; at time 3 the mask is 0.
        int mask = Math.floorMod(gameTime, 20L) < 5L ? 0 : 512;
        if ((gameTime >> 3 & 1) == 0) {
            return mask;
        }
        for (int port = 0; port < readout.ports().size(); port++) {
            if (readout.ports().get(port).tripped()) {
                mask |= 1 << port; // tripped ports blink
            }
        }
        return mask;
    }

    @Override
    public boolean shouldRenderOffScreen(PduCabinetBE be) {
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(PduCabinetBE be) {
        // Starts from the block grown by 1.2 on each side and one more block upward, then unions
        // in a half-block-grown box around every linked block.
        AABB box = new AABB(be.getBlockPos()).inflate(1.2).expandTowards(0.0, 1.0, 0.0);
        for (int stud = 0; stud < 8; stud++) {
            for (PowerDistributionUnitBE.StudLink link : be.studLinks(stud)) {
                box = box.minmax(new AABB(link.to()).inflate(0.5)); // cable spans
            }
        }
        return box;
    }
}
