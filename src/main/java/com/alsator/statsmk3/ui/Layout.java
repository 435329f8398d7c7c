/*
 * Static arithmetic that divides a parent Rect into child Rects for immediate-mode drawing;
 * nothing is stored, so callers recompute whenever the parent changes. Each helper returns fresh
 * Rects in order and puts the gap only between neighbours, never after the last one. The Rect
 * constructor clamps negative sizes to zero, so a gap larger than the space it divides gives
 * zero-size tracks rather than negative ones.
 */
package com.alsator.statsmk3.ui;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Immediate-mode layout helpers. Callers carve a parent {@link Rect} into child rects by
 * arithmetic.
 */
@OnlyIn(Dist.CLIENT)
public final class Layout {

    private Layout() {
    }

    /** Vertical stack: children of the given heights joined by {@code gap}, full parent width. */
    public static Rect[] column(Rect parent, float gap, float... heights) {
        // Heights are used as given and parent.h is ignored, so the stack may run past the parent.
        // Example: parent.y 10, gap 4, heights 20 and 30 give rows at y 10 and y 34.
        Rect[] out = new Rect[heights.length];
        float y = parent.y;
        for (int i = 0; i < heights.length; i++) {
            out[i] = new Rect(parent.x, y, parent.w, heights[i]);
            y += heights[i] + gap;
        }
        return out;
    }

    /** Equal-height tracks stacked vertically, splitting the parent height, joined by {@code gap}. */
    public static Rect[] rows(Rect parent, int count, float gap) {
        Rect[] out = new Rect[Math.max(0, count)];
        if (count <= 0) {
            return out;
        }
        // Gaps come out of the height first. Example: height 100, three rows, gap 5 gives rowH =
        // (100 - 10) / 3 = 30, with rows at offsets 0, 35 and 70.
        float rowH = (parent.h - gap * (count - 1)) / count;
        for (int i = 0; i < count; i++) {
            out[i] = new Rect(parent.x, parent.y + i * (rowH + gap), parent.w, rowH);
        }
        return out;
    }

    /** Equal-width tracks side by side, splitting the parent width, joined by {@code gap}. */
    public static Rect[] columns(Rect parent, int count, float gap) {
        Rect[] out = new Rect[Math.max(0, count)];
        if (count <= 0) {
            return out;
        }
        float w = (parent.w - gap * (count - 1)) / count;
        for (int i = 0; i < count; i++) {
            out[i] = new Rect(parent.x + i * (w + gap), parent.y, w, parent.h);
        }
        return out;
    }

    /** Weighted horizontal split: track {@code i} gets {@code weights[i] / sum} of the usable width. */
    public static Rect[] weighted(Rect parent, float gap, float... weights) {
        Rect[] out = new Rect[weights.length];
        float total = 0f;
        for (float w : weights) {
            total += w;
        }
        // With no positive total, the array comes back with every slot still null, so callers must
        // check the entries.
        if (total <= 0f) {
            return out;
        }
        float usable = parent.w - gap * (weights.length - 1);
        float x = parent.x;
        for (int i = 0; i < weights.length; i++) {
            // Example: width 100, gap 10, weights 1 and 3 give usable 90, widths 22.5 and 67.5,
            // and the second track at x 32.5.
            float w = usable * (weights[i] / total);
            out[i] = new Rect(x, parent.y, w, parent.h);
            x += w + gap;
        }
        return out;
    }

    /**
     * Row-major grid of {@code cols} columns over {@code rows} rows; result[row * cols + col].
     * Cells share width and height; {@code gap} separates them in both directions.
     */
    public static Rect[] grid(Rect parent, int cols, int rows, float gap) {
        Rect[] out = new Rect[Math.max(0, cols * rows)];
        if (cols <= 0 || rows <= 0) {
            return out;
        }
        float cellW = (parent.w - gap * (cols - 1)) / cols;
        float cellH = (parent.h - gap * (rows - 1)) / rows;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                out[row * cols + col] = new Rect(
                        parent.x + col * (cellW + gap),
                        parent.y + row * (cellH + gap), cellW, cellH);
            }
        }
        return out;
    }

    /**
     * One cell of a fixed-row-height grid: column {@code index % cols}, row
     * {@code index / cols}, with {@code rowHeight} per row.
     */
    public static Rect gridCell(Rect parent, int cols, float rowHeight, float gap, int index) {
        // Only the width comes from the parent; row height is fixed, so rows can extend past
        // parent.h. Example: index 5 with 2 columns is column 1, row 2.
        int col = index % cols;
        int row = index / cols;
        float cellW = (parent.w - gap * (cols - 1)) / cols;
        return new Rect(
                parent.x + col * (cellW + gap),
                parent.y + row * (rowHeight + gap), cellW, rowHeight);
    }

    /** Total height of a grid with {@code count} items. */
    public static float gridHeight(int count, int cols, float rowHeight, float gap) {
        if (count <= 0 || cols <= 0) {
            return 0f;
        }
        // Ceiling division gives the row count, and the result reaches the bottom of the last row
        // that gridCell places. Example: 5 items in 2 columns make 3 rows, with height 3 *
        // rowHeight + 2 * gap.
        int rows = (count + cols - 1) / cols;
        return rows * rowHeight + (rows - 1) * gap;
    }

    /** A rect of size {@code w} x {@code h} centered inside {@code parent} (not clamped). */
    public static Rect center(Rect parent, float w, float h) {
        return new Rect(parent.centerX() - w * 0.5f, parent.centerY() - h * 0.5f, w, h);
    }
}
