/*
 * Implements the panel surface for in-world rendering. Triangles are written straight into the
 * panel render type as vertices, transformed by a copy of the pose matrix taken at construction.
 * Text and item icons are queued with their depth and drawn only when finish() is called. The
 * depth z rises with each advanceLayer, and queued items sit one step above the layer current when
 * they were queued, so they appear in front of fills. Clipping is a stack of intersected
 * rectangles used only to drop text and icons wholly outside it; triangles are never clipped here.
 */
package com.alsator.statsmk3.paint;

import com.alsator.statsmk3.render.Mk3RenderTypes;
import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Text;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * {@link PanelSurface} that draws into a {@link MultiBufferSource} in world space. Geometry goes
 * straight into the panel buffer; text and item icons are queued and drawn by {@code finish()}.
 *
 * <p>All colours are scaled by the surface brightness; alpha is passed through unchanged.
 */
@OnlyIn(Dist.CLIENT)
public final class WorldSurface implements PanelSurface {
    /** Depth offset between successive layers. */
    private static final float LAYER_STEP = 0.012f;

    private final MultiBufferSource buffers;
    private final Font font;
    private final int light;
    private final float brightness;
    private final Matrix4f base;
    /**
     * Reused for every queued glyph in finish, so it is overwritten each time and holds nothing
     * between calls.
     */
    private final Matrix4f scratch = new Matrix4f();
    /** Fetched lazily from the buffer source; reset in finish(). */
    private VertexConsumer consumer;
    /**
     * Starts at 0 and only grows; it is the depth for geometry now and the base for queued text
     * and icons.
     */
    private float z;

    public WorldSurface(PoseStack pose, MultiBufferSource buffers, Font font, int light, float brightness) {
        this.buffers = buffers;
        this.font = font;
        this.light = light;
        // Clamped into [0, 1], e.g. 1.4 becomes 1 and -0.2 becomes 0.
        this.brightness = brightness < 0f ? 0f : Math.min(brightness, 1f);
        // A copy of the pose matrix, so later changes to the caller's PoseStack do not move this
        // panel.
        this.base = new Matrix4f(pose.last().pose());
    }

    @Override public float feather() { return 0.5f; }

    @Override
    public void advanceLayer() { z += LAYER_STEP; }

    @Override
    public void tri(float x1, float y1, int c1,
                    float x2, float y2, int c2,
                    float x3, float y3, int c3) {
        VertexConsumer vc = buffer();
        vertex(vc, x1, y1, c1);
        vertex(vc, x2, y2, c2);
        vertex(vc, x3, y3, c3);
        vertex(vc, x3, y3, c3); // fourth vertex repeats the third: a degenerate quad
    }

    private VertexConsumer buffer() {
        // Cached until finish() clears it, so each batch of triangles fetches the buffer once.
        if (consumer == null) consumer = buffers.getBuffer(Mk3RenderTypes.PANEL);
        return consumer;
    }

    private void vertex(VertexConsumer vc, float px, float py, int argb) {
        int a = (argb >>> 24) & 0xFF;
        // A fully transparent vertex is still emitted, so every four-vertex group stays complete;
        // only its colour is zeroed.
        if (a == 0) {
            vc.addVertex(base, px, py, z).setColor(0, 0, 0, 0);
            return;
        }
        // Colour channels scaled by the surface brightness, alpha kept as given
        vc.addVertex(base, px, py, z).setColor(dim(argb, 16), dim(argb, 8), dim(argb, 0), a);
    }

    private int dim(int argb, int shift) {
        // Scales one channel, e.g. a channel of 200 at brightness 0.5 gives 100.
        return Math.round(((argb >> shift) & 0xFF) * brightness);
    }

    private record Glyphs(String text, float x, float y, float z, int color, float scale) {}

    private final List<Glyphs> deferred = new ArrayList<>();

    @Override
    public void text(String s, float x, float y, int color, float scale) {
        if (s == null || s.isEmpty()) return;
        int a = (color >>> 24) & 0xFF;
        // Text with alpha under 4 (which the font draws opaque), or text whose box lies wholly
        // outside the clip, is dropped before queuing.
        if (a < 4 || textCulled(s, x, y, scale)) return;
        // The same brightness as geometry, or a glyph outshines the atom that frames it.
        int argb = (a << 24) | (dim(color, 16) << 16) | (dim(color, 8) << 8) | dim(color, 0);
        // Queued one layer above the current geometry and drawn in finish()
        deferred.add(new Glyphs(s, x, y, z + LAYER_STEP, argb, scale));
    }

    @Override
    public void textCenter(String s, float cx, float y, int color, float scale) {
        // Offsets by half the scaled width, e.g. a 40-wide string at scale 0.5 starts 10 left of
        // cx.
        text(s, cx - font.width(s) * scale * 0.5f, y, color, scale);
    }

    @Override
    public void textRight(String s, float rx, float y, int color, float scale) {
        text(s, rx - font.width(s) * scale, y, color, scale);
    }

    @Override
    public float textWidth(String s, float scale) {
        return font.width(s) * scale;
    }

    /** An item icon queued for finish(). */
    private record Icon(ItemStack stack, float x, float y, float size, float z) {}

    private final List<Icon> icons = new ArrayList<>();

    @Override
    public void itemIcon(ItemStack stack, float x, float y, float size) {
        // Null or empty stacks, squares of 0.5 or less, and squares wholly outside the clip are
        // skipped.
        if (stack == null || stack.isEmpty() || size <= 0.5f || culled(new Rect(x, y, size, size))) return;
        // Queued one layer up and drawn in finish(), after the panel geometry
        icons.add(new Icon(stack, x, y, size, z + LAYER_STEP));
    }

    @Override
    public boolean drawsItems() { return true; }

    /** Renders the queued item icons, each centred in its square and flipped into the panel's frame. */
    private void finishIcons() {
        if (icons.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        ItemRenderer items = mc.getItemRenderer();
        for (Icon icon : icons) {
            PoseStack pose = new PoseStack();
            pose.last().pose().set(base);
            // Each icon gets a fresh pose from the base matrix, moved to the centre of its square.
            // Negating the y scale flips it, and depth is 5% of the size but never below 0.01.
            pose.translate(icon.x + icon.size * 0.5f, icon.y + icon.size * 0.5f, icon.z);
            pose.scale(icon.size, -icon.size, Math.max(0.01f, icon.size * 0.05f));
            items.renderStatic(icon.stack, ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY,
                    pose, buffers, mc.level, 0);
        }
        // Cleared so the next frame's icons start from an empty queue.
        icons.clear();
    }

    /** Draws the queued icons and text; call once after the last primitive. */
    public void finish() {
        // Cleared before icons and text go to the same buffer source, so the next triangle fetches
        // its buffer again.
        consumer = null;
        // Icons are submitted before the queued text.
        finishIcons();
        for (Glyphs g : deferred) {
            // Each glyph run is drawn at 0,0 in a frame moved to its origin and scaled uniformly,
            // without shadow.
            scratch.set(base).translate(g.x, g.y, g.z).scale(g.scale, g.scale, g.scale);
            font.drawInBatch(g.text, 0, 0, g.color, false, scratch, buffers,
                    Font.DisplayMode.NORMAL, 0, light);
        }
        deferred.clear();
    }

    // ---- clip ----
    // Clip rects are enforced here by culling text and items that fall wholly outside them.

    private final List<Rect> clipStack = new ArrayList<>();

    @Override
    public void clip(Rect r) {
        Rect outer = activeClip();
        // A nested clip is intersected with the current one, so an inner clip can never widen its
        // parent's region.
        clipStack.add(outer == null ? r : outer.intersect(r));
    }

    @Override
    public void unclip() {
        // An unclip with nothing pushed is ignored.
        if (!clipStack.isEmpty()) clipStack.remove(clipStack.size() - 1);
    }

    private Rect activeClip() {
        return clipStack.isEmpty() ? null : clipStack.get(clipStack.size() - 1);
    }

    @Override
    public boolean culled(Rect r) {
        Rect clip = activeClip();
        // An empty rectangle counts as culled even when no clip is active.
        return r.isEmpty() || (clip != null && clip.intersect(r).isEmpty());
    }

    private boolean textCulled(String s, float x, float y, float scale) {
        Rect clip = activeClip();
        if (clip == null) return false;
        // The text box is its scaled width by one line height at that scale.
        return clip.intersect(new Rect(x, y, textWidth(s, scale), Text.lineHeight(scale))).isEmpty();
    }
}
