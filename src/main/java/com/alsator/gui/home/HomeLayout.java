/*
 * Computes every rectangle the home panel uses for one screen size, stored as public final ints
 * set once in the constructor. Panel height comes from the screen height, and the map is a square
 * as tall as the panel minus the title and foot rows. The width budget is spent by shrinking the
 * side column before the map. The parchment inset, footer row, side column and hotbar positions
 * then follow from those sizes, and onPlan and onTitle test mouse points against the results.
 */
package com.alsator.gui.home;

/**
 * The home panel's layout for one screen size: a square map column on the left, a side column
 * on the right with the scenes hotbar at its bottom, all centered on the screen.
 */
public final class HomeLayout {

    /** Panel height bounds. */
    public static final int FULL_H = 300;
    public static final int MIN_H = 196;

    /**
     * Side column width bounds. When the screen is too narrow, the side column shrinks first,
     * down to SIDE_MIN; after that the map shrinks.
     */
    public static final int SIDE_MAX = 232;
    public static final int SIDE_MIN = 198;
    public static final int TITLE_H = 18;
    public static final int FOOT_H = 24;
    public static final int PAD = 7;
    public static final int PARCHMENT = 8;

    /** Vanilla hotbar sprite size (182x22). */
    public static final int HOTBAR_W = 182;
    public static final int HOTBAR_H = 22;
    public static final int BUTTON_H = 14;
    public static final int SCROLLER_W = 7;

    public final int x, y, w, h;
    /** The map column: the parchment square. */
    public final int mapX, mapY, mapSize;
    /** The plan itself, inset inside the parchment. */
    public final int planX, planY, planSize;
    /** Top of the row below the map. */
    public final int footY;
    /** The side column. */
    public final int sideX, sideY, sideW, sideBottom;
    /** The scenes hotbar at the bottom of the side column. */
    public final int scenesX, scenesY;

    private HomeLayout(int screenW, int screenH) {
        // Screen height minus 24, clamped to 196..300; for example, a 250px screen gives 226, and
        // then mapSize is 226 - 18 - 24 = 184.
        this.h = Math.max(MIN_H, Math.min(FULL_H, screenH - 24));
        int mapSize = this.h - TITLE_H - FOOT_H;
        // shrink the side column first, then the map, until both fit the screen width
        int side = SIDE_MAX;
        // Width left for map plus side after 4px margins on both sides and three PAD gaps; for
        // example, 400 gives 400 - 8 - 21 = 371.
        int page = screenW - 8 - 3 * PAD;
        if (mapSize + side > page) {
            side = Math.max(SIDE_MIN, page - mapSize);
            // With page 371 and mapSize 184, side becomes max(198, 187) = 198, still too wide, so
            // mapSize becomes max(154, 173) = 173. The map floor is 154, so the panel is never
            // narrower than 21 + 154 + 198 = 373.
            if (mapSize + side > page) mapSize = Math.max(MIN_H - TITLE_H - FOOT_H, page - side);
        }
        this.mapSize = mapSize;
        this.sideW = side;
        this.w = 3 * PAD + mapSize + side;
        this.x = (screenW - w) / 2;
        this.y = (screenH - h) / 2;

        this.mapX = x + PAD;
        this.mapY = y + TITLE_H;
        this.planX = mapX + PARCHMENT;
        this.planY = mapY + PARCHMENT;
        this.planSize = mapSize - 2 * PARCHMENT;
        this.footY = mapY + mapSize + 5;

        this.sideX = mapX + mapSize + PAD;
        this.sideY = y + TITLE_H;
        // Centers the 182px hotbar in the side column; side is at least 198, so the offset is at
        // least 8.
        this.scenesX = sideX + (side - HOTBAR_W) / 2;
        this.scenesY = y + h - PAD - HOTBAR_H;
        // Side column content ends 13px above the hotbar.
        this.sideBottom = scenesY - 13;
    }

    public static HomeLayout of(int screenW, int screenH) {
        return new HomeLayout(screenW, screenH);
    }

    /** True when the point lies on the plan. */
    public boolean onPlan(double cx, double cy) {
        // Half-open bounds: planX + planSize itself is off the plan.
        return cx >= planX && cx < planX + planSize && cy >= planY && cy < planY + planSize;
    }

    /** True when the point lies on the title text of the given width. */
    public boolean onTitle(double cx, double cy, int titleW) {
        return cx >= x + 6 && cx < x + 10 + titleW
                && cy >= y + 3 && cy < y + TITLE_H - 1;
    }
}
