/*
 * Draws a vacuum cleaner block each frame in pixel units, turned to the block's facing: a hinged
 * flap, a status lamp, a fill lamp, the parked wand and hose, up to five icons of collected items,
 * and a sight glass. When a player holds the hose (holder is non-null), the parked wand and hose
 * are skipped. Instead, drawHeldHose draws a sagging cable from the hose lip to the point hand()
 * picks near that player, built by HoseTether in block-relative space. getRenderBoundingBox and
 * shouldRenderOffScreen widen culling while the hose is held so the long cable stays drawn.
 */
package com.alsator.renderer;

import com.alsator.blockentity.VacuumCleanerBE;
import com.alsator.vacuum.HoseTether;
import com.alsator.vacuum.VacuumCatch;
import com.alsator.vacuum.VacuumFrame;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class VacuumCleanerRenderer implements BlockEntityRenderer<VacuumCleanerBE> {

    /** Control points (pixel units) of the parked hose, from the lip to the grip. */
    private static final double[][] PARKED_HOSE = {{8.0, 10.0, 0.0}, {6.2, 8.4, -0.6}, {4.2, 7.2, -0.4},
            {2.4, 7.6, 1.2}, {1.5, 9.4, 3.8}, {1.4, 11.2, 6.4}, {1.6, 12.2, 8.5}};

    public VacuumCleanerRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public AABB getRenderBoundingBox(VacuumCleanerBE be) {
        BlockPos pos = be.getBlockPos();
        // AABB(pos) is the unit cube of the block; inflate grows it on every side, vertically too,
        // so a held hose gives a 21-block cube and a parked one a 3-block cube.
        AABB box = new AABB(pos);
        // horizontal reach when the cord is out; small when parked
        return be.holder() == null ? box.inflate(1) : box.inflate(10);
    }

    @Override
    public boolean shouldRenderOffScreen(VacuumCleanerBE be) {
        // Off-screen drawing is enabled only while held, because the cable can reach far outside
        // the block's own frustum.
        return be.holder() != null;
    }

    /**
     * Pivot of the flap in pixels; the flap's base box ends at z = HINGE_Z, so it swings about its
     * own back edge.
     */
    private static final double HINGE_Y = 5.0, HINGE_Z = 10.25;

    @Override
    public void render(VacuumCleanerBE be, float pt, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // The held cable is drawn in block-relative world space, outside the facing rotation.
        if (be.holder() != null) drawHeldHose(be, pt, pose, buffers, overlay);

        pose.pushPose();
        // Rotation is about the vertical axis through the block centre, done in block units before
        // the pixel scale is applied.
        pose.translate(0.5, 0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(VacuumFrame.yRotation(be.facing())));
        pose.translate(-0.5, 0, -0.5);

        // Model coordinates below are in pixels.
        pose.scale(0.0625f, 0.0625f, 0.0625f);
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(VacuumCollectorRenderer.PARTS));
        // Interpolates the flap between the last two ticks and maps 1.0 to 70 degrees, e.g.
        // flapPrev 0, flap 1, pt 0.5 gives 35 degrees.
        float flapAngle = Mth.lerp(pt, be.flapPrev, be.flap) * 70f;

        // Flap: hinges at the back top edge, opens backward into the chamber.
        pose.pushPose();
        // Translate, rotate, translate back so the rotation pivots on the hinge line along X
        // rather than the model origin.
        pose.translate(0, HINGE_Y, HINGE_Z);
        pose.mulPose(Axis.XP.rotationDegrees(-flapAngle));
        pose.translate(0, -HINGE_Y, -HINGE_Z);
        // All four flap parts are inside this push, so they swing together by the same angle.
        VacuumMesh.box(vc, pose.last(), 6.1, 4.6, 6.1, 9.9, 5.0, HINGE_Z, VacuumMesh.Tile.STEEL_DARK, light, overlay);
        VacuumMesh.box(vc, pose.last(), 11.75, 4.7, 9.95, 12.25, 5.3, 15.0, VacuumMesh.Tile.IRON_MID, light, overlay);
        VacuumMesh.prism(vc, pose.last(), 'x', 15, 5, 1.25, 11.5, 12.9, 16, VacuumMesh.Tile.IRON, VacuumMesh.Tile.IRON, true, true, 0, 0, -1, light, overlay);
        VacuumMesh.prism(vc, pose.last(), 'x', 15, 5, 1.3, 12.1, 12.35, 16, VacuumMesh.Tile.CLAMP, null, false, false, 0, 0, -1, light, overlay);
        pose.popPose();

        // Status lamp: green while sucking or dumping, amber while idle, full or disabled;
        // full-bright unless off.
        VacuumMesh.Tile lamp = switch (be.state()) {
            case SUCK, DUMP -> VacuumMesh.Tile.LAMP_GREEN;
            case IDLE, FULL, DISABLED -> VacuumMesh.Tile.LAMP_AMBER;
            // Covers OFF and any other state, which is the only case drawn with scene light
            // instead of full-bright.
            default -> VacuumMesh.Tile.LAMP_OFF;
        };
        // 0xF000F0 is Minecraft's packed maximum block and sky light, so a lit lamp glows
        // regardless of surroundings.
        VacuumMesh.box(vc, pose.last(), 7.0, 4.4, 5.5, 9.0, 5.4, 5.75, lamp, 0xFFFFFFFF, lamp == VacuumMesh.Tile.LAMP_OFF ? light : 0xF000F0, overlay);

        // Fill lamp: red while below full, green otherwise; full-bright whenever the cleaner isn't OFF.
        boolean throttleOn = be.state() != VacuumCleanerBE.State.OFF;
        VacuumMesh.box(vc, pose.last(), 3.25, 2.4, 3.5, 4.25, 2.65, 4.5, be.belowFull() ? VacuumMesh.Tile.LAMP_RED : VacuumMesh.Tile.LAMP_GREEN, 0xFFFFFFFF, throttleOn ? 0xF000F0 : light, overlay);

        // Wand and hose — only while parked; while a player holds it, the live
        // cable (drawn above) replaces the static one.
        if (be.holder() == null) {
            VacuumMesh.box(vc, pose.last(), 0.6, 1.0, 6.0, 2.6, 2.0, 11.0, VacuumMesh.Tile.YELLOW_DARK, light, overlay);
            VacuumMesh.box(vc, pose.last(), 0.7, 1.0, 6.2, 2.5, 1.1, 10.8, VacuumMesh.Tile.MOUTH, light, overlay);
            // Wand: steel tube with a rubber grip on top
            VacuumMesh.prism(vc, pose.last(), 'y', 1.6, 8.5, 0.55, 2.0, 11.0, 8, VacuumMesh.Tile.STEEL, VacuumMesh.Tile.STEEL, false, true, 0, 0, -1, light, overlay);
            VacuumMesh.prism(vc, pose.last(), 'y', 1.6, 8.5, 0.75, 11.0, 12.2, 8, VacuumMesh.Tile.RUBBER, VacuumMesh.Tile.RUBBER, true, true, 0, 0, -1, light, overlay);
            // Hose collar: brass plate + smoothed rubber hose to the grip
            VacuumMesh.box(vc, pose.last(), 2.1, 7.4, 7.9, 3.0, 8.6, 9.1, VacuumMesh.Tile.BRASS_PLATE, light, overlay);
            // Seven control points make six segments; at five samples each plus the final point,
            // the tube runs through 31 points with radius 0.9 pixels.
            VacuumMesh.tube(vc, pose.last(), smooth(PARKED_HOSE, 5), 0.9, VacuumMesh.Tile.RUBBER, light, overlay);
        }

        // Small icons of the items collected in the receiver (at most 5)
        VacuumCatch rx = be.receiver();
        // Counts icons actually drawn, separate from the slot index i, so empty slots leave no
        // gaps in the stack.
        int shown = 0;
        for (int i = 0; i < rx.getSlots() && shown < 5; i++) {
            ItemStack st = rx.getStackInSlot(i);
            if (st.isEmpty()) continue;
            pose.pushPose();
            // Each icon sits 0.8 pixels above the previous one, and z alternates between 8.25 and
            // 8.75 (shown even gives -0.25, odd gives +0.25) for a zigzag.
            pose.translate(13.45, 8.9 + shown * 0.8, 8.5 + ((shown % 2) - 0.5) * 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(90f));
            pose.scale(2.2f, 2.2f, 2.2f);
            // The slot index is passed as the render seed.
            Minecraft.getInstance().getItemRenderer().renderStatic(st, ItemDisplayContext.FIXED, light, overlay, pose, buffers, be.getLevel(), i);
            pose.popPose();
            shown++;
        }

        // Chamber sight glass — translucent pane drawn over the collected items.
        VacuumMesh.box(buffers.getBuffer(RenderType.entityTranslucent(VacuumCollectorRenderer.PARTS)), pose.last(),
                13.84, 8.0, 7.5, 13.85, 12.0, 9.5, VacuumMesh.Tile.SIGHT, light, overlay);

        // Balances the push at the start of render; the lamp, item and glass draws all rely on the
        // facing and pixel scale it set.
        pose.popPose();
    }

    /** The sagging cable from the hose lip of the cleaner to the holding player's hand. */
    private static void drawHeldHose(VacuumCleanerBE be, float pt, PoseStack pose, MultiBufferSource buffers, int packedOverlay) {
        Minecraft mc = Minecraft.getInstance();
        // Without a loaded level or a known holding player (for example, one out of range),
        // nothing is drawn.
        if (mc.level == null) return;
        Player player = mc.level.getPlayerByUUID(be.holder());
        if (player == null) return;
        BlockPos pos = be.getBlockPos();
        // Start at the hose lip (model-local (8,10,0)), end at the hand; both relative to the block.
        var dock = VacuumFrame.horizontal(BlockPos.ZERO, be.facing(), 8.0, 10.0, 0.0);
        Vec3 wsStart = dock;
        // The hand point is in level space; subtracting the block corner puts it in the same
        // block-relative frame as the lip.
        Vec3 a = hand(player, pt).subtract(pos.getX(), pos.getY(), pos.getZ());

        pose.pushPose();
        pose.scale(0.0625f, 0.0625f, 0.0625f);   // pixel units -> block units
        // Points are scaled to pixels here to match the 1/16 pose scale, while the length below
        // stays in block units.
        double[] start = {wsStart.x * 16, wsStart.y * 16, wsStart.z * 16};
        double[] end = {a.x * 16, a.y * 16, a.z * 16};
        double length = HoseTether.distance(new double[]{wsStart.x, wsStart.y, wsStart.z}, new double[]{a.x, a.y, a.z});
        // Clearance is the lower end's height plus 0.05, never negative. E.g. lip at y 0.625 and
        // hand at 1.8 give 0.675; the resulting sag is converted to pixels.
        double sag = HoseTether.sag(length, Math.max(0.0, Math.min(wsStart.y, a.y) + 0.05)) * 16.0;
        double[][] cable = new double[29][];
        // 29 samples at t = i/28 cover both ends, t = 0 at the lip and t = 1 at the hand.
        for (int i = 0; i <= 28; i++) cable[i] = HoseTether.point(start, end, sag, i / 28.0);
        // shade by the light at the cable's midpoint
        double[] mid = cable[14];
        Vec3 midWorld = new Vec3(mid[0] / 16 + pos.getX(), mid[1] / 16 + pos.getY(), mid[2] / 16 + pos.getZ());
        int lightHere = LevelRenderer.getLightColor(mc.level, BlockPos.containing(midWorld));

        VacuumMesh.tube(buffers.getBuffer(RenderType.entityCutoutNoCull(VacuumCollectorRenderer.PARTS)), pose.last(), cable, 0.9, VacuumMesh.Tile.RUBBER, lightHere, packedOverlay);
        pose.popPose();
    }

    /** Where the held end of the hose rides, in level space: in front of and below
        the eyes in first person, at the player's side at waist height otherwise. */
    public static Vec3 hand(Player player, float pt) {
        Minecraft mc = Minecraft.getInstance();
        if (player == mc.player && mc.options.getCameraType().isFirstPerson()) {
            // first person: ahead along the view, offset sideways and down
            double yaw = Math.toRadians(Mth.lerp(pt, player.yRotO, player.getYRot()));
            // (-cos, 0, -sin) is a horizontal unit vector at right angles to the yaw heading, so
            // this offset moves the point sideways.
            Vec3 backward = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
            Vec3 ahead = player.getViewVector(pt);
            // Starts at the eyes, moves 0.55 along the full view direction (pitch included), 0.32
            // along the sideways vector and 0.38 down.
            return player.getEyePosition(pt).add(ahead.scale(0.55)).add(backward.scale(0.32)).add(0, -0.38, 0);
        }
        // third person: beside the body, slightly forward, following the body yaw
        double yaw = Math.toRadians(Mth.lerp(pt, player.yBodyRotO, player.yBodyRot));
        Vec3 left = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        // Under Minecraft's yaw convention (-sin, 0, cos) is the direction the body faces, so this
        // term moves the point forward 0.30. The other term moves it sideways 0.36.
        Vec3 right = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // Starts at the interpolated feet position and rises 0.8 blocks to about waist height.
        return player.getPosition(pt).add(0, 0.8, 0).add(left.scale(0.36)).add(right.scale(0.30));
    }

    /** Catmull-Rom through the parked hose's control points. */
    private static double[][] smooth(double[][] points, int subdivisions) {
        List<double[]> out = new ArrayList<>();
        for (int seg = 0; seg < points.length - 1; seg++) {
            // At the ends the first and last points are reused as the outer neighbours, so the
            // curve still starts and ends exactly on them.
            double[] p0 = points[Math.max(0, seg - 1)], p1 = points[seg], p2 = points[seg + 1];
            double[] p3 = points[Math.min(points.length - 1, seg + 2)];
            for (int i = 0; i < subdivisions; i++) {
                // t runs from 0 up to but not including 1, so each segment's end is emitted as the
                // next segment's start and never twice; at t = 0 the formula returns p1 exactly.
                double t = i / (double) subdivisions, t2 = t * t, t3 = t2 * t;
                double[] v = new double[3];
                for (int d = 0; d < 3; d++)
                    v[d] = 0.5 * ((2 * p1[d]) + (-p0[d] + p2[d]) * t + (2 * p0[d] - 5 * p1[d] + 4 * p2[d] - p3[d]) * t2 + (-p0[d] + 3 * p1[d] - 3 * p2[d] + p3[d]) * t3);
                out.add(v);
            }
        }
        // The last control point is appended itself because no segment reaches t = 1.
        out.add(points[points.length - 1]);
        return out.toArray(new double[0][]);
    }
}
