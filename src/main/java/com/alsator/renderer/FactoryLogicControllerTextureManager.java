/*
 * Keeps one 160x128 texture per block position that shows a controller's screen, repaints it in
 * CPU memory and uploads it to the GPU at most every few game ticks. Renderers call
 * getOrUpdateTexture on every draw. The first call for a position creates and registers the
 * texture, later calls repaint through renderScreen when it is due, and every hundredth call
 * evicts entries that have gone unused. renderScreen paints its layers in a fixed order: frame,
 * landscape wallpaper, the 4x4 grid of rule cells coloured by state, translucent overlays, and the
 * power LED. All state lives in a static HashMap and counter, neither of which is synchronized.
 */
package com.alsator.renderer;

import com.alsator.CreateStats;
import com.alsator.blockentity.FactoryLogicControllerBE;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class FactoryLogicControllerTextureManager {
    /**
     * Each entry owns its image, its registered texture and its timing state. Entries leave the
     * map only through cleanupStaleTextures.
     */
    private static final Map<BlockPos, TextureEntry> TEXTURES = new HashMap<>();
    private static final int TEX_WIDTH = 160;
    private static final int TEX_HEIGHT = 128;
    /**
     * Minimum number of game ticks between repaints unless needsRedraw is set. A texture queried
     * every tick is repainted on ticks 0, 4, 8 and so on.
     */
    private static final int UPDATE_INTERVAL = 4;
    /**
     * An entry whose last access is more than 200 ticks older than the current time is disposed at
     * the next cleanup pass.
     */
    private static final int MAX_IDLE_TICKS = 200;
    private static final int CLEANUP_INTERVAL = 100;
    /**
     * Counts calls to getOrUpdateTexture across all positions, not ticks. If no screen is drawn,
     * no cleanup ever runs.
     */
    private static int cleanupCounter = 0;

    private FactoryLogicControllerTextureManager() {
    }

    /**
     * Returns null when the texture could not be created. Failures are not cached, so creation is
     * retried on the next call.
     */
    public static ResourceLocation getOrUpdateTexture(FactoryLogicControllerBE be) {
        BlockPos pos = be.getBlockPos();
        TextureEntry entry = TEXTURES.get(pos);
        if (entry == null) {
            entry = createTextureEntry(pos);
            if (entry == null) {
                return null;
            }

            TEXTURES.put(pos, entry);
        }

        long now = getGameTime();
        // The access stamp is set on every call, even when no repaint is due, so cleanup sees
        // every screen that is still being drawn.
        entry.lastAccessTick = now;
        // A new entry has lastUpdateTick 0 but needsRedraw true, so its first lookup always paints
        // it before it is shown.
        if (now - entry.lastUpdateTick >= UPDATE_INTERVAL || now < entry.lastUpdateTick || entry.needsRedraw) {
            updateTexture(entry, be, now);
            entry.lastUpdateTick = now;
            entry.needsRedraw = false;
        }

        // Cleanup piggybacks on lookups. It runs after the current entry has been stamped, so that
        // entry can never be evicted in the same call.
        if (++cleanupCounter >= CLEANUP_INTERVAL) {
            cleanupCounter = 0;
            cleanupStaleTextures(now);
        }

        return entry.textureLocation;
    }

    /**
     * The name includes all three coordinates, so each position gets its own registration. For
     * example, (10, 64, -3) yields a name ending in "_10_64_-3". Any exception is logged and no
     * entry is stored.
     */
    private static TextureEntry createTextureEntry(BlockPos pos) {
        try {
            NativeImage image = new NativeImage(TEX_WIDTH, TEX_HEIGHT, false);
            DynamicTexture dynamicTexture = new DynamicTexture(image);
            String textureName = "create_stats/factory_logic_controller_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ();
            ResourceLocation location = Minecraft.getInstance().getTextureManager().register(textureName, dynamicTexture);

            TextureEntry entry = new TextureEntry();
            entry.image = image;
            entry.dynamicTexture = dynamicTexture;
            entry.textureLocation = location;
            entry.lastAccessTick = getGameTime();
            entry.needsRedraw = true;
            return entry;
        } catch (Exception e) {
            CreateStats.LOGGER.warn("Failed to create Factory Logic Controller texture", e);
            return null;
        }
    }

    /**
     * The image is painted first and uploaded second, because the upload copies whatever pixels
     * the image currently holds.
     */
    private static void updateTexture(TextureEntry entry, FactoryLogicControllerBE be, long now) {
        renderScreen(entry.image, be, now);
        entry.dynamicTexture.upload();
    }

    /**
     * With the 160x128 image, the screen area is inset 4 px on each side, giving w=152 and h=120.
     * Later layers blend over earlier ones, so reordering the calls changes the picture.
     */
    private static void renderScreen(NativeImage image, FactoryLogicControllerBE be, long now) {
        int width = image.getWidth();
        int height = image.getHeight();
        int x = 4;
        int y = 4;
        int w = width - x * 2;
        int h = height - y * 2;

        TextureGraphRenderer.fillRect(image, 0, 0, width, height, 0xFF040907);
        TextureGraphRenderer.drawBorder(image, 0, 0, width, height, 1, 0xFF16261D);
        TextureGraphRenderer.fillRect(image, 1, 1, width - 2, height - 2, 0xFF070F0B);
        // This border sits one pixel outside the screen area, between the outer bezel and the
        // content.
        TextureGraphRenderer.drawBorder(image, x - 1, y - 1, w + 2, h + 2, 1, 0xFF21352A);

        drawWallpaper(image, x, y, w, h);
        drawCells(image, be, x, y, w, h, now);
        drawSweep(image, x, y, w, h, now);
        drawReflection(image, x, y, w, h);
        drawScanlines(image, x, y, w, h);
        drawVignette(image, x, y, w, h);
        drawPowerLed(image, x, y, w, h, now);
        TextureGraphRenderer.drawBorder(image, x, y, w, h, 1, 0xFF0D1712);
    }

    private static void drawWallpaper(NativeImage image, int x, int y, int w, int h) {
        // For h=120 the horizon is y + round(51.6) = y + 52.
        int horizon = y + Math.round(h * 0.43f);
        int baseBottom = y + h;

        for (int py = y; py < baseBottom; py++) {
            // fade is 0 on the top row and 1 on the bottom row. Math.max prevents division by zero
            // when h is 1.
            float fade = (float) (py - y) / Math.max(1, h - 1);
            drawHLine(image, x, py, w, lerpColor(0xFF4A92CB, 0xFFB2E1FF, fade));
        }

        // Each column draws two hills whose top edges follow sums of sines. The front hill is
        // drawn after the rear hill, so it covers the rear hill wherever it is higher.
        for (int px = 0; px < w; px++) {
            float t = (float) px / Math.max(1, w - 1);
            float rear = (float) Math.sin(t * Math.PI * 1.2F - 0.45F) * 0.08F + (float) Math.sin(t * Math.PI * 2.7F + 0.35F) * 0.03F;
            float front = (float) Math.sin(t * Math.PI * 1.05F + 0.9F) * 0.11F + (float) Math.sin(t * Math.PI * 4.0F - 0.35F) * 0.035F;

            // Where the sine terms are 0, rearTop = horizon + round(10.8) = horizon + 11, and
            // frontTop = horizon + round(22.8) = horizon + 23.
            int rearTop = horizon + Math.round(h * (0.09F + rear));
            int frontTop = horizon + Math.round(h * (0.19F + front));

            for (int py = Math.max(y, rearTop); py < baseBottom; py++) {
                float fade = (float) (py - rearTop) / Math.max(1, baseBottom - rearTop - 1);
                // These pixels are written directly rather than blended, so the ARGB colour is
                // converted to the ABGR layout that setPixelRGBA expects.
                image.setPixelRGBA(x + px, py, BitmapFont.argbToAbgr(lerpColor(0xFF67BA49, 0xFF2F6D2B, fade)));
            }

            for (int py = Math.max(y, frontTop); py < baseBottom; py++) {
                float fade = (float) (py - frontTop) / Math.max(1, baseBottom - frontTop - 1);
                image.setPixelRGBA(x + px, py, BitmapFont.argbToAbgr(lerpColor(0xFF88D951, 0xFF317F30, fade)));
            }
        }

        // Cloud opacity comes from the colour's top byte, so the peak alpha here is 0x26 and the
        // fill fades toward the ellipse edge.
        drawCloud(image, x + Math.round(w * 0.18f), y + Math.round(h * 0.19f), 24, 9, 0x26FFFFFF);
        drawCloud(image, x + Math.round(w * 0.54f), y + Math.round(h * 0.14f), 30, 11, 0x1EFFFFFF);
    }

    private static void drawCells(NativeImage image, FactoryLogicControllerBE be, int x, int y, int w, int h, long now) {
        int marginX = 14;
        int marginY = 12;
        int gapX = 5;
        int gapY = 6;
        // For w=152 and h=120, cellW = (152-28-15)/4 = 27 and cellH = (120-24-18)/4 = 19. Integer
        // division drops any remainder.
        int cellW = (w - marginX * 2 - gapX * 3) / 4;
        int cellH = (h - marginY * 2 - gapY * 3) / 4;

        // Slots are laid out row by row, four per row. Slot 6 is column 2, row 1, at cellX =
        // x+14+64 and cellY = y+12+25. UNUSED slots leave the wallpaper showing.
        for (int slot = 0; slot < 16; slot++) {
            FactoryLogicControllerBE.ScreenCellState state = be.getScreenCellState(slot);
            if (state == FactoryLogicControllerBE.ScreenCellState.UNUSED) {
                continue;
            }

            int column = slot % 4;
            int row = slot / 4;
            int cellX = x + marginX + column * (cellW + gapX);
            int cellY = y + marginY + row * (cellH + gapY);
            int cellRight = cellX + cellW;
            int cellBottom = cellY + cellH;
            int innerX = cellX + 3;
            int innerY = cellY + 3;
            // The inner face is inset 3 px on every side, with a minimum size of 2. A 27x19 cell
            // yields a 21x13 face.
            int innerW = Math.max(2, cellW - 6);
            int innerH = Math.max(2, cellH - 6);
            int innerRight = innerX + innerW;
            int innerBottom = innerY + innerH;

            TextureGraphRenderer.fillRect(image, cellX, cellY, cellW, cellH, 0xCC06100D);
            TextureGraphRenderer.drawBorder(image, cellX, cellY, cellW, cellH, 1, 0xFF243A2E);
            TextureGraphRenderer.drawBorder(image, cellX + 1, cellY + 1, cellW - 2, cellH - 2, 1, 0xAA101D17);

            FactoryLogicControllerBE.RuleRuntime runtime = be.getRuntime(slot);
            CellPalette palette = paletteFor(state, runtime, now, slot);
            TextureGraphRenderer.fillRect(image, innerX, innerY, innerW, innerH, palette.baseColor);
            // The highlight covers the top third of the face: 4 rows when innerH is 13.
            TextureGraphRenderer.fillRect(image, innerX, innerY, innerW, Math.max(1, innerH / 3), palette.highlightColor);

            if (palette.glowColor != 0 && palette.glowAlpha > 0) {
                drawInnerGlow(image, innerX, innerY, innerW, innerH, palette.glowColor, palette.glowAlpha);
            }

            if (runtime.isManualStopLatched()) {
                // The latch bar is 2 px tall and starts max(2, innerH/5) rows above the inner
                // bottom, which is 2 rows for innerH=13.
                TextureGraphRenderer.fillRect(image, innerX + 2, innerBottom - Math.max(2, innerH / 5), Math.max(1, innerW - 4), 2, 0xFFED8181);
            }

            if (state == FactoryLogicControllerBE.ScreenCellState.INCOMPLETE) {
                TextureGraphRenderer.fillRect(image, innerX + 1, innerY + innerH / 2, Math.max(1, innerW - 2), 1, 0x66343D3D);
            }

            if (palette.cornerSparkle != 0) {
                // The sparkle is a 2x2 dot inset from the face's top-right corner. A palette value
                // of 0 means it is not drawn.
                TextureGraphRenderer.fillRect(image, innerRight - 4, innerY + 2, 2, 2, palette.cornerSparkle);
            }
        }
    }

    /**
     * Animated states derive their colours from game time, and each slot gets a phase offset so
     * cells do not pulse in lockstep. pulse repeats about every 63 ticks and fastPulse about every
     * 29.
     */
    private static CellPalette paletteFor(FactoryLogicControllerBE.ScreenCellState state, FactoryLogicControllerBE.RuleRuntime runtime, long now, int slot) {
        float pulse = 0.5f + 0.5f * (float) Math.sin(now * 0.10f + slot * 0.45f);
        float fastPulse = 0.5f + 0.5f * (float) Math.sin(now * 0.22f + slot * 0.65f);

        return switch (state) {
            case INCOMPLETE -> new CellPalette(0xFF090C0E, 0xFF171B1D, 0, 0, 0);
            case RUNNING -> new CellPalette(
                    lerpColor(0xFF1A7D35, 0xFF48F06D, pulse),
                    lerpColor(0xFF4FA764, 0xFFCCFFD5, pulse * 0.65f),
                    0xFF84FFA8,
                    64 + Math.round(48f * pulse),
                    0xFFE3FFF0
            );
            case COUNTDOWN -> new CellPalette(
                    lerpColor(0xFF874C10, 0xFFF5B34A, fastPulse),
                    lerpColor(0xFFC58B3C, 0xFFFFE0A2, fastPulse * 0.75f),
                    0xFFFFD36C,
                    46 + Math.round(32f * fastPulse),
                    0xFFFFF0C8
            );
            // A stopped rule with the manual latch set gets a brighter red, a stronger glow and a
            // sparkle. Without the latch it gets a dimmer red and no sparkle.
            case STOPPED -> new CellPalette(
                    runtime.isManualStopLatched() ? 0xFF8E181B : 0xFF741113,
                    runtime.isManualStopLatched() ? 0xFFD14A4E : 0xFFB42D31,
                    runtime.isManualStopLatched() ? 0xFFF27276 : 0xFFCC4245,
                    runtime.isManualStopLatched() ? 42 : 24,
                    runtime.isManualStopLatched() ? 0xFFFFA5A7 : 0
            );
            case ERROR -> {
                // Blinks every 7 ticks, offset per slot
                int blink = (((now + slot * 3L) / 7L) & 1L) == 0 ? 1 : 0;
                yield new CellPalette(
                        blink != 0 ? 0xFFD81B1E : 0xFF4F0C0D,
                        blink != 0 ? 0xFFFF6C6C : 0xFF7D2325,
                        blink != 0 ? 0xFFFF7D7D : 0xFF80282A,
                        blink != 0 ? 84 : 20,
                        blink != 0 ? 0xFFFFD2D2 : 0
                );
            }
            case NO_MACHINES -> new CellPalette(
                    lerpColor(0xFF25578D, 0xFF5CB4FF, pulse),
                    lerpColor(0xFF4A85C8, 0xFFC5E6FF, pulse * 0.8f),
                    0xFFA8DFFF,
                    36 + Math.round(28f * pulse),
                    0xFFE9F7FF
            );
            // Any state not handled above, such as UNUSED, falls back to a flat dark palette
            // without glow.
            default -> new CellPalette(0xFF111616, 0xFF202929, 0, 0, 0);
        };
    }

    /**
     * Alpha falls off with squared distance from the centre, normalised by 0.58 times the longer
     * side. For a 21x13 face, the corner pixel's dist is about 0.92, so it still gets a faint glow
     * instead of being skipped.
     */
    private static void drawInnerGlow(NativeImage image, int x, int y, int w, int h, int color, int alpha) {
        float cx = x + w / 2.0f;
        float cy = y + h / 2.0f;
        float radius = Math.max(w, h) * 0.58f;

        for (int py = y; py < y + h; py++) {
            for (int px = x; px < x + w; px++) {
                float dx = (px + 0.5f - cx) / radius;
                float dy = (py + 0.5f - cy) / radius;
                float dist = dx * dx + dy * dy;
                if (dist >= 1.0f) {
                    continue;
                }

                float fade = 1.0f - dist;
                // Squaring the fade makes the glow drop steeply. A pixel halfway out in dist gets
                // a quarter of the peak alpha.
                int fadedAlpha = Math.round(alpha * fade * fade);
                blendPixel(image, px, py, withAlpha(color, fadedAlpha));
            }
        }
    }

    private static void drawSweep(NativeImage image, int x, int y, int w, int h, long now) {
        // The band travels from top to bottom every 90 ticks. At now%90 = 45, sweepY is y+60.
        int sweepY = y + (int) ((now % 90L) * h / 90.0f);
        // For h=120 the half-height is max(4, 13) = 13. Alpha is 20 at sweepY and falls to 0 at 13
        // rows above or below it.
        int height = Math.max(4, h / 9);
        for (int py = Math.max(y, sweepY - height); py < Math.min(y + h, sweepY + height); py++) {
            float fade = 1.0f - (float) Math.abs(py - sweepY) / height;
            int alpha = Math.round(fade * 20.0f);
            drawHBlendLine(image, x + 2, py, Math.max(1, w - 4), withAlpha(0xFFE7FFE8, alpha));
        }
    }

    private static void drawReflection(NativeImage image, int x, int y, int w, int h) {
        // For 152x120 the glare rectangle starts at (x+12, y+12) and is 79x24.
        int reflectionX = x + Math.round(w * 0.08f);
        int reflectionY = y + Math.round(h * 0.10f);
        int reflectionW = Math.round(w * 0.52f);
        int reflectionH = Math.round(h * 0.20f);

        for (int py = 0; py < reflectionH; py++) {
            float vertical = (float) py / Math.max(1, reflectionH - 1);
            for (int px = 0; px < reflectionW; px++) {
                float horizontal = (float) px / Math.max(1, reflectionW - 1);
                // Alpha is 24 at the top-left, 6 at the far right of the top row, and 0 on the
                // last row, which the check below skips.
                float fade = (1.0f - vertical) * (1.0f - horizontal * 0.75f);
                if (fade <= 0.0f) {
                    continue;
                }

                blendPixel(image, reflectionX + px, reflectionY + py, withAlpha(0xFFFFFFFF, Math.round(fade * 24.0f)));
            }
        }
    }

    private static void drawScanlines(NativeImage image, int x, int y, int w, int h) {
        for (int py = y; py < y + h; py++) {
            // Even rows counted from the screen top are darkened with alpha 16 and odd rows with
            // alpha 8.
            int alpha = (py - y) % 2 == 0 ? 16 : 8;
            drawHBlendLine(image, x, py, w, withAlpha(0xFF050907, alpha));
        }
    }

    /**
     * Two darkenings are combined with max: a band within 10 px of every edge, reaching 0.55 at
     * the edge, and an elliptical falloff starting at radial 0.58 and reaching 0.72 at radial 1.
     */
    private static void drawVignette(NativeImage image, int x, int y, int w, int h) {
        float cx = x + (w - 1) / 2.0f;
        float cy = y + (h - 1) / 2.0f;
        float rx = w / 2.0f;
        float ry = h / 2.0f;

        for (int py = y; py < y + h; py++) {
            for (int px = x; px < x + w; px++) {
                float dx = (px - cx) / rx;
                float dy = (py - cy) / ry;
                float radial = dx * dx + dy * dy;
                float edge = Math.min(Math.min(px - x, x + w - 1 - px), Math.min(py - y, y + h - 1 - py));
                float edgeFade = edge < 10.0f ? 1.0f - edge / 10.0f : 0.0f;
                // In the corners, radial approaches 2, so the radial term exceeds 1. The clamp
                // caps it at 1, which gives alpha 180.
                float shade = Math.max(edgeFade * 0.55f, radial > 0.58f ? (radial - 0.58f) / 0.42f * 0.72f : 0.0f);
                shade = Mth.clamp(shade, 0.0f, 1.0f);
                if (shade > 0.0f) {
                    blendPixel(image, px, py, withAlpha(0xFF06110D, Math.round(shade * 180.0f)));
                }
            }
        }
    }

    private static void drawPowerLed(NativeImage image, int x, int y, int w, int h, long now) {
        // The LED brightness follows sin(now*0.08), repeating about every 79 ticks, at a fixed
        // alpha of 220.
        int ledColor = withAlpha(lerpColor(0xFF137D22, 0xFF3EFF62, 0.5f + 0.5f * (float) Math.sin(now * 0.08f)), 220);
        // This places a 5x5 housing with a 3x3 lamp near the bottom-right corner of the screen
        // area. The vignette is drawn earlier, so it does not darken the LED.
        int ledX = x + w - 11;
        int ledY = y + h - 10;
        TextureGraphRenderer.fillRect(image, ledX - 1, ledY - 1, 5, 5, 0xFF0A120C);
        TextureGraphRenderer.drawBorder(image, ledX - 1, ledY - 1, 5, 5, 1, 0xFF1F3026);
        TextureGraphRenderer.fillRect(image, ledX, ledY, 3, 3, 0xFF1A3A22);
        blendPixel(image, ledX + 1, ledY + 1, ledColor);
        blendPixel(image, ledX, ledY + 1, withAlpha(0xFF7FFF9A, 70));
        blendPixel(image, ledX + 2, ledY + 1, withAlpha(0xFF7FFF9A, 70));
    }

    private static void drawCloud(NativeImage image, int x, int y, int w, int h, int color) {
        for (int py = 0; py < h; py++) {
            // Coordinates are normalised to -1..1 across the ellipse. Math.max keeps the divisor
            // at 1 or more for tiny clouds.
            float vertical = (py - h / 2.0f) / Math.max(1, h / 2.0f);
            for (int px = 0; px < w; px++) {
                float horizontal = (px - w / 2.0f) / Math.max(1, w / 2.0f);
                float shape = horizontal * horizontal + vertical * vertical;
                if (shape > 1.0f) {
                    continue;
                }

                blendPixel(image, x + px, y + py, withAlpha(color, Math.round(((color >>> 24) & 0xFF) * (1.0f - shape))));
            }
        }
    }

    private static void drawHLine(NativeImage image, int x, int y, int length, int color) {
        TextureGraphRenderer.fillRect(image, x, y, length, 1, color);
    }

    /**
     * Unlike drawHLine, which fills opaque pixels through fillRect, this blends each pixel so
     * translucent colours keep what is underneath.
     */
    private static void drawHBlendLine(NativeImage image, int x, int y, int length, int color) {
        for (int px = x; px < x + length; px++) {
            blendPixel(image, px, y, color);
        }
    }

    // Blends an ARGB color over a pixel stored by NativeImage as ABGR
    private static void blendPixel(NativeImage image, int x, int y, int argb) {
        // Out-of-range pixels are silently ignored, which lets overlays such as clouds extend past
        // the image edge.
        if (x < 0 || x >= image.getWidth() || y < 0 || y >= image.getHeight()) {
            return;
        }

        int srcA = (argb >>> 24) & 0xFF;
        if (srcA <= 0) {
            return;
        }

        int srcR = (argb >>> 16) & 0xFF;
        int srcG = (argb >>> 8) & 0xFF;
        int srcB = argb & 0xFF;
        int dstPacked = image.getPixelRGBA(x, y);
        // The packed pixel holds red in the low byte and alpha in the high byte, the reverse of
        // the ARGB input.
        int dstR = dstPacked & 0xFF;
        int dstG = (dstPacked >>> 8) & 0xFF;
        int dstB = (dstPacked >>> 16) & 0xFF;
        int dstA = (dstPacked >>> 24) & 0xFF;
        float alpha = srcA / 255.0f;
        int outR = Math.round(srcR * alpha + dstR * (1.0f - alpha));
        int outG = Math.round(srcG * alpha + dstG * (1.0f - alpha));
        int outB = Math.round(srcB * alpha + dstB * (1.0f - alpha));
        // Alpha only ever rises, so blending never makes an opaque pixel translucent.
        int outA = Math.max(dstA, srcA);
        image.setPixelRGBA(x, y, (outA << 24) | (outB << 16) | (outG << 8) | outR);
    }

    private static int withAlpha(int color, int alpha) {
        // Alpha is clamped to 0..255 and the RGB bits are kept. For example, withAlpha(0xFFE7FFE8,
        // 300) gives 0xFFE7FFE8.
        return (Mth.clamp(alpha, 0, 255) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Interpolates each ARGB channel separately, with t clamped to 0..1. At t=0.5, red 0x4A and
     * 0xB2 give round(126) = 0x7E.
     */
    private static int lerpColor(int c1, int c2, float t) {
        float clamped = Mth.clamp(t, 0.0f, 1.0f);
        int a = Math.round(Mth.lerp(clamped, (c1 >>> 24) & 0xFF, (c2 >>> 24) & 0xFF));
        int r = Math.round(Mth.lerp(clamped, (c1 >>> 16) & 0xFF, (c2 >>> 16) & 0xFF));
        int g = Math.round(Mth.lerp(clamped, (c1 >>> 8) & 0xFF, (c2 >>> 8) & 0xFF));
        int b = Math.round(Mth.lerp(clamped, c1 & 0xFF, c2 & 0xFF));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static void cleanupStaleTextures(long now) {
        // Removing through the iterator allows deletion while walking the map. The entry is
        // removed even when closing its texture fails.
        Iterator<Map.Entry<BlockPos, TextureEntry>> it = TEXTURES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, TextureEntry> mapEntry = it.next();
            // The comparison is strict, so an entry idle for exactly 200 ticks survives this pass.
            if (now - mapEntry.getValue().lastAccessTick > MAX_IDLE_TICKS || now < mapEntry.getValue().lastAccessTick) {
                disposeEntry(mapEntry.getValue());
                it.remove();
            }
        }
    }

    /**
     * Closing failures are logged and swallowed so that one bad texture does not stop the rest of
     * the sweep.
     */
    private static void disposeEntry(TextureEntry entry) {
        try {
            if (entry.textureLocation != null) {
                Minecraft.getInstance().getTextureManager().release(entry.textureLocation);
            }
            if (entry.dynamicTexture != null) {
                entry.dynamicTexture.close();
            }
        } catch (RuntimeException e) {
            CreateStats.LOGGER.warn("Failed to dispose Factory Logic Controller texture", e);
        }
    }

    private static long getGameTime() {
        if (Minecraft.getInstance().level != null) {
            return Minecraft.getInstance().level.getGameTime();
        }

        // Without a level, wall-clock milliseconds divided by 50 approximate 20 ticks per second,
        // so animations and intervals keep running.
        return System.currentTimeMillis() / 50L;
    }

    /**
     * A mutable holder whose fields are read and written directly by the outer class.
     */
    private static class TextureEntry {
        private NativeImage image;
        private DynamicTexture dynamicTexture;
        private ResourceLocation textureLocation;
        private long lastUpdateTick;
        private long lastAccessTick;
        private boolean needsRedraw;
    }

    /**
     * A glowColor of 0 or a glowAlpha of 0 skips the inner glow. A cornerSparkle of 0 skips the
     * sparkle.
     */
    private record CellPalette(int baseColor, int highlightColor, int glowColor, int glowAlpha, int cornerSparkle) {
    }
}
