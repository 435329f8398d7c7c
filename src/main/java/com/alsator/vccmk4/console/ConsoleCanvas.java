/*
 * Drawing primitives the radial menu paints with: rectangle fills, text, four-point quads, and
 * layer() to stack later draws above earlier ones.
 */
package com.alsator.vccmk4.console;

/**
 * Drawing surface the radial menu paints onto.
 */
public interface ConsoleCanvas {

  void fill(int x0, int y0, int x1, int y1, int argb);

  void text(String s, int x, int y, int argb);

  /** A quad between four plane points in the menu's own units. */
  void quad(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy, int argb);

  /** Starts a new layer that paints over everything drawn before it. */
  void layer();

}
