/*
 * Computes every rectangle of the security window from the screen size and the rail's item and
 * group counts, all at construction, so each instance is an immutable snapshot. The constructor
 * insets the root box from the screen, takes the titlebar off the top, and splits the body into
 * rail, work area and optional dock. It then fits the rail's cadence into the rail height. The
 * accessors derive titlebar, padded view areas, rail rows, scroll range and dock interior from
 * those fields, so drawing and hit-testing share one source of geometry.
 */
package com.alsator.gui.security;

import com.alsator.statsmk3.ui.Rect;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Window geometry for the security screen: root box, titlebar, rail, work
 * area and an optional dock on the right.
 *
 * <p>The rail degrades rather than clamps: when a labelled rail would leave
 * no room for the dock beside the minimum work width, it drops to
 * {@code RAIL_W_ICON} and shows glyphs only. Rail group headings shrink
 * first, then the item pitch down to {@code RAIL_ITEM_MIN}; past that the
 * rail scrolls.
 */
@OnlyIn(Dist.CLIENT)
public final class SecurityLayout {

    /** Titlebar height; the body below it holds rail, work area and dock. */
    public static final float TITLEBAR_H = 30;

    /** Rail widths, item pitch and group heading heights (authored and tightened). */
    public static final float RAIL_W = 152, RAIL_W_ICON = 44, RAIL_ITEM_H = 30, RAIL_GROUP_H = 18,
            RAIL_ITEM_MIN = 20, RAIL_GROUP_TIGHT = 12, RAIL_GROUP_ICON = 6;
    /** Dock width cap and minimum, minimum work width, and the width below which rows fold. */
    public static final float DOCK_W = 300, DOCK_MIN_W = 168, MIN_WORK_W = 360, COLUMNS_MIN_W = 520;
    /**
     * Equals RAIL_W_ICON + MIN_WORK_W + DOCK_MIN_W, the narrowest body that still has a dock
     * beside the icon rail.
     */
    public static final float DOCK_MIN_BODY_W = 572;

    public final float width, height;
    /**
     * wideWork spans everything right of the rail, including where the dock would sit.
     */
    public final Rect root, rail, work, wideWork;
    /** Dock strip right of the work area (empty when it doesn't fit). */
    public final Rect dock;
    /** Rail shows glyph + label (wide) vs glyph only (icon-only room). */
    public final boolean railLabels;
    /**
     * Rail cadence, possibly compacted: when the list doesn't fit the column
     * the group heading shrinks first, then the item pitch (not below
     * {@link #RAIL_ITEM_MIN}); {@link #railScrolls} is set once even that
     * cannot take it all in. Hit regions and row drawing read these, never
     * the authored constants directly.
     */
    public final float railPitch, railGroupH, railContent;
    /**
     * True only when there are items and even the compacted content exceeds the usable rail
     * height.
     */
    public final boolean railScrolls;

    /** Size of the wizard's "done" button. */
    public static final float WIZARD_DONE_W = 110, WIZARD_DONE_H = 22;

    private SecurityLayout(float width, float height, int items, int groups) {
        this.width = width;
        this.height = height;
        // The margin scales with the smaller screen side but never drops below 16. For 800x600
        // that is 600/14 ≈ 42.9.
        float inset = Math.max(16F, Math.min(width, height) / 14F);
        root = new Rect(inset, inset, width - inset * 2, height - inset * 2);
        Rect body = root.inset(0, TITLEBAR_H, 0, 0);
        // Labelled rail when the dock still fits beside it, or when even the
        // icon rail would leave no room for a dock; otherwise icon-only.
        boolean wide = body.w - RAIL_W - MIN_WORK_W >= DOCK_MIN_W
                || body.w - RAIL_W_ICON - MIN_WORK_W < DOCK_MIN_W;
        // With 600 of body width, the labelled rail leaves 88 for a dock, but the icon rail leaves
        // 196 (≥168), so the icon rail wins. Below 572 neither fits a dock, so the labels come
        // back.
        float railW = wide ? RAIL_W : RAIL_W_ICON;
        railLabels = wide;
        // The dock takes what is left beyond the minimum work width, capped
        // at DOCK_W; below DOCK_MIN_W there is no dock at all.
        float spare = body.w - railW - MIN_WORK_W;
        boolean hasDock = spare >= DOCK_MIN_W;
        // For 800x600 the body is ≈714.3 wide, leaving 202.3 spare next to the labelled rail. That
        // is the dock width, and work stays at exactly 360.
        float dockW = hasDock ? Math.min(DOCK_W, spare) : 0;
        float workW = body.w - railW - dockW;
        rail = body.left(railW);
        work = new Rect(body.x + railW, body.y, workW, body.h);
        // Work area as if there were no dock.
        wideWork = new Rect(body.x + railW, body.y, body.w - railW, body.h);
        dock = hasDock ? new Rect(work.right(), body.y, dockW, body.h) : Rect.EMPTY;
        float avail = railAvail(rail);
        // Zero items keeps the authored cadence. So does a list that fits in full.
        if (items <= 0 || groups * RAIL_GROUP_H + items * RAIL_ITEM_H <= avail) {
            railPitch = RAIL_ITEM_H;
            railGroupH = RAIL_GROUP_H;
        } else {
            float tightGroup = railLabels ? RAIL_GROUP_TIGHT : RAIL_GROUP_ICON;
            float fittedGroup = groups <= 0
                    ? tightGroup
                    : (float) Math.floor((avail - items * RAIL_ITEM_H) / groups);
            if (groups > 0 && fittedGroup >= tightGroup) {
                railGroupH = Math.min(RAIL_GROUP_H, fittedGroup);
                railPitch = RAIL_ITEM_H;
            } else {
                railGroupH = tightGroup;
                // Example: 12 items, 4 groups, avail 300, labelled. Headings 12 →
                // floor((300−48)/12) = 21 pitch, content 300, no scroll.
                float fittedItem = (float) Math.floor((avail - groups * railGroupH) / items);
                // The pitch is clamped to [RAIL_ITEM_MIN, RAIL_ITEM_H]. Hitting the floor is what
                // lets railContent exceed avail.
                railPitch = Math.max(RAIL_ITEM_MIN, Math.min(RAIL_ITEM_H, fittedItem));
            }
        }
        railContent = groups * railGroupH + items * railPitch;
        railScrolls = items > 0 && railContent > avail;
    }

    /** Layout without rail items, for callers that need only root/titlebar arithmetic. */
    public static SecurityLayout of(float width, float height) {
        return new SecurityLayout(width, height, 0, 0);
    }

    public static SecurityLayout of(float width, float height, int items, int groups) {
        return new SecurityLayout(width, height, items, groups);
    }

    /** Rail height available to items: minus the top offset and an 8px bottom margin. */
    private static float railAvail(Rect rail) {
        // 12 is the same top offset railTop() adds. The result is clamped to 0 for very short
        // rails.
        return Math.max(0, rail.h - 12 - 8);
    }

    public Rect railViewport() {
        // Starts at the rail top, so the 12px offset lies inside the visible area. Only the 8px
        // bottom margin is excluded.
        return new Rect(rail.x, rail.y, rail.w, Math.max(0, rail.h - 8));
    }

    public float railScrollMax() {
        // Scroll distance is the overflow beyond railAvail. It is 0 whenever the rail fits.
        return railScrolls ? Math.max(0, railContent - railAvail(rail)) : 0;
    }

    public boolean hasDock() {
        return !dock.isEmpty();
    }

    public Rect titlebar() {
        return root.top(TITLEBAR_H);
    }

    /** Padded content area of the work column, with or without the dock beside it. */
    public Rect viewArea(boolean docked) {
        // Insets 24 horizontally and 16 vertically, so the width is 48 less than the chosen
        // column.
        return (docked ? work : wideWork).inset(24, 16, 24, 16);
    }

    /** The wizard's "done" button, bottom-right in the given area. */
    public static Rect wizardDone(Rect area) {
        // The width is clamped to the area's width, and to 0 when that is negative. The height
        // stays fixed.
        float w = Math.min(WIZARD_DONE_W, Math.max(0, area.w));
        return new Rect(area.right() - w, area.bottom() - WIZARD_DONE_H, w, WIZARD_DONE_H);
    }

    public boolean foldedRows() {
        // Measured on the docked area, so a 360-wide work column (312 padded) always folds.
        return viewArea(true).w < COLUMNS_MIN_W;
    }

    public Rect dockInner() {
        // dock.inset(12) is skipped when there is no dock, keeping the empty rect.
        return dock.isEmpty() ? Rect.EMPTY : dock.inset(12);
    }

    public float railTop() {
        return rail.y + 12;
    }

    public Rect railItem(int index, int groupStartsBefore) {
        float pad = railLabels ? 12 : 4;
        float y = railTop() + groupStartsBefore * railGroupH + index * railPitch;
        // groupStartsBefore counts headings above this row. The row is 2px shorter than the pitch,
        // leaving a gap between rows.
        return new Rect(rail.x + pad, y, rail.w - pad * 2, railPitch - 2);
    }

    public Rect railGroup(int groupOrdinal, int groupStartsBefore) {
        float pad = railLabels ? 12 : 4;
        // Uses the same padding and heading offset as railItem, with groupOrdinal in place of the
        // item index.
        float y = railTop() + groupStartsBefore * railGroupH + groupOrdinal * railPitch;
        return new Rect(rail.x + pad, y, rail.w - pad * 2, railGroupH);
    }
}
