package com.alsator.holomk3.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * {@link HoloSink} that emits into the level render batch, transforming every vertex by the
 * pose captured in {@link #frame}.
 *
 * <p>Two batches, two jobs. {@link HoloRenderTypes#additive} carries the luminous triangles,
 * {@link HoloRenderTypes#SKIN} carries the solid ones. Text is recorded here and drawn by
 * {@link #finish()} after both batches have been flushed.
 */
@OnlyIn(Dist.CLIENT)
public final class WorldHoloSink implements HoloSink {

    private final MultiBufferSource buffers;
    private final Font font;
    private final int light;
    private final RenderType additiveType;

    private Matrix4f base = new Matrix4f();
    private final Vector3f eye = new Vector3f();
    private final Vector3f right = new Vector3f(1, 0, 0);
    private final Vector3f up = new Vector3f(0, 1, 0);
    /** Basis for text quads: x = right, y = down (GUI-Y matches glyph growth). */
    private Matrix4f textBasis = new Matrix4f();

    // Volume depth staging (set per frame by volume()).
    private float cue;
    private float near;
    private float far = 1f;
    private float pixel = 0.01f;
    private float feather = 1f;

    private VertexConsumer additive;
    private VertexConsumer skin;

    private final List<Glyph> deferred = new ArrayList<>();

    public WorldHoloSink(MultiBufferSource buffers, Font font, int light, boolean shaderPath) {
        this.buffers = buffers;
        this.font = font;
        this.light = light;
        this.additiveType = HoloRenderTypes.additive(shaderPath);
    }

    public void frame(PoseStack pose, Vector3f camRight, Vector3f camUp) {
        // Copy the pose so later pushes or pops on the caller's stack cannot change the matrix
        // used for this frame's vertices.
        base = new Matrix4f(pose.last().pose());
        Matrix4f inv = new Matrix4f(base).invert();
        eye.set(0, 0, 0);
        // The camera sits at the origin of pose space, so the inverse gives the eye position in
        // the volume-local space the emit calls use.
        inv.transformPosition(eye);
        right.set(camRight);
        // Direction transforms ignore translation; normalize because the pose may carry scale.
        inv.transformDirection(right).normalize();
        up.set(camUp);
        inv.transformDirection(up).normalize();
        Vector3f down = new Vector3f(up).negate();
        // right × down gives the third axis, so text quads face the camera with glyph Y growing
        // downward.
        Vector3f zAxis = new Vector3f(right).cross(down);
        textBasis = new Matrix4f(
                right.x(), right.y(), right.z(), 0,
                down.x(), down.y(), down.z(), 0,
                zAxis.x(), zAxis.y(), zAxis.z(), 0,
                0, 0, 0, 1);
        // Consumers are fetched lazily from the new frame's buffers, so stale ones from an earlier
        // frame are dropped.
        additive = null;
        skin = null;
    }

    /** Staged once per frame from the projector-local volume dims. */
    public void volume(float depthCue, float w, float h, float d, float fovDegrees, int screenHeight) {
        // Clamp the depth cue to 0..1 so attenuation stays in 0..1 and alpha never goes negative.
        this.cue = depthCue < 0f ? 0f : Math.min(depthCue, 1f);
        float nearD = Float.MAX_VALUE;
        float farD = 0f;
        // Walk the 8 corners of the volume: x and z centred on the origin, y from 0 up to h.
        for (int i = 0; i < 8; i++) {
            float cx = ((i & 1) == 0 ? -0.5f : 0.5f) * w;
            float cy = (i & 2) == 0 ? 0f : h;
            float cz = ((i & 4) == 0 ? -0.5f : 0.5f) * d;
            float dist = eye.distance(cx, cy, cz);
            nearD = Math.min(nearD, dist);
            farD = Math.max(farD, dist);
        }
        this.near = nearD;
        // Keep far at least 1 mm past near so attenuation never divides by zero for a degenerate
        // volume.
        this.far = Math.max(farD, nearD + 0.001f);
        float eyeDist = (nearD + farD) * 0.5f;
        // The FOV is floored at 1 degree so the tangent stays positive; screenHeight is floored at
        // 1 against a zero height.
        float tan = (float) Math.tan(Math.toRadians(Math.max(1.0, fovDegrees)) * 0.5);
        this.pixel = 2f * tan * eyeDist / Math.max(1, screenHeight); // 1px ≈ pixel metres at mid-depth
        // Feather fades from 1 at 6 metres of view distance down to 0 at 32.
        this.feather = clamp01(1f - (eyeDist - 6f) / 26f);
    }

    // -- HoloSink -------------------------------------------------------------

    @Override
    public void tri(float x1, float y1, float z1, int c1, float x2, float y2, float z2, int c2,
                    float x3, float y3, float z3, int c3) {
        // Each triangle is sent as a quad with the last vertex repeated, since the batch takes
        // four vertices per primitive.
        VertexConsumer vc = additive();
        vertex(vc, x1, y1, z1, c1);
        vertex(vc, x2, y2, z2, c2);
        vertex(vc, x3, y3, z3, c3);
        vertex(vc, x3, y3, z3, c3);
    }

    @Override
    public void solid(float x1, float y1, float z1, int c1, float x2, float y2, float z2, int c2,
                      float x3, float y3, float z3, int c3) {
        VertexConsumer vc = skin();
        vertex(vc, x1, y1, z1, c1);
        vertex(vc, x2, y2, z2, c2);
        vertex(vc, x3, y3, z3, c3);
        vertex(vc, x3, y3, z3, c3);
    }

    private VertexConsumer additive() {
        if (additive == null) additive = buffers.getBuffer(additiveType);
        return additive;
    }

    private VertexConsumer skin() {
        if (skin == null) skin = buffers.getBuffer(HoloRenderTypes.SKIN);
        return skin;
    }

    private void vertex(VertexConsumer vc, float x, float y, float z, int argb) {
        // Alpha scales with depth attenuation; RGB is untouched. The result is capped at 255
        // below.
        int a = Math.round(((argb >>> 24) & 0xFF) * attenuation(x, y, z));
        vc.addVertex(base, x, y, z)
                .setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, Math.min(a, 255));
    }

    private float attenuation(float x, float y, float z) {
        // A cue at or below 0.001 skips the distance math and leaves full alpha.
        if (cue <= 0.001f) return 1f;
        // Example: near 2, far 6, vertex at 4 m gives t = 0.5; with cue 0.6 the factor is 0.7.
        float t = clamp01((eye.distance(x, y, z) - near) / (far - near));
        return 1f - cue * t;
    }

    private record Glyph(String text, Matrix4f matrix, int color) {}

    @Override
    public void text(String s, float x, float y, float z, int argb, float scale) {
        if (s == null || s.isEmpty() || scale <= 0f) return;
        int a = Math.round(((argb >>> 24) & 0xFF) * attenuation(x, y, z));
        // Glyphs below alpha 6 are too faint to matter and are not queued.
        if (a < 6) return;
        // Translate to the anchor, turn into the camera-facing text basis, then scale font units
        // to metres.
        Matrix4f m = new Matrix4f(base).translate(x, y, z).mul(textBasis).scale(scale, scale, scale);
        // Depth-cued alpha rides in the colour.
        deferred.add(new Glyph(s, m, (Math.min(a, 255) << 24) | (argb & 0x00FFFFFF)));
    }

    @Override
    public float textWidth(String s, float scale) {
        return font.width(s) * scale;
    }

    // -- flush ---------------------------------------------------------------

    /**
     * Submit everything this frame: the skin and additive batches are flushed, then the deferred
     * text draws over all of it. Call once, after all emit calls.
     */
    public void finish() {
        // Drop buffer references before flushing; the next emit fetches fresh consumers.
        additive = null;
        // These must be null before endBatch so no emit after the flush writes into a consumer of
        // an ended batch.
        skin = null;
        // Only a BufferSource can end batches; otherwise the caller's source decides when they are
        // drawn.
        if (buffers instanceof MultiBufferSource.BufferSource bs) {
            bs.endBatch(HoloRenderTypes.SKIN);
            bs.endBatch(additiveType);
        }
        // Text is drawn after both batches so it lands on top of the holo geometry.
        for (Glyph g : deferred) {
            font.drawInBatch(g.text, 0f, 0f, g.color, false, g.matrix, buffers, Font.DisplayMode.NORMAL, 0, light);
        }
        // Clear so the next frame starts with no queued glyphs.
        deferred.clear();
    }

    // -- getters --------------------------------------------------------------

    @Override
    public Vector3f eye() { return eye; }

    @Override
    public Vector3f right() { return right; }

    @Override
    public Vector3f up() { return up; }

    @Override
    public float feather() { return feather; }

    @Override
    public float pixel() { return pixel; }

    /** Camera to volume-centre distance. */
    public float viewDistance() { return (near + far) * 0.5f; }

    private static float clamp01(float v) { return v < 0f ? 0f : Math.min(v, 1f); }
}
