/*
 * Paints status effects directly into a panel's NativeImage, choosing them by the PanelState it is
 * given. applyStateVisuals draws corner lamps in every state, then adds one extra effect for
 * BOOTING, STALE or SETUP_REQUIRED. Pulsing effects take their phase from gameTime with a 40-tick
 * period, so callers must pass a steadily advancing time for them to animate. Every pixel goes
 * through fillRectBlended or a bounds check before TextureGraphRenderer.setPixelBlended, so shapes
 * can be passed partly off the image.
 */
package com.alsator.renderer;

import com.alsator.display.DisplayTheme;
import com.mojang.blaze3d.platform.NativeImage;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Applies state-specific visual animations and effects to display textures.
 * <p>
 * Pure render-side helpers; no gameplay logic.
 */
@OnlyIn(Dist.CLIENT)
public final class PanelAnimationRenderer {

    private static final int CORNER_LAMP_SIZE = 4;
    private static final int CORNER_LAMP_MARGIN = 6;

    private PanelAnimationRenderer() {}

    /** Apply state-specific visual animation effects (corner lamps, boot sweep, stale overlay). */
    public static void applyStateVisuals(NativeImage image,
                                         DisplayTextureManager.PanelState state,
                                         int bootProgress,
                                         long gameTime,
                                         DisplayTheme theme) {
        // A null state draws nothing, not even the corner lamps.
        if (state == null) return;
        // Corner lamps visible in all states
        renderCornerLamps(image, state, gameTime, theme);
        // The lamps are painted first, so the stale band that follows is painted over the top two
        // lamps.
        switch (state) {
            case BOOTING -> renderBootSweepAnimation(image, bootProgress, theme);
            case STALE -> renderStaleBadgeOverlay(image, theme);
            case SETUP_REQUIRED -> renderPulsingCornerHighlight(image, gameTime, theme);
            default -> { /* no extra visuals */ }
        }
    }

    /** Corner cells showing the state colour. Pulsing for transitional/error states. */
    private static void renderCornerLamps(NativeImage image, DisplayTextureManager.PanelState state,
                                           long gameTime, DisplayTheme theme) {
        int w = image.getWidth();
        int h = image.getHeight();
        int color;
        boolean pulse = false;
        switch (state) {
            case LIVE -> color = 0xFF00FF00;
            case STALE -> color = 0xFFFF6600;
            case AWAITING_DATA, UNCONFIGURED -> color = theme.dim;
            case BOOTING -> { color = theme.accent; pulse = true; }
            case SETUP_REQUIRED -> { color = 0xFFFFAA00; pulse = true; }
            case ERROR -> { color = 0xFFFF0000; pulse = true; }
            default -> color = theme.dim;
        }
        if (pulse) {
            // gameTime % 40 maps one 40-tick cycle onto 0..2π, so alpha swings from 0 to 1 and
            // back. At tick 10 the sine is 1 and alpha is 255; at tick 30 it is 0 and the lamp
            // vanishes.
            double phase = (gameTime % 40) * Math.PI / 20.0;
            float alpha = 0.5f + 0.5f * (float) Math.sin(phase);
            int a = (int) (alpha * 0xFF);
            color = (color & 0x00FFFFFF) | (a << 24);
        }
        // The lamp size scales with the shorter side: a 512x256 image gets max(4, 4) = 4 with
        // margin 6, and a 1024x1024 image gets 16 with margin 18.
        int size = Math.max(CORNER_LAMP_SIZE, Math.min(w, h) / 64);
        int margin = Math.max(CORNER_LAMP_MARGIN, size + 2);
        fillRectBlended(image, margin, margin, size, size, color);               // TL
        fillRectBlended(image, w - margin - size, margin, size, size, color);    // TR
        fillRectBlended(image, margin, h - margin - size, size, size, color);    // BL
        fillRectBlended(image, w - margin - size, h - margin - size, size, size, color);  // BR
    }

    /** Progress sweep while booting, with a fading trail edge. */
    private static void renderBootSweepAnimation(NativeImage image, int bootProgress, DisplayTheme theme) {
        // Progress outside 1..100 draws no sweep.
        if (bootProgress <= 0 || bootProgress > 100) return;
        int w = image.getWidth();
        int h = image.getHeight();
        int sweepHeight = Math.max(2, h / 64);
        int sweepY = h / 2 - sweepHeight / 2;
        int progressWidth = (w * bootProgress) / 100;
        int baseColor = theme.accent;
        for (int x = 0; x < progressWidth; x++) {
            // The trail length is a quarter of the bar, but at most 20 px. For w = 256 and
            // progress 50 the bar is 128 px and fade is 20, so the leading pixel gets alpha 128 /
            // 20 = 6 and pixels at x 108 and below get alpha 128. A bar under 4 px gives fade 0,
            // and the float division then yields infinity, which is clamped to full alpha.
            int fade = Math.min(20, progressWidth / 4);
            float trailEffect = Math.min(1.0f, (float) (progressWidth - x) / fade);
            int alpha = (int) (128 * trailEffect);
            int pixelColor = (baseColor & 0x00FFFFFF) | (alpha << 24);
            for (int y = sweepY; y < sweepY + sweepHeight; y++) {
                if (x >= 0 && x < w && y >= 0 && y < h) {
                    TextureGraphRenderer.setPixelBlended(image, x, y, pixelColor);
                }
            }
        }
    }

    /** Orange DATA STALE band, pixel-painted. */
    private static void renderStaleBadgeOverlay(NativeImage image, DisplayTheme theme) {
        int w = image.getWidth();
        int h = image.getHeight();
        int scale = TextureGraphRenderer.getTextScale(w);
        int textH = BitmapFont.textHeight(scale);
        // The band is at least 14 px tall and otherwise the text height plus 7, which leaves room
        // to centre the text.
        int bandH = Math.max(14, textH + 7);
        int y = 0;
        int overlayColor = 0x99000000;
        for (int by = y; by < y + bandH; by++) {
            for (int bx = 0; bx < w; bx++) {
                if (bx >= 0 && bx < w && by >= 0 && by < h) {
                    TextureGraphRenderer.setPixelBlended(image, bx, by, overlayColor);
                }
            }
        }
        // A 2 px orange rule marks the bottom edge of the dimmed band, and a 2 px orange border
        // frames the whole image.
        fillRectBlended(image, 0, y + bandH - 2, w, 2, 0xCCFF6600);
        drawBorderBlended(image, 0, 0, w, h, 2, 0x99FF6600);
        int color = 0xFFFF6600;
        // The text is centred horizontally across the full width and vertically within the band.
        BitmapFont.drawCentered(image, "DATA STALE - SNAPSHOT", 0, y + (bandH - textH) / 2,
                w, color, scale);
    }

    /** Pulsing orange frame while setup is required. */
    private static void renderPulsingCornerHighlight(NativeImage image, long gameTime, DisplayTheme theme) {
        int w = image.getWidth();
        int h = image.getHeight();
        double phase = (gameTime % 40) * Math.PI / 20.0;
        float alpha = 0.5f + 0.5f * (float) Math.sin(phase);
        // This pulse uses the same 40-tick cycle as the lamps but peaks at alpha 0x80 = 128, so
        // the 3 px frame never goes fully opaque.
        int a = (int) (alpha * 0x80);
        int color = (a << 24) | 0x00FFAA00;
        drawBorderBlended(image, 0, 0, w, h, 3, color);
    }

    // ---- Private blended primitives ----

    private static void drawBorderBlended(NativeImage image, int x, int y, int w, int h,
                                           int size, int argb) {
        fillRectBlended(image, x, y, w, size, argb);
        fillRectBlended(image, x, y + h - size, w, size, argb);
        fillRectBlended(image, x, y, size, h, argb);
        fillRectBlended(image, x + w - size, y, size, h, argb);
    }

    private static void fillRectBlended(NativeImage image, int x, int y, int w, int h, int argb) {
        // The rectangle is clipped on all four sides, so negative origins or oversized rectangles
        // only lose their off-image part, and a width or height of zero or less draws nothing.
        int x1 = Math.min(x + w, image.getWidth());
        int y1 = Math.min(y + h, image.getHeight());
        for (int py = Math.max(0, y); py < y1; py++) {
            for (int px = Math.max(0, x); px < x1; px++) {
                TextureGraphRenderer.setPixelBlended(image, px, py, argb);
            }
        }
    }
}
