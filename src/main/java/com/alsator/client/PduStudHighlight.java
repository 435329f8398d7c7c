/*
 * Draws a gold wireframe around the wiring point under the crosshair while a copper-wire item is
 * held, and shows a one-line message naming that point. onRenderLevel filters by render stage, hit
 * type and held item, then sends the aimed block to one of four paths. Each path asks a geometry
 * helper to pick a stud index from the hit point, draws that helper's box in block-local
 * coordinates, and updates the shared lastAimedPanel/lastAimedStud pair so the message is only
 * sent when the aim changes. Every outline is built from line segments written by edge.
 */
package com.alsator.client;

import com.alsator.block.DiagnosticJunctionBlock;
import com.alsator.block.PduCabinetBlock;
import com.alsator.blockentity.BatteryControllerBE;
import com.alsator.blockentity.DiagnosticJunctionBE;
import com.alsator.blockentity.PduCabinetBE;
import com.alsator.blockentity.PowerDistributionUnitBE;
import com.alsator.item.CopperWireItem;
import com.alsator.pducabinet.CabinetGeometry;
import com.alsator.power.BatteryControllerPorts;
import com.alsator.power.DiagnosticJunctionStuds;
import com.alsator.power.PduStuds;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Outlines the stud or port a player would be clicking when they right-click
 * with a {@link com.alsator.item.CopperWireItem} while aiming at a PDU,
 * battery cabinet, battery controller or diagnostic junction.
 *
 * <p>Runs every frame so the outline follows the player's gaze. Only drawn
 * while a copper-wire item is in hand.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class PduStudHighlight {

    /** Warm gold. */
    private static final float R = 1.00f;
    private static final float G = 0.83f;
    private static final float B = 0.18f;

    /** Last panel we showed an aim message for, so we only message on change. */
    @Nullable
    private static BlockPos lastAimedPanel = null;
    /**
     * Index of the last stud messaged, or -1 after a failed pick. It is paired with lastAimedPanel
     * and shared by all four draw paths, so stud 2 of one block and stud 2 of another still count
     * as a change. Returns that happen before a pick leave both fields untouched, so looking away
     * and back at the same stud does not repeat the message.
     */
    private static int lastAimedStud = -1;

    private PduStudHighlight() {
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per stage each frame; drawing only at this stage keeps the outline
        // to a single pass per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        // Both checks are needed: a miss is still a BlockHitResult, but its type is MISS.
        if (!(mc.hitResult instanceof BlockHitResult hit) || mc.hitResult.getType() != HitResult.Type.BLOCK) {
            return;
        }

        BlockPos pos = hit.getBlockPos();

        // mc.player was checked non-null above, which isHolding relies on.
        if (!isHolding(mc, CopperWireItem.class)) {
            return;
        }

        // A diagnostic junction on its WIRE face: show the exact module/port
        // box under the crosshair.
        if (mc.level.getBlockEntity(pos) instanceof DiagnosticJunctionBE djb
                && djb.kind() == DiagnosticJunctionBlock.Kind.WIRE) {
            drawDiagnosticStud(event, mc, hit, pos, djb);
            return;
        }

        // Battery cabinet: its boxes derive from the BlockState via
        // PduCabinetBlock.pickedStud, on any face.
        if (mc.level.getBlockState(pos).getBlock() instanceof PduCabinetBlock) {
            drawCabinetStud(event, mc, hit, pos);
            return;
        }

        // Junctions and cabinets were handled on any face above; controllers and PDUs only react
        // to hits on the top face.
        if (hit.getDirection() != Direction.UP) {
            return;
        }

        // Battery controller: ports picked from the top face.
        if (mc.level.getBlockEntity(pos) instanceof BatteryControllerBE controller) {
            drawControllerPort(event, mc, hit, pos, controller);
            return;
        }

        if (!(mc.level.getBlockEntity(pos) instanceof PowerDistributionUnitBE pdu)) {
            return;
        }

        // Falls back to NORTH when the state has no horizontal FACING property, so pick and boxOf
        // always get a direction.
        Direction facing = pdu.getBlockState().hasProperty(HorizontalDirectionalBlock.FACING)
                ? pdu.getBlockState().getValue(HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;

        Vec3 hp = hit.getLocation();
        // Hit point relative to the block's corner; PduStuds.pick orients it
        // to the panel's facing.
        double lx = hp.x - pos.getX();
        double lz = hp.z - pos.getZ();

        // A negative index means no stud lies under the hit point. Resetting lastAimedStud makes
        // the next successful pick send its message again, even if it is the same stud.
        int id = PduStuds.pick(facing, lx, lz);
        if (id < 0) {
            lastAimedStud = -1;
            return;
        }

        Vec3 cam = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        // Moves the origin to the block's minimum corner in camera-relative space, so the block
        // offsets from boxOf (0 to 1) can be drawn directly.
        poseStack.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);

        VertexConsumer consumer = mc.renderBuffers().bufferSource().getBuffer(RenderType.lines());
        drawStud(consumer, poseStack.last().pose(), PduStuds.boxOf(facing, id));
        // Flushing the line batch at once draws the outline within this stage instead of leaving
        // it to a later flush.
        mc.renderBuffers().bufferSource().endBatch(RenderType.lines());

        poseStack.popPose();

        // Only flash a message when the aimed stud actually changes, so the
        // player isn't spammed every frame while they hold still.
        if (!pos.equals(lastAimedPanel) || id != lastAimedStud) {
            lastAimedPanel = pos.immutable();
            lastAimedStud = id;
            // Stud indices are zero-based and id + 1 is shown, so index 0 reads as stud 1. The
            // final true sends the message to the action bar rather than to chat.
            mc.player.displayClientMessage(
                    Component.translatable("message.create_stats.copper_wire.aim_stud", id + 1), true);
        }
    }

    /**
     * Battery controller port box: picked from the top-face hit point in the
     * controller's horizontal facing and drawn at {@link BatteryControllerPorts#topY()}.
     */
    private static void drawControllerPort(RenderLevelStageEvent event, Minecraft mc,
            BlockHitResult hit, BlockPos pos, BatteryControllerBE controller) {
        Direction facing = controller.getBlockState().hasProperty(HorizontalDirectionalBlock.FACING)
                ? controller.getBlockState().getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
        Vec3 hp = hit.getLocation();
        int stud = BatteryControllerPorts.pick(facing, hp.x - pos.getX(), hp.z - pos.getZ());
        if (stud < 0) {
            lastAimedStud = -1;
            return;
        }
        Vec3 cam = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        poseStack.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);
        VertexConsumer consumer = mc.renderBuffers().bufferSource().getBuffer(RenderType.lines());
        // Same NORTH fallback and top-face pick as the PDU path, but the top height comes from
        // BatteryControllerPorts rather than from PduStuds.
        drawPortBox(consumer, poseStack.last().pose(), BatteryControllerPorts.boxOf(facing, stud),
                (float) BatteryControllerPorts.topY());
        mc.renderBuffers().bufferSource().endBatch(RenderType.lines());
        poseStack.popPose();

        if (!pos.equals(lastAimedPanel) || stud != lastAimedStud) {
            lastAimedPanel = pos.immutable();
            lastAimedStud = stud;
            // Builds a literal message from the port description, not the translatable key that
            // the other paths use.
            mc.player.displayClientMessage(Component.literal(
                    BatteryControllerPorts.describe(stud) + ". Click to wire it."), true);
        }
    }

    /**
     * Battery cabinet highlight. The stud centre comes from {@link CabinetGeometry}
     * relative to the cabinet's controller block, so the box is drawn from the
     * controller's position.
     */
    private static void drawCabinetStud(RenderLevelStageEvent event, Minecraft mc, BlockHitResult hit, BlockPos pos) {
        BlockState state = mc.level.getBlockState(pos);
        // Every cabinet block resolves to its controller block entity. With none, nothing is drawn
        // and the aim state is kept.
        PduCabinetBE be = PduCabinetBlock.controller(mc.level, pos);
        if (be == null) {
            return;
        }
        // The pick uses the hit block's own state and position plus the hit face, so any face of
        // any cabinet block can select a stud.
        int stud = PduCabinetBlock.pickedStud(state, pos, hit.getLocation(), hit.getDirection());
        if (stud < 0) {
            lastAimedStud = -1;
            return;
        }
        // Draw relative to the CONTROLLER so a multi-block cabinet highlights at
        // the stud's real world position.
        BlockPos ctrl = be.getBlockPos();
        // Requires the cabinet state to carry FACING. PduCabinetBlock.turn converts the facing
        // before CabinetGeometry places the stud centre as {x, y, z} offsets from the controller.
        double[] centre = CabinetGeometry.stud(stud, PduCabinetBlock.turn(state.getValue(HorizontalDirectionalBlock.FACING)));
        // A small cube around the stud centre.
        final double h = 0.065;
        // Laid out as {x0, y0, z0, x1, y1, z1}, the order drawDiagnosticBox reads.
        double[] box = { centre[0] - h, centre[1] - h, centre[2] - h, centre[0] + h, centre[1] + h, centre[2] + h };

        Vec3 cam = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        poseStack.translate(ctrl.getX() - cam.x, ctrl.getY() - cam.y, ctrl.getZ() - cam.z);
        VertexConsumer consumer = mc.renderBuffers().bufferSource().getBuffer(RenderType.lines());
        drawDiagnosticBox(consumer, poseStack.last().pose(), box);
        mc.renderBuffers().bufferSource().endBatch(RenderType.lines());
        poseStack.popPose();

        // Both the check and the stored panel use the controller position, so moving across blocks
        // of the same cabinet onto the same stud sends no new message.
        if (!ctrl.equals(lastAimedPanel) || stud != lastAimedStud) {
            lastAimedPanel = ctrl.immutable();
            lastAimedStud = stud;
            mc.player.displayClientMessage(
                    Component.translatable("message.create_stats.copper_wire.aim_stud", stud + 1), true);
        }
    }

    /**
     * Diagnostic-junction aim feedback: the 3D box of the exact module/port
     * the pick lands on, computed from the 3D hit point.
     */
    private static void drawDiagnosticStud(RenderLevelStageEvent event, Minecraft mc,
                                           BlockHitResult hit, BlockPos pos, DiagnosticJunctionBE djb) {
        Direction facing = djb.getBlockState().hasProperty(DiagnosticJunctionBlock.FACING)
                ? djb.getBlockState().getValue(DiagnosticJunctionBlock.FACING)
                : Direction.NORTH;
        Vec3 hp = hit.getLocation();
        double lx = hp.x - pos.getX();
        double ly = hp.y - pos.getY();
        double lz = hp.z - pos.getZ();
        // Unlike the top-face pickers, this uses the full 3D hit point, so boxes at different
        // heights on the face can be told apart.
        int pick = DiagnosticJunctionStuds.pick(facing, lx, ly, lz);
        if (pick < 0) {
            lastAimedStud = -1;
            return;
        }
        Vec3 cam = event.getCamera().getPosition();
        com.mojang.blaze3d.vertex.PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        poseStack.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);

        com.mojang.blaze3d.vertex.VertexConsumer consumer =
                mc.renderBuffers().bufferSource().getBuffer(net.minecraft.client.renderer.RenderType.lines());
        // boxOf returns a full six-value box, so the 12-edge drawer is used here rather than the
        // open-bottomed stud drawer.
        drawDiagnosticBox(consumer, poseStack.last().pose(),
                DiagnosticJunctionStuds.boxOf(facing, pick));
        mc.renderBuffers().bufferSource().endBatch(net.minecraft.client.renderer.RenderType.lines());

        poseStack.popPose();

        if (!pos.equals(lastAimedPanel) || pick != lastAimedStud) {
            lastAimedPanel = pos.immutable();
            lastAimedStud = pick;
            mc.player.displayClientMessage(
                    Component.translatable("message.create_stats.copper_wire.aim_stud", pick + 1), true);
        }
    }

    /**
     * Whether the player is holding the given item class in either hand.
     */
    private static boolean isHolding(Minecraft mc, Class<?> itemClass) {
        // Tests the item class rather than one specific item, so any CopperWireItem subclass in
        // either hand counts.
        return itemClass.isInstance(mc.player.getMainHandItem().getItem())
                || itemClass.isInstance(mc.player.getOffhandItem().getItem());
    }

    /**
     * Draws the outline of one stud from {@link PduStuds#boxOf}: the top
     * rectangle at {@link PduStuds#topY()} plus four vertical edges reaching
     * 0.125 below it.
     */
    private static void drawStud(VertexConsumer consumer, Matrix4f matrix, double[] box) {
        // box holds the horizontal extents {x0, z0, x1, z1} in block offsets.
        float y1 = (float) PduStuds.topY();
        // With a top of 0.5 the verticals would run from 0.375 to 0.5, and no edge joins their
        // lower ends.
        float y0 = y1 - 0.125f;
        float a0 = (float) box[0], b0 = (float) box[1];
        float a1 = (float) box[2], b1 = (float) box[3];
        // Top face at y1.
        edge(consumer, matrix, a0, y1, b0, a1, y1, b0);
        edge(consumer, matrix, a1, y1, b0, a1, y1, b1);
        edge(consumer, matrix, a1, y1, b1, a0, y1, b1);
        edge(consumer, matrix, a0, y1, b1, a0, y1, b0);
        // The four vertical edges below the top face.
        edge(consumer, matrix, a0, y0, b0, a0, y1, b0);
        edge(consumer, matrix, a1, y0, b0, a1, y1, b0);
        edge(consumer, matrix, a1, y0, b1, a1, y1, b1);
        edge(consumer, matrix, a0, y0, b1, a0, y1, b1);
    }

    /**
     * Draws the top rectangle of a port box {@code = {x0,z0,x1,z1}} (block offsets)
     * at {@code topY}, plus four vertical edges reaching 0.125 below it.
     */
    private static void drawPortBox(VertexConsumer consumer, Matrix4f matrix, double[] box, float topY) {
        // Same open-bottomed shape as drawStud; only the top height is a parameter.
        float y1 = topY;
        float y0 = y1 - 0.125f;
        float x0 = (float) box[0], z0 = (float) box[1];
        float x1 = (float) box[2], z1 = (float) box[3];
        edge(consumer, matrix, x0, y1, z0, x1, y1, z0);
        edge(consumer, matrix, x1, y1, z0, x1, y1, z1);
        edge(consumer, matrix, x1, y1, z1, x0, y1, z1);
        edge(consumer, matrix, x0, y1, z1, x0, y1, z0);
        edge(consumer, matrix, x0, y0, z0, x0, y1, z0);
        edge(consumer, matrix, x1, y0, z0, x1, y1, z0);
        edge(consumer, matrix, x1, y0, z1, x1, y1, z1);
        edge(consumer, matrix, x0, y0, z1, x0, y1, z1);
    }

    /** Draws the 12 edges of an arbitrary axis-aligned box {@code= {x0,y0,z0,x1,y1,z1}} (block offsets). */
    private static void drawDiagnosticBox(VertexConsumer consumer, Matrix4f matrix, double[] box) {
        float x0 = (float) box[0], y0 = (float) box[1], z0 = (float) box[2];
        float x1 = (float) box[3], y1 = (float) box[4], z1 = (float) box[5];
        // Four edges of the bottom face at y0, then four of the top face at y1, then the four
        // verticals joining them.
        edge(consumer, matrix, x0, y0, z0, x1, y0, z0);
        edge(consumer, matrix, x1, y0, z0, x1, y0, z1);
        edge(consumer, matrix, x1, y0, z1, x0, y0, z1);
        edge(consumer, matrix, x0, y0, z1, x0, y0, z0);
        edge(consumer, matrix, x0, y1, z0, x1, y1, z0);
        edge(consumer, matrix, x1, y1, z0, x1, y1, z1);
        edge(consumer, matrix, x1, y1, z1, x0, y1, z1);
        edge(consumer, matrix, x0, y1, z1, x0, y1, z0);
        edge(consumer, matrix, x0, y0, z0, x0, y1, z0);
        edge(consumer, matrix, x1, y0, z0, x1, y1, z0);
        edge(consumer, matrix, x1, y0, z1, x1, y1, z1);
        edge(consumer, matrix, x0, y0, z1, x0, y1, z1);
    }

    private static void edge(VertexConsumer consumer, Matrix4f matrix, float x1, float y1, float z1, float x2, float y2, float z2) {
        float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        // The length normalises the direction, which is written as the vertex normal.
        // RenderType.lines uses that normal as the line direction when it widens the line on
        // screen.
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Skips degenerate segments, whose normal would otherwise divide by zero.
        if (len < 1e-5f) {
            return;
        }
        float nx = dx / len, ny = dy / len, nz = dz / len;
        // Example: an edge from (0, 0, 0) to (0, 0.125, 0) has length 0.125 and normal (0, 1, 0).
        // Both ends get the fixed gold colour at full opacity.
        consumer.addVertex(matrix, x1, y1, z1).setColor(R, G, B, 1f).setNormal(nx, ny, nz);
        consumer.addVertex(matrix, x2, y2, z2).setColor(R, G, B, 1f).setNormal(nx, ny, nz);
    }
}
