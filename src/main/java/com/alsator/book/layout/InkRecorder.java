/*
 * Acts as a BookCanvas that draws nothing and instead collects the bounds of marks that take up
 * space, so a layout can ask covers whether a rectangle would overlap existing ink. Text is sized
 * through the given Measure at a fixed height of 8, scaled text is multiplied by its scale, items
 * are 16 by 16 squares, and printed fields and sprites keep their given size. Calls that only
 * paint or change state, such as fill, paper or the flip and raise calls, are ignored, so recorded
 * positions do not follow any flip or raise.
 */
package com.alsator.book.layout;

import com.alsator.gui.meter.plate.PlateGeometry.Rect;
import java.util.ArrayList;
import java.util.List;

/** Records the rectangles a block puts ink on: text at its measured width, items, printed fields and
 *  sprites. Fills and other art are not recorded. */
final class InkRecorder implements BookCanvas {
    private final Measure measure;
    /**
     * Package-visible so callers can read the collected rectangles directly; the list only grows.
     */
    final List<Rect> ink = new ArrayList<>();

    InkRecorder(Measure measure) {
        this.measure = measure;
    }

    @Override
    public int width(String text, boolean heading) {
        return measure.width(text, heading);
    }

    @Override
    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    @Override
    public void text(String text, int x, int y, int color, boolean heading) {
        // Null or empty text records nothing, so it never counts as ink.
        if (text != null && !text.isEmpty()) {
            ink.add(new Rect(x, y, width(text, heading), 8));
        }
    }

    @Override
    public void textScaled(String text, int x, int y, int color, int scale) {
        if (text != null && !text.isEmpty()) {
            // Both the regular-face width and the 8-pixel line height are multiplied by scale;
            // scale 2 on text 30 wide records 60 by 16.
            ink.add(new Rect(x, y, width(text, false) * scale, 8 * scale));
        }
    }

    @Override
    public void item(String stack, int x, int y) {
        ink.add(new Rect(x, y, 16, 16));
    }

    @Override
    public void printed(int x0, int y0, int x1, int y1) {
        ink.add(new Rect(x0, y0, x1 - x0, y1 - y0));
    }

    @Override
    public void sprite(String name, int x, int y, int w, int h) {
        ink.add(new Rect(x, y, w, h));
    }

    @Override
    public void paper(int x, int y, int s, int a) {
    }

    @Override
    public void vinyl(int x, int y, int r, int color) {
    }

    @Override
    public void specimen(String label, int x, int y, int w, int h, int amount, int cap) {
    }

    @Override
    public void hot(String claim, int x, int y, int w, int h) {
    }

    @Override
    public void pushFlip(int x, float s) {
    }

    @Override
    public void popFlip() {
    }

    @Override
    public void raise(int by) {
    }

    /** True when any recorded ink overlaps the given rectangle. */
    boolean covers(Rect field) {
        // Linear scan with strict comparisons against right() and bottom() on both axes; the first
        // overlap returns true, and an empty record returns false.
        for (Rect got : ink) {
            if (got.x() < field.right() && field.x() < got.right()
                    && got.y() < field.bottom() && field.y() < got.bottom()) {
                return true;
            }
        }
        return false;
    }
}
