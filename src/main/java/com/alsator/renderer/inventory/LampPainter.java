/*
 * Paints the alarm-lamp texture on the CPU. For each film colour and each lit state, paint draws a
 * tile on a GlassCanvas with a translated legend, pads it to its cell and copies it into one atlas
 * array. uv then returns coordinates that cover only the 49x26 tile within that layout, never its
 * padding.
 */
package com.alsator.renderer.inventory;

import net.minecraft.network.chat.Component;

/**
 * The alarm lamps - four lamp states, each painted lit and unlit into one 256x64 atlas of
 * 64x32 cells, a 49x26 tile in each.
 */
public final class LampPainter {

    public static final int TILE_W = 49, TILE_H = 26;
    public static final int CELL_W = 64, CELL_H = 32;
    public static final int TEX_W = 256, TEX_H = 64;

    private LampPainter() {}

    /**
     * 64 and 32 are both multiples of 2^4, so a MipChain built to this level averages only texel
     * blocks that lie inside a single cell.
     */
    public static final int MAX_LEVEL = 4;
    /** The film colour per lamp state. */
    public static final int[] FILMS = { 0xFFFFB040, 0xFFE6ECF2, 0xFFFF5440, 0xFF60E878 };

    /** An opaque colour with each channel scaled by a factor and clamped. */
    private static int mul(int argb, double by) {
        // Math.rint rounds half to even, and the clamp caps scaled-up channels at 255. The input
        // alpha is dropped, so the result is always opaque.
        int r = (int) Math.max(0, Math.min(255, Math.rint(((argb >> 16) & 0xFF) * by)));
        int g = (int) Math.max(0, Math.min(255, Math.rint(((argb >> 8) & 0xFF) * by)));
        int b = (int) Math.max(0, Math.min(255, Math.rint((argb & 0xFF) * by)));
        return 0xFF << 24 | r << 16 | g << 8 | b;
    }

    /** The legend ink of an unlit lamp: the film lifted 35% towards white, then dimmed. */
    public static int unlitLegend(int rgb) {
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        // Each channel moves 35% of its distance towards 255 and is truncated, then mul scales it
        // by 0.78. For example, a channel of 100 becomes 154, then 120.
        int lifted = (int) (r + (255 - r) * 0.35) << 16 | (int) (g + (255 - g) * 0.35) << 8
                | (int) (b + (255 - b) * 0.35);
        return mul(lifted, 0.78);
    }

    /** The lamp legend for a state. */
    private static String word(int level) {
        String key;
        switch (level) {
            case 0 -> key = "create_stats.inventory_display.lamp.low";
            case 1 -> key = "create_stats.inventory_display.lamp.full";
            case 2 -> key = "create_stats.inventory_display.lamp.stall";
            // Levels 0 to 2 each get their own legend, and every other level, including 3, falls
            // back to the power legend.
            default -> key = "create_stats.inventory_display.lamp.power";
        }
        return FacePainter.glassSafe(Component.translatable(key).getString());
    }

    /**
     * The lamp atlas - one column per state, the unlit row on top and the lit row below, each tile
     * padded into its 64x32 cell.
     */
    public static int[] paint() {
        int[] rows = new int[TEX_W * TEX_H];
        int w = TEX_W;
        for (int level = 0; level < FILMS.length; level++) {
            String word = word(level);
            for (int state = 0; state < 2; state++) {
                GlassCanvas view = tile(level, state == 1, word);
                // The tile sits at the cell's top-left, and the pad repeats its last column and
                // row. This way mip averaging at the tile's right and bottom edges sees tile
                // colours rather than empty texels.
                int[] padded = MipChain.pad(view.px, TILE_W, TILE_H, CELL_W, CELL_H);
                MipChain.blit(padded, CELL_W, CELL_H, rows, w, level * CELL_W, state * CELL_H);
            }
        }
        return rows;
    }

    /**
     * One lamp tile: the film shaded from the centre out when lit, a dim checker when unlit, a darker
     * one-pixel rim, and the word legend.
     */
    public static GlassCanvas tile(int level, boolean lit, String word) {
        GlassCanvas view = new GlassCanvas(TILE_W, TILE_H);
        int film = FILMS[level];
        double w = TILE_W, h = TILE_H;
        for (int y = 0; y < TILE_H; y++) {
            for (int x = 0; x < TILE_W; x++) {
                int fill;
                if (lit) {
                    // a bright centre losing light towards the corners
                    double d = Math.hypot((x - w / 2) / (w / 2), (y - h / 2) / (h / 2));
                    fill = mul(film, 1.08 - 0.30 * d);
                } else {
                    // a faint checker of 3x3 blocks, a little brighter along the top rows
                    int dot = (x / 3 + y / 3) % 2 != 0 ? 1 : 0;
                    double k = 0.17 + 0.03 * dot;
                    if (y <= 2) k *= 1.18;
                    fill = mul(film, k);
                }
                // the darker rim
                int edge = Math.min(Math.min(x, y), Math.min((TILE_W - 1) - x, (TILE_H - 1) - y));
                if (edge == 0) fill = mul(fill, 0.55);
                view.put(x, y, fill);
            }
        }
        // the word legend, centred horizontally
        int legend = lit ? mul(film, 0.18) : unlitLegend(film);
        // The 7-row legend covers rows 9 to 15. A 23-pixel word starts at (49 - 23) / 2 = 13.
        view.text(word, (TILE_W - GlassCanvas.width(word, 1)) / 2, 9, legend, 1);
        return view;
    }

    /** The lamp tile's UVs in the atlas for a state, lit or unlit. */
    public static float[] uv(int level, boolean lit) {
        float u0 = (level * CELL_W) / (float) TEX_W;
        float v0 = (lit ? CELL_H : 0) / (float) TEX_H;
        // Example: level 2 lit gives u0 0.5, v0 0.5, u1 0.5 + 49/256 = 0.69140625 and v1 0.5 +
        // 26/64 = 0.90625.
        return new float[] { u0, v0, u0 + TILE_W / (float) TEX_W, v0 + TILE_H / (float) TEX_H };
    }
}
