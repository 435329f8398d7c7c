/*
 * Holds the panel's ARGB palette and vanilla sprite locations, plus stateless helpers that paint
 * onto a GuiGraphics. Frames, wells and bars are built from one-pixel fills; slots, buttons,
 * sliders and checkboxes come from vanilla sprites with trimmed labels; map parchment is cut into
 * nine pieces. Small icons are stored as rows of letters and drawn by pix, which maps each letter
 * to a color through key/color pairs, so changing an icon means editing its grid and the pairs
 * passed for it. Later calls paint over earlier ones. Callers pass absolute coordinates, except
 * viewCone, which draws relative to the current pose origin.
 */
package com.alsator.gui.home;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * The home screen's palette, vanilla sprites and small drawing helpers: framed panels, wells,
 * slots, widgets, labels and pixel icons drawn from rows of letters.
 */
public final class HomeKit {

    /**
     * Private constructor: the class is used only through its static members.
     */
    private HomeKit() {
    }

    /**
     * Resolves a path in the default namespace; the sprite constants below are built through it
     * and drawn with blitSprite.
     */
    public static ResourceLocation sprite(String path) {
        return ResourceLocation.withDefaultNamespace(path);
    }

    /** Vanilla GUI sprites used by the panel. */
    public static final ResourceLocation
            SLOT = sprite("container/slot"),
            BUTTON = sprite("widget/button"),
            BUTTON_HOT = sprite("widget/button_highlighted"),
            BUTTON_OFF = sprite("widget/button_disabled"),
            SLIDER = sprite("widget/slider"),
            SLIDER_HOT = sprite("widget/slider_highlighted"),
            HANDLE = sprite("widget/slider_handle"),
            HANDLE_HOT = sprite("widget/slider_handle_highlighted"),
            CHECK = sprite("widget/checkbox"),
            CHECK_ON = sprite("widget/checkbox_selected"),
            CHECK_HOT = sprite("widget/checkbox_highlighted"),
            CHECK_ON_HOT = sprite("widget/checkbox_selected_highlighted"),
            SCROLLER = sprite("widget/scroller"),
            HOTBAR = sprite("hud/hotbar"),
            HOTBAR_SELECTION = sprite("hud/hotbar_selection"),
            TAB = sprite("recipe_book/tab"),
            TAB_SELECTED = sprite("recipe_book/tab_selected");

    /**
     * The vanilla map background texture (64x64), drawn through {@link #parchment}, which cuts it
     * into corners, edges and center.
     */
    public static final ResourceLocation MAP_BACKGROUND =
            ResourceLocation.withDefaultNamespace("textures/map/map_background.png");

    /**
     * Builds a full texture path from a bare name under textures/map/decorations, adding the .png
     * suffix.
     */
    public static ResourceLocation decoration(String name) {
        return ResourceLocation.withDefaultNamespace("textures/map/decorations/" + name + ".png");
    }

    // The palette of the panel itself.
    public static final int OUTLINE = 0xFF000000;
    /**
     * HILITE is the light bevel in frame, well and groove; FACE fills a frame's interior, and
     * RECESS with SLOT_DARK fill and edge a well.
     */
    public static final int HILITE = 0xFFFFFFFF;
    public static final int FACE = 0xFFC6C6C6;
    public static final int RECESS = 0xFF8B8B8B;
    public static final int SHADOW = 0xFF555555;
    public static final int SLOT_DARK = 0xFF373737;
    public static final int TITLE = 0xFF404040;
    public static final int SOFT = 0xFF606060;
    public static final int OK_INK = 0xFF1F5A1F;
    public static final int WARN_INK = 0xFF7A4A00;
    public static final int BAD_INK = 0xFF8A1A1A;

    /** Health colors for readouts inside a dark well. */
    public static final int WELL_OK = 0xFF0E3A0E;
    public static final int WELL_OFF = 0xFF262626;
    public static final int WELL_WARN = 0xFF4A2800;
    public static final int WELL_BAD = 0xFF5A0A0A;

    /**
     * Same ARGB value as SHADOW.
     */
    public static final int FACE_SOFT = 0xFF555555;
    /** The band the tabs sit on. */
    public static final int BAND = 0xFF7B7B7B;

    /** The active tab's face. */
    public static final int BAND_PICKED = 0xFF9C9C9C;
    public static final int BAND_EDGE = 0xFF5E5E5E;

    /** Selection fill. */
    public static final int SELECTED = 0xFFA2A2A2;

    // The slot glow drawn by glow().
    public static final int LAMP_EDGE = 0xFFE6994A;
    public static final int LAMP_MID = 0xFFF2BD74;
    public static final int LAMP_CORE = 0xFFF6DAB4;

    public static final int FILL_BAR = 0xFF6666FF;

    /** Experience-bar green, used by {@link #xpText}. */
    public static final int XP_GREEN = 0xFF80FF20;

    // Pixel icons: each letter is a color key handed to pix().
    private static final String[] BULB = {
            "..###..",
            ".#YYY#.",
            "#YWYYY#",
            "#YYYYY#",
            ".#YYY#.",
            "..#B#..",
            "..###.."
    };
    /**
     * Keys: '#' is the frame, 'h' the left and top inner shade, 'C' the body, and 'L' the
     * top-right corner, which mark tints with ring.
     */
    private static final String[] BOX = {
            "#######",
            "#hhhLL#",
            "#hCCLL#",
            "#hCCCC#",
            "#hCCCC#",
            "#hCCCC#",
            "#######"
    };

    /**
     * 'F' takes the ring color and 'H' the two darker holes; the corner '.' cells are passed color
     * 0, so pix leaves them unpainted.
     */
    private static final String[] SOCKET = {
            ".#####.",
            "#FFFFF#",
            "#FHFHF#",
            "#FFFFF#",
            "#FFFFF#",
            ".#####."
    };

    /**
     * A 5x5 diagonal cross; only '#' is painted.
     */
    private static final String[] CROSS = {
            "#...#",
            ".#.#.",
            "..#..",
            ".#.#.",
            "#...#"
    };

    /**
     * All three grids are 7 columns wide, but SOCKET has only 6 rows, so when centered its bottom
     * edge ends one row short of the others.
     */
    public enum Mark {
        BULB,
        SOCKET,
        BOX
    }

    /**
     * Draws a 7px mark centered on the given point. {@code ring} tints the socket, the box's
     * corner and (for 0xFFAA00 while unlit) the bulb; {@code dark} draws it translucent.
     */
    public static void mark(GuiGraphics graphics, Mark mark, int pathX, int pathY,
                             boolean lit, int ring, boolean dark) {
        // Alpha byte OR-ed onto every RGB color below; dark gives alpha 0x70, so the whole mark is
        // translucent.
        int o = dark ? 0x70000000 : 0xFF000000;
        switch (mark) {
            case BULB -> {
                int rim = o | 0x1A1A1A;
                // Lit wins; an unlit bulb whose ring RGB equals 0xFFAA00 gets the warmer core and
                // highlight pair, and any other ring gets the grey pair. Alpha is masked off
                // before the compare, so 0xFFFFAA00 and 0x00FFAA00 both match.
                int core = lit ? LAMP_WARM : (ring & 0xFFFFFF) == 0xFFAA00 ? 0xC8872E : 0x8A8A8A;
                int wisp = lit ? 0xFFFFFF : (ring & 0xFFFFFF) == 0xFFAA00 ? 0xE8B868 : 0xB8B8B8;
                // Offset by 3 so the center cell of the 7x7 grid lands on (pathX, pathY); '.' is
                // not a listed key, so those cells stay unpainted.
                pix(graphics, BULB, pathX - 3, pathY - 3,
                        '#', rim, 'Y', o | core, 'W', o | wisp, 'B', o | 0x6E6E6E);
            }
            // The alpha of ring is dropped and replaced by o, so ring supplies only RGB.
            case SOCKET -> pix(graphics, SOCKET, pathX - 3, pathY - 3,
                    '#', o | 0x1A1A1A, 'F', o | (ring & 0xFFFFFF), 'H', o | 0x2A2A2A, '.', 0);
            case BOX -> pix(graphics, BOX, pathX - 3, pathY - 3,
                    '#', o | 0x101010, 'C', o | 0x4A4A4A, 'h', o | 0x7A7A7A, 'L', o | (ring & 0xFFFFFF));
        }
    }

    /** A small red cross with its top-left corner at the given point. */
    public static void spawnCross(GuiGraphics graphics, int x, int y) {
        pix(graphics, CROSS, x, y, '#', 0xFFFF5555);
    }

    /**
     * A 7x7 ring with a plus-shaped center; '.' cells stay unpainted.
     */
    private static final String[] SPOT = {
            "..###..",
            ".#...#.",
            "#..#..#",
            "#.###.#",
            "#..#..#",
            ".#...#.",
            "..###.."
    };

    /** A small ring with a center mark, centered on the given point. */
    public static void lampSpot(GuiGraphics graphics, int x, int y) {
        pix(graphics, SPOT, x - 3, y - 3, '#', 0xFFFFD84A);
    }

    // Round lamp discs in three sizes; '#' is the rim, 'Y' the body, 'W' the highlight.
    private static final String[] DISC9 = {
            "...###...",
            "..#YYY#..",
            ".#YYYYY#.",
            "#YYYWYYY#",
            "#YYYYYYY#",
            "#YYYYYYY#",
            ".#YYYYY#.",
            "..#YYY#..",
            "...###..."
    };
    private static final String[] DISC7 = {
            "..###..",
            ".#YYY#.",
            "#YYWYY#",
            "#YYYYY#",
            "#YYYYY#",
            ".#YYY#.",
            "..###.."
    };
    private static final String[] DISC5 = {
            ".###.",
            "#YYY#",
            "#YWY#",
            "#YYY#",
            ".###."
    };

    /** Default warm color of a lit lamp (RGB, no alpha). */
    public static final int LAMP_WARM = 0xFFDF4F;

    /**
     * Horizontal pixels set aside in labelBoxIcon for the half-size item icon before the label
     * text: the 16px item at 0.5 scale takes 8px, leaving a 2px gap.
     */
    public static final int LABEL_ICON = 10;

    /**
     * Lamp state; it selects the rim and core colors in lampDisc and lampBar.
     */
    public enum Lamp { LIT, OFF, STARVED }

    /** The rim color of each state. */
    private static int rim(Lamp lamp) {
        return switch (lamp) {
            case LIT -> 0xFF9A6A10;
            case OFF -> 0xFF303030;
            case STARVED -> 0xFF8A5A10;
        };
    }

    /**
     * LIT's core equals LAMP_WARM at full alpha, but lampDisc reads this only for OFF and STARVED
     * and takes its lit color from the warm argument; lampBar uses it for every state.
     */
    private static int core(Lamp lamp) {
        return switch (lamp) {
            case LIT -> 0xFFFFDF4F;
            case OFF -> 0xFFE6E6E6;
            case STARVED -> 0xFFE8B868;
        };
    }

    /** A disc in the default warm color: 5px when small, 7px otherwise. */
    public static void lampDisc(GuiGraphics graphics, int x, int y, Lamp lamp, boolean dull) {
        // dull maps to size 5 (DISC5) and anything else to 7 (DISC7); DISC9 is reached only
        // through the other overload.
        lampDisc(graphics, x, y, lamp, dull ? 5 : 7, LAMP_WARM);
    }

    /**
     * A disc centered on the given point, picking the largest grid that fits {@code size}; lit
     * discs use {@code warm} with a lighter highlight.
     */
    public static void lampDisc(GuiGraphics graphics, int x, int y, Lamp lamp, int size, int warm) {
        // Sizes below 7 fall to DISC5, including zero or negative values, and sizes above 9 still
        // use DISC9.
        String[] grid = size >= 9 ? DISC9 : size >= 7 ? DISC7 : DISC5;
        // Half the grid height by integer division: 9 gives 4, 7 gives 3 and 5 gives 2, so the
        // center cell lands on (x, y).
        int half = grid.length / 2;
        // Body color: for LIT the caller's warm RGB with alpha forced opaque, for the other states
        // core(lamp).
        int olive = lamp == Lamp.LIT ? 0xFF000000 | warm : core(lamp);
        // Highlight: for LIT, warm blended with white by PlanPainter.mix at 0.55; the other states
        // reuse the body color, so the highlight cell blends in.
        int fall = lamp == Lamp.LIT ? 0xFF000000 | PlanPainter.mix(warm, 0xFFFFFF, 0.55f) : olive;
        pix(graphics, grid, x - half, y - half,
                '#', rim(lamp), 'Y', olive, 'W', fall);
    }

    /** The disc size {@link #lampDisc} should use for the given scale. */
    public static int discSize(int scalePx, boolean dull) {
        // Scales of 10px or more step up one grid, to 9 for bright and 7 for dull; below 10 the
        // sizes are 7 and 5. For example, scalePx 12 with dull false gives 9.
        return scalePx >= 10 ? (dull ? 7 : 9) : (dull ? 5 : 7);
    }

    /** The compass mark: which edge of the plan is north. */
    private static final String[] NORTH = {
            "..#..",
            ".###.",
            "#...#",
            "##..#",
            "#.#.#",
            "#..##",
            "#...#"
    };

    public static void northMark(GuiGraphics graphics, int x, int y) {
        // A 5x7 grid anchored at its top-left corner and painted in a single brown key.
        pix(graphics, NORTH, x, y, '#', 0xFF5A4A32);
    }

    /** A translucent cone widening upward from the current origin, {@code depth} rows deep. */
    public static void viewCone(GuiGraphics graphics, int depth) {
        // Row d is one pixel tall at y = -4 - d and spans -half to half inclusive, so it is
        // 2*half+1 wide. d=1 gives half 1 through the max guard (3px wide at y = -5), d=3 gives
        // half 2 (5px), and d=6 gives half 4 (9px).
        for (int d = 1; d <= depth; d++) {
            int half = Math.max(1, (d * 2) / 3);
            graphics.fill(-half, -4 - d, half + 1, -3 - d, 0x38FFFFFF);
        }
    }

    /** A lamp drawn as a bar; lit bars get a light line along their longer side. */
    public static void lampBar(GuiGraphics graphics, int x1, int y1, int x2, int y2, Lamp lamp) {
        // Rim fills the whole rectangle, then the core is inset one pixel on every side, leaving a
        // 1px rim.
        graphics.fill(x1, y1, x2, y2, rim(lamp));
        graphics.fill(x1 + 1, y1 + 1, x2 - 1, y2 - 1, core(lamp));
        if (lamp == Lamp.LIT) {
            // Bars that are wider than tall, or square, get a horizontal line one row below the
            // top, inset 2px at both ends; taller bars get a vertical line one column right of the
            // left edge.
            if (x2 - x1 >= y2 - y1) {
                graphics.fill(x1 + 2, y1 + 1, x2 - 2, y1 + 2, 0xFFFFFFE8);
            } else {
                graphics.fill(x1 + 1, y1 + 2, x1 + 2, y2 - 2, 0xFFFFFFE8);
            }
        }
    }

    /**
     * Badge art; each letter maps to a color in the shared key table in badge.
     */
    private static final String[] BED = {
            "RRRW",
            "RRRW",
            "B..B"
    };
    private static final String[] DOOR = {
            "DDD",
            "DKD",
            "DDD",
            "DDD"
    };
    private static final String[] SUN = {
            ".YY.",
            "YYYY",
            "YYYY",
            ".YY."
    };

    public enum Badge { BEDTIME, AWAY, HOME }

    /** A tiny badge icon on a dark backing one pixel larger than the art. */
    public static void badge(GuiGraphics graphics, Badge badge, int x, int y) {
        String[] art = switch (badge) {
            case BEDTIME -> BED;
            case AWAY -> DOOR;
            case HOME -> SUN;
        };
        // Width is taken from the first row; every row in these grids has the same length. The
        // backing reaches one pixel past the art on each side, so BED (4x3) at (10,10) gets a 6x5
        // box starting at (9,9).
        int w = art[0].length();
        graphics.fill(x - 1, y - 1, x + w + 1, y + art.length + 1, 0xFF1A1A1A);
        // One key table serves all three arts. '.' is mapped to the backing color, so gaps show as
        // backing instead of letting the face through.
        pix(graphics, art, x, y, 'R', 0xFFB02E26, 'W', 0xFFF0F0F0, 'B', 0xFF5A3A1A,
                'D', 0xFF8F6A3A, 'K', 0xFFFFE066, 'Y', 0xFFFFD84A, '.', 0xFF1A1A1A);
    }

    /** A slot showing the redstone lamp block texture, lit or unlit, highlighted on hover. */
    public static void lampSwitch(GuiGraphics graphics, int x, int y, boolean on, boolean hot) {
        // Order matters: the slot first, then the block texture inset one pixel, then the hover
        // wash on top.
        slot(graphics, x, y);
        // Blits the whole texture as a 16x16 image at 1:1 into the slot's interior.
        graphics.blit(on ? LAMP_ON : LAMP_OFF, x + 1, y + 1, 0.0f, 0.0f, 16, 16, 16, 16);
        if (hot) {
            slotHighlight(graphics, x, y);
        }
    }

    public static final ResourceLocation LAMP_ON =
            ResourceLocation.withDefaultNamespace("textures/block/redstone_lamp_on.png");
    public static final ResourceLocation LAMP_OFF =
            ResourceLocation.withDefaultNamespace("textures/block/redstone_lamp.png");

    /**
     * Draws a letter grid one pixel per cell at (x, y); {@code pairs} alternates a key char and
     * its ARGB color. Unlisted chars are skipped.
     */
    private static void pix(GuiGraphics graphics, String[] grid, int x, int y, Object... pairs) {
        for (int row = 0; row < grid.length; row++) {
            String line = grid[row];
            for (int col = 0; col < line.length(); col++) {
                char c = line.charAt(col);
                // Scans the pairs for each cell and uses the first key that matches; the i + 1
                // bound ignores a trailing key with no color. Keys must be boxed Character and
                // colors boxed Integer, or the casts throw ClassCastException.
                for (int i = 0; i + 1 < pairs.length; i += 2) {
                    if ((char) pairs[i] != c) {
                        continue;
                    }
                    int argb = (int) pairs[i + 1];
                    if (argb >>> 24 != 0) { // alpha 0 keys are holes: the face shows through
                        graphics.fill(x + col, y + row, x + col + 1, y + row + 1, argb);
                    }
                    // Stops at the first match even for a transparent key, so a later pair for the
                    // same char never applies.
                    break;
                }
            }
        }
    }

    /**
     * Map parchment: the map background's 4px corners and edges, with its center tiled to fill
     * the rest.
     */
    public static void parchment(GuiGraphics graphics, int x, int y, int w, int h) {
        // Border width in texture pixels. On the 64x64 texture the corners sit at u/v 0 and 60,
        // and the tileable middle is the 56px span from 4 to 60.
        int b = 4;
        // frame: the four corners and four edge strips
        blitPart(graphics, x, y, b, b, 0, 0);
        blitPart(graphics, x + w - b, y, b, b, 60, 0);
        blitPart(graphics, x, y + h - b, b, b, 0, 60);
        blitPart(graphics, x + w - b, y + h - b, b, b, 60, 60);
        // Top and bottom edges repeat a 56x4 strip across the width, and left and right edges
        // repeat a 4x56 strip down the height. When w or h is under 8, w - 2*b or h - 2*b is zero
        // or negative and tile draws nothing.
        tile(graphics, x + b, y, w - 2 * b, b, b, 0, 56, b);
        tile(graphics, x + b, y + h - b, w - 2 * b, b, b, 60, 56, b);
        tile(graphics, x, y + b, b, h - 2 * b, 0, b, b, 56);
        tile(graphics, x + w - b, y + b, b, h - 2 * b, 60, b, b, 56);
        // center
        tile(graphics, x + b, y + b, w - 2 * b, h - 2 * b, b, b, 56, 56);
    }

    private static void blitPart(GuiGraphics graphics, int x, int y, int w, int h, int u, int v) {
        // Copies a w x h region from (u, v) at 1:1, so nothing is stretched; larger areas are
        // covered by tile.
        graphics.blit(MAP_BACKGROUND, x, y, u, v, w, h, 64, 64);
    }

    private static void tile(GuiGraphics graphics, int x, int y, int w, int h, int u, int v,
                             int tu, int tv) {
        // Steps by the tile size and clips the last column and row; for example, w 130 with tu 56
        // draws widths 56, 56 and 18.
        for (int ty = 0; ty < h; ty += tv) {
            for (int dx = 0; dx < w; dx += tu) {
                blitPart(graphics, x + dx, y + ty, Math.min(tu, w - dx), Math.min(tv, h - ty), u, v);
            }
        }
    }

    /** A raised panel with a black rounded outline, white highlight and dark shadow. */
    public static void frame(GuiGraphics graphics, int x, int y, int w, int h) {
        // The face is filled first, inset 3px. The outline, highlight and shadow strips then paint
        // the bevel and the cut corners around it, and because later fills overwrite earlier ones,
        // this order decides which color each shared pixel keeps.
        graphics.fill(x + 3, y + 3, x + w - 3, y + h - 3, FACE);
        graphics.fill(x + 2, y, x + w - 3, y + 1, OUTLINE);
        graphics.fill(x + 3, y + h - 1, x + w - 2, y + h, OUTLINE);
        graphics.fill(x, y + 2, x + 1, y + h - 3, OUTLINE);
        graphics.fill(x + w - 1, y + 3, x + w, y + h - 2, OUTLINE);
        // Single pixels that step the outline diagonally at each corner to round it.
        graphics.fill(x + 1, y + 1, x + 2, y + 2, OUTLINE);
        graphics.fill(x + w - 3, y + 1, x + w - 2, y + 2, OUTLINE);
        graphics.fill(x + w - 2, y + 2, x + w - 1, y + 3, OUTLINE);
        graphics.fill(x + w - 2, y + h - 2, x + w - 1, y + h - 1, OUTLINE);
        graphics.fill(x + 1, y + h - 3, x + 2, y + h - 2, OUTLINE);
        graphics.fill(x + 2, y + h - 2, x + 3, y + h - 1, OUTLINE);
        // White bevel two pixels thick along the top and left, plus one inner corner pixel.
        graphics.fill(x + 2, y + 1, x + w - 3, y + 3, HILITE);
        graphics.fill(x + 1, y + 2, x + 3, y + h - 3, HILITE);
        graphics.fill(x + 3, y + 3, x + 4, y + 4, HILITE);
        // Shadow bevel two pixels thick along the right and bottom, plus one inner corner pixel.
        graphics.fill(x + w - 3, y + 3, x + w - 1, y + h - 2, SHADOW);
        graphics.fill(x + 3, y + h - 3, x + w - 2, y + h - 1, SHADOW);
        graphics.fill(x + w - 4, y + h - 4, x + w - 3, y + h - 3, SHADOW);
        // Face pixels where the highlight meets the shadow, at top-right and bottom-left, so
        // neither bevel color claims the corner.
        graphics.fill(x + w - 3, y + 2, x + w - 2, y + 3, FACE);
        graphics.fill(x + 2, y + h - 3, x + 3, y + h - 2, FACE);
    }

    /** A sunken area: dark top-left edge, light bottom-right edge. */
    public static void well(GuiGraphics graphics, int x, int y, int w, int h) {
        // Fills with RECESS, paints the dark top and left edges stopping one pixel short at their
        // far ends, then the light bottom and right edges starting one pixel in. The top-right and
        // bottom-left corner pixels therefore keep RECESS.
        graphics.fill(x, y, x + w, y + h, RECESS);
        graphics.fill(x, y, x + w - 1, y + 1, SLOT_DARK);
        graphics.fill(x, y, x + 1, y + h - 1, SLOT_DARK);
        graphics.fill(x + 1, y + h - 1, x + w, y + h, HILITE);
        graphics.fill(x + w - 1, y + 1, x + w, y + h, HILITE);
    }

    /** The vanilla 18x18 inventory slot. */
    public static void slot(GuiGraphics graphics, int x, int y) {
        // Drawn at 18x18; the helpers here treat the 16x16 interior as starting at x + 1, y + 1.
        graphics.blitSprite(SLOT, x, y, 18, 18);
    }

    /** A warm glow filling the inside of an 18x18 slot. */
    public static void glow(GuiGraphics graphics, int x, int y) {
        // Three nested rectangles: a 16x16 edge, a 14x14 middle and a 10x10 core inset 4px,
        // leaving the slot's one-pixel border visible.
        graphics.fill(x + 1, y + 1, x + 17, y + 17, LAMP_EDGE);
        graphics.fill(x + 2, y + 2, x + 16, y + 16, LAMP_MID);
        graphics.fill(x + 4, y + 4, x + 14, y + 14, LAMP_CORE);
    }

    /** The vanilla slot hover wash over an 18x18 slot. */
    public static void slotHighlight(GuiGraphics graphics, int x, int y) {
        // Uses the GUI overlay render type with equal top and bottom colors, so the gradient is a
        // flat half-transparent white over the 16x16 interior; the final 0 is the z offset.
        graphics.fillGradient(RenderType.guiOverlay(), x + 1, y + 1, x + 17, y + 17,
                0x80FFFFFF, 0x80FFFFFF, 0);
    }

    /** One-pixel rectangle outline. */
    public static void outline(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        // Top and bottom span the full width and the sides cover the corners again, which only
        // shows with translucent colors.
        graphics.fill(x, y, x + w, y + 1, color);
        graphics.fill(x, y + h - 1, x + w, y + h, color);
        graphics.fill(x, y, x + 1, y + h, color);
        graphics.fill(x + w - 1, y, x + w, y + h, color);
    }

    /** A horizontal groove from x to x2: one dark line over one light line. */
    public static void groove(GuiGraphics graphics, int x, int x2, int y) {
        graphics.fill(x, y, x2, y + 1, RECESS);
        graphics.fill(x, y + 1, x2, y + 2, HILITE);
    }

    /** A vanilla-style button with a centered, trimmed label. */
    public static void button(GuiGraphics graphics, Font font, Component label, int x,
                              int y, int w, int h, boolean hot, boolean live) {
        // When live is false the disabled sprite is used regardless of hot.
        graphics.blitSprite(!live ? BUTTON_OFF : hot ? BUTTON_HOT : BUTTON, x, y, w, h);
        int text = live ? 0xFFFFFFFF : 0xFFA0A0A0;
        // Trimming to w - 6 keeps 3px clear on each side, and y + (h - 8) / 2 centers an 8px line;
        // for example, h 20 places the text at y + 6.
        graphics.drawCenteredString(font, trim(font, label.getString(), w - 6), x + w / 2,
                y + (h - 8) / 2, text);
    }

    /** Horizontal slider. {@code value} (clamped to 0..1) is the handle's travel. */
    public static void slider(GuiGraphics graphics, Font font, Component label, int x, int y,
                              int w, int h, float value, boolean hot) {
        graphics.blitSprite(hot ? SLIDER_HOT : SLIDER, x, y, w, h);
        // The 8px handle travels over w - 8 pixels; for example, w 100 and value 0.5 put it at x +
        // 46.
        int travel = w - 8;
        int px = x + Math.round(Math.max(0f, Math.min(1f, value)) * travel);
        graphics.blitSprite(hot ? HANDLE_HOT : HANDLE, px, y, 8, h);
        graphics.drawCenteredString(font, trim(font, label.getString(), w - 6), x + w / 2,
                y + (h - 8) / 2, 0xFFFFFFFF);
    }

    /** A vanilla checkbox with its label to the right. */
    public static void checkbox(GuiGraphics graphics, Font font, Component label, int x, int y,
                                boolean checked, boolean hot, int color) {
        graphics.blitSprite(checked
                        ? hot ? CHECK_ON_HOT : CHECK_ON
                        : hot ? CHECK_HOT : CHECK,
                x, y, 17, 17);
        // The label sits 4px right of the 17px box and 5px down, drawn without a drop shadow.
        graphics.drawString(font, label, x + 21, y + 5, color, false);
    }

    /** Text in experience-level style: green with a black outline. */
    public static void xpText(GuiGraphics graphics, Font font, String text, int x, int y) {
        // Four black copies offset one pixel in each direction form the outline; the green pass
        // comes last so it sits on top.
        graphics.drawString(font, text, x + 1, y, OUTLINE, false);
        graphics.drawString(font, text, x - 1, y, OUTLINE, false);
        graphics.drawString(font, text, x, y + 1, OUTLINE, false);
        graphics.drawString(font, text, x, y - 1, OUTLINE, false);
        graphics.drawString(font, text, x, y, XP_GREEN, false);
    }

    /** White text on a translucent black box. */
    public static void labelBox(GuiGraphics graphics, Font font, String text, int x, int y) {
        int width = font.width(text);
        // The box reaches one pixel past the text on the left, right and top, and extends down to
        // y + 9.
        graphics.fill(x - 1, y - 1, x + width + 1, y + 9, 0xCC000000);
        graphics.drawString(font, text, x, y, 0xFFFFFFFF, false);
    }

    /** Like {@link #labelBox}, with a half-size item icon in front ({@code text} optional). */
    public static void labelBoxIcon(GuiGraphics graphics, Font font, ItemStack icon, String text,
                                    int x, int y) {
        // Content width is 8px for the icon alone, or LABEL_ICON plus the text width; for example,
        // text 30px wide gives 40.
        int icons = text.isEmpty() ? 8 : LABEL_ICON + font.width(text);
        graphics.fill(x - 1, y - 1, x + icons + 1, y + 9, 0xCC000000);
        // The push/pop wraps the translate and half scale so the item renders 8x8 at (x, y) and
        // the text drawn afterwards is unaffected.
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(0.5f, 0.5f, 1);
        graphics.renderItem(icon, 0, 0);
        graphics.pose().popPose();
        if (!text.isEmpty()) {
            graphics.drawString(font, text, x + LABEL_ICON, y, 0xFFFFFFFF, false);
        }
    }

    /** A 3x3 dot: dark border around a one-pixel center in {@code color}. */
    public static void dot(GuiGraphics graphics, int x, int y, int color) {
        graphics.fill(x, y, x + 3, y + 3, 0xFF202020);
        graphics.fill(x + 1, y + 1, x + 2, y + 2, color);
    }

    /** Cuts text to a pixel width, ending it with "..." when it does not fit. */
    public static String trim(Font font, String text, int maxWidth) {
        // Reserves the width of "..." and then cuts by pixels; a maxWidth narrower than "..."
        // clamps to 0, so only "..." remains.
        return font.width(text) <= maxWidth
                ? text
                : font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("..."))) + "...";
    }
}
