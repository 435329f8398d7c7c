/*
 * Places the ring screen's four preset panels and its centre hub. of() fixes the horizontal and
 * vertical panel offsets from the screen size and the hub label's width, and rects() turns these
 * into rectangles around the screen centre.
 */
package com.alsator.client.timeswitch;

/**
 * Where the four panels and the hub sit, derived from the screen size and the width of the hub label.
 */
public record TimeSwitchRingLayout(int rx, int ry, int hubW) {

    public static final int PAD = 5;
    public static final int PANEL_W = TimeSwitchStrip.WIDTH + 10;
    public static final int PANEL_H = 45;
    public static final int HUB_H = 18;
    public static final int GAP = 4;

    public static TimeSwitchRingLayout of(int screenW, int screenH, int keepTextW) {
        int hubW = keepTextW + 10;
        // The side slots clear the hub's half-width, but never more than fits on screen.
        int minRx = (hubW + 1) / 2 + GAP + (PANEL_W + 1) / 2;
        int maxRx = screenW / 2 - PANEL_W / 2 - 6;
        // Example: label width 24 gives hubW 34, minRx 17+4+67 = 88, and on a 320-wide screen
        // maxRx 160-66-6 = 88, so rx is 88; minRx wins if the screen is narrower.
        int rx = Math.max(minRx, Math.min(145, maxRx));
        // ry is clamped to 36..79; a 240-tall screen gives 120-22-22 = 76.
        int ry = Math.max(36, Math.min(79, screenH / 2 - PANEL_H / 2 - 22));
        return new TimeSwitchRingLayout(rx, ry, hubW);
    }

    /** Four panels then the hub, in slot order, as {x, y, w, h} rects in screen space. */
    public int[][] rects(int screenW, int screenH) {
        int cx = screenW / 2;
        int cy = screenH / 2;
        int[][] centers = {{cx, cy - ry}, {cx + rx, cy}, {cx, cy + ry}, {cx - rx, cy}};
        int[][] out = new int[5][];
        for (int i = 0; i < 4; i++) {
            out[i] = new int[] {centers[i][0] - PANEL_W / 2, centers[i][1] - PANEL_H / 2, PANEL_W, PANEL_H};
        }
        out[4] = new int[] {cx - hubW / 2, cy - HUB_H / 2, hubW, HUB_H};
        return out;
    }
}
