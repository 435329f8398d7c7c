/*
 * Lets callers draw in virtual units on another PanelSurface: each position becomes origin plus
 * coordinate times scale, and each size is multiplied by scale. Measurements handed back,
 * textWidth and feather, are divided by the scale, so layout code that measures and draws on the
 * same surface stays in virtual units throughout. Layers, alpha, poses and unclip pass straight
 * through to the parent unchanged.
 */
package com.alsator.statsmk3.paint;

import com.alsator.statsmk3.ui.PanelSurface;
import com.alsator.statsmk3.ui.Rect;

import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A surface that draws in virtual units: every position is mapped through an origin and a scale
 * onto the parent surface, and sizes (text, icons, clip and cull bounds) are scaled by the same factor.
 * A scale that is not positive or not finite falls back to 1.
 */
@OnlyIn(Dist.CLIENT)
final class ScaledSurface implements PanelSurface {

    private final PanelSurface delegate;
    private final float originX;
    private final float originY;
    private final float scale;

    ScaledSurface(PanelSurface delegate, float originX, float originY, float scale) {
        this.delegate = delegate;
        this.originX = originX;
        this.originY = originY;
        // A scale of 0, a negative scale, NaN or infinity becomes 1, which also keeps the
        // divisions in textWidth and feather finite.
        this.scale = scale > 0f && Float.isFinite(scale) ? scale : 1f;
    }

    /** Returns the virtual-space bounds, anchored at the origin, of {@code rect} drawn at {@code scale}. */
    static Rect virtual(Rect rect, float scale) {
        // A 200×100 rect at scale 2 gives a 100×50 virtual rect at the origin; drawn at that scale
        // it covers 200×100 on the parent.
        return new Rect(0f, 0f, rect.w / scale, rect.h / scale);
    }

    private float mapX(float x) {
        return originX + x * scale;
    }

    private float mapY(float y) {
        return originY + y * scale;
    }

    /**
     * Position is offset and scaled; width and height are only scaled.
     */
    private Rect map(Rect rect) {
        return new Rect(mapX(rect.x), mapY(rect.y), rect.w * scale, rect.h * scale);
    }

    @Override
    public void tri(float x1, float y1, int rgba1,
            float x2, float y2, int rgba2,
            float x3, float y3, int rgba3) {
        // Only the corners are mapped; the colours pass through as given.
        delegate.tri(
                mapX(x1), mapY(y1), rgba1,
                mapX(x2), mapY(y2), rgba2,
                mapX(x3), mapY(y3), rgba3);
    }

    @Override
    public void text(String text, float x, float y, int rgba, float pixelSize) {
        delegate.text(text, mapX(x), mapY(y), rgba, pixelSize * scale);
    }

    @Override
    public void textCenter(String text, float x, float y, int rgba, float pixelSize) {
        delegate.textCenter(text, mapX(x), mapY(y), rgba, pixelSize * scale);
    }

    @Override
    public void textRight(String text, float rightX, float y, int rgba, float pixelSize) {
        delegate.textRight(text, mapX(rightX), mapY(y), rgba, pixelSize * scale);
    }

    @Override
    public float textWidth(String text, float pixelSize) {
        // The text is measured at the scaled size, then the width is divided back; 40 parent units
        // at scale 2 reads as 20 virtual units.
        return delegate.textWidth(text, pixelSize * scale) / scale;
    }

    @Override
    public void clip(Rect virtualRect) {
        delegate.clip(map(virtualRect));
    }

    @Override
    public void unclip() {
        delegate.unclip();
    }

    @Override
    public float feather() {
        // Dividing by the scale gives a virtual width that maps back to the parent's feather
        // width.
        return delegate.feather() / scale;
    }

    @Override
    public boolean culled(Rect rect) {
        // the parent culls in its own space, so the virtual bounds are mapped first
        return delegate.culled(map(rect));
    }

    @Override
    public void advanceLayer() {
        delegate.advanceLayer();
    }

    @Override
    public void setAlpha(float alpha) {
        delegate.setAlpha(alpha);
    }

    @Override
    public float alpha() {
        return delegate.alpha();
    }

    @Override
    public void pushPose() {
        delegate.pushPose();
    }

    @Override
    public void popPose() {
        delegate.popPose();
    }

    @Override
    public void translate(float dx, float dy) {
        // Deltas are relative, so they are scaled but not offset by the origin.
        delegate.translate(dx * scale, dy * scale);
    }

    @Override
    public void itemIcon(ItemStack stack, float x, float y, float size) {
        // The icon size is scaled along with its position, so icons keep their size relative to
        // the text.
        delegate.itemIcon(stack, mapX(x), mapY(y), size * scale);
    }

    @Override
    public boolean drawsItems() {
        return delegate.drawsItems();
    }
}
