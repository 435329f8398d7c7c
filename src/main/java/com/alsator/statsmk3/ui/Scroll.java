/*
 * Vertical scroll state in which wheel clicks and thumb drags only move a target, kept between
 * zero and content height minus viewport height. update eases the displayed offset spring toward
 * that target each frame. setMetrics must run before input so the limit is current, and it also
 * re-clamps the target when the content shrinks. A drag is one press, any number of drags, then
 * endDrag.
 */
package com.alsator.statsmk3.ui;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Spring-smoothed vertical scroll with a draggable thumb.
 * The wheel sets {@link #target}; {@link #offset} eases toward it each frame.
 */
@OnlyIn(Dist.CLIENT)
public final class Scroll {

    private static final float WHEEL_STEP = 42f;
    private static final float RUBBER = 0.38f;

    private final Spring offset = Spring.ui(0f);
    private float contentHeight;
    private float viewportHeight;
    private float target;
    private boolean dragging;
    private double lastDragY;

    public void setMetrics(float contentHeight, float viewportHeight) {
        this.contentHeight = Math.max(0f, contentHeight);
        this.viewportHeight = Math.max(0f, viewportHeight);
        target = clampTarget(target);
    }

    public float max() {
        return Math.max(0f, contentHeight - viewportHeight);
    }

    public boolean scrollable() {
        return max() > 0.5f;
    }

    public float value() {
        return offset.value();
    }

    public void jumpTo(float v) {
        target = clampTarget(v);
        offset.jump(target);
    }

    public void update(float dt) {
        offset.set(target).step(dt);
    }

    public boolean wheel(double deltaY) {
        if (!scrollable()) {
            return false;
        }
        // Positive deltaY scrolls up, and each wheel unit moves 42. Returning false when nothing
        // scrolls lets the caller pass the event on.
        target = clampTarget(target - (float) deltaY * WHEEL_STEP);
        return true;
    }

    public boolean pressBar(Rect bar, double mx, double my) {
        // The hit area is 4 px wider than the track on each side, so presses just beside a thin
        // bar still grab it.
        Rect hit = new Rect(bar.x - 4f, bar.y, bar.w + 8f, bar.h);
        if (scrollable() && hit.contains(mx, my)) {
            dragging = true;
            lastDragY = my;
            seekTo(bar, my);
            return true;
        }
        return false;
    }

    public boolean dragBar(Rect bar, double my) {
        if (!dragging) {
            return false;
        }
        lastDragY = my;
        seekTo(bar, my);
        return true;
    }

    public void endDrag() {
        dragging = false;
        target = clampTarget(target);
    }

    public boolean dragging() {
        return dragging;
    }

    private void seekTo(Rect bar, double my) {
        float ratio = contentHeight <= 0f ? 1f : viewportHeight / contentHeight;
        // Centres the thumb on the cursor. Example: bar height 200, viewport 100, content 400 give
        // thumb 50 and travel 150; a cursor 100 below the bar top gives t 0.5 and target 150 of
        // max 300.
        float thumbH = Math.max(24f, bar.h * ratio);
        float travel = Math.max(1f, bar.h - thumbH);
        float t = Easing.clamp01((float) ((my - bar.y - thumbH * 0.5f) / travel));
        target = clampTarget(t * max());
    }

    // Clamps into [0, max].
    private float clampTarget(float v) {
        float m = max();
        if (v < 0f) {
            return 0f;
        }
        return Math.min(v, m);
    }

    /** Thumb in a track. Draws nothing when nothing scrolls. */
    public void drawBar(PanelSurface g, Rect track) {
        if (!scrollable()) {
            return;
        }
        float ratio = viewportHeight / contentHeight;
        float thumbH = Math.max(24f, track.h * ratio);
        // Thumb position follows the animated offset, not the target, so the thumb glides with the
        // content. Its size uses the same 24 px minimum as seekTo, which keeps dragging and
        // drawing in line.
        float t = max() <= 0f ? 0f : Easing.clamp01(offset.value() / max());
        float thumbY = track.y + (track.h - thumbH) * t;
        g.roundedRect(new Rect(track.x, track.y, track.w, track.h), track.w * 0.5f, Tokens.alpha(0xFF242932, 0.5f));
        g.roundedRect(new Rect(track.x, thumbY, track.w, thumbH), track.w * 0.5f, 0xFF323844);
    }
}
