/*
 * Lays out and draws the wrench panel using only a `View` and `WireCanvas` calls, so the HUD and
 * the manual specimen produce the same picture. `size` measures the panel, and the box methods
 * return rectangles for its parts using the same offsets `draw` uses, so changing a position in
 * one needs the same change in the other. Fills run in order and later ones paint over earlier
 * ones.
 */
package com.alsator.client.wire;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The wrench panel's layout and drawing as a pure function of a {@link View}
 * and a {@link WireCanvas}: a bevelled box with a row of tabs (ALL, then one
 * per wire), an info row with the level, optional swatch and tension pips,
 * a detail line, a divider and a hint line.
 */
public final class WrenchPanel {

    /**
     * Inset from the border, tab height, width of each numbered wire tab, and the space after each
     * tab, all in GUI pixels.
     */
    public static final int PAD = 5;
    public static final int TAB_H = 12;
    public static final int WIRE_TAB = 22;
    public static final int TAB_GAP = 2;

    private WrenchPanel() {
    }

    /** Gap between the panel's bottom edge and the bottom of the screen. */
    public static final int LIFT = 62;

    public static final String ALL_KEY = "create_stats.wire_tension.all";

    public static final String COUNT_KEY = "create_stats.wire_tension.wire_count";

    public static final String HINT_KEY = "create_stats.wire_tension.wrench_hint";

    public static final String EMPTY_KEY = "create_stats.wire_tension.no_wires";

    /**
     * What the panel shows. {@code tabs} holds one colour per wire,
     * {@code swatch} the selected wire's colour or null, and
     * {@code pip}/{@code pips} the active tension band and the band count.
     */
    public record View(List<int[]> tabs, int selected, String all, String level,
                       @Nullable int[] swatch, int pip, int pips, String detail, String hint) {
        /**
         * The list is copied into an unmodifiable one, which rejects null entries; the colour
         * arrays inside it are the caller's own.
         */
        public View {
            tabs = List.copyOf(tabs);
        }
    }

    /**
     * Label width plus 8, which leaves the 4-pixel inset that `draw` gives the label on both
     * sides.
     */
    public static int allTab(WireCanvas canvas, String label) {
        return canvas.width(label) + 8;
    }

    /** {panel width, panel height} for {@code view} on {@code canvas}. */
    public static int[] size(WireCanvas canvas, View view) {
        // The tab row counts a trailing gap for every wire tab. For example, an ALL label 12
        // pixels wide gives a 20-pixel tab, and three wires make the row 20 + 3 × 24 = 92.
        int tabs = allTab(canvas, view.all()) + view.tabs().size() * (WIRE_TAB + TAB_GAP);
        // Ten pixels per tension band.
        int pips = view.pips() * 10;
        // The widest of the tab row, the info row (level text, the swatch allowance and the pips)
        // and the detail and hint lines. The height is always 55.
        int width = Math.max(Math.max(tabs, 2 * PAD + canvas.width(view.level()) + 8 + pips),
                Math.max(canvas.width(view.detail()), canvas.width(view.hint())));
        return new int[]{width + 2 * PAD, 55};
    }

    /** Boxes {x, y, w, h} of the panel's parts for a panel drawn at x, y. */
    public static int[] allTabBox(WireCanvas canvas, View view, int x, int y) {
        // The box methods repeat the offsets in `draw` so that a caller can find each part of a
        // panel drawn at x, y.
        return new int[]{x + PAD, y + PAD, allTab(canvas, view.all()), TAB_H};
    }

    public static int[] wireTabBox(WireCanvas canvas, View view, int x, int y, int i) {
        return new int[]{x + PAD + allTab(canvas, view.all()) + TAB_GAP + i * (WIRE_TAB + TAB_GAP),
                y + PAD, WIRE_TAB, TAB_H};
    }

    /** The info row's top edge, below the tab row. */
    public static int row(int y) {
        // 5 + 12 + 4, i.e. 21 pixels below the panel's top.
        return y + PAD + TAB_H + 4;
    }

    public static int[] levelBox(WireCanvas canvas, View view, int x, int y) {
        // Shifted 10 pixels right when a swatch sits in front of it, as in `draw`.
        return new int[]{x + PAD + (view.swatch() != null ? 10 : 0),
                row(y), canvas.width(view.level()), 8};
    }

    public static int[] swatchBox(View view, int x, int y) {
        // Null when the view has no swatch.
        return view.swatch() == null ? null : new int[]{x + PAD, row(y), 7, 7};
    }

    public static int[] pipsBox(View view, int x, int y, int width) {
        int pips = view.pips() * 10;
        // Right-aligned against the inner edge, so it depends on the panel width from `size`; `x`
        // matches the pips position in `draw`.
        return new int[]{x + width - PAD - pips + 2, row(y) + 2, pips - 2, 4};
    }

    public static int[] detailBox(WireCanvas canvas, View view, int x, int y) {
        return new int[]{x + PAD, row(y) + 10, canvas.width(view.detail()), 8};
    }

    public static int[] hintBox(WireCanvas canvas, View view, int x, int y) {
        return new int[]{x + PAD, row(y) + 23, canvas.width(view.hint()), 8};
    }

    /** Draws the whole panel with its top-left corner at x, y. */
    public static void draw(WireCanvas canvas, View view, int x, int y) {
        int[] size = size(canvas, view);
        int w = size[0];
        bevel(canvas, x, y, w, size[1]);

        int tx = x + PAD;
        int ty = y + PAD;
        int allWidth = allTab(canvas, view.all());
        // The ALL tab shows as picked exactly when `selected` is -1.
        tab(canvas, tx, ty, allWidth, view.selected() == -1);
        canvas.text(view.all(), tx + 4, ty + 2, 0xFF404040);
        tx += allWidth + TAB_GAP;
        for (int i = 0; i < view.tabs().size(); i++) {
            tab(canvas, tx, ty, WIRE_TAB, view.selected() == i);
            swatch(canvas, tx + 3, ty + 3, view.tabs().get(i));
            // Tab labels count from 1, while `selected` counts from 0.
            canvas.text(String.valueOf(i + 1), tx + 12, ty + 2, 0xFF404040);
            tx += WIRE_TAB + TAB_GAP;
        }
        // Info row: swatch and level on the left, pips on the right, then the
        // detail line, a divider and the hint.
        int barY = row(y);
        int textX = x + PAD;
        if (view.swatch() != null) {
            swatch(canvas, textX, barY, view.swatch());
            textX += 10;
        }
        canvas.text(view.level(), textX, barY, 0xFF404040);
        // Right-aligned at the same x that `pipsBox` reports.
        WireRing.pips(canvas, x + w - PAD - view.pips() * 10 + 2, barY + 2, view.pip(), view.pips());
        canvas.text(view.detail(), x + PAD, barY + 10, 0xFF404040);
        // A one-pixel divider between the detail and hint lines, inset by `PAD` on both sides.
        canvas.fill(x + PAD, barY + 20, x + w - PAD, barY + 21, 0xFF8B8B8B);
        canvas.text(view.hint(), x + PAD, barY + 23, 0xFF555555);
    }

    /** The panel shown for a connector that carries no wires. */
    public static int[] emptySize(WireCanvas canvas, String message) {
        // One text line with `PAD` on every side, so the height is always 18.
        return new int[]{PAD + canvas.width(message) + PAD, PAD + 8 + PAD};
    }

    public static void drawEmpty(WireCanvas canvas, String message, int x, int y) {
        int[] size = emptySize(canvas, message);
        bevel(canvas, x, y, size[0], size[1]);
        canvas.text(message, x + PAD, y + PAD, 0xFF404040);
    }

    /** Black outline, grey face, white top-left and dark bottom-right edges. */
    public static void bevel(WireCanvas canvas, int x, int y, int w, int h) {
        // Each fill covers the one before, leaving a one-pixel black outline, a grey face, light
        // top and left edges, and dark bottom and right edges.
        canvas.fill(x, y, x + w, y + h, 0xFF000000);
        canvas.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFC6C6C6);
        canvas.fill(x + 1, y + 1, x + w - 1, y + 2, 0xFFFFFFFF);
        canvas.fill(x + 1, y + 1, x + 2, y + h - 1, 0xFFFFFFFF);
        canvas.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, 0xFF555555);
        canvas.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, 0xFF555555);
    }

    /** A tab; the selected one is lighter and gets a dark bottom-right edge. */
    public static void tab(WireCanvas canvas, int x, int y, int w, boolean selected) {
        // An unpicked tab gets a dark outline and a darker face; a picked tab gets a white
        // outline, the panel's grey face, and a dark bottom and right edge.
        canvas.fill(x, y, x + w, y + TAB_H, selected ? 0xFFFFFFFF : 0xFF555555);
        canvas.fill(x + 1, y + 1, x + w - 1, y + TAB_H - 1, selected ? 0xFFC6C6C6 : 0xFF8B8B8B);
        if (selected) {
            canvas.fill(x + 1, y + TAB_H - 1, x + w, y + TAB_H, 0xFF555555);
            canvas.fill(x + w - 1, y + 1, x + w, y + TAB_H, 0xFF555555);
        }
    }

    /** A wire's colour, framed in black. */
    public static void swatch(WireCanvas canvas, int x, int y, int[] rgb) {
        canvas.fill(x, y, x + 7, y + 7, 0xFF000000);
        // Packs the three components into opaque ARGB, giving each one its own byte only when it
        // lies between 0 and 255.
        canvas.fill(x + 1, y + 1, x + 6, y + 6, 0xFF000000 | (rgb[0] << 16) | (rgb[1] << 8) | rgb[2]);
    }
}
