/*
 * Builds a white 5×7 glyph atlas for printable ASCII from the bitmap rows in BitmapFont, registers
 * it once with the texture manager, and draws strings from it by blitting one cell per character
 * under a colour tint. ensure() must have run before draw or glow; otherwise the blits point at an
 * unregistered texture. glow layers four tinted halo passes under the main pass. width and split
 * use the same fixed 6 px pitch, so measuring, wrapping and drawing always agree.
 */
package com.alsator.gui.meter.plate;

import com.alsator.renderer.BitmapFont;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The meter's glass font: the 95 printable ASCII bitmaps from {@link BitmapFont},
 * packed into one 96×54 dynamic texture and drawn tinted at whole-number scales.
 */
@OnlyIn(Dist.CLIENT)
public final class GlassFont {

    /** Advance per character (5 px glyph + 1 px tracking), HUD units. */
    public static final int PITCH = 6;
    /** Glyph box in HUD units. */
    public static final int GLYPH_W = 5, GLYPH_H = 7;

    /**
     * Atlas layout: 16 columns of 6×9 cells, so the 95 glyphs fill 6 rows and the texture is
     * 96×54.
     */
    private static final int COLS = 16;
    private static final int CELL_W = 6, CELL_H = 9;
    private static final int TEX_W = COLS * CELL_W, TEX_H = 6 * CELL_H;

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "create_stats", "dynamic/meter_glass_font");

    /**
     * Last texture this class built; ensure compares it with what the manager holds to decide
     * whether to rebuild.
     */
    private static DynamicTexture texture;

    private GlassFont() {}

    /** Builds and registers the font texture unless it is already registered. */
    public static void ensure() {
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        AbstractTexture current = tm.getTexture(TEXTURE, null);
        // Rebuilds whenever the manager holds no texture under this location or holds a different
        // object, and skips the work when it still holds ours.
        if (texture != null && current == texture) return;

        // The third argument asks for a zeroed buffer, so every pixel not set below stays fully
        // transparent.
        NativeImage img = new NativeImage(TEX_W, TEX_H, true);
        for (int i = 0; i < 95; i++) {
            // Each row byte keeps its 5 pixels in the low bits, with bit 4 as the leftmost column;
            // a row of 0b10001 lights columns 0 and 4.
            byte[] rows = BitmapFont.glyphRows((char) (32 + i));
            // Cell origin for glyph i; for example 'A' (i = 33) sits at cx = 6, cy = 18.
            int cx = (i % COLS) * CELL_W, cy = (i / COLS) * CELL_H;
            for (int r = 0; r < 7; r++) {
                for (int c = 0; c < 5; c++) {
                    if ((rows[r] & (1 << (4 - c))) != 0) {
                        // Opaque white (-1), so the setColor tint in draw alone decides the final
                        // colour.
                        img.setPixelRGBA(cx + c, cy + r, -1);
                    }
                }
            }
        }
        texture = new DynamicTexture(img);
        tm.register(TEXTURE, texture);
    }

    /**
     * The last glyph has no trailing tracking, so "ab" is 2 × 6 − 1 = 11 px, and an empty string
     * is 0.
     */
    public static int width(String s) { return s.isEmpty() ? 0 : s.length() * PITCH - 1; }
    public static int width(String s, int scale) { return width(s) * scale; }

    /** Draw {@code s} tinted {@code color}; unknown glyphs render as '?'. */
    public static int draw(GuiGraphics g, String s, int x, int y, int color, int scale) {
        // Splits the ARGB int into float tint channels; alpha uses an unsigned shift so a top byte
        // of 0xFF stays 255.
        g.setColor(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f,
                (color & 0xFF) / 255f, ((color >>> 24) & 0xFF) / 255f);
        for (int k = 0; k < s.length(); k++) {
            int idx = s.charAt(k) - 32;
            // Characters outside 32..126 map to index 31, which is '?'.
            if (idx < 0 || idx > 94) idx = 31;
            // Spaces draw nothing but still take their pitch, because x comes from k rather than
            // from a running sum.
            if (idx == 0) continue; // space
            g.blit(TEXTURE, x + k * PITCH * scale, y, GLYPH_W * scale, GLYPH_H * scale,
                    (idx % COLS) * CELL_W, (idx / COLS) * CELL_H, GLYPH_W, GLYPH_H, TEX_W, TEX_H);
        }
        // Resets the tint so later draws through the same GuiGraphics are not coloured by this
        // one.
        g.setColor(1f, 1f, 1f, 1f);
        return width(s, scale);
    }

    /** Four halo copies offset by one pixel, then the text in the main ink on top. */
    public static int glow(GuiGraphics g, String s, int x, int y, PlateInk.Ink ink, int scale) {
        // The four halo passes come first so the main pass lands on top of them.
        draw(g, s, x - 1, y, ink.halo(), scale);
        draw(g, s, x + 1, y, ink.halo(), scale);
        draw(g, s, x, y - 1, ink.halo(), scale);
        draw(g, s, x, y + 1, ink.halo(), scale);
        return draw(g, s, x, y, ink.main(), scale);
    }

    /** Word-wrap {@code s} to {@code maxPx} HUD px. */
    public static List<String> split(String s, int maxPx) {
        List<String> out = new ArrayList<>();
        String line = "";
        // A word wider than maxPx still gets a line of its own, unbroken, because a break needs a
        // non-empty line.
        for (String word : s.split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (width(candidate) > maxPx && !line.isEmpty()) {
                out.add(line);
                line = word;
            } else line = candidate;
        }
        // Flushes the last line; an empty input string gives an empty list.
        if (!line.isEmpty()) out.add(line);
        return out;
    }
}
