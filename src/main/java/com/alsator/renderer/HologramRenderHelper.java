/*
 * Holds static helpers that write coloured, untextured quads into a VertexConsumer: lines, ring
 * segments, cubes and arbitrary quads, all built on emitQuad. It also averages data arrays down to
 * a point budget and holds a 64-step sine/cosine table. Positions are given in local units and
 * transformed by the pose matrix.
 */
package com.alsator.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Shared geometry helpers and constants for all hologram render modes.
 */
@OnlyIn(Dist.CLIENT)
public final class HologramRenderHelper {

    private HologramRenderHelper() {}

    /** Full-bright packed light value: sky 15 in bits 20+, block 15 in bits 4+. */
    public static final int FULL_BRIGHT = 0x00F000F0;

    /**
     * Emit a quad with arbitrary corners. Order: v0, v1, v2, v3 (winding per caller).
     * UVs are always (0,0).
     */
    public static void emitQuad(VertexConsumer vc, Matrix4f pose, @SuppressWarnings("unused") Matrix3f normal,
            float x0, float y0, float z0,
            float x1, float y1, float z1,
            float x2, float y2, float z2,
            float x3, float y3, float z3,
            int r, int g, int b, int a,
            int light,
            float nx, float ny, float nz) {
        // Writes the four corners in the order given, each with the same colour, light and normal,
        // a zero UV and no overlay.
        vc.addVertex(pose, x0, y0, z0).setColor(r, g, b, a).setUv(0, 0)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, nz);
        vc.addVertex(pose, x1, y1, z1).setColor(r, g, b, a).setUv(0, 0)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, nz);
        vc.addVertex(pose, x2, y2, z2).setColor(r, g, b, a).setUv(0, 0)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, nz);
        vc.addVertex(pose, x3, y3, z3).setColor(r, g, b, a).setUv(0, 0)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, nz);
    }

    /**
     * Emit a flat 3D line quad from (x0,y0,z0) to (x1,y1,z1).
     * The line gets a horizontal width in the XZ plane (perpendicular to direction).
     * The quad's normal points up.
     */
    public static void emitLine3D(VertexConsumer vc, Matrix4f pose, Matrix3f normal,
            float x0, float y0, float z0,
            float x1, float y1, float z1,
            float halfWidth,
            int r, int g, int b, int a, int light) {
        // Direction in XZ plane
        float dx = x1 - x0, dz = z1 - z0;
        // Measures only the horizontal length, so a purely vertical segment, or one shorter than
        // 0.0001, emits nothing.
        float len = (float) Math.sqrt(dx * dx + dz * dz);
        if (len < 0.0001f) return;

        // Perpendicular in XZ plane (rotate 90 degrees)
        float px = -dz / len * halfWidth;
        float pz = dx / len * halfWidth;

        // Normal points up
        emitQuad(vc, pose, normal,
            x0 + px, y0, z0 + pz,
            x0 - px, y0, z0 - pz,
            x1 - px, y1, z1 - pz,
            x1 + px, y1, z1 + pz,
            r, g, b, a, light,
            0, 1, 0);
    }

    /**
     * Emit a flat ring segment (annular sector) as a quad.
     * Used for gauge arcs.
     */
    public static void emitArcSegment(VertexConsumer vc, Matrix4f pose, Matrix3f normal,
            float innerRadius, float outerRadius,
            float startAngle, float endAngle,
            int r, int g, int b, int a, int light) {
        // Arc in the XY plane at Z=0, facing -Z
        float ix0 = (float) Math.cos(startAngle) * innerRadius;
        float iy0 = (float) Math.sin(startAngle) * innerRadius;
        float ox0 = (float) Math.cos(startAngle) * outerRadius;
        float oy0 = (float) Math.sin(startAngle) * outerRadius;
        float ix1 = (float) Math.cos(endAngle) * innerRadius;
        float iy1 = (float) Math.sin(endAngle) * innerRadius;
        float ox1 = (float) Math.cos(endAngle) * outerRadius;
        float oy1 = (float) Math.sin(endAngle) * outerRadius;

        emitQuad(vc, pose, normal,
            ix0, iy0, 0,
            ox0, oy0, 0,
            ox1, oy1, 0,
            ix1, iy1, 0,
            r, g, b, a, light,
            0, 0, -1);
    }

    /**
     * Emit a quad as part of a horizontal ring (annular ring slice).
     * Quad lies in the XZ plane at the given Y level, facing up.
     */
    public static void emitHorizontalRingSegment(VertexConsumer vc, Matrix4f pose, Matrix3f normal,
            float innerRadius, float outerRadius,
            float startAngle, float endAngle,
            float y,
            int r, int g, int b, int a, int light) {
        // Ring at given Y level, viewed from above
        float ix0 = (float) Math.cos(startAngle) * innerRadius;
        float iz0 = (float) Math.sin(startAngle) * innerRadius;
        float ox0 = (float) Math.cos(startAngle) * outerRadius;
        float oz0 = (float) Math.sin(startAngle) * outerRadius;
        float ix1 = (float) Math.cos(endAngle) * innerRadius;
        float iz1 = (float) Math.sin(endAngle) * innerRadius;
        float ox1 = (float) Math.cos(endAngle) * outerRadius;
        float oz1 = (float) Math.sin(endAngle) * outerRadius;

        emitQuad(vc, pose, normal,
            ix0, y, iz0,
            ox0, y, oz0,
            ox1, y, oz1,
            ix1, y, iz1,
            r, g, b, a, light,
            0, 1, 0);
    }

    /**
     * Emit a closed axis-aligned cube (6 faces) centred on (cx, cy, cz).
     * Faces are ordered back, front, top, bottom, left, right.
     */
    public static void emitCube(VertexConsumer vc, Matrix4f pose, Matrix3f normal,
            float cx, float cy, float cz, float half,
            int r, int g, int b, int a, int light) {
        // -Z (back)
        emitQuad(vc, pose, normal,
            cx - half, cy - half, cz - half,
            cx - half, cy + half, cz - half,
            cx + half, cy + half, cz - half,
            cx + half, cy - half, cz - half,
            r, g, b, a, light, 0, 0, -1);
        // +Z (front)
        emitQuad(vc, pose, normal,
            cx + half, cy - half, cz + half,
            cx + half, cy + half, cz + half,
            cx - half, cy + half, cz + half,
            cx - half, cy - half, cz + half,
            r, g, b, a, light, 0, 0, 1);
        // +Y (top)
        emitQuad(vc, pose, normal,
            cx - half, cy + half, cz - half,
            cx - half, cy + half, cz + half,
            cx + half, cy + half, cz + half,
            cx + half, cy + half, cz - half,
            r, g, b, a, light, 0, 1, 0);
        // -Y (bottom)
        emitQuad(vc, pose, normal,
            cx - half, cy - half, cz + half,
            cx - half, cy - half, cz - half,
            cx + half, cy - half, cz - half,
            cx + half, cy - half, cz + half,
            r, g, b, a, light, 0, -1, 0);
        // -X (left)
        emitQuad(vc, pose, normal,
            cx - half, cy - half, cz + half,
            cx - half, cy + half, cz + half,
            cx - half, cy + half, cz - half,
            cx - half, cy - half, cz - half,
            r, g, b, a, light, -1, 0, 0);
        // +X (right)
        emitQuad(vc, pose, normal,
            cx + half, cy - half, cz - half,
            cx + half, cy + half, cz - half,
            cx + half, cy + half, cz + half,
            cx + half, cy - half, cz + half,
            r, g, b, a, light, 1, 0, 0);
    }

    /**
     * Downsample a value array to at most maxPoints values using bucket averaging.
     * If the input has no more than maxPoints values, returns it as-is.
     */
    public static float[] downsample(float[] data, int maxPoints) {
        // Returns the input array itself, not a copy, when it is already short enough.
        if (data.length <= maxPoints) return data;
        float[] result = new float[maxPoints];
        // For example, 10 values into 4 points gives a bucket size of 2.5, so the ranges are
        // [0,2), [2,5), [5,7) and [7,10), holding 2, 3, 2 and 3 values.
        float bucketSize = (float) data.length / maxPoints;
        for (int i = 0; i < maxPoints; i++) {
            int from = (int) (i * bucketSize);
            // Math.min keeps float rounding from pushing the last bucket past the end, and the
            // next line ensures every bucket averages at least one value.
            int to = Math.min((int) ((i + 1) * bucketSize), data.length);
            if (to <= from) to = from + 1;
            float sum = 0;
            for (int j = from; j < to; j++) {
                sum += data[j];
            }
            result[i] = sum / (to - from);
        }
        return result;
    }

    /**
     * Alias for {@link #downsample}.
     */
    public static float[] downsampleToBuckets(float[] data, int buckets) {
        // Passes straight through, so the bucket count works as maxPoints, including the case
        // where the input is returned unchanged.
        return downsample(data, buckets);
    }

    // Precomputed unit circle sin/cos at 64 steps.
    static final float[] SIN_TABLE = new float[64];
    static final float[] COS_TABLE = new float[64];
    static {
        // Each step is 2π/64, or 5.625 degrees, so index 16 holds 90 degrees and valid indices run
        // from 0 to 63.
        for (int i = 0; i < 64; i++) {
            double angle = 2.0 * Math.PI * i / 64.0;
            SIN_TABLE[i] = (float) Math.sin(angle);
            COS_TABLE[i] = (float) Math.cos(angle);
        }
    }

}
