/*
 * Maps a rectangle of panel-local UV space (u0..u1 by v0..v1) onto the whole of one NativeImage,
 * so chart code can draw in data or UV units. The V axis is flipped: v1 lands on pixel row 0 and
 * v0 on the bottom row. quad and the text methods convert through the per-axis scales fixed at
 * construction. The text helpers all measure with width and route through text.
 */
package com.alsator.renderer;

import com.mojang.blaze3d.platform.NativeImage;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Drawing canvas bound to one screen face of a dynamic panel texture.
 * Coordinates are in the renderer's panel-local UV space, letting chart
 * geometry use real data/UV bounds without caring which Y direction
 * Minecraft uses inside the texture.
 */
@OnlyIn(Dist.CLIENT)
final class FaceCanvas {

    private final NativeImage image;
    private final float u0;
    private final float v1;
    /**
     * Pixels per UV unit. For example, a 128-pixel-wide image over u0 = 0.2, u1 = 0.8 gives 128 /
     * 0.6 ≈ 213.3.
     */
    private final float sx;
    private final float sy;

    FaceCanvas(NativeImage image, float u0, float v0, float u1, float v1) {
        this.image = image;
        this.u0 = u0;
        this.v1 = v1;
        // Guard against a degenerate face bound (division by zero).
        sx = image.getWidth() / Math.max(1.0e-6f, u1 - u0);
        sy = image.getHeight() / Math.max(1.0e-6f, v1 - v0);
    }

    NativeImage image() { return image; }
    float scaleX() { return sx; }
    float scaleY() { return sy; }

    /**
     * With the scale above, toX(0.5) = round(0.3 * 213.3) = 64.
     */
    int toX(float u) { return Math.round((u - u0) * sx); }
    /**
     * Uses v1 rather than v0 so that larger V gives a smaller pixel row, and v1 itself maps to row
     * 0.
     */
    int toY(float v) { return Math.round((v1 - v) * sy); }

    void clear(int argb) {
        int color = BitmapFont.argbToAbgr(argb);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) image.setPixelRGBA(x, y, color);
    }

    void quad(float left, float top, float right, float bottom, int argb) {
        // Draws nothing unless right > left and bottom > top in the caller's numbers.
        if (right <= left || bottom <= top) return;
        int px0 = toX(left);
        // Forces at least one pixel per axis, so a very thin bar still appears.
        int px1 = Math.max(px0 + 1, toX(right));
        int py0 = toY(bottom);  // larger V => smaller pixel Y
        int py1 = Math.max(py0 + 1, toY(top));
        int color = BitmapFont.argbToAbgr(argb);
        int w = image.getWidth();
        int h = image.getHeight();
        // Clamps the loops to the image, so a quad partly outside the face is clipped rather than
        // skipped.
        for (int y = Math.max(0, py0); y < Math.min(h, py1); y++)
            for (int x = Math.max(0, px0); x < Math.min(w, px1); x++)
                image.setPixelRGBA(x, y, color);
    }

    void text(String text, float left, float top, int argb, float scale) {
        if (text == null || text.isEmpty() || scale <= 0) return;
        // BitmapFont draws downward from its origin, so the origin is placed
        // one glyph height (8 units at scale 1) above the given edge.
        float pixelX = (left - u0) * sx;
        float pixelY = (v1 - (top + 8f * scale)) * sy;
        // UV scale and text scale are combined into separate X and Y factors, so glyphs stretch
        // with the face's aspect ratio.
        BitmapFont.drawScaled(image, text, pixelX, pixelY, argb, scale * sx, scale * sy);
    }

    void textRight(String text, float right, float top, int argb, float scale) {
        text(text, right - width(text, scale), top, argb, scale);
    }

    /**
     * Draws at the given scale unless the text is wider than maxWidth. In that case the scale
     * shrinks proportionally, for example natural width 60 against maxWidth 45 gives scale * 0.75.
     */
    void textShrunk(String text, float left, float top, float maxWidth, int argb, float scale) {
        if (text == null || text.isEmpty() || maxWidth <= 0) return;
        float natural = width(text, scale);
        text(text, left, top, argb, natural > maxWidth ? scale * (maxWidth / natural) : scale);
    }

    void textCentred(String text, float centreX, float top, int argb, float scale) {
        text(text, centreX - width(text, scale) * 0.5f, top, argb, scale);
    }

    static float width(String text, float scale) {
        // The measured width is multiplied by the scale; a null text measures 0.
        return text == null ? 0f : BitmapFont.measurePixels(text) * scale;
    }
}
