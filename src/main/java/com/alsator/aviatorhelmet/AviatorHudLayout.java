/*
 * Computes the pixel anchors of every HUD instrument from a screen width and height, all fixed at
 * construction. The compass and altitude tape get clamped half-sizes, so they shrink on small
 * windows down to fixed floors. boxes turns the anchors into named x0,y0,x1,y1 rectangles, so
 * overlaps can be checked. Construction goes only through of, and both bannerTop and boxes treat a
 * line count below one as one.
 */
package com.alsator.aviatorhelmet;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where the HUD's pieces stand on screen, as pure pixel maths with no Minecraft
 * dependency, so the occupied boxes can be checked against each other.
 */
public final class AviatorHudLayout {

    // ── Scales ─────────
    /** Pixels per compass degree. */
    public static final int COMPASS_PX_PER_DEG = 2;
    /** Screen pixels per block of altitude. */
    public static final int TAPE_PX_PER_BLOCK = 3;

    // ── Maxima bound the occupied aperture; minima let
    //    the instruments yield space when the window is small.
    static final int COMPASS_HALF = 100;
    static final int COMPASS_HALF_MIN = 50;
    static final int TAPE_HALF = 90;
    public static final int STATOSCOPE_HALF = 34;
    /** The telegraph dial's outer radius. */
    public static final int TELEGRAPH_R = 34;
    static final int BANNER_WIDTH = 440;

    // ── Vertical anchors, from the bottom up: the banner's distance from the
    //    screen's bottom edge, and the height of one text line.
    public static final int BANNER_UP = 58;
    public static final int LINE = 10;

    public final int width;
    public final int height;

    public final int compassX;
    /** Half the compass tape's width, clamped between its minimum and maximum. */
    public final int compassHalf;

    /** The top of the compass frame — below the mode tag, clear of it. */
    public final int compassTop;
    public final int tapeX;
    public final int tapeMid;
    public final int tapeHalf;
    public final int statoscopeX;
    public final int telegraphX;
    public final int telegraphY;
    public final int reticleX;
    public final int reticleY;
    public final int bannerWidth;
    public final int modeX;
    public final int modeY;

    private AviatorHudLayout(int w, int h, int compassTop) {
        width = w;
        height = h;
        compassX = w / 2;
        // The smaller of two side margins is clamped to 50..100. At width 854 the candidates are
        // 277 and 269, so the cap of 100 wins. At width 400 they are 50 and 42, so the floor of 50
        // wins.
        compassHalf = clamp(Math.min((w - 300) / 2, w / 2 - 158), COMPASS_HALF_MIN, COMPASS_HALF);
        this.compassTop = compassTop;
        tapeX = 46;
        tapeMid = h / 2 - 10;
        // The tape's half-height is limited by the room above its middle less 36, and by the room
        // below it down to the banner, one LINE and an 18-pixel gap. At height 240, tapeMid is
        // 110, the candidates are 74 and 44, and the half is 44.
        tapeHalf = clamp(Math.min(tapeMid - 36, h - BANNER_UP - LINE - 18 - tapeMid), 24, TAPE_HALF);
        statoscopeX = tapeX + 50;
        telegraphX = w - 78;
        // On a short screen h-128 drops below 50, and clamp then returns the floor of 50. At
        // height 480 the value is 180, which is inside the range.
        telegraphY = clamp((int) Math.round(h * 0.375), 50, h - 128);
        reticleX = w / 2;
        reticleY = h / 2;
        // On screens narrower than 480 the banner keeps a 20-pixel margin on each side instead of
        // its full 440.
        bannerWidth = Math.min(BANNER_WIDTH, w - 40);
        modeX = 8;
        modeY = 8;
    }

    public static AviatorHudLayout of(int w, int h) {
        return new AviatorHudLayout(w, h, 14);
    }

    public static AviatorHudLayout of(int w, int h, int compassTop) {
        // A requested compass top is never placed above 14, the value the two-argument of uses.
        return new AviatorHudLayout(w, h, Math.max(14, compassTop));
    }

    /** The compass tape's maximum horizontal extent, full-frame margins included. */
    public int[] compassSpan() {
        // Matches the compass entry in boxes: 26 pixels of frame to the left of the tape and 10 to
        // the right.
        return new int[] {compassX - compassHalf - 26, compassX + compassHalf + 10};
    }

    /** The banner's top edge for a text of the given line count. */
    public int bannerTop(int lines) {
        // The bottom line sits BANNER_UP above the screen's bottom edge, and each extra line
        // raises the top by LINE. At height 480 with 3 lines the top is 480-58-20=402.
        return height - BANNER_UP - LINE * (Math.max(1, lines) - 1);
    }

    /**
     * The occupied HUD boxes, x0,y0,x1,y1, for a banner of {@code lines} lines.
     */
    public Map<String, int[]> boxes(int lines) {
        // Insertion order is kept, so iteration always runs mode, compass, tape, statoscope,
        // telegraph, reticle, banner.
        Map<String, int[]> b = new LinkedHashMap<>();
        b.put("mode", new int[] {modeX, modeY, modeX + 120, modeY + 19});
        b.put("compass", new int[] {compassX - compassHalf - 26, compassTop - 3,
                compassX + compassHalf + 10, compassTop + 36});
        b.put("tape", new int[] {tapeX - 30, tapeMid - tapeHalf - 4,
                tapeX + 36, tapeMid + tapeHalf + 16});
        b.put("statoscope", new int[] {statoscopeX - 8, tapeMid - STATOSCOPE_HALF - 12,
                statoscopeX + 36, tapeMid + STATOSCOPE_HALF + 5});
        b.put("telegraph", new int[] {telegraphX - TELEGRAPH_R - 8, telegraphY - TELEGRAPH_R - 3,
                telegraphX + TELEGRAPH_R + 8, telegraphY + 60});
        b.put("reticle", new int[] {reticleX - 27, reticleY - 10, reticleX + 27, reticleY + 41});
        int top = bannerTop(lines);
        // Centred horizontally, one LINE tall per line, so the bottom stays at
        // height-BANNER_UP+LINE whatever the line count.
        b.put("banner", new int[] {width / 2 - bannerWidth / 2, top,
                width / 2 + bannerWidth / 2, top + LINE * Math.max(1, lines)});
        return b;
    }

    /**
     * The lower bound is applied last, so when hi is below lo the result is lo.
     */
    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
