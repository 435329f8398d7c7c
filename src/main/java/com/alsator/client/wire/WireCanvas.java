/*
 * Declares the smallest fill, text and measure surface the ring painter draws through, and builds
 * shadowed text from two plain text calls.
 */
package com.alsator.client.wire;

/**
 * Just enough drawing surface for {@link WireRing} to paint on.
 */
public interface WireCanvas {

    void fill(int minX, int minY, int maxX, int maxY, int color);

    void text(String text, int x, int y, int color);

    int width(String text);

    /** Text with a dark drop shadow one pixel down and to the right. */
    default void shadowText(String text, int x, int y, int color) {
        // Masking the low two bits of every channel before shifting right by two quarters each
        // channel without spilling into its neighbour, and the original alpha is put back
        // afterwards.
        text(text, x + 1, y + 1, (color & 0xFCFCFC) >> 2 | color & 0xFF000000);
        text(text, x, y, color);
    }
}
