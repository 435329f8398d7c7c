/*
 * Draws a horizontal slider gauge and a round indicator lamp in two forms: into a NativeImage
 * through TextureGraphRenderer, and onto the screen through GuiGraphics. Both slider paths build
 * the same layers in the same order: the bar, an optional warning band, two phase markers, end
 * caps, and then a sliding knob drawn on top. The GUI path uses larger minimum sizes and square
 * end caps. The knob position comes from animateProgress, which keeps a stateful needle per block
 * position and index in NeedlePhysicsRegistry and advances it by one tick on each call. Every
 * colour variant passes through scaleRgb.
 */
package com.alsator.renderer;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class BrassTrackerRenderer {

    /**
     * Opaque ARGB base colours shared by the texture and GUI paths; highlights and dimmed fills
     * are derived from them through scaleRgb.
     */
    private static final int BRASS = 0xFFC89B3C;
    private static final int BRASS_DIM = 0xFF8B6914;
    private static final int COPPER = 0xFFB87333;
    private static final int DARK_IRON = 0xFF2C2C30;
    private static final int LAMP_OFF = 0xFF555555;

    private BrassTrackerRenderer() {
    }

    /**
     * Returns the fraction of full scale to draw now, in 0..1. It lags behind the target through a
     * per-needle physics object.
     */
    public static float animateProgress(BlockPos pos, int needleIndex, float target) {
        float clamped = clamp01(target);
        // Without a position there is no needle to look up, so the clamped target is shown at once
        // and nothing animates.
        if (pos == null) {
            return clamped;
        }
        // The needle is keyed by position and index, so one block can carry several independent
        // needles. Each call ticks it once, so calling this twice per frame for the same key
        // advances it twice as fast.
        NeedlePhysics physics = NeedlePhysicsRegistry.getOrCreate(pos, needleIndex);
        // Full scale maps onto a 270 degree needle sweep, in radians.
        physics.setTarget(clamped * 4.712389f);
        physics.tick();
        // Clamped again because the physics angle may overshoot past either end of the sweep.
        return clamp01(physics.getCurrentAngle() / 4.712389f);
    }

    public static void drawHorizontalTexture(NativeImage out, int x, int y, int w, int h, BlockPos pos, int knobId,
                                             float knobTarget, float warnMin, float warnMax,
                                             int warnColor, float phase1, int phase1Color,
                                             float phase2, int phase2Color, int pointerColor,
                                             boolean pointerRecording, long gameTime) {
        // Too small to hold the bar and knob, so nothing is drawn.
        if (w < 8 || h < 6) {
            return;
        }
        // The bar takes a third of the height, at least 6 px, centred vertically. For example,
        // h=30 gives barH=10 and barY=y+10.
        int barH = Math.max(6, h / 3);
        int barY = y + (h - barH) / 2;
        TextureGraphRenderer.fillRect(out, x, barY, w, barH, DARK_IRON);
        TextureGraphRenderer.fillRect(out, x + 1, barY + 1, w - 2, barH - 2, BRASS_DIM);
        // The highlight strip covers the top quarter of the bar, at least 1 px tall.
        TextureGraphRenderer.fillRect(out, x + 1, barY + 1, w - 2, Math.max(1, barH / 4), brighten(BRASS, 1.16f));
        // Setting either bound to NaN, or making max not exceed min, removes the band. The band is
        // inset 2 px at each end. For example, with w=100, warnMin=0.25 and warnMax=0.75, it runs
        // from x+26 to x+74, 48 px wide.
        if (!Float.isNaN(warnMin) && !Float.isNaN(warnMax) && warnMax > warnMin) {
            int sx1 = x + 2 + Math.round(clamp01(warnMin) * (w - 4));
            int sx2 = x + 2 + Math.round(clamp01(warnMax) * (w - 4));
            TextureGraphRenderer.fillRect(out, Math.min(sx1, sx2), barY + 1, Math.max(1, Math.abs(sx2 - sx1)), barH - 2, darken(warnColor, 0.82f));
            TextureGraphRenderer.fillRect(out, Math.min(sx1, sx2), barY + 1, Math.max(1, Math.abs(sx2 - sx1)), Math.max(1, barH / 5), brighten(warnColor, 1.12f));
        }
        drawMarkerTexture(out, x, barY, w, barH, phase1, phase1Color);
        drawMarkerTexture(out, x, barY, w, barH, phase2, phase2Color);
        // The end caps are circles centred on the bar's first and last inner columns, with a
        // radius of half the bar height and at least 2.
        int center = Math.max(2, barH / 2);
        TextureGraphRenderer.fillCircle(out, x + 1, barY + barH / 2, center, COPPER);
        TextureGraphRenderer.fillCircle(out, x + w - 2, barY + barH / 2, center, COPPER);

        float shown = animateProgress(pos, knobId, knobTarget);
        // The knob is w/15 wide, at least 8. For example, w=150 and shown=0.5 give knobW=10 and
        // knobX=x+75-5=x+70.
        int knobW = Math.max(8, w / 15);
        int knobX = x + Math.round(shown * (w - 1)) - knobW / 2;
        // Keeps the knob inside the bar's 1 px frame. If the upper bound falls below the lower
        // bound, the lower bound wins.
        knobX = clamp(knobX, x + 1, x + w - knobW - 1);
        TextureGraphRenderer.fillRect(out, knobX, y, knobW, h, DARK_IRON);
        TextureGraphRenderer.fillRect(out, knobX + 1, y + 1, knobW - 2, h - 2, pointerColor);
        TextureGraphRenderer.fillRect(out, knobX + 1, y + 1, knobW - 2, Math.max(1, h / 4), brighten(pointerColor, 1.18f));
        int cy = y + h / 2;
        // A 7 px white crosshair at the knob's centre.
        TextureGraphRenderer.fillRect(out, knobX + knobW / 2, cy - 3, 1, 7, 0xFFFFFFFF);
        TextureGraphRenderer.fillRect(out, knobX + knobW / 2 - 3, cy, 7, 1, 0xFFFFFFFF);
        // While recording, the outline is shown for 4 game ticks and hidden for the next 4.
        if (pointerRecording && (gameTime / 4L) % 2L == 0L) {
            TextureGraphRenderer.drawBorder(out, knobX - 1, y - 1, knobW + 2, h + 2, 1, brighten(phase2Color, 1.25f));
        }
    }

    public static void drawHorizontalGui(GuiGraphics g, int x, int y, int w, int h, BlockPos pos, int knobId,
                                         float knobTarget, float warnMin, float warnMax,
                                         int warnColor, float phase1, int phase1Color,
                                         float phase2, int phase2Color, int pointerColor,
                                         boolean pointerRecording, long gameTime) {
        if (w < 8 || h < 6) {
            return;
        }
        // Same layout as the texture path, but the bar is at least 8 px tall and the knob at least
        // 12 px wide. GuiGraphics.fill takes corner coordinates with exclusive right and bottom
        // edges, so the extents here are written as end points rather than widths.
        int barH = Math.max(8, h / 3);
        int barY = y + (h - barH) / 2;
        border(g, x, barY, w, barH, DARK_IRON);
        g.fill(x + 1, barY + 1, x + w - 1, barY + barH - 1, BRASS_DIM);
        g.fill(x + 1, barY + 1, x + w - 1, barY + 1 + Math.max(1, barH / 4), brighten(BRASS, 1.16f));
        if (!Float.isNaN(warnMin) && !Float.isNaN(warnMax) && warnMax > warnMin) {
            int sx1 = x + 2 + Math.round(clamp01(warnMin) * (w - 4));
            int sx2 = x + 2 + Math.round(clamp01(warnMax) * (w - 4));
            // Unlike the texture path, the band has no 1 px minimum, so equal rounded ends draw
            // nothing.
            g.fill(Math.min(sx1, sx2), barY + 1, Math.max(sx1, sx2), barY + barH - 1, darken(warnColor, 0.82f));
            g.fill(Math.min(sx1, sx2), barY + 1, Math.max(sx1, sx2), barY + 1 + Math.max(1, barH / 5), brighten(warnColor, 1.12f));
        }
        drawMarkerGui(g, x, barY, w, barH, phase1, phase1Color);
        drawMarkerGui(g, x, barY, w, barH, phase2, phase2Color);
        int center = Math.max(2, barH / 2);
        // The end caps here are filled squares, 2*center+1 px tall, drawn flush with the bar's
        // outer ends.
        g.fill(x, barY + barH / 2 - center, x + center, barY + barH / 2 + center + 1, COPPER);
        g.fill(x + w - center, barY + barH / 2 - center, x + w, barY + barH / 2 + center + 1, COPPER);

        float shown = animateProgress(pos, knobId, knobTarget);
        int knobW = Math.max(12, w / 15);
        int knobX = x + Math.round(shown * (w - 1)) - knobW / 2;
        knobX = clamp(knobX, x + 1, x + w - knobW - 1);
        border(g, knobX, y, knobW, h, DARK_IRON);
        g.fill(knobX + 1, y + 1, knobX + knobW - 1, y + h - 1, pointerColor);
        g.fill(knobX + 1, y + 1, knobX + knobW - 1, y + 1 + Math.max(1, h / 4), brighten(pointerColor, 1.18f));
        int cy = y + h / 2;
        // An 8 px crosshair, one pixel larger than the texture version.
        g.fill(knobX + knobW / 2, cy - 4, knobX + knobW / 2 + 1, cy + 4, 0xFFFFFFFF);
        g.fill(knobX + knobW / 2 - 4, cy, knobX + knobW / 2 + 4, cy + 1, 0xFFFFFFFF);
        if (pointerRecording && (gameTime / 4L) % 2L == 0L) {
            border(g, knobX - 1, y - 1, knobW + 2, h + 2, brighten(phase2Color, 1.25f));
        }
    }

    public static void drawLampTexture(NativeImage out, int cx, int cy, int radius, boolean active,
                                       int color, long gameTime) {
        // Three concentric circles: a dark rim one pixel wider than the radius, a body, and an
        // inner core 2 px smaller (at least 1).
        TextureGraphRenderer.fillCircle(out, cx, cy, radius + 1, DARK_IRON);
        TextureGraphRenderer.fillCircle(out, cx, cy, radius, active ? darken(color, 0.75f) : LAMP_OFF);
        if (active) {
            // The core alternates every 5 game ticks between a brightened colour and the base
            // colour, so an active lamp blinks.
            int center = gameTime / 5L % 2L == 0L ? brighten(color, 1.18f) : color;
            TextureGraphRenderer.fillCircle(out, cx, cy, Math.max(1, radius - 2), center);
        } else {
            TextureGraphRenderer.fillCircle(out, cx, cy, Math.max(1, radius - 2), 0xFF303030);
        }
    }

    public static void drawLampGui(GuiGraphics g, int cx, int cy, int radius, boolean active,
                                   int color, long gameTime) {
        // The GUI lamp uses nested squares in place of circles. The inclusive half-widths are
        // expressed as exclusive end corners.
        g.fill(cx - radius - 1, cy - radius - 1, cx + radius + 2, cy + radius + 2, DARK_IRON);
        g.fill(cx - radius, cy - radius, cx + radius + 1, cy + radius + 1, active ? darken(color, 0.75f) : LAMP_OFF);
        if (active) {
            g.fill(cx - radius + 2, cy - radius + 2, cx + radius - 1, cy + radius - 1,
                    gameTime / 5L % 2L == 0L ? brighten(color, 1.18f) : color);
        } else {
            g.fill(cx - radius + 2, cy - radius + 2, cx + radius - 1, cy + radius - 1, 0xFF303030);
        }
    }

    /**
     * Draws a 1 px vertical tick at the fraction angle of the bar width. NaN hides the marker. The
     * tick extends 4 px above and below the bar here, and 5 px in the GUI variant.
     */
    private static void drawMarkerTexture(NativeImage out, int x, int y, int w, int h, float angle, int color) {
        if (Float.isNaN(angle)) {
            return;
        }
        int mark = x + Math.round(clamp01(angle) * (w - 1));
        TextureGraphRenderer.fillRect(out, mark, y - 4, 1, h + 8, color);
    }

    private static void drawMarkerGui(GuiGraphics g, int x, int y, int w, int h, float angle, int color) {
        if (Float.isNaN(angle)) {
            return;
        }
        int mark = x + Math.round(clamp01(angle) * (w - 1));
        g.fill(mark, y - 5, mark + 1, y + h + 5, color);
    }

    /**
     * Draws a 1 px frame lying inside the w by h rectangle, without filling it.
     */
    private static void border(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    private static float clamp01(float value) {
        // Both infinities map to 0, so even +Infinity shows as empty rather than full.
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, value));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * brighten and darken run the same scaling. Only the factor decides the effect: above 1
     * lightens, below 1 dims.
     */
    private static int brighten(int color, float amount) {
        return scaleRgb(color, amount);
    }

    private static int darken(int color, float amount) {
        return scaleRgb(color, amount);
    }

    private static int scaleRgb(int color, float amount) {
        int a = color >>> 24;
        int r = color >> 16 & 0xFF;
        int g = color >> 8 & 0xFF;
        int b = color & 0xFF;
        // A colour given without an alpha byte (0xRRGGBB) would otherwise be fully transparent, so
        // it is drawn opaque instead.
        if (a == 0) {
            a = 255;
        }
        // Each channel is scaled and clamped to 0..255 while alpha is kept. For example,
        // 0xFF808080 at 1.16 gives 128*1.16=148.48, which rounds to 148 (0x94), so the result is
        // 0xFF949494.
        return a << 24
                | Math.max(0, Math.min(255, Math.round(r * amount))) << 16
                | Math.max(0, Math.min(255, Math.round(g * amount))) << 8
                | Math.max(0, Math.min(255, Math.round(b * amount)));
    }
}
