/*
 * Draws the active scanner's scan graph into the world once per frame, at the stage after
 * translucent blocks. activeScanner picks the position: the one NetscanClient reports as watched,
 * otherwise a scanner under the crosshair. The host's graph supplies nodes, which become
 * stress-tinted boxes limited by range and count, and edges, which become lines. A larger box then
 * marks the scanner. All geometry is written camera-relative into the shared lines buffer, which
 * is flushed at the end so it appears at this stage.
 */
package com.alsator.netscan.client;

import com.alsator.ModConfiguration;
import com.alsator.netscan.NetscanHost;
import com.alsator.netscan.client.view.MapView;
import com.alsator.netscan.scan.ScanEdge;
import com.alsator.netscan.scan.ScanGraph;
import com.alsator.netscan.scan.ScanNode;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * World-space overlay for the active scanner: a highlight box on every scanned element in its true
 * position, lines along the graph's edges, and a box around the scanner itself.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class NetscanOverlay {
    private NetscanOverlay() {}

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once for each stage every frame; filtering to a single stage draws the
        // overlay exactly once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Draw whenever a scanner is the active context, not just while a screen is open.
        BlockPos scannerPos = activeScanner(mc);
        if (scannerPos == null) return;
        // Also covers a watched position whose block is no longer a scan host.
        if (!(mc.level.getBlockEntity(scannerPos) instanceof NetscanHost host)) return;
        ScanGraph graph = host.scanEngine().graph();
        if (graph.isEmpty()) return;

        Vec3 cam = event.getCamera().getPosition();
        double maxRange = overlayRange();
        // Distances are compared squared to avoid a square root; the default range of 48 gives a
        // limit of 2304.
        double maxSqr = maxRange * maxRange;
        int maxElements = overlayBudget();
        // Each element is tinted by its stress relative to the network's most stressed element.
        float nominalMax = 0f;
        // The maximum is taken over every node, including those out of range, so a box's tint does
        // not change as the camera moves.
        for (ScanNode n : graph.nodes().values()) nominalMax = Math.max(nominalMax, n.drawnStress());

        PoseStack pose = event.getPoseStack();
        VertexConsumer lines = mc.renderBuffers().bufferSource().getBuffer(RenderType.lines());
        int drawn = 0;
        // Element boxes, within range and up to the budget.
        for (Map.Entry<BlockPos, ScanNode> entry : graph.nodes().entrySet()) {
            // Only elements that pass the range test count toward the budget, and the node map's
            // iteration order decides which ones get drawn once the budget runs out.
            if (drawn >= maxElements) break;
            BlockPos p = entry.getKey();
            // Distance is measured from the camera to the block's centre.
            if (cam.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5) > maxSqr) continue;
            drawn++;
            ScanNode node = entry.getValue();
            // When nothing is stressed the ratio is 0. For example, a stress of 30 against a
            // maximum of 120 gives a ratio of 0.25 and an alpha of 0.28 + 0.62 × 0.25 = 0.435,
            // while an over-stressed node is always 0.95.
            float ratio = nominalMax <= 0f ? 0f : node.drawnStress() / nominalMax;
            float alpha = node.isOverStressed() ? 0.95f : 0.28f + 0.62f * ratio;
            pose.pushPose();
            // The pose stack is camera-relative, so translating by the block position minus the
            // camera lets the box be drawn in block-local units.
            pose.translate(p.getX() - cam.x, p.getY() - cam.y, p.getZ() - cam.z);
            // The box spans slightly beyond 0..1 so its lines sit just outside the block faces
            // instead of on them.
            box(lines, pose.last().pose(), MapView.colorFor(node), alpha, -0.01f, 1.01f);
            pose.popPose();
        }
        // Edge lines; ratio changes are drawn in the accent colour and more opaque.
        for (ScanEdge edge : graph.edges()) {
            BlockPos a = edge.from();
            BlockPos b = edge.to();
            // Only the from end is range-checked, so an edge whose from end is near is drawn
            // however far its to end lies; edges never count toward the element budget.
            if (cam.distanceToSqr(a.getX() + 0.5, a.getY() + 0.5, a.getZ() + 0.5) > maxSqr) continue;
            pose.pushPose();
            // Edge endpoints are given in absolute coordinates, so only the camera offset is
            // applied.
            pose.translate(-cam.x, -cam.y, -cam.z);
            segment(lines, pose.last().pose(), a.getX() + 0.5f, a.getY() + 0.5f, a.getZ() + 0.5f,
                b.getX() + 0.5f, b.getY() + 0.5f, b.getZ() + 0.5f,
                edge.isRatioChange() ? 0xFFFF5C90 : 0xFF4EA8FF, edge.isRatioChange() ? 0.9f : 0.35f);
            pose.popPose();
        }
        // Box around the scanner itself.
        pose.pushPose();
        pose.translate(scannerPos.getX() - cam.x, scannerPos.getY() - cam.y, scannerPos.getZ() - cam.z);
        // This box extends further than an element box (0.04 versus 0.01), so it stays visible
        // when the scanner is itself a scanned element.
        box(lines, pose.last().pose(), 0xFFFF5C90, 1.0f, -0.04f, 1.04f);
        pose.popPose();
        // Flushing here makes the lines render at this stage instead of whenever the shared buffer
        // is next drawn.
        mc.renderBuffers().bufferSource().endBatch(RenderType.lines());
    }

    /**
     * Which scanner the overlay should draw: the watched one if any, otherwise a scanner under the
     * crosshair. Null when there is nothing to show.
     */
    private static BlockPos activeScanner(Minecraft mc) {
        // A watched scanner takes precedence even when the crosshair is on a different one.
        BlockPos watched = NetscanClient.watching();
        if (watched != null) return watched;
        if (mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
            && mc.level.getBlockEntity(hit.getBlockPos()) instanceof NetscanHost) return hit.getBlockPos();
        return null;
    }

    // Read defensively: falls back to defaults if the config value can't be read.
    private static double overlayRange() {
        try {
            return ModConfiguration.COMMON.scannerOverlayRange.get();
        } catch (RuntimeException e) {
            return 48.0;
        }
    }

    private static int overlayBudget() {
        try {
            return ModConfiguration.COMMON.scannerOverlayMaxElements.get();
        } catch (RuntimeException e) {
            return 256;
        }
    }

    /**
     * The first four calls trace the bottom face at y=min, the next four the top face at y=max,
     * and the last four the vertical edges joining them.
     */
    private static void box(VertexConsumer lines, Matrix4f pose, int rgb, float alpha, float min, float max) {
        // The 12 edges of a cube spanning min..max on every axis.
        float a = min;
        float z = max;
        edge(lines, pose, rgb, alpha, a, a, a, z, a, a); edge(lines, pose, rgb, alpha, z, a, a, z, a, z);
        edge(lines, pose, rgb, alpha, z, a, z, a, a, z); edge(lines, pose, rgb, alpha, a, a, z, a, a, a);
        edge(lines, pose, rgb, alpha, a, z, a, z, z, a); edge(lines, pose, rgb, alpha, z, z, a, z, z, z);
        edge(lines, pose, rgb, alpha, z, z, z, a, z, z); edge(lines, pose, rgb, alpha, a, z, z, a, z, a);
        edge(lines, pose, rgb, alpha, a, a, a, a, z, a); edge(lines, pose, rgb, alpha, z, a, a, z, z, a);
        edge(lines, pose, rgb, alpha, z, a, z, z, z, z); edge(lines, pose, rgb, alpha, a, a, z, a, z, z);
    }

    private static void segment(VertexConsumer lines, Matrix4f pose, float ax, float ay, float az,
                                float bx, float by, float bz, int rgb, float alpha) {
        edge(lines, pose, rgb, alpha, ax, ay, az, bx, by, bz);
    }

    private static void edge(VertexConsumer lines, Matrix4f pose, int rgb, float alpha,
                             float ax, float ay, float az, float bx, float by, float bz) {
        // The normalised direction is passed as each vertex's normal, which the lines render type
        // uses as the line's direction.
        float nx = bx - ax;
        float ny = by - ay;
        float nz = bz - az;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Zero-length segments are skipped because normalising them would divide by zero.
        if (len < 1.0e-5f) return;
        float dx = nx / len;
        float dy = ny / len;
        float dz = nz / len;
        // Only the low 24 bits are unpacked and alpha comes from the parameter; for example,
        // 0xFF4EA8FF gives r≈0.306, g≈0.659 and b=1.0.
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;
        lines.addVertex(pose, ax, ay, az).setColor(r, g, b, alpha).setNormal(dx, dy, dz);
        lines.addVertex(pose, bx, by, bz).setColor(r, g, b, alpha).setNormal(dx, dy, dz);
    }
}
