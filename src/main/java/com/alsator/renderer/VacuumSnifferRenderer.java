/*
 * Draws the sniffer block entity each frame from VacuumMesh geometry on the shared parts atlas.
 * render reorients the model for the block's facing and scales to pixels, then nests poses: a yaw
 * pose for bearing, yoke and hose, and inside it a pitch pose for head, nozzle and status lamp.
 * The hose is drawn in yaw space, so its head end is rotated by the pitch in code to stay
 * attached. Stored stacks and their glass disc come after the yaw pose is popped and do not turn
 * with the head.
 */
package com.alsator.renderer;

import static com.alsator.renderer.VacuumMesh.WHITE;

import com.alsator.blockentity.VacuumSnifferBE;
import com.alsator.renderer.VacuumMesh.Tile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Renders the sniffer: a yawing bearing with a pitching head and nozzle,
 * a status lamp, a hose down to the base, and the stored items turning
 * behind a glass disc. All geometry is atlas-textured model pixels.
 */
public class VacuumSnifferRenderer implements BlockEntityRenderer<VacuumSnifferBE> {
    // Yaw centre and pitch axle height, in model pixels.
    private static final double CX = 8.0, CZ = 8.5, PY = 10.0;

    /**
     * The provider context is unused; the renderer holds no state.
     */
    public VacuumSnifferRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    /**
     * The model is built pointing up. X by -90 turns model +Y into -Z (north), then a Y turn
     * swings that to south, west or east; UP needs no rotation. Rotations happen about the block
     * centre.
     */
    public static void mount(PoseStack pose, Direction facing) {
        pose.translate(0.5, 0.5, 0.5);
        switch (facing) {
            case DOWN -> pose.mulPose(Axis.XP.rotationDegrees(180));
            case NORTH -> pose.mulPose(Axis.XP.rotationDegrees(-90));
            case SOUTH -> {
                pose.mulPose(Axis.YP.rotationDegrees(180));
                pose.mulPose(Axis.XP.rotationDegrees(-90));
            }
            case WEST -> {
                pose.mulPose(Axis.YP.rotationDegrees(90));
                pose.mulPose(Axis.XP.rotationDegrees(-90));
            }
            case EAST -> {
                pose.mulPose(Axis.YP.rotationDegrees(-90));
                pose.mulPose(Axis.XP.rotationDegrees(-90));
            }
            default -> { }
        }
        pose.translate(-0.5, -0.5, -0.5);
    }

    @Override
    public void render(VacuumSnifferBE be, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int light, int overlay) {
        VacuumSnifferBE.State state = be.state();
        poseStack.pushPose();
        mount(poseStack, be.facing());
        // From here one unit is one pixel, matching VacuumMesh.
        poseStack.scale(1f / 16f, 1f / 16f, 1f / 16f);
        var parts = VacuumCollectorRenderer.PARTS;
        VertexConsumer body = bufferSource.getBuffer(RenderType.entityCutoutNoCull(parts));

        // Angles are advanced by velocity times partialTick rather than blended from a previous
        // value; pitch is clamped after that.
        float yaw = be.yaw + be.yawVel * partialTick;
        float pitch = Mth.clamp(be.pitch + be.pitchVel * partialTick, -80f, 85f);

        poseStack.pushPose();
        // Moves the vertical line through (CX, CZ) to the origin so the yaw turns about it.
        poseStack.translate(CX, 0, CZ);
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
        poseStack.translate(-CX, 0, -CZ);

        // Yaw bearing.
        VacuumMesh.prism(body, poseStack.last(), 'y', CX, CZ, 4.25, 6.75, 7.5, 16,
                Tile.IRON_DARK, Tile.IRON_DARK, false, true, 0, 0, WHITE, light, overlay);
        // Pitch yoke arms with hazard bands.
        for (double sx : new double[] { 3.25, 11.25 }) {
            // Arms span 3.25 to 4.75 and 11.25 to 12.75 on x, bracketing the 4.75 to 11.25 head
            // exactly.
            VacuumMesh.box(body, poseStack.last(), sx, 7.5, 7.25, sx + 1.5, 11.25, 9.75, Tile.YELLOW, light, overlay);
            // The band is 0.01 larger than the arm on x and z, so it draws over the yellow instead
            // of flickering with it.
            VacuumMesh.box(body, poseStack.last(), sx - 0.01, 7.9, 7.24, sx + 1.51, 8.6, 9.76, Tile.HAZARD, light, overlay);
        }
        for (double sx : new double[] { 3.0, 12.75 }) { // axle caps on the outside of the yoke
            // Thin brass discs at 3.0 to 3.25 and 12.75 to 13.0 sit flush on the arms' outer
            // faces, centred on the axle at (CZ, PY).
            VacuumMesh.prism(body, poseStack.last(), 'x', CZ, PY, 0.9, sx, sx + 0.25, 8, Tile.BRASS_PLATE,
                    Tile.BRASS_PLATE, true, true, 0, 0, WHITE, light, overlay);
        }

        // Head, pitched about the axle.
        poseStack.pushPose();
        poseStack.translate(0, PY, CZ);
        poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
        poseStack.translate(0, -PY, -CZ);
        VacuumMesh.box(body, poseStack.last(), 4.75, 8.25, 8, 11.25, 11.75, 12.0, Tile.YELLOW, light, overlay);
        VacuumMesh.box(body, poseStack.last(), 5.25, 11.75, 8.5, 10.75, 12.0, 11.5, Tile.YELLOW_DARK, light, overlay);
        for (int r = 0; r < 3; r++) { // intake slits on the front face
            double ry = 9.0 + r * 0.9;
            VacuumMesh.box(body, poseStack.last(), 6.0, ry, 12.0, 10.0, ry + 0.4, 12.05, Tile.MOUTH, light, overlay);
        }

        // Stepped nozzle: a rubber sleeve, then three steel rings.
        VacuumMesh.prism(body, poseStack.last(), 'z', CX, PY, 1.5, 4.5, 8.0, 16,
                Tile.RUBBER, null, false, false, 0, 0, WHITE, light, overlay);
        // Each step's cap facing the head has a hole equal to the previous radius (1.5, 1.9, 2.6),
        // covering only the exposed shoulder.
        VacuumMesh.prism(body, poseStack.last(), 'z', CX, PY, 1.9, 3.9, 4.5, 16,
                Tile.STEEL_DARK, Tile.STEEL_DARK, false, true, 0, 1.5, WHITE, light, overlay);
        VacuumMesh.prism(body, poseStack.last(), 'z', CX, PY, 2.6, 3.1, 3.9, 16,
                Tile.STEEL, Tile.STEEL, false, true, 0, 1.9, WHITE, light, overlay);
        // The outer step also gets a low cap with a 3.0 hole, which the intake ring fills.
        VacuumMesh.prism(body, poseStack.last(), 'z', CX, PY, 3.4, 2.1, 3.1, 16,
                Tile.STEEL, Tile.STEEL, true, true, 3.0, 2.6, WHITE, light, overlay);
        // Intake ring, lit at full brightness while pulling, and the dark mouth inside it.
        boolean open = state == VacuumSnifferBE.State.PULL;
        // With no wall only the low cap is drawn, an annulus from 2.5 to 3.0 sitting 0.01 in front
        // of the z = 2.1 face; 0xF000F0 is packed full block and sky light.
        VacuumMesh.prism(body, poseStack.last(), 'z', CX, PY, 3.0, 2.09, 2.1, 16,
                null, open ? Tile.RING_ON : Tile.RING_OFF, true, false, 2.5, 0, WHITE,
                open ? 0xF000F0 : light, overlay);
        // Fills the ring's 2.5 hole, recessed 0.11 behind it.
        VacuumMesh.disc(body, poseStack.last(), 'z', CX, PY, 2.5, 2.2, -1, 16, Tile.MOUTH, WHITE, light, overlay);

        // Status lamp on top of the head; it renders at full brightness unless off.
        Tile lamp = switch (state) {
            case PULL -> Tile.LAMP_GREEN;
            case IDLE, FULL, DISABLED -> Tile.LAMP_AMBER;
            // Any state not listed shows the unlit lamp.
            default -> Tile.LAMP_OFF;
        };
        VacuumMesh.box(body, poseStack.last(), 6.5, 12.0, 8.5, 9.5, 12.25, 11.5, Tile.IRON_DARK, light, overlay);
        VacuumMesh.box(body, poseStack.last(), 7.0, 12.25, 9.0, 9.0, 12.5, 11.0, lamp, WHITE, lamp == Tile.LAMP_OFF ? light : 0xF000F0, overlay);
        poseStack.popPose(); // back in yaw space

        // Hose from the back of the pitched head down to the base.
        double rpitch = Math.toRadians(pitch);
        // The hose starts at offset (y -0.5, z +3.5) from the axle in head space; rotating it by
        // pitch about x, as the pose does for the head, gives its yaw-space position, (8, 9.5,
        // 12.0) at pitch 0.
        double kx0 = 8, ky0 = PY + -0.5 * Math.cos(rpitch) - 3.5 * Math.sin(rpitch);
        double kz0 = CZ + -0.5 * Math.sin(rpitch) + 3.5 * Math.cos(rpitch);
        // The middle point sits 0.2 above the lower of the start height and 7.5 and 1.3 past the
        // larger z, so the hose bows outward; at pitch 0 it is (8, 7.7, 13.3).
        double[][] trunk = {
                { kx0, ky0, kz0 },
                { kx0, Math.min(ky0, 7.5) + 0.2, Math.max(kz0, 11.9) + 1.3 },
                { kx0, 7.5, 11.9 } };
        VacuumMesh.tube(body, poseStack.last(), trunk, 0.75, Tile.RUBBER, light, overlay);
        poseStack.popPose();

        // Stored items, spaced around the turning drum.
        int y = 0;
        // y counts only non-empty stacks, so shown items take consecutive 120-degree places with
        // no gap for empty slots.
        for (int slot = 0; slot < 3; slot++) {
            ItemStack stack = be.slots().getStackInSlot(slot);
            if (stack.isEmpty())
                continue;
            double a = Math.toRadians(y * 120 + be.drum);
            poseStack.pushPose();
            // Each item orbits 0.55 pixels around (8, 3.5) at z = 2.3, behind the glass at z =
            // 2.0, and spins at 0.7 times the drum angle.
            poseStack.translate(8 + 0.55 * Math.cos(a), 3.5 + 0.55 * Math.sin(a), 2.3);
            poseStack.mulPose(Axis.ZP.rotationDegrees((float) (be.drum * 0.7 + y * 90)));
            poseStack.scale(1.6f, 1.6f, 1.6f);
            // The slot index goes in as the seed argument.
            Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED, light,
                    overlay, poseStack, bufferSource, be.getLevel(), slot);
            poseStack.popPose();
            y++;
        }

        // Glass disc over the drum.
        VertexConsumer tint = bufferSource.getBuffer(RenderType.entityTranslucent(parts));
        // The translucent buffer is separate from the cutout one; radius 1.25 covers the 0.55 item
        // orbit.
        VacuumMesh.disc(tint, poseStack.last(), 'z', CX, 3.5, 1.25, 2.0, -1, 16, Tile.GLASS, WHITE, light, overlay);

        // Balances the first push, so the facing and scale do not carry into later renderers.
        poseStack.popPose();
    }
}
