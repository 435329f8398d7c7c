/*
 * Defines the drawing surface a console panel renders onto: filled rectangles, text and layers. An
 * implementation must supply the four-argument text method; the six-argument form falls back to it
 * and drops the fit width and shadow flag.
 */
package com.alsator.battle.console;

/**
 * What a console panel draws on, without naming Minecraft types: colours
 * are packed ARGB {@code int}s (0xAARRGGBB).
 */
public interface ConsoleCanvas {

    /** One flat rectangle from (x1, y1) to (x2, y2). */
    void fill(int x1, int y1, int x2, int y2, int argb);

    /** Text with a width limit and shadow flag; by default both are ignored. */
    default void text(String s, int x, int y, int argb, int fit, boolean shadow) {
        text(s, x, y, argb);
    }

    /** One line of text at (x, y). */
    void text(String s, int x, int y, int argb);

    /** Starts a new layer above everything drawn so far. */
    void layer();
}
