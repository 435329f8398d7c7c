/*
 * Provides a minimal drawing contract of three primitives (rectangle fill, text draw and text
 * width), and builds outlines, truncation, alignment and bold text on top of them. Every default
 * method only combines those three calls, so an implementation needs nothing else.
 */
package com.alsator.gui.battery;

/**
 * A tiny immediate-mode 2D drawing surface built from rectangle fills and text.
 *
 * <p>Colours are 0xAARRGGBB.
 */
public interface BatteryCanvas {

    /** Fill the half-open rectangle {@code [x0,x1) x [y0,y1)} with the given colour. */
    void fill(int x0, int y0, int x1, int y1, int colour);

    /** Draw {@code s} with its top-left at {@code (x, y)} in the given colour. */
    void text(String s, int x, int y, int colour);

    /** Width in pixels that {@link #text} would give {@code s}. */
    int width(String s);

    /** Outline the rectangle at {@code (x, y)} of size {@code w x h} with a one-pixel border. */
    default void outline(int x, int y, int w, int h, int colour) {
        // Draws the top and bottom rows at full width, then the two side columns only between
        // them, so no corner pixel is filled twice.
        fill(x, y, x + w, y + 1, colour);
        fill(x, y + h - 1, x + w, y + h, colour);
        fill(x, y + 1, x + 1, y + h - 1, colour);
        fill(x + w - 1, y + 1, x + w, y + h - 1, colour);
    }

    /**
     * Truncate {@code s} with an ellipsis so it occupies no more than {@code maxWidth} pixels.
     * A string already within the bound is returned unchanged.
     */
    default String fit(String s, int maxWidth) {
        // A null string or a non-positive width gives an empty string rather than an ellipsis.
        if (s == null || maxWidth <= 0) return "";
        if (width(s) <= maxWidth) return s;
        String ellipsis = "...";
        int budget = width(ellipsis);
        // Shorten from the end until the prefix plus the ellipsis fits.
        int len = s.length();
        // Drops one character per pass and re-measures, so the cost grows with the string's
        // length; the loop stops at the longest prefix that fits together with the ellipsis.
        while (len > 0 && width(s.substring(0, len)) + budget > maxWidth) {
            len--;
        }
        // If not even one character fits beside the ellipsis, the result is empty, not a lone
        // ellipsis. Trailing whitespace is stripped so no gap sits before the dots, which can
        // leave the result narrower than the measured budget.
        return len <= 0 ? "" : s.substring(0, len).stripTrailing() + ellipsis;
    }

    /** Draw {@code s} with its right edge ending at {@code rightEdge}. */
    default void textRight(String s, int rightEdge, int y, int colour) {
        text(s, rightEdge - width(s), y, colour);
    }

    /** Draw {@code s} emboldened by two overdraws one pixel apart. */
    default void bold(String s, int x, int y, int colour) {
        text(s, x, y, colour);
        text(s, x + 1, y, colour);
    }

    /** Width of {@link #bold} text: one extra column from the offset overdraw. */
    default int boldWidth(String s) {
        // Adds one pixel to the plain width of a non-empty string, since the second overdraw
        // is shifted one pixel to the right.
        return s == null || s.isEmpty() ? 0 : width(s) + 1;
    }

    /** Draw {@code s} horizontally centred on {@code centreX}. */
    default void textCentred(String s, int centreX, int y, int colour) {
        // Halving by integer division rounds down, so an odd-width string sits half a pixel to the
        // right of true centre.
        text(s, centreX - width(s) / 2, y, colour);
    }
}
