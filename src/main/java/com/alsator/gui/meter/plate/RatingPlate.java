/*
 * Draws a meter's face plate in plate-local pixels, where the origin is the frame's top-left and
 * the size comes from PlateGeometry's w and h. plate() fills the whole rectangle, so it must run
 * before any other drawing or it covers it. The other methods then paint on top: atlas sprites,
 * engraved text, rules, arrows, socket outlines, cut-out cards and glass windows. The constructor
 * samples hash noise once and keeps the wear and grime pixels as flat coordinate arrays, so every
 * frame repaints the same pattern without sampling again.
 */
package com.alsator.gui.meter.plate;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * One face plate: the copper frame and screw heads, the glass windows, the
 * shared paint colours and the engraved text.
 */
@OnlyIn(Dist.CLIENT)
public final class RatingPlate {

    public static final ResourceLocation PLATE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("create_stats", "textures/gui/power_meter/plate.png");
    public static final ResourceLocation ATLAS =
            ResourceLocation.fromNamespaceAndPath("create_stats", "textures/gui/power_meter/atlas.png");

    // Canvas size of plate.png and atlas.png.
    private static final int PLATE_TEX_W = 352;
    private static final int PLATE_TEX_H = 220;
    private static final int ATLAS_W = 128;
    private static final int ATLAS_H = 64;

    // --- atlas cells (canvas px in atlas.png) --------------------------------
    public enum Sprite {
        SCREW        (0,  0,  5,  5),
        JEWEL_OFF    (8,  0,  5,  5),
        JEWEL_GREEN  (14, 0,  5,  5),
        JEWEL_AMBER  (20, 0,  5,  5),
        JEWEL_RED    (26, 0,  5,  5),
        TERMINAL     (0,  8,  14, 14),
        GLAND        (16, 8,  16, 14),
        KEY_UP       (0,  24, 22, 16),
        KEY_DOWN     (24, 24, 22, 16),
        KEY_HOVER    (48, 24, 22, 16),
        STUD         (0,  42, 16, 16),
        STUD_DOWN    (18, 42, 16, 16),
        STUD_OPEN    (36, 42, 16, 16),
        GLASS        (64, 0,  24, 24),
        LAMP_OFF     (90, 0,  3,  5),
        LAMP_ON      (94, 0,  3,  5);

        final int u, v;
        public final int w, h;

        Sprite(int u, int v, int w, int h) {
            this.u = u; this.v = v; this.w = w; this.h = h;
        }
    }

    private final Font font;
    private final PlateGeometry geo;

    // Wear and grime pixels are computed once per instance from deterministic noise.
    private final int[] wear;
    /**
     * One flattened x,y array per hole passed to the constructor, in the same order as the holes.
     */
    private final List<int[]> grime = new ArrayList<>();

    public RatingPlate(Font font, PlateGeometry geo, List<PlateGeometry.Rect> holes) {
        this.font = font;
        this.geo = geo;

        List<Integer> w = new ArrayList<>();
        // Scans the row at y=4 and the row at h-5 over x from 4 to w-5, then the column at x=4.
        // The different salts keep the rows and the column from picking the same positions, and a
        // lower threshold keeps fewer pixels. No right-hand column is scanned. These rows and the
        // column lie just inside the one-pixel bevel drawn at rows 3 and h-4 and column 3.
        for (int x = 4; x < geo.w - 4; x++) {
            if (vnoise(x, 4, 13) < 0.28f) { w.add(x); w.add(4); }
            if (vnoise(x, geo.h - 5, 17) < 0.22f) { w.add(x); w.add(geo.h - 5); }
        }
        for (int y = 5; y < geo.h - 5; y++) {
            if (vnoise(4, y, 19) < 0.24f) { w.add(4); w.add(y); }
        }
        this.wear = w.stream().mapToInt(Integer::intValue).toArray();

        for (PlateGeometry.Rect h : holes) {
            grime.add(grimeRing(h));
        }
    }

    /** Hashed value noise in [0,1] on an integer lattice. */
    static float vnoise(int x, int y, int salt) {
        // int overflow wraps, so the result depends only on x, y and salt, and equal inputs always
        // give the same value.
        int n = x * 374761393 + y * 668265263 + salt * -2048144777;
        n = (n ^ (n >>> 13)) * 1274126177;
        n = n ^ (n >>> 16);
        // The low 16 bits divided by 65535 span 0 to 1 inclusive.
        return (n & 0xFFFF) / 65535f;
    }

    /** Grime pixels in a dim ring just outside a hole. */
    private static int[] grimeRing(PlateGeometry.Rect r) {
        List<Integer> out = new ArrayList<>();
        // i runs from -1 to r.w(), so the row above r.y() and the row at r.bottom() also cover the
        // corner columns. The side loop below then visits only the rows 0 to h-1 and does not
        // repeat those corners.
        for (int i = -1; i <= r.w(); i++) {
            for (int y : new int[]{r.y() - 1, r.bottom()}) {
                if (vnoise(r.x() + i, y, 31) < 0.34f) { out.add(r.x() + i); out.add(y); }
            }
        }
        for (int j = 0; j < r.h(); j++) {
            for (int x : new int[]{r.x() - 1, r.right()}) {
                if (vnoise(x, r.y() + j, 37) < 0.34f) { out.add(x); out.add(r.y() + j); }
            }
        }
        return out.stream().mapToInt(Integer::intValue).toArray();
    }

    private static void px(GuiGraphics g, int x, int y, int col) {
        g.fill(x, y, x + 1, y + 1, col);
    }

    /** Copper frame, plate texture, wear and grime, and screw heads at the corners. */
    public void plate(GuiGraphics g) {
        int w = geo.w, h = geo.h;

        // Frame.
        g.fill(0, 0, w, h, -16052977);
        g.fill(1, 1, w - 1, h - 1, -13222846);
        g.fill(1, 1, w - 1, 2, -11643299);
        g.fill(1, 1, 2, h - 1, -11643299);
        g.fill(1, h - 2, w - 1, h - 1, -14670808);
        g.fill(w - 2, 1, w - 1, h - 1, -14670808);

        // The texture is inset 3 px on every side, leaving the frame and the gap between them
        // uncovered.
        g.blit(PLATE_TEXTURE, 3, 3, 0, 0, w - 6, h - 6, PLATE_TEX_W, PLATE_TEX_H);

        // Inset bevel, wear and grime.
        final int gx = w, gy = h;
        // The bevel, wear and grime are drawn after the texture and in this order, so wear and
        // grime pixels land on top of it.
        g.drawManaged(() -> {
            g.fill(3, 3, gx - 3, 4, -1775381);
            g.fill(3, 3, 4, gy - 3, -1775381);
            g.fill(3, gy - 4, gx - 3, gy - 3, -8682872);
            g.fill(gx - 4, 3, gx - 3, gy - 3, -8682872);
            for (int i = 0; i < wear.length; i += 2) px(g, wear[i], wear[i + 1], 1258291199);
            for (int[] r : grime) for (int i = 0; i < r.length; i += 2) px(g, r[i], r[i + 1], 738197504);
        });

        // Corner screws.
        sprite(g, Sprite.SCREW, 6, 6);
        // A 5 px screw at w-11 ends at w-6, mirroring the 6 px margin of the left and top screws.
        sprite(g, Sprite.SCREW, w - 11, 6);
        sprite(g, Sprite.SCREW, 6, h - 11);
        sprite(g, Sprite.SCREW, w - 11, h - 11);
    }

    // --- sprites -------------------------------------------------------------

    public void sprite(GuiGraphics g, Sprite s, int x, int y) {
        g.blit(ATLAS, x, y, s.u, s.v, s.w, s.h, ATLAS_W, ATLAS_H);
    }

    public void sprite(GuiGraphics g, Sprite s, int x, int y, int clip) {
        // Only the width is clipped: for example, clip 3 on the 14-px TERMINAL shows its left 3
        // columns at full height.
        g.blit(ATLAS, x, y, s.u, s.v, Math.min(clip, s.w), s.h, ATLAS_W, ATLAS_H);
    }

    // --- type ----------------------------------------------------------------

    /**
     * Engraved text: a light copy offset one pixel down-right under the ink.
     * Returns the text width.
     */
    public int engrave(GuiGraphics g, String text, int x, int y, int ink) {
        // The light copy is drawn first so the ink stays on top where the two overlap.
        g.drawString(font, text, x + 1, y + 1, -2893862, false);
        g.drawString(font, text, x, y, ink, false);
        return font.width(text);
    }

    public int engrave(GuiGraphics g, String text, int x, int y) {
        return engrave(g, text, x, y, -13946827);
    }

    /** Right-aligned engraving; {@code xRight} is the right edge. */
    public void engraveRight(GuiGraphics g, String text, int xRight, int y, int ink) {
        // For example, text 30 px wide with xRight 100 starts at x 70.
        engrave(g, text, xRight - font.width(text), y, ink);
    }

    /** Right-aligned text on a small cut-out card of its own. */
    public void stampRight(GuiGraphics g, String text, int xRight, int y) {
        int w = font.width(text);
        int x = xRight - w;
        // The card starts 3 px left of the text and is w+5 wide, so it ends at xRight+2. It spans
        // rows y-2 to y+8 (11 rows) around the 8-row text cell.
        cut(g, x - 3, y - 2, w + 5, 11, -5985617);
        g.drawString(font, text, x + 1, y + 1, -2499104, false);
        g.drawString(font, text, x, y, -10525076, false);
    }

    // --- plate furniture -----------------------------------------------------

    /**
     * Draw an engraved rule, horizontal when {@code y1 == y2} and vertical
     * otherwise, with a highlight line offset by one pixel.
     */
    public void rule(GuiGraphics g, int x1, int y1, int x2, int y2) {
        if (y1 == y2) {
            // The +1 makes the far end inclusive, and the highlight sits on the row below the ink.
            g.fill(Math.min(x1, x2), y1 + 1, Math.max(x1, x2) + 1, y1 + 2, -2893862);
            g.fill(Math.min(x1, x2), y1, Math.max(x1, x2) + 1, y1 + 1, -13946827);
        } else {
            // In the vertical case only x1 is used and x2 is ignored, and the highlight sits in
            // the column to the right.
            g.fill(x1 + 1, Math.min(y1, y2), x1 + 2, Math.max(y1, y2) + 1, -2893862);
            g.fill(x1, Math.min(y1, y2), x1 + 1, Math.max(y1, y2) + 1, -13946827);
        }
    }

    /** A small engraved arrow pointing right. */
    public void arrow(GuiGraphics g, int x, int y) {
        // A 10 px shaft with its highlight one row below, then a head that narrows from 5 rows to
        // a point at x+12. The highlight pixels to the lower right of the head match the engraved
        // look.
        g.fill(x, y + 2, x + 10, y + 3, -13946827);
        g.fill(x, y + 3, x + 10, y + 4, -2893862);
        g.fill(x + 10, y, x + 11, y + 5, -13946827);
        g.fill(x + 11, y + 1, x + 12, y + 4, -13946827);
        px(g, x + 12, y + 2, -13946827);
        px(g, x + 11, y + 4, -2893862);
        px(g, x + 12, y + 3, -2893862);
        px(g, x + 13, y + 2, -2893862);
    }

    /** A dotted 16x16 outline marking a socket. */
    public void socket(GuiGraphics g, int x, int y) {
        g.drawManaged(() -> {
            // i steps 0,2,…,14, so each side gets every other pixel. The corner at (15,15) is
            // never drawn.
            for (int i = 0; i < 16; i += 2) {
                px(g, x + i, y, -11577764);
                px(g, x + i, y + 15, -11577764);
                px(g, x, y + i, -11577764);
                px(g, x + 15, y + i, -11577764);
            }
        });
    }

    /** Paint a cut-out rectangle: dark top and left edges, light bottom and right edges, and a face colour. */
    public void cut(GuiGraphics g, int x, int y, int w, int h, int face) {
        // The face is filled last and inset by one pixel, so all four edges stay visible.
        g.fill(x, y, x + w, y + 1, -10854041);
        g.fill(x, y, x + 1, y + h, -10854041);
        g.fill(x, y + h - 1, x + w, y + h, -1643795);
        g.fill(x + w - 1, y + 1, x + w, y + h, -1643795);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, face);
    }

    // --- windows -------------------------------------------------------------

    /**
     * A glass pane cut into a hole: a bevelled rim, a dark fill tiled with the
     * glass sprite, and, when {@code on}, a glint in the upper-left corner.
     */
    public void window(GuiGraphics g, PlateGeometry.Rect r, boolean on) {
        int x = r.x(), y = r.y(), w = r.w(), h = r.h();

        // Drop shadow.
        px(g, x - 1, y - 1, 704643072);
        px(g, x + w, y + h, 704643072);

        // Rim and bevel.
        g.fill(x, y, x + w, y + 1, -10854041);
        g.fill(x, y, x + 1, y + h, -10854041);
        g.fill(x, y + h - 1, x + w, y + h, -1643795);
        g.fill(x + w - 1, y + 1, x + w, y + h, -1643795);
        // These recolour the two corners where a dark edge meets a light one.
        px(g, x, y + h - 1, -6248531);
        px(g, x + w - 1, y, -6248531);

        // Dark glass fill.
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, -16447478);

        // Tile the glass sprite over the interior, clipped at the right and bottom.
        Sprite g2 = Sprite.GLASS;
        // Tiles cover x+2 to x+w-3 inside the rim, leaving a one-pixel ring of dark fill around
        // them. For example, with w=60 the tiles sit at tx 0, 24 and 48, and the last one is cut
        // to min(24, 56-48)=8 px.
        for (int ty = 0; ty < h - 4; ty += g2.h) {
            for (int tx = 0; tx < w - 4; tx += g2.w) {
                g.blit(ATLAS, x + 2 + tx, y + 2 + ty, g2.u, g2.v,
                        Math.min(g2.w, w - 4 - tx), Math.min(g2.h, h - 4 - ty), ATLAS_W, ATLAS_H);
            }
        }

        // Glint in the glass.
        if (on) {
            g.drawManaged(() -> {
            // Two short diagonal strokes that step down one row every two pixels: a 9-pixel stroke
            // from row y+2 and a 5-pixel stroke from row y+5.
            for (int i = 0; i < 9; i++) px(g, x + 4 + i, y + 2 + (i / 2), -15391973);
            for (int i = 0; i < 5; i++) px(g, x + 4 + i, y + 5 + (i / 2), -15391973);
            });
        }
    }

    /** A small label in the glass font on a dark backing. */
    public void label(GuiGraphics g, String text, int x, int y, int ink) {
        // The backing spans from 2 px either side of the width GlassFont reports, and rows y-1 to
        // y+7.
        g.fill(x - 2, y - 1, x + GlassFont.width(text) + 2, y + 8, -16051184);
        GlassFont.draw(g, text, x, y, ink, 1);
    }

    public Font font() { return font; }
}
