/*
 * Drawing helpers for the holo widgets and the projector settings screen. Colours are ARGB ints;
 * fade scales only the alpha byte and lerpColor blends all four channels. Rounded shapes are built
 * row by row from GuiGraphics.fill so no pixel is painted twice, which keeps translucent colours
 * even. Anim is a time-based tween read through Util.getMillis, so it needs no per-frame tick.
 */
package com.alsator.gui.holo;

import com.alsator.gui.UiFx;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Static colour, shape and text helpers plus the {@link Anim} tween. */
@OnlyIn(Dist.CLIENT)
public final class HoloUi {

    private HoloUi() {}

    /** The colour with its alpha byte multiplied by {@code a}; for example 0xFF..., 0.5 gives 0x80.... */
    public static int fade(final int argb, final float a) {
        return UiFx.multiplyAlpha(argb, a);
    }

    /** Per-channel blend from {@code a} (t=0) to {@code b} (t=1), alpha included. */
    public static int lerpColor(final int a, final int b, final float t) {
        return UiFx.lerpColor(a, b, t);
    }

    /**
     * How far row {@code i} of an {@code h}-tall shape with corner radius {@code r} is pulled in
     * from each side: the circle's offset at the row's centre line, rounded. Rows outside the
     * corners are not pulled in.
     */
    private static int inset(final int r, final int i, final int h) {
        final int k = i < r ? i : (i >= h - r ? h - 1 - i : -1);
        if (k < 0) return 0;
        final float dy = r - k - 0.5f;
        return Math.round(r - (float) Math.sqrt(r * r - dy * dy));
    }

    /** A filled rectangle with rounded corners; the radius is capped at half the shorter side. */
    public static void roundRect(final GuiGraphics g, final int x, final int y, final int w, final int h,
            int r, final int color) {
        r = Math.min(r, Math.min(w, h) / 2);
        for (int i = 0; i < r; i++) {
            final int o = inset(r, i, h);
            g.fill(x + o, y + i, x + w - o, y + i + 1, color);
            g.fill(x + o, y + h - 1 - i, x + w - o, y + h - i, color);
        }
        if (h - 2 * r > 0) g.fill(x, y + r, x + w, y + h - r, color);
    }

    /**
     * A rounded rectangle with a 1 px {@code line} border around a {@code fill} interior. The
     * interior of each row starts one pixel inside the outline of that row and of its neighbours,
     * so the border stays closed around the corners.
     */
    public static void roundFrame(final GuiGraphics g, final int x, final int y, final int w, final int h,
            int r, final int line, final int fill) {
        r = Math.min(r, Math.min(w, h) / 2);
        for (int i = 0; i < h; i++) {
            // Rows r+1 .. h-r-2 have straight sides and are drawn together below.
            if (i > r && i < h - r - 1) continue;
            final int o = inset(r, i, h);
            if (i == 0 || i == h - 1) {
                g.fill(x + o, y + i, x + w - o, y + i + 1, line);
                continue;
            }
            final int in = 1 + Math.max(o, Math.max(inset(r, i - 1, h), inset(r, i + 1, h)));
            g.fill(x + o, y + i, x + in, y + i + 1, line);
            g.fill(x + w - in, y + i, x + w - o, y + i + 1, line);
            if (w - 2 * in > 0) g.fill(x + in, y + i, x + w - in, y + i + 1, fill);
        }
        if (h - 2 * r - 2 > 0) {
            g.fill(x, y + r + 1, x + 1, y + h - r - 1, line);
            g.fill(x + w - 1, y + r + 1, x + w, y + h - r - 1, line);
            if (w > 2) g.fill(x + 1, y + r + 1, x + w - 1, y + h - r - 1, fill);
        }
    }

    /** A 1 px horizontal rule {@code w} pixels long. */
    public static void hLine(final GuiGraphics g, final int x, final int y, final int w, final int color) {
        g.fill(x, y, x + w, y + 1, color);
    }

    /** Text with its left edge at x. */
    public static void text(final GuiGraphics g, final Font font, final String s, final int x, final int y,
            final int color, final boolean shadow) {
        // The font draws any colour with an alpha below 4 fully opaque, so nearly invisible text
        // is skipped instead of flashing in at the start of a fade.
        if ((color >>> 24) < 4) return;
        g.drawString(font, s, x, y, color, shadow);
    }

    /** Text centred on x. */
    public static void textCenter(final GuiGraphics g, final Font font, final String s, final int x, final int y,
            final int color, final boolean shadow) {
        text(g, font, s, x - font.width(s) / 2, y, color, shadow);
    }

    /** Text with its right edge at x. */
    public static void textRight(final GuiGraphics g, final Font font, final String s, final int x, final int y,
            final int color, final boolean shadow) {
        text(g, font, s, x - font.width(s), y, color, shadow);
    }

    /** The text cut to maxW pixels and ended with "..." when it does not fit. */
    public static String clip(final Font font, final String s, final int maxW) {
        return font.width(s) <= maxW
                ? s
                : font.plainSubstrByWidth(s, Math.max(0, maxW - font.width("..."))) + "...";
    }

    /**
     * A value that glides to each new target over a fixed duration with an ease-in-out curve,
     * starting from wherever it is when the target changes. Halfway through the duration it is
     * halfway between the two values.
     */
    public static final class Anim {
        private final int durationMs;
        private float from;
        private float to;
        /** Time of the last retarget; 0 makes a fresh Anim read as already settled. */
        private long start;

        public Anim(final float initial, final int durationMs) {
            this.from = initial;
            this.to = initial;
            this.durationMs = durationMs;
        }

        /** The current eased value. */
        public float value() {
            final float t = (Util.getMillis() - this.start) / (float) this.durationMs;
            return t >= 1f ? this.to : this.from + (this.to - this.from) * UiFx.easeInOut(t);
        }

        /** Starts a glide toward {@code v}; calling it again with the same target changes nothing. */
        public void target(final float v) {
            if (v == this.to) return;
            this.from = value();
            this.to = v;
            this.start = Util.getMillis();
        }

        /** Jumps straight to {@code v} and stays there. */
        public void snap(final float v) {
            this.from = v;
            this.to = v;
            this.start = 0;
        }

        /** The value being glided toward. */
        public float goal() {
            return this.to;
        }
    }
}
