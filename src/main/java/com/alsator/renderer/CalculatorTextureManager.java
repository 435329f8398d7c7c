/*
 * Keeps one CPU-side image and registered GPU texture for each calculator controller position and
 * repaints it only when needed. getOrUpdateTexture is the entry point called while rendering. It
 * sizes the texture at 256 pixels per block and recreates it when the multiblock is resized. It
 * repaints everything when markDirty was called or the pressed button changed, then uploads the
 * result. Every entry lives in one static map shared by all calls. Every 100th call, entries
 * unused for over 200 ticks are closed and removed, and cleanup and cleanupAll release textures
 * explicitly.
 */
package com.alsator.renderer;

import com.alsator.CreateStats;
import com.alsator.blockentity.CalculatorBE;
import com.alsator.util.CalculatorLayout;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class CalculatorTextureManager {
    private CalculatorTextureManager() {}

    /**
     * Keyed by the controller's position; each entry owns its DynamicTexture until disposeEntry
     * closes it.
     */
    private static final Map<BlockPos, TextureEntry> TEXTURES = new HashMap<>();
    /**
     * Counts getOrUpdateTexture calls between sweeps of stale entries.
     */
    private static int cleanupCounter = 0;

    /**
     * lastAccessTick drives the stale sweep, and renderedPressedToken records which button was
     * drawn pressed in the current image.
     */
    private static class TextureEntry {
        NativeImage image;
        DynamicTexture dynTex;
        ResourceLocation location;
        long lastUpdateTick;
        long lastAccessTick;
        boolean needsRedraw;
        int width;
        int height;
        String renderedPressedToken;
    }

    public static ResourceLocation getOrUpdateTexture(CalculatorBE be) {
        // Any block of the multiblock resolves to its controller, so all its blocks share one
        // entry.
        CalculatorBE controller = be.getControllerBE();
        BlockPos pos = controller.getBlockPos();

        // Each block contributes 256 texture pixels, with a 256x256 minimum.
        int desiredW = Math.max(256, controller.getMultiblockWidth() * 256);
        // For example, a 3x2 grid gives 768x512 pixels, and a 1x1 grid gives the 256x256 minimum.
        int desiredH = Math.max(256, controller.getMultiblockHeight() * 256);
        TextureEntry e = TEXTURES.get(pos);
        // A size change releases the old texture and registers a new one whose name includes the
        // new size.
        if (e == null || e.width != desiredW || e.height != desiredH) {
            if (e != null) {
                disposeEntry(e);
            }
            e = createEntry(pos, desiredW, desiredH);
            // Nothing is stored on failure, so the next call tries again to create the entry.
            if (e == null) return null;
            TEXTURES.put(pos, e);
        }

        long gameTime = getGameTime();
        e.lastAccessTick = gameTime;
        String pressedToken = controller.getRenderedPressedToken(gameTime);
        // Repaints when a press starts or ends, because the token then differs from the one last
        // drawn.
        if (e.needsRedraw || !pressedToken.equals(e.renderedPressedToken)) {
            updateTexture(e, controller, pressedToken);
            e.lastUpdateTick = gameTime;
            e.needsRedraw = false;
            e.renderedPressedToken = pressedToken;
        }

        // The sweep runs once every 100 calls, not every frame, to bound its cost.
        if (++cleanupCounter >= 100) {
            cleanupCounter = 0;
            cleanupStale();
        }

        return e.location;
    }

    /**
     * Does nothing if no texture exists yet; otherwise the next getOrUpdateTexture call repaints.
     */
    public static void markDirty(BlockPos pos) {
        TextureEntry e = TEXTURES.get(pos);
        if (e != null) e.needsRedraw = true;
    }

    public static void cleanup(BlockPos pos) {
        TextureEntry e = TEXTURES.remove(pos);
        if (e != null) disposeEntry(e);
    }

    /**
     * Closes every texture, then empties the map so no closed entry is returned later.
     */
    public static void cleanupAll() {
        for (TextureEntry e : TEXTURES.values()) {
            disposeEntry(e);
        }
        TEXTURES.clear();
    }

    private static TextureEntry createEntry(BlockPos pos, int texWidth, int texHeight) {
        try {
            NativeImage img = new NativeImage(texWidth, texHeight, false);
            DynamicTexture dt = new DynamicTexture(img);
            // The name holds the position and size, so each controller and each resize gets a
            // distinct location.
            String name = "create_stats/calculator_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ()
                    + "_" + texWidth + "x" + texHeight;
            ResourceLocation loc = Minecraft.getInstance().getTextureManager().register(name, dt);

            TextureEntry e = new TextureEntry();
            e.image = img;
            e.dynTex = dt;
            e.location = loc;
            e.lastUpdateTick = 0;
            e.lastAccessTick = getGameTime();
            // A new image is painted in full before its first upload, because needsRedraw forces
            // updateTexture on the first access.
            e.needsRedraw = true;
            e.width = texWidth;
            e.height = texHeight;
            e.renderedPressedToken = "";
            return e;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Paints back to front, so later layers overwrite earlier ones: background, two raised plates,
     * title bar, display, then buttons. The upload at the end pushes the finished image to the
     * GPU; without it the face keeps its old pixels.
     */
    private static void updateTexture(TextureEntry e, CalculatorBE be, String pressedToken) {
        NativeImage img = e.image;
        int texWidth = img.getWidth();
        int texHeight = img.getHeight();

        TextureGraphRenderer.fillRect(img, 0, 0, texWidth, texHeight, 0xFF192394);
        // The border grows with width: 256 pixels gives max(4, 2) = 4, and 768 gives 8.
        drawRaisedPlate(img, 0, 0, texWidth, texHeight, Math.max(4, texWidth / 96), 0xFF2E3747, 0xFF9F7163, 0xFF050A46);

        int inset = Math.max(10, texWidth / 56);
        drawRaisedPlate(img, inset, inset, texWidth - inset * 2, texHeight - inset * 2,
                Math.max(3, texWidth / 168), 0xFF324024, 0xFF8B46CE, 0xFF0E1422);

        // At 256 pixels this is 10 + 6 = 16, and the top offset reuses it so the top and side
        // margins match.
        int titleX = inset + Math.max(6, texWidth / 80);
        int titleY = titleX;
        int titleW = texWidth - titleX * 2;
        int topBarH = Math.max(18, texHeight / 16);
        drawInsetPanel(img, titleX, titleY, titleW, topBarH, Math.max(2, texWidth / 224), 0xFF4A4087, 0xFF0E1422, 0xFF6F6F6F);
        String titleStr = "CALCULATOR";
        int titleScale = fitScale(titleStr, titleW - 12, Math.max(2, texWidth / 220));
        BitmapFont.drawCentered(img, titleStr, titleX, titleY + topBarH / 2 - BitmapFont.textHeight(titleScale) / 2,
                titleW, 0xFFD9D5C9, titleScale);

        drawDisplay(img, be, texWidth, texHeight);

        for (CalculatorLayout.FaceRegion region : CalculatorLayout.getFaceButtons()) {
            // Only the button whose token equals the pressed token is drawn sunken.
            drawButton(img, region, texWidth, texHeight, region.getToken().equals(pressedToken));
        }

        e.dynTex.upload();
    }

    /**
     * Layout regions are fractions of the face, converted to pixels of this texture. The display
     * then draws a mode line, a rule below it, the expression, and a secondary line at the bottom.
     */
    private static void drawDisplay(NativeImage img, CalculatorBE be, int texWidth, int texHeight) {
        CalculatorLayout.FaceRegion displayArea = CalculatorLayout.getDisplayArea();
        int dx = scaleX(displayArea.getX(), texWidth);
        int dy = scaleY(displayArea.getY(), texHeight);
        int dw = scaleWidth(displayArea.getWidth(), texWidth);
        int dh = scaleHeight(displayArea.getHeight(), texHeight);

        drawInsetPanel(img, dx, dy, dw, dh, Math.max(3, texWidth / 200), 0xFF5445CD, 0xFF030807, 0xFF8261B3);
        int screenInset = Math.max(4, texWidth / 128);
        TextureGraphRenderer.fillRect(img, dx + screenInset, dy + screenInset,
                dw - screenInset * 2, dh - screenInset * 2, 0xFF06110F);

        String modeText = "SCIENTIFIC";
        // The scale is fitted to "SCIENTIFIC", the longer label, so the text size does not change
        // between modes.
        int modeScale = fitScale(modeText, dw - screenInset * 2 - 8, Math.max(1, texWidth / 320));
        String modeLabel = be.isScientificMode() ? "SCIENTIFIC" : "SIMPLE";
        // An error message overrides the mode colour with the same error colour used for the
        // secondary line.
        int modeColor = be.getErrorMessage().isEmpty()
                ? (be.isScientificMode() ? 0xFF67D150 : 0xFFD9D5C9)
                : 0xFFA74973;
        BitmapFont.drawString(img, modeLabel, dx + screenInset + 4, dy + screenInset + 3,
                modeColor, modeScale);
        BitmapFont.drawRight(img, "CLICK DISPLAY", dx + dw - screenInset - 4, dy + screenInset + 3,
                0xFF6F6F6F, modeScale);

        int ruleY = dy + screenInset + BitmapFont.textHeight(modeScale) + 6;
        TextureGraphRenderer.fillRect(img, dx + screenInset + 4, ruleY,
                dw - screenInset * 2 - 8, Math.max(1, texWidth / 256), modeColor);

        String expr = be.getExpression();
        if (expr == null || expr.isEmpty()) expr = "0";
        // The expression is truncated at the largest scale first, so fitScale below keeps that
        // scale unless the three-character floor was reached.
        expr = truncate(expr, dw - screenInset * 2 - 8, Math.max(2, texWidth / 158));
        // Shows the error if there is one, otherwise "= " followed by the last result, or "Ready
        // to graph" when there is no result.
        String secondary = be.getErrorMessage().isEmpty()
                ? (be.getLastResultText().isEmpty() ? "Ready to graph" : ("= " + be.getLastResultText()))
                : be.getErrorMessage();

        int exprScale = fitScale(expr, dw - screenInset * 2 - 8, Math.max(2, texWidth / 158));
        // Puts the bottom of the expression at the display's vertical centre.
        int mainY = dy + dh / 2 - BitmapFont.textHeight(exprScale);
        BitmapFont.drawString(img, expr,
                dx + screenInset + 4, mainY, 0xFFFDFDFD, exprScale);

        int messageScale = fitScale(secondary, dw - screenInset * 2 - 8, Math.max(1, texWidth / 240));
        int secondaryY = dy + dh - screenInset - BitmapFont.textHeight(messageScale) - 3;
        int secondaryColor = be.getErrorMessage().isEmpty() ? 0xFF609EE7 : 0xFFA74973;
        // The secondary text is trimmed only after fitScale has shrunk its scale as far as 1.
        BitmapFont.drawString(img, truncate(secondary, dw - screenInset * 2 - 8, messageScale),
                dx + screenInset + 4, secondaryY, secondaryColor, messageScale);
    }

    private static void drawButton(NativeImage img, CalculatorLayout.FaceRegion region, int texWidth, int texHeight, boolean pressed) {
        int x = scaleX(region.getX(), texWidth);
        int y = scaleY(region.getY(), texHeight);
        int w = scaleWidth(region.getWidth(), texWidth);
        int h = scaleHeight(region.getHeight(), texHeight);

        int base = 0xFF544146;
        // The colour depends on the token: equals, clear, backspace and the four operators each
        // get a colour, and all other buttons share the default.
        if ("=".equals(region.getToken())) base = 0xFF507E6E;
        else if ("C".equals(region.getToken())) base = 0xFF8C1B33;
        else if ("__backspace__".equals(region.getToken())) base = 0xFF436385;
        else if ("/".equals(region.getToken()) || "*".equals(region.getToken())
                || "-".equals(region.getToken()) || "+".equals(region.getToken())) {
            base = 0xFF8A831E;
        }

        int bevel = Math.max(2, texWidth / 192);
        if (pressed) {
            drawPressedButton(img, x, y, w, h, bevel, base);
            TextureGraphRenderer.drawBorder(img, x, y, w, h, Math.max(1, bevel), 0xFFD9D5C9);
        } else {
            drawRaisedButton(img, x, y, w, h, bevel, base);
        }

        String label = region.getLabel();
        // The scale comes from the smaller texture side: at 256 it is max(2, 1) = 2.
        int scale = fitScale(label, w - 8, Math.max(2, Math.min(texWidth, texHeight) / 205));
        // A pressed label moves one pixel right and down with the sunken face.
        int labelOffset = pressed ? 1 : 0;
        int labelY = y + h / 2 - BitmapFont.textHeight(scale) / 2 + labelOffset;
        BitmapFont.drawCentered(img, label, x + labelOffset, labelY, w, 0xFFFDFDFD, scale);
    }

    private static int scaleX(double value, int texWidth) {
        // For example, a fraction of 0.25 on a 768-pixel side gives pixel 192.
        return (int) Math.round(value * texWidth);
    }

    private static int scaleY(double value, int texHeight) {
        return (int) Math.round(value * texHeight);
    }

    private static int scaleWidth(double value, int texWidth) {
        // At least one pixel, so a tiny region still covers something.
        return Math.max(1, (int) Math.round(value * texWidth));
    }

    private static int scaleHeight(double value, int texHeight) {
        return Math.max(1, (int) Math.round(value * texHeight));
    }

    private static int fitScale(String text, int maxWidth, int maxScale) {
        // The scale is clamped to 1..5, then lowered until the text fits. At scale 1 the text is
        // returned even if it still overflows.
        int scale = Math.max(1, Math.min(5, maxScale));
        while (scale > 1 && BitmapFont.measureString(text, scale) > maxWidth) {
            scale--;
        }
        return scale;
    }

    private static String truncate(String value, int maxWidth, int scale) {
        if (BitmapFont.measureString(value, scale) <= maxWidth) {
            return value;
        }
        String trimmed = value;
        // Characters are dropped from the end until the text plus ".." fits, but never below
        // three, so a very narrow area can still overflow.
        while (trimmed.length() > 3 && BitmapFont.measureString(trimmed + "..", scale) > maxWidth) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed + "..";
    }

    private static void drawRaisedPlate(NativeImage img, int x, int y, int w, int h, int border,
            int fill, int highlight, int shadow) {
        // Shadow offset down-right first, then the face, light top and left edges, and dark bottom
        // and right edges, which gives the raised look.
        TextureGraphRenderer.fillRect(img, x + border, y + border, w - border, h - border, shadow);
        TextureGraphRenderer.fillRect(img, x, y, w - border, h - border, fill);
        TextureGraphRenderer.fillRect(img, x, y, w - border, border, highlight);
        TextureGraphRenderer.fillRect(img, x, y, border, h - border, highlight);
        TextureGraphRenderer.fillRect(img, x + border, y + h - border, w - border, border, shadow);
        TextureGraphRenderer.fillRect(img, x + w - border, y + border, border, h - border, shadow);
    }

    private static void drawInsetPanel(NativeImage img, int x, int y, int w, int h, int border,
            int outer, int inner, int accent) {
        TextureGraphRenderer.fillRect(img, x, y, w, h, outer);
        // Leaves the top and left edges and the centre in the inner colour, and the bottom and
        // right strips in the accent colour.
        TextureGraphRenderer.fillRect(img, x + border, y + border, w - border, h - border, accent);
        TextureGraphRenderer.fillRect(img, x + border, y + border, w - border * 2, h - border * 2, inner);
        TextureGraphRenderer.fillRect(img, x, y, w, border, inner);
        TextureGraphRenderer.fillRect(img, x, y, border, h, inner);
    }

    private static void drawRaisedButton(NativeImage img, int x, int y, int w, int h, int border, int base) {
        TextureGraphRenderer.fillRect(img, x + border, y + border, w - border, h - border, 0xFF161616);
        TextureGraphRenderer.fillRect(img, x, y, w - border, h - border, base);
        TextureGraphRenderer.fillRect(img, x, y, w - border, border, 0xFFDDE1DE);
        TextureGraphRenderer.fillRect(img, x, y, border, h - border, 0xFFDDE1DE);
        TextureGraphRenderer.fillRect(img, x + border, y + h - border, w - border, border, 0xFF040506);
        TextureGraphRenderer.fillRect(img, x + w - border, y + border, border, h - border, 0xFF040506);
        // A one-pixel outline around the face, excluding the shadow.
        TextureGraphRenderer.drawBorder(img, x, y, w - border, h - border, 1, 0xFF919191);
    }

    private static void drawPressedButton(NativeImage img, int x, int y, int w, int h, int border, int base) {
        // The face is offset by shift, at least 1, with dark top and left edges and light bottom
        // and right ones, the reverse of drawRaisedButton.
        int shift = Math.max(1, border - 1);
        TextureGraphRenderer.fillRect(img, x, y, w, h, 0xFF0D130A);
        TextureGraphRenderer.fillRect(img, x + shift, y + shift, w - shift, h - shift, base);
        TextureGraphRenderer.fillRect(img, x, y, w, border, 0xFF040506);
        TextureGraphRenderer.fillRect(img, x, y, border, h, 0xFF040506);
        TextureGraphRenderer.fillRect(img, x + shift, y + h - border, w - shift, border, 0xFFDDE1DE);
        TextureGraphRenderer.fillRect(img, x + w - border, y + shift, border, h - shift, 0xFFDDE1DE);
        TextureGraphRenderer.drawBorder(img, x + shift, y + shift, w - shift, h - shift, 1, 0xFF81857F);
    }

    private static void cleanupStale() {
        long now = getGameTime();
        var it = TEXTURES.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            if (now - entry.getValue().lastAccessTick > 200) {
                disposeEntry(entry.getValue());
                // Removing through the iterator avoids a ConcurrentModificationException while
                // sweeping the map.
                it.remove();
            }
        }
    }

    private static void disposeEntry(TextureEntry entry) {
        try {
            if (entry.location != null) {
                Minecraft.getInstance().getTextureManager().release(entry.location);
            }
            if (entry.dynTex != null) {
                entry.dynTex.close();
            }
        } catch (RuntimeException ex) {
            // Close errors are logged, not thrown, so cleanupAll and the sweep carry on with the
            // remaining entries.
            CreateStats.LOGGER.warn("Failed to dispose calculator texture", ex);
        }
    }

    private static long getGameTime() {
        if (Minecraft.getInstance().level != null) {
            return Minecraft.getInstance().level.getGameTime();
        }
        // With no level loaded, wall-clock milliseconds divided by 50 give a count at 20 per
        // second, matching the game tick rate.
        return System.currentTimeMillis() / 50;
    }
}
