/*
 * Defines the drawing and hit-test operations the laid-out book needs from a rendering backend.
 * Backends supply the primitives (fill, text, items, sprites, hit regions and flip layers); lines,
 * outlines, dots, shadowed and aligned text are built on fill, text and the width measure from
 * Measure, so a backend implements them once.
 */
package com.alsator.book.layout;

/**
 * Everything the book asks of the screen once it is laid out: measuring and drawing instructions.
 */
public interface BookCanvas extends Measure {

    // What the canvas draws with. Colour is ARGB.
    void fill(int x0, int y0, int x1, int y1, int argb);

    void text(String s, int x, int y, int argb, boolean columns);

    void textScaled(String s, int x, int y, int argb, int scale);

    void item(String id, int x, int y);

    void sprite(String atlas, int x, int y, int w, int h);

    void paper(int x, int y, int w, int h);

    void vinyl(int x, int y, int w, int h);

    void specimen(String path, int x, int y, int w, int h, int u, int v);

    // Input regions and layering.

    /** A hit region under {@code key}. */
    void hot(String key, int x0, int y0, int x1, int y1);

    void pushFlip(int right, float progress);

    void popFlip();

    void raise(int above);

    /** Marks a printed area; does nothing by default. */
    default void printed(int left, int right, int top, int bottom) {
    }

    // Shapes, in terms of {@link #fill} so no backend has to write them twice.

    default void hline(int x0, int x1, int y, int argb) {
        // fill takes exclusive right and bottom edges, so this is a single row of pixels from x0
        // up to x1.
        fill(x0, y, x1, y + 1, argb);
    }

    default void vline(int x, int y0, int y1, int argb) {
        fill(x, y0, x + 1, y1, argb);
    }

    default void outline(int x0, int y0, int x1, int y1, int argb) {
        fill(x0, y0, x1, y0 + 1, argb);
        fill(x0, y1 - 1, x1, y1, argb);
        // The side columns skip the top and bottom rows so corners are not filled twice.
        fill(x0, y0 + 1, x0 + 1, y1 - 1, argb);
        fill(x1 - 1, y0 + 1, x1, y1 - 1, argb);
    }

    /** A line of pixels between two points, however steep. */
    default void line(int x0, int y0, int x1, int y1, int argb) {
        // Bresenham's integer line, stepping x, y or both each pixel. Example: (0,0) to (3,1)
        // fills (0,0), (1,0), (2,1), (3,1).
        int dx = Math.abs(x1 - x0);
        int dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        int x = x0;
        int y = y0;
        for (;;) {
            fill(x, y, x + 1, y + 1, argb);
            // Both endpoints are filled, and a zero-length line fills one pixel.
            if (x == x1 && y == y1) break;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x += sx; }
            if (e2 <= dx) { err += dx; y += sy; }
        }
    }

    /** A row of dots from {@code x0} toward {@code x1}, one every {@code step} pixels. */
    default void dots(int x0, int x1, int y, int argb, int step) {
        // Nothing is drawn when x0 is not left of x1.
        for (int x = x0; x < x1; x += step) {
            fill(x, y, x + 1, y + 1, argb);
        }
    }

    default void shadowText(String s, int x, int y, int argb) {
        // The shadow goes down one pixel and right first, so the main text draws over it.
        text(s, x + 1, y + 1, -12632257, false);
        text(s, x, y, argb, false);
    }

    default void textRight(String s, int xRight, int y, int argb, boolean columns) {
        // Measured with the same columns flag as the draw so the text ends exactly at xRight.
        text(s, xRight - width(s, columns), y, argb, columns);
    }

    default void textCentre(String s, int cx, int y, int argb, boolean columns) {
        // Integer halving leaves odd widths one pixel left of centre.
        text(s, cx - width(s, columns) / 2, y, argb, columns);
    }
}
