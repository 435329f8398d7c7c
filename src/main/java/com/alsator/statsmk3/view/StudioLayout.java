/*
 * Computes the editor's screen geometry for one window size: a margin-inset plate, a titlebar
 * strip, and a body split left to right into rail, work area and an optional dock. All rects are
 * final and fixed at construction, so a new size needs a new of() call. The helper methods derive
 * rail rows, the content area, the dock's preview frame and facts position from those rects.
 */
package com.alsator.statsmk3.view;

import com.alsator.statsmk3.ui.Rect;
import com.alsator.statsmk3.ui.Text;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The Mk3 workbench layout, computed from the real window size.
 *
 * <p>Everything derives from the workbench plate ({@link #root}) and three structural rects —
 * {@link #rail}, {@link #work} and {@link #dock}. Named views place their content inside
 * {@link #viewArea}.
 */
@OnlyIn(Dist.CLIENT)
public final class StudioLayout {

    public static final float TITLEBAR_H = 30f;

    // Core row: rail · work · dock.
    public static final float RAIL_W = 152f;
    public static final float RAIL_W_ICON = 44f;   // compact glyph-only rack
    public static final float DOCK_W = 300f;
    public static final float DOCK_MIN_W = 168f;   // below this: no dock
    public static final float MIN_WORK_W = 360f;

    /** Height of one rail row slot. */
    public static final float RAIL_ITEM_H = 30f;

    /** Minimum work width the detail body is laid out for. */
    public static final float DOCK_MIN_BODY_W = 572f;

    /** Height reserved in the dock below the preview frame for the facts block. */
    private static final float DOCK_FACTS_H = 80f;

    /** The preview frame's minimum height; below it no preview is shown. */
    public static final float MIN_BEZEL_H = 26f;

    public final float width;
    public final float height;
    public final Rect root;  // the workbench plate
    public final Rect rail;  // metrics rack
    public final Rect work;  // workbench
    public final Rect wideWork; // workbench at full visible work width (dock suppressed)
    public final Rect dock;  // instrument rail — Rect.EMPTY below DOCK_MIN_W

    private StudioLayout(float width, float height) {
        this.width = width;
        this.height = height;

        // The margin is 16 or one fourteenth of the shorter side, whichever is larger; at 1280 by
        // 720 it is about 51.4.
        float margin = Math.max(16f, Math.min(width, height) / 14f);
        root = new Rect(margin, margin, width - 2f * margin, height - 2f * margin);

        Rect body = root.inset(0, TITLEBAR_H, 0, 0);

        // Rail width: full labels if the dock still fits beside them; the compact glyph rack
        // only when that alone makes room for the dock, otherwise full labels again.
        float excess = body.w - RAIL_W - MIN_WORK_W;
        float workViewportW = body.w - RAIL_W_ICON - MIN_WORK_W;
        // Example: body 650 wide gives excess 138 and workViewportW 246, so the icon rail is used
        // and the dock gets 246; at 560 both fall short, so the full rail stays and there is no
        // dock.
        boolean fullRail = excess >= DOCK_MIN_W || workViewportW < DOCK_MIN_W;
        float railW = fullRail ? RAIL_W : RAIL_W_ICON;
        railLabels = fullRail;
        float excessBesideRail = body.w - railW - MIN_WORK_W;
        boolean hasDock = excessBesideRail >= DOCK_MIN_W;
        // The dock takes what is left beyond the minimum work width, capped at 300; at 1280 by 720
        // the body is about 1177 wide, so the dock is 300 and work about 725.
        float dockW = hasDock ? Math.min(DOCK_W, excessBesideRail) : 0f;

        rail = body.left(railW);
        work = new Rect(body.x + railW, body.y, body.w - railW - dockW, body.h);
        // Spans the area that work and dock cover together, used when the dock is not shown.
        wideWork = new Rect(body.x + railW, body.y, body.w - railW, body.h);
        dock = hasDock ? new Rect(work.right(), body.y, dockW, body.h) : Rect.EMPTY;
    }

    /** True when the label rail is used; false → a compact glyph-only rail. */
    public final boolean railLabels;

    public static StudioLayout of(float width, float height) {
        return new StudioLayout(width, height);
    }

    public boolean hasDock() {
        return !dock.isEmpty();
    }

    /** The titlebar strip across the top of the plate. */
    public Rect titlebar() {
        return root.top(TITLEBAR_H);
    }

    /**
     * The named view's content zone: the work area with the dock, or the wide work area without it.
     * Padding keeps it off the inlaid plate's frame.
     */
    public Rect viewArea(boolean dockVisible) {
        return (dockVisible ? work : wideWork).inset(24, 16, 24, 16);
    }

    // ---- Rail (metrics rack) ---------------------------------------------------------------

    /** Y of the first rail item, below the rack's inset and the section eyebrow. */
    public float railTop() {
        // 12 for the rack's inset plus 16 for the section eyebrow.
        return rail.y + 12f + 16f;
    }

    public Rect railItem(int i) {
        // Compact rack insets by roughly a gutter; the full label rail keeps its reading rhythm.
        float inX = railLabels ? 12f : 4f;
        // Rows are 30 apart but 28 tall, leaving a 2-unit gap between them.
        return new Rect(rail.x + inX, railTop() + i * RAIL_ITEM_H, rail.w - inX * 2, 28f);
    }

    /** How many rail rows fit (at least one). */
    public int railCapacity() {
        // E.g. 500 units below railTop give 16.7 and so 16 rows; the floor of one keeps a tiny
        // rail from reporting zero.
        return Math.max(1, (int) Math.floor((rail.bottom() - railTop()) / RAIL_ITEM_H));
    }

    // ---- Dock (instrument rail) ------------------------------------------------------------

    /** The dock's inner column, padded off the plate's frame. */
    public Rect dockInner() {
        return hasDock() ? dock.inset(12f) : Rect.EMPTY;
    }

    /** Where the preview bezel may live: below the dock eyebrow, above the facts block. */
    public Rect bezelFrame() {
        Rect inner = dockInner();
        if (inner.isEmpty()) return Rect.EMPTY;
        float top = inner.y + 16f;        // eyebrow line
        return new Rect(inner.x, top, inner.w,
                Math.max(0f, (inner.bottom() - top) - DOCK_FACTS_H));
    }

    /** The preview is shown only when its frame reaches the minimum height. */
    public boolean hasPreview() {
        return bezelFrame().h >= MIN_BEZEL_H;
    }

    /** The top edge of the facts block. */
    public float dockFactsTop() {
        Rect f = bezelFrame();
        // Facts sit 12 below the bezel frame even when that frame is too short to show a preview.
        return f.isEmpty() ? dockInner().y + 16f + Text.lineHeight(0.75f) + 12f
                : f.bottom() + 12f;
    }

    /** Largest {@code aspect} rectangle inside {@code r}, centred horizontally. Empty in, empty
     *  out. */
    public static Rect fitAspect(Rect r, float aspect) {
        if (r.isEmpty()) return Rect.EMPTY;
        // Width is tried first; the 0.05 floor only guards the division, so a very small aspect
        // gives a tall shape that is then cut to r.h.
        float w = r.w, h = w / Math.max(0.05f, aspect);
        if (h > r.h) { h = r.h; w = h * aspect; }
        // Centred horizontally but aligned to the top; e.g. r 200 by 100 with aspect 1 gives 100
        // by 100 starting 50 from the left.
        return new Rect(r.centerX() - w * 0.5f, r.y, w, h);
    }
}
