/*
 * Computes fixed pixel positions for the throttle bar, dash, wheels panel and G-force panel from
 * the scaled GUI width and height, once, in the constructor. The dash is placed first, the wheels
 * stack above it, and the G panel is placed on its own. Then maxBarY is lowered so the bar's plate
 * stays clear of whichever of the wheels or G panels shares its columns. The boolean fields say
 * whether wheels and g fit at all, and their coordinates are meaningless when they are false.
 */
package com.alsator.driverhelmet;

/**
 * Screen positions of the helmet HUD's widgets for a given GUI size.
 */
public final class HudLayout {

    /** Segments in the throttle bar. */
    public static final int LEDS = 15;
    public static final int LED = 4;
    public static final int LED_GAP = 2;
    /**
     * 15 × (4 + 2) − 2 = 88 pixels, with no trailing gap.
     */
    public static final int BAR_WIDTH = LEDS * (LED + LED_GAP) - LED_GAP;

    /** Height of the plate behind the throttle bar. */
    public static final int TOP_PLATE_HEIGHT = 32;

    public static final int DASH_WIDTH = 110;
    public static final int DASH_HEIGHT = 62;

    public static final int WHEELS_HEIGHT = 84;

    /** G-force panel on the left edge. */
    public static final int G_WIDTH = 110;
    public static final int G_HEIGHT = 184;

    public static final int MARGIN = 10;

    /** Spacing between neighbouring widgets. */
    static final int GAP = 4;

    /** Space kept free above and below the screen centre. */
    static final int CROSSHAIR_CLEAR = 24;
    /**
     * Depth of the plate below the bar's top, used to keep the plate's lower edge off the widgets.
     */
    static final int TOP_PLATE_BELOW_BAR = 24;

    /** Hotbar half-width and the offhand slot. */
    static final int HOTBAR_HALF = 91;
    static final int OFFHAND = 29;

    /** Height kept free above the bottom edge for the status rows. */
    static final int STATUS_ROWS = 60;

    /** The chat panel's footprint. */
    static final int CHAT_BOTTOM = 48;
    static final int CHAT_HEIGHT = 90;

    /**
     * Coordinates in GUI pixels: X0/Y0 is the top-left corner and X1/Y1 the exclusive
     * bottom-right.
     */
    public final int barX, barY, dashX0, dashY0, dashX1, dashY1;
    public final boolean wheels;
    public final int wheelsY0, wheelsY1;
    /** The G-force panel's footprint. */
    public final boolean g;
    public final int gX0, gY0, gX1, gY1;
    /** The lowest the throttle bar may sit without reaching a widget that
        shares its columns. */
    public final int maxBarY;

    private HudLayout(int width, int height) {
        // Centres the bar. For example, width 427 gives 213 − 44 = 169.
        this.barX = width / 2 - BAR_WIDTH / 2;
        this.barY = 8;

        this.dashX0 = width - MARGIN - DASH_WIDTH;
        this.dashX1 = this.dashX0 + DASH_WIDTH;
        // The dash may sit at the bottom edge only if it clears the hotbar and
        // offhand slot; otherwise it is raised above the status rows.
        boolean clearsHotbar = this.dashX0 >= width / 2 + HOTBAR_HALF + OFFHAND + GAP;
        int raised = height - STATUS_ROWS - GAP;
        this.dashY1 = clearsHotbar
                ? height - 12
                : raised;
        this.dashY0 = this.dashY1 - DASH_HEIGHT;

        // Wheels stack above the dash, shown only with room below the top
        // plate or a column clear of the bar.
        this.wheelsY1 = this.dashY0 - GAP;
        this.wheelsY0 = this.wheelsY1 - WHEELS_HEIGHT;
        // With height 240 and the raised dash (dashY0 114), wheelsY0 is 26. That is under 36, but
        // the dash column at 307 clears the bar's right side of 267, so the wheels show.
        this.wheels = this.wheelsY0 >= 2
                && (this.wheelsY0 >= TOP_PLATE_HEIGHT + GAP
                    || this.dashX0 >= this.barX + BAR_WIDTH + 6 + GAP);

        // The G panel is centred on 39% of the height, kept below the top
        // plate and, where possible, above the chat.
        this.gX0 = MARGIN;
        this.gX1 = this.gX0 + G_WIDTH;
        // At height 240 this is round(93.6) = 94, and gBottom = 240 − 138 = 102.
        int gCentre = (int) Math.round(height * 0.39);
        int gBottom = height - CHAT_BOTTOM - CHAT_HEIGHT;
        int gTop = Math.max(TOP_PLATE_HEIGHT + GAP, gCentre - G_HEIGHT / 2);
        if (gTop + G_HEIGHT > gBottom - GAP) {
            // Slides the panel up to end GAP above the chat, but never above the top plate; at
            // height 240 gTop stays 36.
            gTop = Math.max(TOP_PLATE_HEIGHT + GAP, gBottom - GAP - G_HEIGHT);
        }
        this.gY0 = gTop;
        this.gY1 = this.gY0 + G_HEIGHT;
        // The panel must end above the status rows and stay left of the crosshair band. At height
        // 240, gY1 is 220, which exceeds 176, so g is false.
        this.g = this.gY1 <= height - STATUS_ROWS - GAP
                && this.gX1 < width / 2 - CROSSHAIR_CLEAR
                // Screens 360 high or more also keep it clear of the chat.
                && (height < 360 || this.gY1 <= gBottom);

        // The bar stays above the centre and above any widget in its columns.
        int instanceTop = height / 2 - CROSSHAIR_CLEAR - TOP_PLATE_BELOW_BAR;
        // Starts at the crosshair limit. At height 240 this is 120 − 24 − 24 = 72.
        int deference = instanceTop;
        // The bar's horizontal span, widened to cover its plate, used to test which widgets share
        // its columns.
        int barLeft = this.barX - 6;
        int barRight = this.barX + BAR_WIDTH + 5;
        if (wheels && barLeft < this.dashX1 && this.dashX0 < barRight) {
            deference = Math.min(deference, this.wheelsY0 - GAP - TOP_PLATE_BELOW_BAR);
        }
        if (g && barLeft < this.gX1 && this.gX0 < barRight) {
            deference = Math.min(deference, this.gY0 - GAP - TOP_PLATE_BELOW_BAR);
        }
        // Never above barY, even if a widget's top would demand it. At width 427 and height 240 no
        // widget overlaps, so maxBarY is 72.
        this.maxBarY = Math.max(this.barY, deference);
    }

    /**
     * Builds a fresh layout on every call.
     */
    public static HudLayout of(int width, int height) {
        return new HudLayout(width, height);
    }

    /** The bar's position below an element ending at {@code speedoBottom},
        clamped between {@link #barY} and {@link #maxBarY}. */
    public int barYBelow(int speedoBottom) {
        // Sits 2 × GAP below the element, then is clamped. For example, speedoBottom 30 gives 38
        // and speedoBottom 90 gives 72 when maxBarY is 72.
        return Math.min(maxBarY, Math.max(barY, speedoBottom + 2 * GAP));
    }

}
