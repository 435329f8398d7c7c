/*
 * Abstract drawing target for the mk3 widgets. Implementors supply triangles, text drawing and
 * measurement, and clipping. Every shape convenience is a default method that hands this surface
 * to the Shapes helpers, so a backend gets rects, arcs, lines and cards from those primitives
 * alone. The paint-state methods default to a plain surface with full opacity, no culling, no
 * layering or transform and no item rendering, and a backend overrides only what it supports.
 */
package com.alsator.statsmk3.ui;

import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The drawing surface a mk3 widget talks to.
 */
@OnlyIn(Dist.CLIENT)
public interface PanelSurface {

    // --- required primitives ---

    void tri(float ax, float ay, int ac, float bx, float by, int bc, float cx, float cy, int cc);

    /** Draws text with its left edge at x; y is the glyph top. */
    void text(String s, float x, float y, int argb, float scale);

    void textCenter(String s, float cx, float y, int argb, float scale);

    void textRight(String s, float rx, float y, int argb, float scale);

    /**
     * Measures at the same scale as the draw calls; Segmented.measure adds these widths together
     * to size its labels.
     */
    float textWidth(String s, float scale);

    /**
     * The V variants take a vertical centre instead of a top and move up by half of
     * Text.lineHeight(scale). Example: cy 20 with a line height of 9 draws from top 15.5.
     */
    default void textV(String s, float x, float cy, int argb, float scale) {
        text(s, x, cy - Text.lineHeight(scale) * 0.5f, argb, scale);
    }

    default void textRightV(String s, float rx, float cy, int argb, float scale) {
        textRight(s, rx, cy - Text.lineHeight(scale) * 0.5f, argb, scale);
    }

    default void textCenterV(String s, float cx, float cy, int argb, float scale) {
        textCenter(s, cx, cy - Text.lineHeight(scale) * 0.5f, argb, scale);
    }

    /** Clips subsequent draws to the rect. */
    void clip(Rect r);

    void unclip();

    // --- conveniences with defaults built on the primitives above ---

    default void rect(Rect r, int argb) {
        Shapes.rect(this, r, argb);
    }

    default void rect(float x, float y, float w, float h, int argb) {
        Shapes.rect(this, x, y, w, h, argb);
    }

    default void gradientV(Rect r, int arTop, int arBottom) {
        Shapes.gradientV(this, r, arTop, arBottom);
    }

    default void gradientH(Rect r, int arLeft, int arRight) {
        Shapes.gradientH(this, r, arLeft, arRight);
    }

    /** 1px horizontal hairline at a whole-pixel y. */
    default void hairlineH(float x, float y, float w, int argb) {
        // Rounding only the cross coordinate keeps the one-pixel line on a single pixel row
        // instead of spreading it across two; hairlineV does the same for x.
        Shapes.rect(this, x, Math.round(y), w, 1f, argb);
    }

    default void hairlineV(float x, float y, float h, int argb) {
        Shapes.rect(this, Math.round(x), y, 1f, h, argb);
    }

    default void roundedRect(Rect r, float radius, int argb) {
        Shapes.roundedRect(this, r, radius, argb);
    }

    default void roundedRectOutline(Rect r, float radius, float thickness, int argb) {
        Shapes.roundedRectOutline(this, r, radius, thickness, argb);
    }

    /** Card = rounded fill + border. */
    default void card(Rect r, float radius, int fillArgb, int borderArgb) {
        Shapes.card(this, r, radius, fillArgb, borderArgb);
    }

    /** Soft drop shadow around the rect. */
    default void shadow(Rect r, float blur, float spreadOffsetY, int peakArgb) {
        Shapes.shadow(this, r, blur, spreadOffsetY, peakArgb);
    }

    default void circle(float cx, float cy, float radius, int argb) {
        Shapes.circle(this, cx, cy, radius, argb);
    }

    /** Ring arc between startDeg and endDeg. */
    default void arc(float cx, float cy, float radius, float startDeg, float endDeg, float thickness, int argb) {
        Shapes.arc(this, cx, cy, radius, startDeg, endDeg, thickness, argb);
    }

    default void line(float x1, float y1, float x2, float y2, float thickness, int argb) {
        Shapes.line(this, x1, y1, x2, y2, thickness, argb);
    }

    /** Open polyline through pts[0..count) (2*count floats: x,y pairs). */
    default void polyline(float[] pts, int count, float thickness, int argb) {
        Shapes.polyline(this, pts, count, thickness, argb);
    }

    /**
     * Gradient-filled area for pts = 2*count floats (x,y), reaching down to baseY.
     */
    default void areaFill(float[] pts, int count, float baseY, int topArgb, int botArgb) {
        Shapes.areaFill(this, pts, count, baseY, topArgb, botArgb);
    }

    /**
     * Shorthand for drawing at scale 1.
     */
    default void text(String s, float x, float y, int argb) {
        text(s, x, y, argb, 1f);
    }

    /**
     * The default ignores the stack and draws a placeholder: a dark rounded square inset by 8% of
     * size, with a diagonal stroke at least 1 px thick. drawsItems reports false to match.
     */
    default void itemIcon(ItemStack stack, float x, float y, float size) {
        Shapes.roundedRect(this, new Rect(x, y, size, size).inset(size * 0.08f), size * 0.16f, 0xFF323844);
        Shapes.line(this, x + size * 0.28f, y + size * 0.68f, x + size * 0.72f, y + size * 0.32f, Math.max(1f, size * 0.08f), 0xFF5F6773);
    }

    // --- paint state (no-ops by default) ---

    /** Anti-aliasing feather in px. */
    default float feather() {
        return 0.75f;
    }

    /** True when geometry in the rect can be skipped. */
    default boolean culled(Rect r) {
        // The default never culls, so everything is drawn.
        return false;
    }

    /** Makes later draws paint after everything drawn earlier. */
    default void advanceLayer() {
    }

    default void setAlpha(float alpha) {
    }

    /**
     * Without an override, setAlpha is ignored and alpha always reports full opacity.
     */
    default float alpha() {
        return 1f;
    }

    /** Local transform stack. */
    default void pushPose() {
    }

    default void popPose() {
    }

    default void translate(float dx, float dy) {
    }

    default boolean drawsItems() {
        return false;
    }
}
