/*
 * Holds a grid's column and row counts, one shared radius and centre coordinates.
 */
package com.alsator.renderer;

record GaugeLayout(int cols, int rows, int radius, int[][] centers) {
}
