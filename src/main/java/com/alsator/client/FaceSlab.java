/*
 * Draws flat, vertex-coloured highlight quads for a batch of block faces in one buffer flush.
 * Callers pass a list of Tinted records to draw, which moves the pose into camera-relative space
 * and sets blend, cull and depth state. It then unpacks each ARGB colour into floats and hands it
 * to slab, which picks the corner order for one face and emits four vertices through quad into the
 * shared buffer. After the single flush the render state is reset and the pose popped, so draw
 * must run on a pose stack the caller does not pop itself.
 */
package com.alsator.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws highlights as thin tinted slabs hugging a block face, never the full cube.
 *
 * <p>Vertex-colour only, no texture.
 */
public final class FaceSlab {

    private FaceSlab() {}

    /** One slab to draw: a position, the face it sits on, and its ARGB colour. */
    public record Tinted(BlockPos pos, Direction face, int argb) {}

    /**
     * Draw a batch of slabs in one buffer flush, in world space relative to the camera.
     *
     * <p>Depth write is off while drawing, so overlapping translucent slabs blend instead of
     * hiding each other.
     */
    public static void draw(PoseStack poseStack, List<Tinted> slabs) {
        // An empty list returns before any render state changes or pose push, so no buffer is
        // begun and built with no vertices.
        if (slabs.isEmpty()) return;
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        poseStack.pushPose();
        // Negating the camera position lets slab work in absolute block coordinates; for example,
        // block x 100 with the camera at x 98.5 lands at 1.5 in front of the view.
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        Matrix4f matrix = poseStack.last().pose();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // With culling off, each single quad shows from both sides, whatever its corner order.
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // One buffer collects every slab in the list, so the whole batch is one draw call.
        BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (Tinted tinted : slabs) {
            // Each channel is masked to one byte and scaled to 0..1; for example, 0x80FF0000 gives
            // a ≈ 0.502, r = 1 and g = b = 0.
            float a = ((tinted.argb() >>> 24) & 0xFF) / 255f;
            float r = ((tinted.argb() >> 16) & 0xFF) / 255f;
            float g = ((tinted.argb() >> 8) & 0xFF) / 255f;
            float b = (tinted.argb() & 0xFF) / 255f;
            slab(buffer, matrix, tinted.pos(), tinted.face(), r, g, b, a);
        }
        // The flush happens while blend is on and depth writes are off; the resets below must come
        // after it.
        BufferUploader.drawWithShader(buffer.buildOrThrow());

        // Afterwards blend is always off and culling and depth writes are on, whatever they were
        // before the call.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        poseStack.popPose();
    }

    /**
     * One face slab: a single quad, inset from the block edges and lifted just off the face.
     */
    public static void slab(BufferBuilder buffer, Matrix4f m, BlockPos pos, Direction face,
                            float r, float g, float b, float a) {
        // For a block at x = 5 the quad spans x 5.03 to 5.97, leaving a 0.03 margin on every edge.
        float o = 0.03f;                                 // inset off the block edges
        float min = pos.getX() + o, max = pos.getX() + 1 - o;
        float minY = pos.getY() + o, maxY = pos.getY() + 1 - o;
        float minZ = pos.getZ() + o, maxZ = pos.getZ() + 1 - o;
        // Each quad lies on a plane s = 0.015 outside its face, away from the block centre; UP on
        // a block at y = 64 sits at y 65.015.
        float s = 0.015f;                                // sit just off the face
        float x0 = pos.getX() - s, x1 = pos.getX() + 1 + s;
        float y0 = pos.getY() - s, y1 = pos.getY() + 1 + s;
        float z0 = pos.getZ() - s, z1 = pos.getZ() + 1 + s;

        // Each case lists the four corners as one loop around the quad, as QUADS mode needs, with
        // the plane coordinate fixed.
        switch (face) {
            case DOWN  -> quad(buffer, m, min, y0, minZ, max, y0, minZ,
                    max, y0, maxZ, min, y0, maxZ, r, g, b, a);
            case UP    -> quad(buffer, m, min, y1, maxZ, max, y1, maxZ,
                    max, y1, minZ, min, y1, minZ, r, g, b, a);
            case NORTH -> quad(buffer, m, min, minY, z0, min, maxY, z0,
                    max, maxY, z0, max, minY, z0, r, g, b, a);
            case SOUTH -> quad(buffer, m, max, minY, z1, max, maxY, z1,
                    min, maxY, z1, min, minY, z1, r, g, b, a);
            case WEST  -> quad(buffer, m, x0, minY, maxZ, x0, maxY, maxZ,
                    x0, maxY, minZ, x0, minY, minZ, r, g, b, a);
            case EAST  -> quad(buffer, m, x1, minY, minZ, x1, maxY, minZ,
                    x1, maxY, maxZ, x1, minY, maxZ, r, g, b, a);
        }
    }

    /**
     * Emits one corner per call in the given order, each transformed by the matrix and given the
     * same colour.
     */
    private static void quad(BufferBuilder buffer, Matrix4f m,
                             float x1, float y1, float z1, float x2, float y2, float z2,
                             float x3, float y3, float z3, float x4, float y4, float z4,
                             float r, float g, float b, float a) {
        buffer.addVertex(m, x1, y1, z1).setColor(r, g, b, a);
        buffer.addVertex(m, x2, y2, z2).setColor(r, g, b, a);
        buffer.addVertex(m, x3, y3, z3).setColor(r, g, b, a);
        buffer.addVertex(m, x4, y4, z4).setColor(r, g, b, a);
    }
}
