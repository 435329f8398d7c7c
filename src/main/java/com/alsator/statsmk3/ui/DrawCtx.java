/*
 * Wraps GuiGraphics for panel drawing. It keeps solid-colour triangles in a float array and draws
 * them in one call. Any step that changes the matrix, draws text or items, or changes the scissor
 * flushes first. Translation is also tracked on the CPU, beside the graphics pose stack, so clip
 * and cull rects can be made absolute. finish resets clips, alpha and offsets when a frame ends.
 */
package com.alsator.statsmk3.ui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Retained-mode-friendly wrapper over {@link GuiGraphics}.
 *
 * Batches solid-colour geometry (our rects, rings, arrows) into a single buffer and
 * flushes it once per run, instead of one buffer build + draw call per element.
 * Flush happens whenever the matrix, text or item rendering or the scissor changes, so
 * ordering against text/items is preserved.
 */
@OnlyIn(Dist.CLIENT)
public final class DrawCtx implements PanelSurface {
    /**
     * Scissor enable/disable, abstracted so the clip bookkeeping can run without a
     * {@link GuiGraphics}.
     */
    public interface Scissors {
        void enable(int x, int y, int right, int bottom);

        void disable();
    }

    /** Position (2) + colour (4). */
    private static final int FLOATS_PER_VERTEX = 6;
    private static final int INITIAL_VERTICES = 4096;

    private final GuiGraphics graphics;
    private final Font font;

    /**
     * Interleaved vertices: x, y, then red, green, blue and alpha as 0..1 floats. count is the
     * number of vertices, not floats.
     */
    private float[] verts = new float[INITIAL_VERTICES * FLOATS_PER_VERTEX];
    private int count;
    /**
     * Each entry is the intersection of its clip with the one below it, so the top is the
     * effective clip for culling.
     */
    private final Deque<Rect> clipStack = new ArrayDeque<>();

    /** Alpha multiplier applied to colours at emit time (element fades/intros). */
    private float alphaMul = 1F;
    /** Accumulated translation, mirrored on the CPU so clip and cull rects can be made absolute. */
    private float offsetX, offsetY;

    private final Deque<float[]> poseOffsets = new ArrayDeque<>();
    private final Scissors scissors;

    public DrawCtx(GuiGraphics graphics, Font font) {
        // The default scissors forward straight to GuiGraphics.
        this(graphics, font, new Scissors() {
            @Override public void enable(int x, int y, int right, int bottom) {
                graphics.enableScissor(x, y, right, bottom);
            }
            @Override public void disable() {
                graphics.disableScissor();
            }
        });
    }

    /**
     * A package-private constructor, so other Scissors can be given without a GuiGraphics.
     */
    DrawCtx(GuiGraphics graphics, Font font, Scissors scissors) {
        this.graphics = graphics;
        this.font = font;
        this.scissors = scissors;
    }

    public GuiGraphics graphics() { return graphics; }

    public Font font() { return font; }

    @Override
    public void setAlpha(float alpha) { this.alphaMul = alpha < 0F ? 0F : Math.min(alpha, 1F); }

    @Override
    public float alpha() { return alphaMul; }

    @Override
    public void pushPose() {
        flush();
        // The CPU offset is saved with the pose, so popPose can restore both together.
        poseOffsets.push(new float[] { offsetX, offsetY });
        graphics.pose().pushPose();
    }

    @Override
    public void popPose() {
        flush();
        // A pop without a matching push leaves the offsets as they are but still pops the graphics
        // pose.
        if (!poseOffsets.isEmpty()) {
            float[] saved = poseOffsets.pop();
            offsetX = saved[0];
            offsetY = saved[1];
        }
        graphics.pose().popPose();
    }

    /** Translate the following geometry; flushes batched geometry first. */
    @Override
    public void translate(float dx, float dy) {
        flush();
        offsetX += dx;
        offsetY += dy;
        graphics.pose().translate(dx, dy, 0);
    }

    @Override
    public void clip(Rect rect) {
        flush();
        // When there is no offset the rect is used as it is, so no new Rect is made.
        Rect absolute = offsetX == 0F && offsetY == 0F ? rect : rect.offset(offsetX, offsetY);
        Rect prev = clipStack.peek();
        Rect clip = prev == null ? absolute : prev.intersect(absolute);
        clipStack.push(clip);
        scissors.enable(Math.round(absolute.x), Math.round(absolute.y),
            Math.round(absolute.right()), Math.round(absolute.bottom()));
    }

    @Override
    public void unclip() {
        // Unclipping with no clip open does nothing, and it does not flush.
        if (clipStack.isEmpty()) return;
        flush();
        clipStack.pop();
        scissors.disable();
    }

    @Override
    public boolean culled(Rect worldBounds) {
        Rect top = clipStack.peek();
        if (top == null) return false;
        Rect absolute = offsetX == 0F && offsetY == 0F ? worldBounds : worldBounds.offset(offsetX, offsetY);
        // Bounds are culled only when they miss the top clip completely. With no clip open,
        // nothing is culled.
        return top.intersect(absolute).isEmpty();
    }

    @Override
    public void text(String text, float x, float y, int argb, float scale) {
        drawText(text, x, y, argb, scale, false);
    }

    public void textShadow(String text, float x, float y, int argb, float scale) {
        drawText(text, x, y, argb, scale, true);
    }

    @Override
    public void textCenter(String text, float cx, float y, int argb, float scale) {
        // The label is shifted left by half its scaled width.
        drawText(text, cx - font.width(text) * scale * 0.5F, y, argb, scale, false);
    }

    @Override
    public void textRight(String text, float rx, float y, int argb, float scale) {
        drawText(text, rx - font.width(text) * scale, y, argb, scale, false);
    }

    /** Unscaled advance, multiplied by the scale. */
    @Override
    public float textWidth(String text, float scale) {
        return font.width(text) * scale;
    }

    private void drawText(String text, float x, float y, int argb, float scale, boolean shadow) {
        if (text == null || text.isEmpty()) return;
        int faded = applyAlpha(argb);
        // Text that the fade makes (nearly) fully transparent is skipped, and no flush happens.
        if ((faded >>> 24 & 0xFF) < 4) return;
        // Flushing first draws the queued geometry before the text, keeping drawing order.
        flush();
        // At scale 1 the position is rounded to whole pixels. Other scales go through the pose,
        // which keeps fractional positions.
        if (scale == 1F) {
            graphics.drawString(font, text, Math.round(x), Math.round(y), faded, shadow);
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1F);
        graphics.drawString(font, text, 0, 0, faded, shadow);
        graphics.pose().popPose();
    }

    @Override
    public void itemIcon(ItemStack stack, float cx, float cy, float size) {
        if (stack == null || stack.isEmpty() || size <= 0.5F) return;
        flush();
        // Items render at 16 px, so s scales them to the requested size.
        float s = size / 16F;
        graphics.pose().pushPose();
        graphics.pose().translate(cx, cy, 0);
        graphics.pose().scale(s, s, 1F);
        graphics.renderItem(stack, 0, 0);
        graphics.pose().popPose();
    }

    @Override
    public boolean drawsItems() { return true; }

    @Override
    public void tri(float x0, float y0, int c0, float x1, float y1, int c1, float x2, float y2, int c2) {
        // Room for three vertices is reserved before writing, so vertex never goes past the array.
        ensure(3);
        vertex(x0, y0, applyAlpha(c0));
        vertex(x1, y1, applyAlpha(c1));
        vertex(x2, y2, applyAlpha(c2));
    }

    private int applyAlpha(int argb) {
        return alphaMul >= 1F ? argb : Tokens.fade(argb, alphaMul);
    }

    private void vertex(float x, float y, int argb) {
        int o = count * FLOATS_PER_VERTEX;
        verts[o] = x;
        verts[o + 1] = y;
        // Input is ARGB, but it is stored as R, G, B, A to match the order setColor takes in
        // flush.
        verts[o + 2] = (argb >> 16 & 0xFF) / 255F;
        verts[o + 3] = (argb >> 8 & 0xFF) / 255F;
        verts[o + 4] = (argb & 0xFF) / 255F;
        verts[o + 5] = (argb >>> 24 & 0xFF) / 255F;
        count++;
    }

    private void ensure(int more) {
        int needed = (count + more) * FLOATS_PER_VERTEX;
        if (needed <= verts.length) return;
        int next = verts.length;
        while (next < needed) next <<= 1;
        float[] bigger = new float[next];
        System.arraycopy(verts, 0, bigger, 0, count * FLOATS_PER_VERTEX);
        verts = bigger;
    }

    /** Upload and draw batched triangles with the current matrix. Idempotent. */
    public void flush() {
        if (count == 0) return;
        // The current matrix is used, which is why translate and pose changes flush before they
        // move it.
        Matrix4f mat = graphics.pose().last().pose();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        BufferBuilder builder = Tesselator.getInstance()
            .begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        for (int i = 0; i < count; i++) {
            int o = i * FLOATS_PER_VERTEX;
            builder.addVertex(mat, verts[o], verts[o + 1], 0F)
                .setColor(verts[o + 2], verts[o + 3], verts[o + 4], verts[o + 5]);
        }
        // count is reset once the vertices are copied. A second flush then returns at once.
        count = 0;

        MeshData data = builder.build();
        // The mesh is drawn only when build returns one.
        if (data != null) BufferUploader.drawWithShader(data);

        // Cull is left on and blend off, whatever they were before the flush.
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /** Flush and close any scissor left open (defensive at frame end). */
    public void finish() {
        flush();
        // Every open clip is closed, and alpha and offsets are reset, so the next frame starts
        // with none of this frame's state.
        while (!clipStack.isEmpty()) {
            clipStack.pop();
            scissors.disable();
        }
        alphaMul = 1F;
        poseOffsets.clear();
        offsetX = 0F;
        offsetY = 0F;
    }
}
