/*
 * Renders a PlanGrid as an ARGB pixel array for a top-down plan, with scale pixels per grid cell.
 * paint builds a Canvas whose layer methods all run over one pixel buffer in a fixed order. base
 * fills each cell from its kind, colour and flags. Rugs, furniture, stairs, shadows, the canopy
 * tint, the lava glow and structure lines then draw over it, and several of them sample colours an
 * earlier layer left. Last comes one of two lighting passes: lamp pools spread by a short flood
 * fill through cells that pass light, or a per-cell darkening by the grid's light level. Cells of
 * kind 0 are never drawn, so their pixels stay fully transparent and every blending pass leaves
 * them that way.
 */
package com.alsator.gui.home;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Turns a {@link PlanGrid} into pixels: floors, furniture, stairs, shadows and
 * structure, then either light pools around lamps or a darkening by the
 * grid's light level.
 */
public final class PlanPainter
{

    /** Parchment: the background of the plan. */
    public static final int PAPER = 0xd6be96;
    /** Window glass. */
    public static final int GLASS = 0xc8dfe6;
    /** Default lamp tint. */
    public static final int GLOW = 0xffe066;
    /** The swing a door would make. */
    public static final int SWING = 0x6a5a48;
    /** An empty hole. */
    public static final int VOID = 0x2a241e;
    /** Pale water. */
    public static final int WATER_PALE = 0xd8e6f2;
    /** Deep water. */
    public static final int WATER_DEEP = 0x1a2f8a;
    /** Iron. */
    public static final int IRON = 0x3c3c3c;
    /** The glow cast by lava and a lit furnace. */
    public static final int LAVA_CAST = 0xff9a30;
    /** Flame. */
    public static final int FLAME = 0xffd24a;
    /** A canopy's cast. */
    public static final int CANOPY = 0x2e7a22;

    /** Sizes a plan is drawn at, in pixels per tile. */
    public static final int FULL = 8, SMALL = 6;
    /** Shade levels, out of 255. */
    public static final int LOWEST = 135, LOW = 180, NORMAL = 220, HIGH = 255;

    /** How far an indoor floor is mixed toward the paper. */
    static final float INDOOR = 0.18f;
    /** How far an outdoor floor is mixed toward the paper. */
    static final float OUTDOOR = 0.55f;
    /** How far a floor on the storey below is mixed toward {@link #BELOW_PAPER}. */
    static final float BELOW = 0.65f;
    /** The paper tone for the storey below. */
    static final int BELOW_PAPER = 0xc1c1c1;
    static final float BELOW_HUE = 0.70f;
    static final float OUTDOOR_BUILT = 0.25f;

    /** How many steps a lamp's light reaches, in cells. */
    static final int REACH = 2;
    /** Pool radius range, in cells. */
    static final float POOL_MIN = 1.0f, POOL_MAX = 2.4f;

    /**
     * Pool alpha per distance band: the strongest source into any pixel wins,
     * strongest near the source.
     */
    static final int[] POOL_ALPHA = {64, 48, 32, 16};
    /**
     * Upper bounds of the distance bands, as fractions of the pool radius, paired by index with
     * POOL_ALPHA. A pixel at 0.4 of the radius falls in the second band and gets 48 before scaling
     * by strength; at 1.0 or beyond it gets nothing.
     */
    static final float[] POOL_BAND = {0.30f, 0.55f, 0.78f, 1.00f};
    /** Pool strength at the lowest lamp level. */
    static final float POOL_FLOOR = 0.55f;

    /** One light source: its cells, its level and its tint. */
    public record Lamp(long[] cells, float level, int tint)
    {
        /**
         * A lamp at level 1 with the default tint, so its pool uses the largest radius, POOL_MAX
         * cells, at full strength.
         */
        public static Lamp full(long... cells)
        {
            return new Lamp(cells, 1f, GLOW);
        }
    }

    /** The painted pixels, their size, scale and world origin. */
    public record Picture(int[] argb, int w, int h, int s, int x0, int z0) {}

    /**
     * @param lamps light sources for the pool mode
     * @param dark  whether to darken by the grid's light instead of drawing pools
     */
    public static Picture paint(PlanGrid grid, int scale, List<Lamp> lamps, boolean dark)
    {
        // The canvas starts all zero, so every pixel is transparent until a layer writes it. The
        // order below matters because later layers read earlier colours through get and blend over
        // them.
        var canvas = new Canvas(grid, scale);
        canvas.base();
        // Rugs read the tinted floor colour that base left at each cell centre, so they must
        // follow base.
        canvas.rugs();
        canvas.furniture();
        // Stairs take their line tones from the floor painted under the run's first cell, so they
        // also come after base.
        canvas.stairs();
        // Shadows darken whatever colour each edge pixel already has, so the furniture and floor
        // marks under them keep their pattern.
        canvas.shadows();
        canvas.canopy();
        canvas.cast();
        // Structure runs after all fills and marks so that wall, window, door and fence lines are
        // never painted over.
        canvas.structure();
        // Lighting comes last so it tints or darkens every layer, structure included; the two
        // modes never both run.
        if (dark) canvas.darkenByLight();
        else canvas.pools(lamps);
        // The picture carries the grid origin, so pixel (px, py) maps back to world cell (x0 + px
        // / s, z0 + py / s), the same mapping pools uses.
        return new Picture(canvas.pixels, canvas.width, canvas.height, scale, grid.x0, grid.z0);
    }

    // ------------------------------------------------------------ helpers

    public static long pack(int x, int z)
    {
        // x goes in the high 32 bits and z in the low 32, masked so a negative z does not
        // sign-extend over x. pack(3, -1) keeps 3 above and 0xffffffff below, and the unpack
        // methods give back 3 and -1.
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    public static int unpackX(long packed)
    {
        // The arithmetic shift restores the sign of x.
        return (int) (packed >> 32);
    }

    public static int unpackZ(long packed)
    {
        // The narrowing cast keeps the low 32 bits, which is z with its sign.
        return (int) packed;
    }

    public static int shade(int rgb, int percent)
    {
        // Scales each channel by percent/255 with integer division, so 255 leaves a colour
        // unchanged and 220 turns a channel of 128 into 110. The result carries no alpha byte.
        int r = (rgb >> 16 & 0xff) * percent / 255;
        int g = (rgb >> 8 & 0xff) * percent / 255;
        int b = (rgb & 0xff) * percent / 255;
        return r << 16 | g << 8 | b;
    }

    public static int mix(int a, int b, float t)
    {
        // Linear interpolation per channel, rounded: t = 0 gives a and t = 1 gives b. Black mixed
        // toward white at 0.25 gives 64 per channel. Input alpha bits are dropped, and t is not
        // clamped.
        int r = Math.round((a >> 16 & 0xff) * (1 - t) + (b >> 16 & 0xff) * t);
        int g = Math.round((a >> 8 & 0xff) * (1 - t) + (b >> 8 & 0xff) * t);
        int c = Math.round((a & 0xff) * (1 - t) + (b & 0xff) * t);
        return r << 16 | g << 8 | c;
    }

    public static int dark(int rgb, float factor)
    {
        // Multiplies each channel by factor and caps it at 255, so factors above 1 brighten and
        // saturate at full. A factor of 0.8 on a channel of 255 gives 204.
        int r = Math.min(255, Math.round((rgb >> 16 & 0xff) * factor));
        int g = Math.min(255, Math.round((rgb >> 8 & 0xff) * factor));
        int c = Math.min(255, Math.round((rgb & 0xff) * factor));
        return r << 16 | g << 8 | c;
    }

    public static int luma(int rgb)
    {
        // A weighted sum whose weights total 1000, so white gives 255 and the result always lies
        // in 0..255.
        return ((rgb >> 16 & 0xff) * 299 + (rgb >> 8 & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
    }

    /** Mixes a colour toward its own grey. */
    public static int desaturate(int rgb, float t)
    {
        // Mixing toward the grey of equal luma fades the colour while keeping its brightness
        // close; t = 1 gives pure grey.
        int y = luma(rgb);
        return mix(rgb, y << 16 | y << 8 | y, t);
    }

    /** Deterministic, non-negative noise per cell and salt. */
    static int hash(int x, int z, int salt)
    {
        // Multiplying each input by a large odd constant and xor-ing the products spreads
        // neighbouring cells apart. The salt gives one cell independent rolls for different uses,
        // and the pattern is identical on every paint.
        int h = x * 73856093 ^ z * 19349663 ^ salt * 83492791;
        // The xor-shift and multiply rounds mix the high bits into the low bits that callers later
        // read with %.
        h = (h ^ (h >>> 13)) * 0x5bd1e995;
        h = (h ^ (h >>> 15));
        // Clearing the sign bit keeps the result non-negative, so roll % n is always an offset in
        // 0..n-1.
        return h & 0x7fffffff;
    }

    /** The points of a quarter circle: an eighth and its mirror image. */
    static int[][] quarter(int radius)
    {
        // The LinkedHashSet drops the point that the two mirrored adds produce twice where x
        // equals y, and keeps points in discovery order.
        var points = new LinkedHashSet<Long>();
        int x = radius;
        int y = 0;
        // Midpoint circle decision value: while it is negative the next point stays on column x;
        // otherwise x steps inward.
        int error = 1 - radius;
        // Runs until the eighth from the x axis reaches the diagonal, and the swapped add fills
        // the other eighth. For radius 3 the points are (3,0), (0,3), (3,1), (1,3) and (2,2), five
        // in all after the duplicate is dropped.
        while (x >= y)
        {
            points.add(pack(x, y));
            points.add(pack(y, x));
            ++y;
            if (error < 0) error += 2 * y + 1;
            else
            {
                --x;
                error += 2 * (y - x) + 1;
            }
        }
        var out = new int[points.size()][];
        int i = 0;
        // pack and unpack are reused with y in the z slot; every returned pair has both
        // coordinates in 0..radius.
        for (long p : points) out[i++] = new int[]{unpackX(p), unpackZ(p)};
        return out;
    }

    /** Alpha at a band of a pool: strongest near the source. */
    static int poolAlpha(float band, float strength)
    {
        // Returns the alpha of the first band whose bound exceeds band, scaled by strength and
        // rounded. A band of 0.625 at strength 1 gives 32; a band of 0.375 at strength 0.55 gives
        // 48 × 0.55 = 26.4, rounded to 26.
        for (int i = 0; i < POOL_BAND.length; i++)
            if (band < POOL_BAND[i]) return Math.round(POOL_ALPHA[i] * strength);
        // At or beyond the full radius the pool adds nothing.
        return 0;
    }

    /** {@link #POOL_MIN}–{@link #POOL_MAX} across the level range. */
    static float poolRadius(float level)
    {
        // The level is clamped to 0..1 before interpolating, so level 0.5 gives 1 + 1.4 × 0.5 =
        // 1.7 cells.
        return POOL_MIN + (POOL_MAX - POOL_MIN) * Math.max(0, Math.min(1, level));
    }

    // ------------------------------------------------------------ canvas

    static final class Canvas
    {
        final PlanGrid grid;
        final int scale, width, height;
        /**
         * Packed 0xAARRGGBB, row-major with rows of width pixels. Alpha 0 marks a pixel no layer
         * has drawn, which blend and darkenByLight both test for.
         */
        final int[] pixels;

        Canvas(PlanGrid grid, int scale)
        {
            this.grid = grid;
            this.scale = scale;
            // Width and height are whole cells times scale, so pixel column x lies in grid column
            // x0 + x / scale.
            this.width = grid.cols * scale;
            this.height = grid.rows * scale;
            // Java zero-fills the array, so every pixel starts transparent.
            this.pixels = new int[width * height];
        }

        void put(int x, int y, int rgb)
        {
            if (x < 0 || y < 0 || x >= width || y >= height) return;
            // Bounds-checked, so marks that spill past the canvas edge are clipped. Every write
            // sets full alpha, which marks the pixel as drawn.
            pixels[y * width + x] = 0xff000000 | rgb;
        }

        /** The colour at a pixel, or the paper outside the canvas. */
        int get(int x, int y)
        {
            // Callers sampling outside the canvas get paper instead of an index error; inside the
            // canvas the alpha byte is stripped.
            if (x < 0 || y < 0 || x >= width || y >= height) return PAPER;
            return pixels[y * width + x] & 0xffffff;
        }

        /** Blends onto what is already there — clamped to the canvas, and to drawn pixels. */
        void blend(int x, int y, int rgb, int alpha)
        {
            if (x < 0 || y < 0 || x >= width || y >= height || alpha <= 0) return;
            int i = y * width + x;
            // Undrawn pixels stay transparent.
            if ((pixels[i] >>> 24) == 0) return;
            // alpha/255 is the mix fraction, so an alpha of 42 moves a colour about 16% toward
            // rgb; the result is opaque.
            pixels[i] = 0xff000000 | mix(pixels[i] & 0xffffff, rgb, alpha / 255f);
        }

        void rect(int left, int top, int right, int bottom, int rgb)
        {
            // Clamped to the canvas instead of checked per pixel. Right and bottom are exclusive,
            // so rect(x, y, x + scale, y + scale, c) fills exactly one cell.
            for (int y = Math.max(0, top); y < Math.min(height, bottom); y++)
                for (int x = Math.max(0, left); x < Math.min(width, right); x++)
                    pixels[y * width + x] = 0xff000000 | rgb;
        }

        void frame(int left, int top, int right, int bottom, int rgb)
        {
            // Right and bottom are exclusive here too, so the outline lies on columns left and
            // right - 1 and rows top and bottom - 1; each pixel goes through put and is clipped.
            for (int x = left; x < right; x++)
            {
                put(x, top, rgb);
                put(x, bottom - 1, rgb);
            }
            for (int y = top; y < bottom; y++)
            {
                put(left, y, rgb);
                put(right - 1, y, rgb);
            }
        }

        int ox(int gx)
        {
            // World to pixel: column x0 maps to 0, so with scale 8 a cell at x0 + 2 starts at
            // pixel 16. Cells left of x0 give negative pixels, which put clips.
            return (gx - grid.x0) * scale;
        }

        int oy(int gz)
        {
            return (gz - grid.z0) * scale;
        }

        /** A line along one edge of a cell, inset from it, optionally dashed. */
        void edgeLine(int gx, int gz, int side, int rgb, int inset, boolean dashed)
        {
            // Side 0 is the top row of the cell, 2 the bottom row, 3 the left column, and any
            // other value the right column; inset moves the line into the cell.
            int x = ox(gx), y = oy(gz);
            for (int i = 0; i < scale; i++)
            {
                // Dashing skips odd offsets within the cell, so a dashed edge alternates on and
                // off starting at the cell's corner.
                if (dashed && (i & 1) == 1) continue;
                switch (side)
                {
                    case 0 -> put(x + i, y + inset, rgb);
                    case 2 -> put(x + i, y + scale - 1 - inset, rgb);
                    case 3 -> put(x + inset, y + i, rgb);
                    default -> put(x + scale - 1 - inset, y + i, rgb);
                }
            }
        }

        /** As {@link #edgeLine}, but blended. */
        void edgeBlend(int gx, int gz, int side, int rgb, int inset, int alpha)
        {
            // Blending skips undrawn pixels, so a glow never lands on an empty cell.
            int x = ox(gx), y = oy(gz);
            for (int i = 0; i < scale; i++)
            {
                switch (side)
                {
                    case 0 -> blend(x + i, y + inset, rgb, alpha);
                    case 2 -> blend(x + i, y + scale - 1 - inset, rgb, alpha);
                    case 3 -> blend(x + inset, y + i, rgb, alpha);
                    default -> blend(x + scale - 1 - inset, y + i, rgb, alpha);
                }
            }
        }

        void disc(int cx, int cy, int radius, int rgb)
        {
            // Includes points with dx² + dy² ≤ r² + r, slightly fuller than r² alone. On an even
            // scale the non-negative offsets move back one pixel, so the disc is 2r wide and
            // centred on the line between the two middle pixels. At scale 8 with radius 3 it
            // covers columns cx - 3 to cx + 2.
            for (int dy = -radius; dy <= radius; dy++)
                for (int dx = -radius; dx <= radius; dx++)
                    if (dx * dx + dy * dy <= radius * radius + radius)
                        put(cx + dx - (dx >= 0 ? (scale % 2 == 0 ? 1 : 0) : 0),
                                cy + dy - (dy >= 0 ? (scale % 2 == 0 ? 1 : 0) : 0), rgb);
        }

        void ring(int cx, int cy, int radius, int rgb)
        {
            // The quarter arc mirrored into all four quadrants.
            for (int[] p : quarter(radius))
            {
                // Only the positive offsets get the same even-scale shift disc uses, so a ring
                // drawn with a disc's centre and radius traces that disc's border.
                put(cx + p[0] - (scale % 2 == 0 ? 1 : 0), cy + p[1] - (scale % 2 == 0 ? 1 : 0), rgb);
                put(cx - p[0], cy + p[1] - (scale % 2 == 0 ? 1 : 0), rgb);
                put(cx + p[0] - (scale % 2 == 0 ? 1 : 0), cy - p[1], rgb);
                put(cx - p[0], cy - p[1], rgb);
            }
        }

        // -------------------------------------------------------- layers

        /** True where the cell does not carry the roofed flag. */
        boolean outdoors(int gx, int gz)
        {
            // Cells without flag 64 get the lighter outdoor mixes in the colour methods below.
            return !grid.has(gx, gz, 64);
        }

        int floorColour(int gx, int gz, int colour)
        {
            // A negative colour means the cell has no map colour, and its floor shows as bare
            // paper.
            if (colour < 0) return PAPER;
            // Floors of the storey below are greyed toward their own paper.
            if (grid.has(gx, gz, 16))
                return mix(desaturate(shade(colour, 180), 0.3f), BELOW_PAPER, BELOW);
            // Flag 8 picks the darker 180 shade over 220. The result is then pulled toward paper
            // by 0.55 outdoors or 0.18 indoors, so an outdoor floor keeps under half of its own
            // colour.
            return mix(shade(colour, grid.has(gx, gz, 8) ? 180 : 220), PAPER,
                    outdoors(gx, gz) ? OUTDOOR : INDOOR);
        }

        /** The colour a raised face is drawn in: the map colour at full brightness. */
        int topColour(int gx, int gz, int colour)
        {
            // Shade 255 is the colour itself with no alpha. Flag 32 pulls it 35% toward paper,
            // checked before the outdoor case, which pulls it 25%; roofed cells keep it at full
            // strength.
            int full = shade(colour, 255);
            if (grid.has(gx, gz, 32)) return mix(full, PAPER, 0.35f);
            return outdoors(gx, gz) ? mix(full, PAPER, 0.25f) : full;
        }

        /** The same surface seen edge-on. */
        int edgeColour(int colour)
        {
            // The 135 shade darkens each channel to about 53%; it is used for the outlines of
            // walls, furniture, posts and windows.
            return shade(colour, 135);
        }

        int floorUnder(int gx, int gz)
        {
            // under gives a map colour, or a negative value when there is none; without one the
            // opening is drawn on paper.
            int under = grid.under(gx, gz);
            return under >= 0 ? floorColour(gx, gz, under) : PAPER;
        }

        // ---------------------------------------------------- the floor

        void base()
        {
            // Loops over world coordinates, not pixels; ox and oy turn each cell into its pixel
            // square.
            for (int gz = grid.z0; gz < grid.z0 + grid.rows; gz++)
                for (int gx = grid.x0; gx < grid.x0 + grid.cols; gx++)
                {
                    byte kind = grid.kind(gx, gz);
                    int x = ox(gx), y = oy(gz);
                    int colour = grid.colour(gx, gz);
                    // Each kind picks its fill. Kind 0 is skipped so the cell stays transparent,
                    // and unlisted kinds get paper.
                    switch (kind)
                    {
                        // Empty cells are left undrawn.
                        case 0:
                            break;
                        // The rug tint is applied here, before rect, so every later layer that
                        // samples this cell's centre sees the tinted floor.
                        case 1, 2:
                            int floor = floorColour(gx, gz, colour);
                            // A rug tints the floor it lies on.
                            if (grid.accent(gx, gz) >= 0 && grid.sym(gx, gz) == 0)
                                floor = mix(floor, shade(grid.accent(gx, gz), 220), 0.62f);
                            rect(x, y, x + scale, y + scale, floor);
                            // ground adds marks in the same pass. It receives both the final fill
                            // and the raw colour, because its texture tests compare the raw one.
                            ground(gx, gz, floor, colour);
                            break;
                        // Kinds 3 and 4 both fill with topColour; furniture adds the detail for
                        // kind 3 and structure adds the outlines for kind 4 later.
                        case 3:
                            rect(x, y, x + scale, y + scale, topColour(gx, gz, colour));
                            break;
                        case 4:
                            rect(x, y, x + scale, y + scale, topColour(gx, gz, colour));
                            break;
                        // structure later draws these kinds as thin marks, so the cell first shows
                        // the floor under it.
                        case 5, 6, 7, 8, 11, 16:
                            // Openings and thin pieces show the floor beneath them.
                            rect(x, y, x + scale, y + scale, floorUnder(gx, gz));
                            break;
                        case 9:
                            // A stair without a colour uses a fixed fallback. Kind 9 uses the 220
                            // shade with a 0.18 paper mix, kind 10 the darker 180 shade with only
                            // 0.09, so the two kinds read differently.
                            int stairUp = colour < 0 ? 0x8f7748 : colour;
                            rect(x, y, x + scale, y + scale,
                                    mix(shade(stairUp, 220), PAPER, 0.18f));
                            break;
                        case 10:
                            int stairDown = colour < 0 ? 0x8f7748 : colour;
                            rect(x, y, x + scale, y + scale,
                                    mix(shade(stairDown, 180), PAPER, 0.09f));
                            break;
                        case 12:
                            // Water without a colour gets a fixed fallback before water() mixes it
                            // toward WATER_PALE.
                            water(gx, gz, colour < 0 ? 0x4040ff : colour);
                            break;
                        case 13:
                            lava(gx, gz);
                            break;
                        case 14:
                            // The raw colour is passed on, because hole treats a negative colour
                            // as a void and not as a fallback.
                            hole(gx, gz, colour);
                            break;
                        case 15:
                            foliage(gx, gz, colour < 0 ? 0x007c00 : colour);
                            break;
                        default:
                            rect(x, y, x + scale, y + scale, PAPER);
                    }
                }
        }

        // -------------------------------------------- what a floor is made of

        /**
         * Marks on an open floor: a planted mark, panels, seams, and texture
         * for open outdoor ground.
         *
         * @param fill the tile's own fill colour, for marks that sit in it
         */
        void ground(int gx, int gz, int fill, int colour)
        {
            int x = ox(gx), y = oy(gz);
            // The roll with salt 0 places the planted mark and gates the tufts; pebbles use salts
            // 7 and 8 so they fall elsewhere.
            int roll = hash(gx, gz, 0);
            byte sym = grid.sym(gx, gz);
            // A planted mark replaces every other floor mark on the cell, which is why this branch
            // returns.
            if (sym == 9 && grid.accent(gx, gz) >= 0)
            {
                // A small mark in the accent colour with green beneath it.
                int pad = shade(grid.accent(gx, gz), 255);
                int leaf = shade(0x007c00, 220);
                // Bit 0 of the roll picks the x shift and bit 3 the y shift, so the two vary
                // independently. At scale 8 the mark starts at pixel 3 or 4 of the cell on each
                // axis.
                int mx = x + scale / 2 - 1 + roll % 2, my = y + scale / 2 - 1 + (roll >> 3) % 2;
                put(mx, my, pad);
                // Below 6 pixels per tile only the single accent pixel is drawn.
                if (scale >= 6)
                {
                    put(mx + 1, my, pad);
                    put(mx, my + 1, leaf);
                    put(mx + 1, my + 1, dark(pad, 0.8f));
                }
                return;
            }
            if (sym == 10)
            {
                panels(gx, gz, fill);
                return;
            }
            // Flags 2048 and 1024 select two seam styles. Both can apply: the rows are drawn first
            // and the outline over them.
            boolean joinN = grid.has(gx, gz, 2048);
            boolean joinW = grid.has(gx, gz, 1024);
            if (joinN)
            {
                // A seam on every other pixel row.
                int seam = dark(fill, 0.86f);
                // Counted from the cell's top row, so at scale 8 rows 0, 2, 4 and 6 of the cell
                // get the seam.
                for (int i = 0; i < scale; i += 2)
                    for (int j = 0; j < scale; j++) put(x + j, y + i, seam);
            }
            if (joinW)
            {
                int seam = dark(fill, 0.78f);
                for (int side = 0; side < 4; side++)
                {
                    int cx = gx + PlanGrid.dx(side), cz = gz + PlanGrid.dz(side);
                    // Outlined where the neighbour lacks the flag and is not empty.
                    if (!grid.has(cx, cz, 1024)
                            && grid.kind(cx, cz) != 0)
                        edgeLine(gx, gz, side, seam, 0, false);
                }
            }
            // Texture appears only on plain floors with neither seam flag, at 6 pixels or more,
            // outdoors, with a real colour and not on the storey below. Colours outside the two
            // tested pairs get nothing.
            if (sym == 0 && !joinN && !joinW && scale >= 6
                    && outdoors(gx, gz) && colour >= 0
                    && !grid.has(gx, gz, 16))
            {
                // Texture for open outdoor ground: tufts on grass and plants,
                // pebbles on sand.
                if (colour == 0x7fb238 || colour == 0x007c00)
                {
                    // Cells whose salt-0 roll is a multiple of three get a tuft.
                    if (roll % 3 == 0)
                    {
                        int worn = mix(fill, 0x3c5a1c, 0.45f);
                        // The divisors keep the three-pixel tuft inside the cell. At scale 8 px
                        // runs from x + 1 to x + 4, so px + 2 is at most x + 6, and py runs from y
                        // + 1 to y + 5. Math.max keeps the modulus positive.
                        int px = x + 1 + roll % Math.max(1, scale - 4),
                                py = y + 1 + (roll >> 4) % Math.max(1, scale - 3);
                        put(px, py, worn);
                        put(px + 2, py, worn);
                        put(px + 1, py + 1, worn);
                    }
                }
                else if (colour == 0xf7e9a3 || colour == 0xd5c98e)
                {
                    // Two pebbles, each from its own salt. x comes from the low bits and y from
                    // bit 6 up, and both stay inside the cell.
                    for (int pebble = 0; pebble < 2; pebble++)
                    {
                        int p = hash(gx, gz, 7 + pebble);
                        put(x + p % scale, y + (p >> 6) % scale,
                                dark(fill, 0.88f));
                    }
                }
                return;
            }
        }

        /**
         * A panelled surface: joints on every third pixel column and every
         * fourth pixel row, measured on the canvas so they join across cells.
         */
        void panels(int gx, int gz, int fill)
        {
            int x = ox(gx), y = oy(gz);
            // Joints are the fill mixed 35% toward a fixed tone.
            int joint = mix(fill, 0xb8c8e8, 0.35f);
            // Tested on canvas coordinates, not cell offsets. At scale 8 a cell starting at pixel
            // 8 gets joint columns 9, 12 and 15, and the next cell continues at 18, so the
            // three-pixel rhythm is unbroken across cells.
            for (int j = 0; j < scale; j++)
                for (int i = 0; i < scale; i++)
                    if ((x + i) % 3 == 0 || (y + j) % 4 == 0) put(x + i, y + j, joint);
            // Outlined on the sides where the panels stop.
            var wear = dark(fill, 0.65f);
            // Only sides whose neighbour's sym is not 10 get an edge, so a block of panelled cells
            // has one outline around the whole block.
            for (int side = 0; side < 4; side++)
                if (grid.sym(gx + PlanGrid.dx(side), gz + PlanGrid.dz(side)) != 10)
                    edgeLine(gx, gz, side, wear, 0, false);
        }

        void water(int gx, int gz, int colour)
        {
            int x = ox(gx), y = oy(gz);
            // Outdoor water is pulled 45% toward WATER_PALE and indoor water 25%. Flag 16 then
            // deepens it 35% toward WATER_DEEP.
            int flat = mix(shade(colour, 220), WATER_PALE, outdoors(gx, gz) ? 0.45f : 0.25f);
            int under = grid.has(gx, gz, 16) ? mix(flat, WATER_DEEP, 0.35f) : flat;
            rect(x, y, x + scale, y + scale, under);
            // A ripple on some cells.
            int roll = hash(gx, gz, 3);
            // Cells whose roll is even get a ripple at 6 pixels or more; the five offsets form a
            // small wave two rows tall.
            if (scale >= 6 && roll % 2 == 0)
            {
                int glint = mix(under, 0x22448c, 0.45f);
                // The start stays inside the cell: at scale 6 gx2 is always x + 1 and gy2 is y + 2
                // or y + 3.
                int gx2 = x + 1 + roll % Math.max(1, scale - 5),
                        gy2 = y + 2 + (roll >> 3) % Math.max(1, scale - 4);
                for (int[] px : new int[][]{{0, 1}, {1, 0}, {2, 0}, {3, 1}, {4, 1}})
                    if (px[0] < scale - 1) put(gx2 + px[0], gy2 + px[1], glint);
            }
            // The shoreline is drawn only where a neighbour is not water, so adjoining water cells
            // merge into one pool.
            for (int side = 0; side < 4; side++)
                if (grid.kind(gx + PlanGrid.dx(side), gz + PlanGrid.dz(side)) != 12)
                    edgeLine(gx, gz, side, dark(under, 0.8f), 0, false);
        }

        void lava(int gx, int gz)
        {
            int x = ox(gx), y = oy(gz);
            // Lava ignores the map colour and always uses the same base and speck tones.
            rect(x, y, x + scale, y + scale, 0xd8621c);
            // A few scattered bright pixels.
            for (int i = 0; i < Math.max(1, scale / 3); i++)
            {
                // One bright speck per three pixels of scale, at least one, so two at scale 8.
                // Salts from 11 up give each speck its own roll.
                int roll = hash(gx, gz, 11 + i);
                put(x + roll % scale, y + (roll >> 5) % scale, 0xffc040);
            }
            for (int side = 0; side < 4; side++)
                if (grid.kind(gx + PlanGrid.dx(side), gz + PlanGrid.dz(side)) != 13)
                    edgeLine(gx, gz, side, 0x5a1a08, 0, false);
        }

        void hole(int gx, int gz, int colour)
        {
            int x = ox(gx), y = oy(gz);
            // A hole is cut when it lies on the storey below or has no colour. Only cut holes are
            // hatched, and a missing colour gives the flat VOID tone.
            boolean cut = grid.has(gx, gz, 16) || colour < 0;
            int tone = colour < 0 ? VOID
                    : mix(shade(colour, cut ? 135 : 180), PAPER, 0.1f);
            rect(x, y, x + scale, y + scale, tone);
            // Diagonal hatching.
            if (scale >= 6 && cut)
            {
                // Diagonals are chosen from canvas coordinates, so hatching continues across
                // adjacent holes. Java's % can return negative remainders here, but only exact
                // multiples of 4 match, so every fourth diagonal is drawn on both sides of zero.
                int hatch = dark(tone, 0.72f);
                for (int i = 0; i < scale; i++)
                    for (int j = 0; j < scale; j++)
                        if ((x + i - (y + j)) % 4 == 0) put(x + i, y + j, hatch);
            }
            for (int side = 0; side < 4; side++)
            {
                byte neighbour = grid.kind(gx + PlanGrid.dx(side), gz + PlanGrid.dz(side));
                // No edge is drawn toward other holes, kind 10 stairs or empty cells, so a kind 10
                // stair runs into the hole unbroken.
                if (neighbour != 14 && neighbour != 10
                        && neighbour != 0)
                    edgeLine(gx, gz, side, dark(tone, 0.55f), 0, false);
            }
        }

        void foliage(int gx, int gz, int colour)
        {
            int x = ox(gx), y = oy(gz);
            // Outdoor foliage is pulled 40% toward paper and indoor foliage 20%.
            int fill = mix(shade(colour, 220), PAPER, outdoors(gx, gz) ? 0.4f : 0.2f);
            rect(x, y, x + scale, y + scale, fill);
            // Scattered darker leaves.
            int leaf = dark(fill, 0.78f);
            // scale / 2 leaves, at least two, so four at scale 8; salts from 21 up place each one.
            for (int i = 0; i < Math.max(2, scale / 2); i++)
            {
                int roll = hash(gx, gz, 21 + i);
                put(x + roll % scale, y + (roll >> 6) % scale, leaf);
            }
            // A dashed outline where the foliage stops.
            for (int side = 0; side < 4; side++)
                if (grid.kind(gx + PlanGrid.dx(side), gz + PlanGrid.dz(side)) != 15)
                    edgeLine(gx, gz, side, dark(fill, 0.66f), 0, true);
        }

        // -------------------------------------------------------- rugs

        /** A broken inner border along the edges where a rug ends. */
        void rugs()
        {
            // Below 6 pixels the border is skipped, and only the tint base applied remains.
            if (scale < 6) return;
            for (int gz = grid.z0; gz < grid.z0 + grid.rows; gz++)
                for (int gx = grid.x0; gx < grid.x0 + grid.cols; gx++)
                {
                    int colour = grid.accent(gx, gz);
                    byte kind = grid.kind(gx, gz);
                    // Only floor cells with an accent and no sym count as rug cells, the same test
                    // base uses for the tint.
                    if (colour < 0 || (kind != 1 && kind != 2)
                            || grid.sym(gx, gz) != 0) continue;
                    // The border tone is the tinted floor at the cell centre darkened to 72%,
                    // which only works because base has already run.
                    var under = dark(get(ox(gx) + scale / 2, oy(gz) + scale / 2), 0.72f);
                    for (int side = 0; side < 4; side++)
                    {
                        int cx = gx + PlanGrid.dx(side), cz = gz + PlanGrid.dz(side);
                        // A neighbour with the same accent and no sym continues the rug and gets
                        // no border, so two rugs of different accents side by side each keep their
                        // own border.
                        if (grid.accent(cx, cz) == colour && grid.sym(cx, cz) == 0)
                            continue;
                        for (int i = 0; i < scale; i++)
                        {
                            // Left and right borders sit at fixed column 1 or scale - 2, top and
                            // bottom at row 1 or scale - 2, and i walks along the line.
                            int i2 = ox(gx) + (side == 3 ? 1 : side == 1 ? scale - 2 : i);
                            int j2 = oy(gz) + (side == 0 ? 1 : side == 2 ? scale - 2 : i);
                            // Every third pixel is left out, counted on the canvas coordinate
                            // along the line, so the gaps line up between neighbouring rug cells.
                            // From pixel 0 at scale 8 the gaps fall at 0, 3 and 6.
                            if ((side == 0 || side == 2 ? i2 : j2) % 3 != 0)
                                put(i2, j2, under);
                        }
                    }
                }
        }

        // ----------------------------------------------------- furniture

        void furniture()
        {
            for (int gz = grid.z0; gz < grid.z0 + grid.rows; gz++)
                for (int gx = grid.x0; gx < grid.x0 + grid.cols; gx++)
                {
                    byte kind = grid.kind(gx, gz);
                    // Raised cells always get an outline and a sym-specific mark; floor cells get
                    // a mark only when a sym is set, since sym 0 floors are plain floors or rugs.
                    if (kind == 3) raised(gx, gz);
                    else if (kind == 1 || kind == 2)
                    {
                        if (grid.sym(gx, gz) != 0) onFloor(gx, gz);
                    }
                }
        }

        void raised(int gx, int gz)
        {
            int colour = grid.colour(gx, gz);
            byte sym = grid.sym(gx, gz);
            int top = topColour(gx, gz, colour);
            int edge = edgeColour(colour);

            // Outline the piece where it meets neither itself nor a wall.
            for (int side = 0; side < 4; side++)
            {
                int cx = gx + PlanGrid.dx(side), cz = gz + PlanGrid.dz(side);
                byte neighbour = grid.kind(cx, cz);
                // There is no outline toward another cell of the same piece, so a bed or a long
                // table reads as one shape. Wall-like neighbours are also skipped, because
                // structure draws their lines.
                if (samePiece(gx, gz, cx, cz) || PlanGrid.isWallish(neighbour)) continue;
                edgeLine(gx, gz, side, edge, 0, false);
            }

            // Unlisted syms, 0 included, keep just the top fill and the outline.
            switch (sym)
            {
                case 1 -> bed(gx, gz, top, edge);
                case 2 -> chest(gx, gz, top, edge);
                case 3 -> barrel(gx, gz, top, edge);
                case 4 -> shelf(gx, gz, top, edge);
                case 5 -> pot(gx, gz);
                case 6 -> seat(gx, gz, top, edge);
                case 7 -> furnace(gx, gz, edge);
                case 8 -> hatch(gx, gz, edge);
                case 12 -> table(gx, gz, top, edge);
                case 13 -> bench(gx, gz, top, edge);
                case 14 -> anvil(gx, gz);
                case 15 -> cauldron(gx, gz, top, edge);
                case 16 -> lectern(gx, gz, top, edge);
                case 21 -> book(gx, gz);
                case 17 -> candle(gx, gz);
                case 18 -> lantern(gx, gz);
                default -> { }
            }
        }

        /** Whether a neighbouring raised cell belongs to the same piece. */
        boolean samePiece(int gx, int gz, int cx, int cz)
        {
            // A neighbour must be raised and share colour and sym before any shape rule applies.
            if (grid.kind(cx, cz) != 3) return false;
            if (grid.colour(cx, cz) != grid.colour(gx, gz)) return false;
            if (grid.sym(cx, cz) != grid.sym(gx, gz)) return false;
            byte sym = grid.sym(gx, gz);
            byte dir = grid.dir(gx, gz);
            return switch (sym)
            {
                // Syms 0, 4 and 12 join with any matching neighbour, so pieces of those syms merge
                // at any size.
                case 0, 4, 12 -> true;
                // Beds join only head to foot. Both halves need the same dir, exactly one of them
                // needs flag 2, and the neighbour must lie one step along dir from the foot, or
                // against it from the head. Two beds side by side therefore stay separate.
                case 1 -> dir == grid.dir(cx, cz) && grid.has(gx, gz, 2) != grid.has(cx, cz, 2)
                        && cx - gx == PlanGrid.dx(dir) * (grid.has(gx, gz, 2) ? -1 : 1)
                        && cz - gz == PlanGrid.dz(dir) * (grid.has(gx, gz, 2) ? -1 : 1);
                // Chests join when both carry flag 512 and face the same way.
                case 2 -> grid.has(gx, gz, 512) && grid.has(cx, cz, 512)
                        && dir == grid.dir(cx, cz);
                // Seats join when they share a valid direction and sit side by side across that
                // facing: in the same row for directions 0 and 2, in the same column otherwise.
                case 6 -> dir >= 0 && dir <= 3 && dir == grid.dir(cx, cz)
                        && (dir == 0 || dir == 2 ? cz == gz : cx == gx);
                // Every other sym is one cell per piece.
                default -> false;
            };
        }

        /** Marks for objects lying on an open floor. */
        void onFloor(int gx, int gz)
        {
            switch (grid.sym(gx, gz))
            {
                case 5 -> pot(gx, gz);
                // A hatch on a floor takes its outline from the accent, with a fixed fallback when
                // the cell has no colour or no accent.
                case 8 ->
                        hatch(gx, gz, edgeColour(grid.colour(gx, gz) < 0 ? 0x8f7748
                                : (grid.accent(gx, gz) >= 0 ? grid.accent(gx, gz) : 0x8f7748)));
                case 11 -> thin(gx, gz);
                case 17 -> candle(gx, gz);
                case 18 -> lantern(gx, gz);
                case 19 -> crop(gx, gz);
                case 20 -> cane(gx, gz);
                case 12 ->
                {
                    // A framed mat in the accent colour.
                    if (scale >= 6)
                    {
                        // The mat's whole rectangle is one colour, mixed from the pixel at its
                        // top-left corner, so any seam or texture under it is covered.
                        int ink = grid.accent(gx, gz) >= 0 ? grid.accent(gx, gz) : 0x8f7748;
                        int x = ox(gx), y = oy(gz);
                        rect(x + 1, y + 1, x + scale - 1, y + scale - 1,
                                mix(get(x + 1, y + 1), shade(ink, 255), 0.55f));
                        frame(x + 1, y + 1, x + scale - 1, y + scale - 1, shade(ink, 180));
                    }
                }
                default -> { }
            }
        }

        void bed(int gx, int gz, int top, int edge)
        {
            byte dir = grid.dir(gx, gz);
            boolean head = grid.has(gx, gz, 2); // this half is the head
            int x = ox(gx), y = oy(gz);
            int deck = top;
            // Head half: covers that reach the cell edge on the dir side and stay one pixel in on
            // the other sides.
            if (head)
            {
                // Covers, with a pillow at the head end.
                rect(x + (dir == 3 ? 0 : 1), y + (dir == 0 ? 0 : 1),
                        x + scale - (dir == 1 ? 0 : 1),
                        y + scale - (dir == 2 ? 0 : 1), 0xf0ece4);
                if (scale >= 6)
                {
                    // The pillow is a third of the tile deep, at least 2. At scale 8 the inset is
                    // 2, so a dir 0 pillow covers pixels 2 to 5 across and rows 2 and 3 from the
                    // top.
                    int depth = Math.max(2, scale / 3);
                    int inset = scale >= 8 ? 2 : 1;
                    int left = x + inset, right = x + scale - inset,
                            top2 = y + inset, bottom = y + scale - inset;
                    // The pillow is cut to depth from the dir side of the inset square.
                    switch (dir)
                    {
                        case 0 -> bottom = top2 + depth;
                        case 2 -> top2 = bottom - depth;
                        case 3 -> right = left + depth;
                        default -> left = right - depth;
                    }
                    rect(left, top2, right, bottom, 0xffffff);
                    frame(left, top2, right, bottom, dark(0xf0ece4, 0.72f));
                }
                else edgeLine(gx, gz, dir, 0xffffff, 1, false);
                // The edge opposite dir gets a line in the piece's edge colour; for a joined pair
                // this is the boundary toward the foot, where raised drew no outline.
                edgeLine(gx, gz, PlanGrid.opposite(dir), edge, 0, false);
            }
            else
            {
                // Foot half: the top colour inset one pixel on every side.
                rect(x + 1, y + 1, x + scale - 1, y + scale - 1, deck);
                // At 8 pixels and up a line lightened 25% toward white runs one pixel in from an
                // edge.
                if (scale >= 8)
                    edgeLine(gx, gz, PlanGrid.opposite(PlanGrid.opposite(dir)),
                            mix(deck, 0xffffff, 0.25f), 1, false);
            }
        }

        void chest(int gx, int gz, int top, int edge)
        {
            // The lid seam on the side away from the front, and the latch on the front.
            byte dir = grid.dir(gx, gz);
            int x = ox(gx), y = oy(gz);
            // Below 6 pixels only the front edge is marked.
            if (scale < 6) { edgeLine(gx, gz, dir, edge, 0, false); return; }
            // The seam runs parallel to the side opposite dir, scale / 3 pixels in from it (2 at
            // scale 8), from pixel 1 to scale - 2.
            byte latch = PlanGrid.opposite(dir);
            int seam = Math.max(1, scale / 3);
            for (int i = 1; i < scale - 1; i++)
                switch (latch)
                {
                    case 0 -> put(x + i, y + seam, edge);
                    case 2 -> put(x + i, y + scale - 1 - seam, edge);
                    case 3 -> put(x + seam, y + i, edge);
                    default -> put(x + scale - 1 - seam, y + i, edge);
                }
            // A paired chest draws its latch once.
            if (!grid.has(gx, gz, 512) || latchHere(gx, gz))
            {
                // The latch sits on the dir edge, centred along it. For a pair it is moved by
                // latchShift, so the single latch straddles the two halves.
                int lx = dir == 3 ? x : dir == 1 ? x + scale - 1
                        : x + scale / 2 + (grid.has(gx, gz, 512) ? latchShift(gx, gz) : 0);
                int ly = dir == 0 ? y : dir == 2 ? y + scale - 1
                        : y + scale / 2 + (grid.has(gx, gz, 512) ? latchShift(gx, gz) : 0);
                put(lx, ly, 0x2a2a2a);
                // At scale 8 a second pixel widens the latch: to its left on top or bottom fronts,
                // above it on side fronts.
                if (scale >= 8)
                    if (dir == 0 || dir == 2) { put(lx - 1, ly, 0x2a2a2a); }
                    else { put(lx, ly - 1, 0x2a2a2a); }
            }
        }

        /** Whether this cell draws the latch of a pair. */
        boolean latchHere(int gx, int gz)
        {
            byte dir = grid.dir(gx, gz);
            // across is one quarter turn from dir. This cell draws the latch unless its neighbour
            // that way is its partner, a chest with flag 512 and the same facing, in which case
            // the partner draws it.
            byte across = (byte) ((dir + 1) & 3);
            int ox = gx + PlanGrid.dx(across), oz = gz + PlanGrid.dz(across);
            return grid.sym(ox, oz) != 2 || !grid.has(ox, oz, 512)
                    || grid.dir(ox, oz) != dir;
        }

        /** Shifts the latch of a pair half a cell toward the seam between its halves. */
        int latchShift(int gx, int gz)
        {
            // Turns the opposite quarter from latchHere, toward the partner whose latch check lets
            // this cell draw. The shift is that direction's dx + dz times half a tile, 4 pixels at
            // scale 8, which puts the latch on the seam between the halves.
            var across = (byte) ((grid.dir(gx, gz) + 3) & 3);
            return (PlanGrid.dx(across) + PlanGrid.dz(across)) * (scale / 2);
        }

        void barrel(int gx, int gz, int top, int edge)
        {
            int x = ox(gx), y = oy(gz);
            byte axis = grid.dir(gx, gz);
            // Directions 4, 5 and -1 draw the barrel upright as a ring; the radius (scale - 2) / 2
            // is 3 at scale 8.
            if (axis == 4 || axis == 5 || axis == -1)
            {
                // Standing upright: a ring seen from above.
                ring(x + scale / 2, y + scale / 2, Math.max(1, (scale - 2) / 2), edge);
                return;
            }
            // A lying barrel needs at least 6 pixels; below that only the outline remains.
            if (scale < 6) return;
            // The lid end: a line one pixel in on the axis side.
            edgeLine(gx, gz, axis, edge, 1, false);
            // Two hoops across the staves.
            var across = axis == 1 || axis == 3;
            // Hoops sit at a third and two thirds of the tile, pixels 2 and 5 at scale 8. They run
            // vertically when the axis is 1 or 3 and horizontally otherwise.
            int[] hoops = {scale / 3, scale - 1 - scale / 3};
            for (int hoop : hoops)
                for (int i = 1; i < scale - 1; i++)
                    if (across) put(x + hoop, y + i, edge); else put(x + i, y + hoop, edge);
        }

        void shelf(int gx, int gz, int top, int edge)
        {
            if (scale < 6) return;
            byte dir = grid.dir(gx, gz);
            int x = ox(gx), y = oy(gz);
            // Book spines in a few colours, picked per column.
            int[] spines = {0xb02e26, 0x3c44aa, 0x5e7c16, 0xe0b030, 0x835432, 0x169c9c};
            // Books are a third of the tile deep, at least 2, measured in from the dir edge.
            int depth = Math.max(2, scale / 3);
            for (int i = 1; i < scale - 1; i++)
            {
                // Each spine colour comes from a hash of a per-column key, so every column of
                // every shelf cell keeps its own fixed colour. Odd columns are darkened 20% to
                // separate neighbouring spines.
                int shade = spines[hash(gx * 31 + i, gz, 5) % spines.length];
                for (int d = 1; d <= depth; d++)
                    switch (dir)
                    {
                        case 2 -> put(x + i, y + scale - d,
                                i % 2 == 0 ? shade : dark(shade, 0.8f));
                        case 0 -> put(x + i, y + d - 1,
                                i % 2 == 0 ? shade : dark(shade, 0.8f));
                        case 3 -> put(x + d - 1, y + i,
                                i % 2 == 0 ? shade : dark(shade, 0.8f));
                        case 1 -> put(x + scale - d, y + i,
                                i % 2 == 0 ? shade : dark(shade, 0.8f));
                        // A direction outside 0..3 ends the method at the first pixel, leaving
                        // only the outline.
                        default -> { return; }
                    }
            }
        }

        void seat(int gx, int gz, int top, int edge)
        {
            // A back rest along the facing side.
            byte dir = grid.dir(gx, gz);
            // Only directions 0..3 get a back; any other seat keeps the plain top.
            if (dir < 0 || dir > 3) return;
            int depth = Math.max(2, scale / 3);
            int x = ox(gx), y = oy(gz);
            // The back uses the map colour at the 180 shade, darker than the top.
            int wool = shade(grid.colour(gx, gz), 180);
            switch (dir)
            {
                case 0 -> rect(x, y, x + scale, y + depth, wool);
                case 2 -> rect(x, y + scale - depth, x + scale, y + scale, wool);
                case 3 -> rect(x, y, x + depth, y + scale, wool);
                default -> rect(x + scale - depth, y, x + scale, y + scale, wool);
            }
            // The line at inset depth - 1 is the back's inner row and separates the back from the
            // cushion.
            edgeLine(gx, gz, dir, edge, depth - 1, false);
            if (scale < 6) return;
            {
                // A seam between adjoining seats of the same piece.
                var side = dir == 0 || dir == 2 ? 1 : 2;
                int cx = gx + PlanGrid.dx(side), cz = gz + PlanGrid.dz(side);
                if (samePiece(gx, gz, cx, cz))
                    edgeLine(gx, gz, side, mix(top, edge, 0.5f), 0, false);
            }
        }

        void table(int gx, int gz, int top, int edge)
        {
            if (scale < 6) return;
            // An inset border where the table top ends.
            var leg = mix(top, edge, 0.45f);
            for (int side = 0; side < 4; side++)
            {
                int cx = gx + PlanGrid.dx(side), cz = gz + PlanGrid.dz(side);
                if (!samePiece(gx, gz, cx, cz)) edgeLine(gx, gz, side, leg, 1, false);
            }
        }

        void furnace(int gx, int gz, int edge)
        {
            byte dir = grid.dir(gx, gz);
            if (dir < 0 || dir > 3 || scale < 6) return;
            // Flag 256 lights the mouth with LAVA_CAST; otherwise the mouth is dark.
            int mouth = grid.has(gx, gz, 256) ? LAVA_CAST : 0x2a2a2a;
            int x = ox(gx), y = oy(gz);
            // The mouth spans the middle half of the front edge, one pixel in: pixels 2 to 5 at
            // scale 8.
            int from = scale / 4, to = scale - scale / 4;
            for (int i = from; i < to; i++)
                switch (dir)
                {
                    case 0 -> put(x + i, y + 1, mouth);
                    case 2 -> put(x + i, y + scale - 2, mouth);
                    case 3 -> put(x + 1, y + i, mouth);
                    default -> put(x + scale - 2, y + i, mouth);
                }
        }

        void hatch(int gx, int gz, int edge)
        {
            int x = ox(gx), y = oy(gz);
            // A frame one pixel in from the cell edge. At 6 pixels and up a bar crosses the middle
            // row from pixel 2 to scale - 3.
            frame(x + 1, y + 1, x + scale - 1, y + scale - 1, edge);
            if (scale >= 6)
                for (int i = 2; i < scale - 2; i++) put(x + i, y + scale / 2, edge);
        }

        void thin(int gx, int gz)
        {
            // A strip along the facing edge.
            byte dir = grid.dir(gx, gz);
            if (dir < 0 || dir > 3) return;
            // The strip uses the accent, or a fixed fallback, at the 180 shade.
            int strip = shade(grid.accent(gx, gz) >= 0 ? grid.accent(gx, gz) : 0x8f7748, 180);
            edgeLine(gx, gz, dir, strip, 0, false);
            // At scale 8 and up the strip is two pixels thick.
            if (scale >= 8) edgeLine(gx, gz, dir, strip, 1, false);
        }

        void pot(int gx, int gz)
        {
            int cx = ox(gx) + scale / 2, cy = oy(gz) + scale / 2;
            // The radius is a third of the tile, at least 1, so 2 at scale 8. Unlike disc, no
            // even-scale shift is applied, so the pot centres on pixel scale / 2.
            int radius = Math.max(1, scale / 3);
            for (int dy = -radius; dy <= radius; dy++)
                for (int dx = -radius; dx <= radius; dx++)
                    if (dx * dx + dy * dy <= radius * radius + radius)
                        put(cx + dx, cy + dy, 0xa8623c);
            // The rim, mirrored into every quadrant.
            for (int[] p : quarter(radius))
            {
                put(cx + p[0], cy + p[1], 0x5a2e18);
                put(cx - p[0], cy + p[1], 0x5a2e18);
                put(cx + p[0], cy - p[1], 0x5a2e18);
                put(cx - p[0], cy - p[1], 0x5a2e18);
            }
            // The plant, in the accent colour when there is one.
            int earth = grid.accent(gx, gz) >= 0 ? shade(grid.accent(gx, gz), 255) : 0x4e7a22;
            // The centre pixel takes the accent at full shade when one is set. At 6 pixels and up
            // one pixel beside it repeats that colour, and the two above use a fixed tone.
            put(cx, cy, earth);
            if (scale >= 6)
            {
                put(cx - 1, cy, earth);
                put(cx, cy - 1, 0x4e7a22);
                put(cx + 1, cy - 1, 0x4e7a22);
            }
        }

        void bench(int gx, int gz, int top, int edge)
        {
            int x = ox(gx), y = oy(gz);
            // The lines are a 70% mix from top toward edge.
            int bench = mix(top, edge, 0.7f);
            // Below 6 pixels the bench is a single dot in the edge colour.
            if (scale < 6) { put(x + scale / 2, y + scale / 2, edge); return; }
            // A frame with a grid inside: 3×3 from twelve pixels, a cross from eight.
            frame(x + 1, y + 1, x + scale - 1, y + scale - 1, bench);
            if (scale >= 12)
                for (int i = 1; i < 3; i++)
                {
                    // Inner lines divide the span inside the frame into thirds. At scale 12 the
                    // offsets are 1 + round(3) = 4 and 1 + round(6) = 7, splitting columns 1 to 10
                    // into three.
                    int off = 1 + Math.round(i * (scale - 3) / 3f);
                    for (int j = 1; j < scale - 1; j++)
                    {
                        put(x + off, y + j, bench);
                        put(x + j, y + off, bench);
                    }
                }
            else if (scale >= 8)
            {
                // From 8 to 11 pixels, a single cross through scale / 2.
                for (int i = 1; i < scale - 1; i++)
                {
                    put(x + scale / 2, y + i, bench);
                    put(x + i, y + scale / 2, bench);
                }
            }
            else put(x + scale / 2, y + scale / 2, bench);
        }

        void anvil(int gx, int gz)
        {
            byte dir = grid.dir(gx, gz);
            // Directions other than 1 and 3 lay the band in rows; 1 and 3 lay it in columns.
            var horn = dir != 1 && dir != 3;
            int x = ox(gx), y = oy(gz);
            if (scale < 6)
            {
                // Below 6 pixels the anvil is one line through the middle.
                for (int i = 0; i < scale; i++)
                    put(horn ? x + i : x + scale / 2, horn ? y + scale / 2 : y + i, 0x3f3f3f);
                return;
            }
            // thickness is 5/16 of the tile, at least 1, and the band covers offsets thickness to
            // scale - thickness - 1. At scale 8 that is rows 2 to 5, with row 2 highlighted.
            int thickness = Math.max(1, scale * 5 / 16);
            int off = scale - thickness;
            // A band across the cell, its first line highlighted.
            for (int i = 1; i < scale - 1; i++)
                for (int t = thickness; t < off; t++)
                    put(horn ? x + i : x + t, horn ? y + t : y + i, t == thickness ? 0x8c8c8c : 0x3f3f3f);
        }

        void cauldron(int gx, int gz, int top, int edge)
        {
            int cx = ox(gx) + scale / 2, cy = oy(gz) + scale / 2;
            // The contents in the accent colour, or a darkened top when empty.
            int accent = grid.accent(gx, gz);
            // An accent fills the cauldron at the 220 shade; without one it gets the top darkened
            // to 55%.
            int water = accent >= 0 ? shade(accent, 220) : dark(top, 0.55f);
            // The radius is 3 at scale 8. Below 6 pixels only the disc is drawn, with no rim.
            int radius = Math.max(1, (scale - 2) / 2);
            if (scale < 6) { disc(cx, cy, Math.max(1, radius), water); return; }
            disc(cx, cy, radius, water);
            ring(cx, cy, radius, edge);
        }

        void lectern(int gx, int gz, int top, int edge)
        {
            int x = ox(gx), y = oy(gz);
            byte dir = grid.dir(gx, gz);
            // Below 6 pixels only a line one pixel in on the facing side is drawn, and only for
            // directions 0..3.
            if (scale < 6)
            {
                if (dir >= 0 && dir <= 3)
                    edgeLine(gx, gz, dir, edge, 1, false);
                return;
            }
            // The plate is inset 2 pixels at 8 and up and 1 below, in the top colour lightened 60%
            // toward white.
            int depth = scale >= 8 ? 2 : 1;
            var plate = mix(top, 0xffffff, 0.6f);
            rect(x + depth, y + depth, x + scale - depth, y + scale - depth, plate);
            if (dir >= 0 && dir <= 3)
                edgeLine(gx, gz, dir, edge, depth, false);
            if (scale >= 8)
            {
                // A centre line across the desk.
                var desk = dark(plate, 0.75f);
                // For directions 0 and 2 the line runs down the middle column; otherwise it runs
                // across the middle row.
                if (dir == 0 || dir == 2)
                    for (int i = depth; i < scale - depth; i++)
                        put(x + scale / 2, y + i, desk);
                else
                    for (int i = depth; i < scale - depth; i++)
                        put(x + i, y + scale / 2, desk);
            }
        }

        void book(int gx, int gz)
        {
            int x = ox(gx), y = oy(gz);
            if (scale < 6) { put(x + scale / 2, y + scale / 2, 0xf2ecdc); return; }
            // The margin is a quarter of the tile, at least 2, from scale 8, and 1 at 6 or 7. The
            // spine sits on column scale / 2, moved left one on even scales.
            int margin = scale >= 8 ? Math.max(2, scale / 4) : 1;
            rect(x + margin, y + margin, x + scale - margin, y + scale - margin, 0xf2ecdc);
            if (scale >= 8)
                frame(x + margin, y + margin, x + scale - margin, y + scale - margin, dark(0xf2ecdc, 0.8f));
            // The spine.
            for (int i = margin; i < scale - margin; i++)
                put(x + scale / 2 - (scale % 2 == 0 ? 1 : 0), y + i, 0xb02e26);
        }

        void candle(int gx, int gz)
        {
            int x = ox(gx), y = oy(gz);
            // The body takes the accent at full shade, or a fixed tone. It is one pixel below
            // scale 8 and two by two from 8.
            int flame = grid.accent(gx, gz) >= 0 ? shade(grid.accent(gx, gz), 255) : 0xe8e0c8;
            // On even scales the centre column moves left one, so at scale 8 the two-pixel body
            // covers columns 3 and 4 and stays centred.
            int cx = x + scale / 2 - (scale % 2 == 0 ? 1 : 0), cy = y + scale / 2;
            put(cx, cy, flame);
            if (scale >= 8)
            {
                put(cx + 1, cy, flame);
                put(cx, cy + 1, dark(flame, 0.8f));
                put(cx + 1, cy + 1, dark(flame, 0.8f));
            }
            // A lit candle gets a flame above it.
            if (grid.has(gx, gz, 256))
            {
                // A flame row sits one above the body, two pixels wide from 8, with a second
                // darker row from 12.
                put(cx, cy - 1, FLAME);
                if (scale >= 8) put(cx + 1, cy - 1, FLAME);
                if (scale >= 12)
                {
                    put(cx, cy - 2, dark(FLAME, 0.85f));
                    put(cx + 1, cy - 2, dark(FLAME, 0.85f));
                }
            }
        }

        void lantern(int gx, int gz)
        {
            // The light in a dark casing.
            int x = ox(gx), y = oy(gz);
            int ember = grid.accent(gx, gz) >= 0 ? shade(grid.accent(gx, gz), 255) : 0xffc85a;
            // Both centre coordinates get the even-scale shift, so at scale 8 cx is x + 3.
            int cx = x + scale / 2 - (scale % 2 == 0 ? 1 : 0), cy = y + scale / 2 - (scale % 2 == 0 ? 1 : 0);
            if (scale < 6)
            {
                // Below 6 pixels the lantern is a 2×2 square of light with no casing.
                rect(cx, cy, cx + 2, cy + 2, ember);
                return;
            }
            // At scale 8 and up, a 5-pixel casing surrounds a 3-pixel light. At 6 or 7, a 3-pixel
            // casing surrounds a single pixel of light, which the highlight then replaces.
            int half = scale >= 8 ? 2 : 1;
            rect(cx - half, cy - half, cx + half + 1, cy + half + 1, 0x2a2a2a);
            rect(cx - half + 1, cy - half + 1, cx + half, cy + half, ember);
            put(cx, cy, mix(ember, 0xffffff, 0.5f));
        }

        void crop(int gx, int gz)
        {
            int x = ox(gx), y = oy(gz);
            // Rows of dots, denser when the flag is set.
            int ripe = grid.accent(gx, gz) >= 0 ? shade(grid.accent(gx, gz), 255) : 0x4e9a2a;
            // Flag 262144 picks step 2 over 3. Dots fall on odd rows, each row starting at (j / 2)
            // % step, so rows stagger. At scale 8 with step 3, row 1 has dots at 0, 3, 6; row 3 at
            // 1, 4, 7; row 5 at 2, 5; and row 7 returns to 0, 3, 6.
            int step = grid.has(gx, gz, 262144) ? 2 : 3;
            for (int j = 1; j < scale; j += 2)
                for (int i = j / 2 % step; i < scale; i += step)
                    put(x + i, y + j, ripe);
        }

        void cane(int gx, int gz)
        {
            // Upright stalks with darker nodes.
            int x = ox(gx), y = oy(gz);
            int stalk = grid.accent(gx, gz) >= 0 ? shade(grid.accent(gx, gz), 255) : 0x8fbf4a;
            int node = dark(stalk, 0.7f);
            // Three stalks from scale 8 (columns 2, 4 and 5 at scale 8) and two below (columns 2
            // and 3 at scale 6).
            int[] lines = scale >= 8
                    ? new int[]{scale / 4, scale / 2, scale - 1 - scale / 4}
                    : new int[]{scale / 3, scale - 1 - scale / 3};
            // Stalks run over rows 1 to scale - 2, and every row divisible by three is a darker
            // node: rows 3 and 6 at scale 8.
            for (int i : lines)
                for (int j = 1; j < scale - 1; j++)
                    put(x + i, y + j, j % 3 == 0 ? node : stalk);
        }

        // -------------------------------------------------- stairs

        /** Joins stair cells of the same kind and direction into runs and draws each run once. */
        void stairs()
        {
            // Cells already claimed by a run; only the keys are ever read.
            var done = new HashMap<Long, Boolean>();
            for (int gz = grid.z0; gz < grid.z0 + grid.rows; gz++)
                for (int gx = grid.x0; gx < grid.x0 + grid.cols; gx++)
                {
                    byte kind = grid.kind(gx, gz);
                    // Only stair kinds 9 and 10 start a run, and a cell already claimed never
                    // starts another.
                    if ((kind != 9 && kind != 10)
                            || done.containsKey(pack(gx, gz))) continue;
                    byte pitch = grid.dir(gx, gz);
                    // A run needs a direction in 0..3; a stair without one keeps only what base
                    // painted.
                    if (pitch < 0 || pitch > 3) continue;
                    // Flood-fill the run.
                    var queue = new ArrayDeque<Long>();
                    queue.add(pack(gx, gz));
                    // Cells are marked when queued, here and for each neighbour below, so no cell
                    // is ever queued twice.
                    done.put(pack(gx, gz), true);
                    int lx = gx, hx = gx, lz = gz, hz = gz;
                    while (!queue.isEmpty())
                    {
                        long at = queue.poll();
                        int cx = unpackX(at), cz = unpackZ(at);
                        // The bounding box grows as cells come off the queue, and flight draws
                        // over the whole box.
                        lx = Math.min(lx, cx);
                        hx = Math.max(hx, cx);
                        lz = Math.min(lz, cz);
                        hz = Math.max(hz, cz);
                        for (int side = 0; side < 4; side++)
                        {
                            int nx = cx + PlanGrid.dx(side), nz = cz + PlanGrid.dz(side);
                            // Neighbours join only with the same kind and direction, so an up run
                            // beside a down run, or two runs facing different ways, become
                            // separate flights.
                            if (grid.kind(nx, nz) == kind && grid.dir(nx, nz) == pitch
                                    && !done.containsKey(pack(nx, nz)))
                            {
                                done.put(pack(nx, nz), true);
                                queue.add(pack(nx, nz));
                            }
                        }
                    }
                    flight(kind, pitch, lx, lz, hx, hz);
                }
        }

        /** One run of stairs, drawn whole: tread lines, a direction arrow and its outline. */
        void flight(byte kind, byte pitch, int lx, int lz, int hx, int hz)
        {
            // The run's pixel box, with ex and ey exclusive; a run two cells wide and one deep
            // spans 16 by 8 pixels at scale 8.
            int x = ox(lx), y = oy(lz), ex = ox(hx + 1), ey = oy(hz + 1);
            // Both line tones come from the floor painted at the first cell's centre, darkened to
            // 62% for treads and 42% for the arrow.
            int floor = get(x + scale / 2, y + scale / 2);
            var shadow = dark(floor, 0.62f);
            var tread = dark(floor, 0.42f);
            // Treads are spaced half a tile apart, at least 2 pixels, so every 4 pixels at scale
            // 8.
            int pitch3 = Math.max(2, scale / 2);
            // Directions 1 and 3 run left to right on the canvas, so their treads are vertical
            // lines; 0 and 2 get horizontal ones. Treads stop one pixel short of the two long
            // sides.
            var along = pitch == 1 || pitch == 3;
            if (along)
                // Tread lines across the run.
                for (int i = x; i < ex; i += pitch3)
                    for (int j = y + 1; j < ey - 1; j++) put(i, j, shadow);
            else
                for (int j = y; j < ey; j += pitch3)
                    for (int i = x + 1; i < ex - 1; i++) put(i, j, shadow);

            // A centre line with an arrowhead; kind 9 points along its
            // direction, kind 10 the other way.
            byte stringer = kind == 9 ? pitch : PlanGrid.opposite(pitch);
            // Arrowhead arms are a third of the run's width across its direction, clamped to 1..3,
            // so 2 for a one-cell run at scale 8.
            int depth = Math.max(1, Math.min(3, (along ? ey - y : ex - x) / 3));
            if (along)
            {
                // The shaft runs along the middle row, from 2 pixels inside the first cell to 3
                // pixels before the end of the last.
                int oz = (y + ey) / 2, ix = ox(lx) + 2, ax = ox(hx) + scale - 3;
                for (int i = ix; i <= ax; i++) put(i, oz, tread);
                // The arms start at the shaft end the arrow points to, the right end for stringer
                // 1 and the left otherwise. They step back one pixel per row outward, so the tip
                // sits at that end.
                int from = stringer == 1 ? ax : ix, dir = stringer == 1 ? -1 : 1;
                for (int i = 1; i <= depth; i++) { put(from + dir * i, oz - i, tread); put(from + dir * i, oz + i, tread); }
            }
            else
            {
                int ox2 = (x + ex) / 2, iz = oy(lz) + 2, az = oy(hz) + scale - 3;
                for (int i = iz; i <= az; i++) put(ox2, i, tread);
                // Same for vertical runs: the tip is at the bottom end for stringer 2 and at the
                // top otherwise.
                int from = stringer == 2 ? az : iz, dir = stringer == 2 ? -1 : 1;
                for (int i = 1; i <= depth; i++) { put(ox2 - i, from + dir * i, tread); put(ox2 + i, from + dir * i, tread); }
            }

            // Outline where the run meets anything but itself or a wall.
            for (int gz = lz; gz <= hz; gz++)
                for (int gx = lx; gx <= hx; gx++)
                    for (int side = 0; side < 4; side++)
                    {
                        // Edges are tested by kind only, so a neighbouring stair of the same kind
                        // but another direction gets no line, and wall-like kinds are left to
                        // structure.
                        byte ahead = grid.kind(gx + PlanGrid.dx(side), gz + PlanGrid.dz(side));
                        if (ahead != kind && !PlanGrid.isWallish(ahead))
                            edgeLine(gx, gz, side, shadow, 0, false);
                    }
        }

        void shadows()
        {
            for (int gz = grid.z0; gz < grid.z0 + grid.rows; gz++)
                for (int gx = grid.x0; gx < grid.x0 + grid.cols; gx++)
                {
                    byte kind = grid.kind(gx, gz);
                    // Only floors and kind 9 stairs get these marks.
                    if (kind != 1 && kind != 2 && kind != 9)
                        continue;
                    int x = ox(gx), y = oy(gz);
                    // A flagged cell gets no wall shadow; instead a line marks where it meets
                    // another flagged floor with a different dir.
                    if (grid.has(gx, gz, 16))
                    {
                        // A step between flagged floors of different direction.
                        for (int side = 0; side < 4; side++)
                        {
                            int ox = gx + PlanGrid.dx(side), oz = gz + PlanGrid.dz(side);
                            byte otherKind = grid.kind(ox, oz);
                            if ((otherKind == 1 || otherKind == 2)
                                    && grid.has(ox, oz, 16)
                                    && grid.dir(ox, oz) != grid.dir(gx, gz))
                                edgeLine(gx, gz, side,
                                        dark(get(x + scale / 2, y + scale / 2), 0.86f), 0, false);
                        }
                    }
                    else
                    {
                        // Shadow cast by a wall or window to the north or west.
                        if (grid.kind(gx, gz - 1) == 4 || grid.kind(gx, gz - 1) == 5)
                            for (int i = 0; i < scale; i++)
                                put(x + i, y, dark(get(x + i, y), 0.82f));
                        // Each pixel is darkened from its current colour to 82%, so texture shows
                        // through. A cell with walls both north and west darkens its corner pixel
                        // twice, to about 67%.
                        if (grid.kind(gx - 1, gz) == 4 || grid.kind(gx - 1, gz) == 5)
                            for (int i = 0; i < scale; i++)
                                put(x, y + i, dark(get(x, y + i), 0.82f));
                    }
                }
        }

        /** Tints cells under a canopy with {@link #CANOPY} and dashes its outline. */
        void canopy()
        {
            for (int gz = grid.z0; gz < grid.z0 + grid.rows; gz++)
            {
                for (int gx = grid.x0; gx < grid.x0 + grid.cols; gx++)
                {
                    // Flag 65536 marks canopy cells; empty cells are skipped because their pixels
                    // were never drawn.
                    if (!grid.has(gx, gz, 65536) || grid.kind(gx, gz) == 0)
                        continue;
                    // Alpha 42 moves each pixel about 16% toward CANOPY and keeps the floor's
                    // pattern.
                    int x = ox(gx), y = oy(gz);
                    for (int j = 0; j < scale; j++)
                        for (int i = 0; i < scale; i++)
                            blend(x + i, y + j, CANOPY, 42);
                    // The dashed outline uses the tinted centre colour darkened to 70%, so it must
                    // come after the blend. It is drawn only toward non-empty cells outside the
                    // canopy.
                    var edge = dark(get(x + scale / 2, y + scale / 2), 0.7f);
                    for (int side = 0; side < 4; side++)
                    {
                        int cx = gx + PlanGrid.dx(side), cz = gz + PlanGrid.dz(side);
                        if (!grid.has(cx, cz, 65536) && grid.kind(cx, cz) != 0)
                            edgeLine(gx, gz, side, edge, 0, true);
                    }
                }
            }
        }

        /** A fading glow from lava onto the edges of its neighbours. */
        void cast()
        {
            for (int gz = grid.z0; gz < grid.z0 + grid.rows; gz++)
                for (int gx = grid.x0; gx < grid.x0 + grid.cols; gx++)
                {
                    if (grid.kind(gx, gz) != 13) continue;
                    for (int side = 0; side < 4; side++)
                    {
                        int cx = gx + PlanGrid.dx(side), cz = gz + PlanGrid.dz(side);
                        byte kind = grid.kind(cx, cz);
                        // No glow falls onto other lava or onto empty cells.
                        if (kind == 13 || kind == 0) continue;
                        // The glow is a band scale / 3 lines deep, at least 1, on the neighbour's
                        // side given by opposite(side), fading with each line inward. At scale 8
                        // that is two lines, at alpha 80 and then 40.
                        int fringe = Math.max(1, scale / 3);
                        for (int i = 0; i < fringe; i++)
                            edgeBlend(cx, cz, PlanGrid.opposite((byte) side),
                                    LAVA_CAST, i, 0x50 - 0x50 * i / fringe);
                    }
                }
        }

        // ----------------------------------------------------- structure

        /** Walls, openings, fences, ladders and posts, drawn over everything else. */
        void structure()
        {
            // One pass over all cells, in which each structural kind draws within its own cell.
            for (int gz = grid.z0; gz < grid.z0 + grid.rows; gz++)
                for (int gx = grid.x0; gx < grid.x0 + grid.cols; gx++)
                    switch (grid.kind(gx, gz))
                    {
                        case 4 -> wall(gx, gz);
                        case 5 -> window(gx, gz);
                        case 6 -> door(gx, gz);
                        case 7 -> gate(gx, gz);
                        case 8 -> fence(gx, gz);
                        case 11 -> ladder(gx, gz);
                        case 16 -> post(gx, gz);
                        default -> { }
                    }
        }

        /** A wall's outline, where it meets something that is not part of the same wall. */
        void wall(int gx, int gz)
        {
            int colour = grid.colour(gx, gz);
            // Flag 32 marks a tall wall, outlined in its top colour darkened to 62%; other walls
            // use the edge shade.
            boolean tall = grid.has(gx, gz, 32);
            int line = tall ? dark(topColour(gx, gz, colour), 0.62f)
                    : edgeColour(colour);
            for (int side = 0; side < 4; side++)
            {
                int ox = gx + PlanGrid.dx(side), oz = gz + PlanGrid.dz(side);
                byte kind = grid.kind(ox, oz);
                // Tall walls merge only with tall walls, so a tall wall beside a low one gets a
                // line. Low walls merge with walls of either height, windows and posts.
                boolean matches = tall ? (kind == 4 && grid.has(ox, oz, 32))
                        : (kind == 4 || kind == 5 || kind == 16);
                // Empty neighbours never get a line.
                if (matches || kind == 0) continue;
                edgeLine(gx, gz, side, line, 0, false);
            }
        }

        /** A window: frame lines on two sides, glass between, and a mullion or bars. */
        void window(int gx, int gz)
        {
            int colour = grid.colour(gx, gz);
            // A window with no colour gets a fixed frame tone.
            int frame = colour < 0 ? 0x707070 : colour;
            int edge = edgeColour(frame);
            // With flag 131072 the floor under the window shows between the frame lines.
            boolean seesThrough = grid.has(gx, gz, 131072);
            int accent = grid.accent(gx, gz);
            // Without that flag the fill is GLASS, tinted 55% toward the accent when one is set.
            int glass = seesThrough ? floorUnder(gx, gz)
                    : accent >= 0 ? mix(GLASS, shade(accent, 255), 0.55f) : GLASS;

            int x = ox(gx), y = oy(gz);
            // With flag 4, depth is the x offset, so the frame lines run down the left and right
            // columns; without it they run along the top and bottom rows.
            boolean horizontal = grid.has(gx, gz, 4);
            // The mullion sits in the middle, moved back one on even scales of 12 and up: offset 4
            // at scale 8, 5 at scale 12.
            int mullion = scale / 2 - (scale % 2 == 0 && scale >= 12 ? 1 : 0);
            for (int j = 0; j < scale; j++)
                for (int i = 0; i < scale; i++)
                {
                    int depth = horizontal ? i : j;
                    int along = horizontal ? j : i;
                    int tone;
                    // The outer lines use the edge colour. Inside, a see-through window gets a
                    // dotted IRON bar at the mullion on even positions along it; otherwise a solid
                    // edge line crosses at scale / 2 from 5 pixels up.
                    if (depth == 0 || depth == scale - 1) tone = edge;
                    else if (seesThrough)
                    {
                        // A dotted bar down the middle.
                        tone = depth != mullion || along % 2 != 0 ? glass : IRON;
                    }
                    else tone = depth == scale / 2 && scale >= 5 ? edge : glass;
                    put(x + i, y + j, tone);
                }
        }

        /** A door leaf, with a swing arc when its open and closed edges are at right angles. */
        void door(int gx, int gz)
        {
            byte closed = grid.closedEdge(gx, gz), inside = grid.openEdge(gx, gz);
            int colour = grid.colour(gx, gz) < 0 ? 0x8f7748 : grid.colour(gx, gz);
            // When the two edges are equal or opposite there is no corner to swing about, so only
            // the leaf on the closed edge is drawn.
            if (closed == inside || closed == PlanGrid.opposite(inside))
            {
                leaf(gx, gz, closed, colour);
                return;
            }

            var x = ox(gx);
            var y = oy(gz);
            // The hinge is the corner both edges share: the right column if either edge is side 1,
            // else the left; the bottom row if either is side 2, else the top. Closed 0 with
            // inside 3 puts the hinge at the top-left pixel.
            var hx = closed != 1 && inside != 1 ? x : x + scale - 1;
            var hy = closed != 2 && inside != 2 ? y : y + scale - 1;
            // Arc points step from the hinge into the cell.
            var dx = hx == x ? 1 : -1;
            var dy = hy == y ? 1 : -1;
            // A radius of scale - 1 makes the arc end at the far ends of the two edges.
            int radius = scale - 1;
            // The swing arc is the floor under the door darkened to 55%.
            for (int[] point : quarter(radius))
                put(hx + dx * point[0], hy + dy * point[1], dark(floorUnder(gx, gz), 0.55f));
            // With flag 1 the leaf is drawn on the inside edge; without it, on the closed edge.
            leaf(gx, gz, grid.has(gx, gz, 1) ? inside : closed, colour);
        }

        void leaf(int gx, int gz, byte edge, int colour)
        {
            int width = leafWidth();
            int face = shade(colour, 255);
            int back = shade(colour, 135);
            if (width == 1)
            {
                // A single line picks the tone that stands out from the floor.
                edgeLine(gx, gz, edge, luma(floorUnder(gx, gz)) > 128 ? back : face, 0, false);
                return;
            }
            // Thicker leaves put the dark back at the very edge and stack lighter face lines
            // inward, two pixels deep at scale 8 and three at 12.
            for (int i = 0; i < width; i++) edgeLine(gx, gz, edge, i == 0 ? back : face, i, false);
        }

        /** 1 below eight pixels per tile, 2 from eight, 3 from twelve. */
        int leafWidth()
        {
            return scale >= 12 ? 3 : scale >= 8 ? 2 : 1;
        }

        /** A gate: a full bar when shut, only its ends when open. */
        void gate(int gx, int gz)
        {
            int colour = grid.colour(gx, gz) < 0 ? 0x8f7748 : grid.colour(gx, gz);
            int bar = shade(colour, 180);

            var x = ox(gx);
            var y = oy(gz);
            // Flag 4 makes the bar vertical through the middle column; otherwise it runs across
            // the middle row.
            var face = grid.has(gx, gz, 4);
            // From 8 pixels the bar is two wide and starts one before the middle, covering pixels
            // 3 and 4 at scale 8.
            var center = scale / 2 - (scale >= 8 ? 1 : 0);
            var barWidth = scale >= 8 ? 2 : 1;
            // Without flag 1 the bar crosses the whole cell. With it only stubs at each end
            // remain, scale / 3 long and at least 2.
            if (!grid.has(gx, gz, 1)) for (int i = 0; i < scale; i++)
                for (int step = 0; step < barWidth; step++)
                    if (face)
                        put(x + center + step, y + i, bar);
                    else
                        put(x + i, y + center + step, bar);
            else
            {
                int corner = Math.max(2, scale / 3);
                for (int i = 0; i < corner; i++)
                    for (int step = 0; step < barWidth; step++)
                        if (face)
                        {
                            put(x + center + step, y + i, bar);
                            put(x + center + step, y + scale - 1 - i, bar);
                        }
                        else
                        {
                            put(x + i, y + center + step, bar);
                            put(x + scale - 1 - i, y + center + step, bar);
                        }
            }
        }

        /** A fence: a post with a rail for each connection. */
        void fence(int gx, int gz)
        {
            int colour = grid.colour(gx, gz) < 0 ? 0x8f7748 : grid.colour(gx, gz);
            // A fence whose colour equals GLASS gets darkened glass; any other colour gets the 180
            // shade.
            int stick = colour == GLASS ? dark(GLASS, 0.75f) : shade(colour, 180);

            int width = scale >= 8 ? 2 : 1;
            int x = ox(gx), y = oy(gz);
            // Post and rails are width pixels thick and centred: at scale 8 width is 2 and offset
            // 3, so rails cover pixels 3 and 4, and the post grows one pixel each side to cover 2
            // to 5.
            int offset = scale / 2 - width / 2;
            rect(x + offset - (scale >= 8 ? 1 : 0), y + offset - (scale >= 8 ? 1 : 0),
                    x + offset + width + (scale >= 8 ? 1 : 0), y + offset + width + (scale >= 8 ? 1 : 0), stick);
            // The connection bits come from the raw flags. Each rail runs from the post to its
            // cell edge, so it meets the matching rail of the next fence.
            int bits = grid.flags(gx, gz);
            if ((bits & 0x1000) != 0) rect(x + offset, y, x + offset + width, y + offset, stick); // N
            if ((bits & 0x4000) != 0) rect(x + offset, y + offset + width, x + offset + width, y + scale, stick); // S
            if ((bits & 0x8000) != 0) rect(x, y + offset, x + offset, y + offset + width, stick); // W
            if ((bits & 0x2000) != 0) rect(x + offset + width, y + offset, x + scale, y + offset + width, stick); // E
        }

        /** A post: a filled disc with a ring around it. */
        void post(int gx, int gz)
        {
            int colour = grid.colour(gx, gz) < 0 ? 0x8f7748 : grid.colour(gx, gz);
            int fill = topColour(gx, gz, colour);
            int stroke = edgeColour(colour);
            int cx = ox(gx) + scale / 2, cy = oy(gz) + scale / 2;
            // The radius is half a tile less one, 3 at scale 8. Disc and ring share centre and
            // radius, so the ring outlines the fill exactly.
            int radius = Math.max(1, scale / 2 - 1);
            disc(cx, cy, radius, fill);
            ring(cx, cy, radius, stroke);
        }

        /** A ladder: two rails with rungs, against the edge opposite its facing. */
        void ladder(int gx, int gz)
        {
            byte dir = grid.dir(gx, gz);
            if (dir < 0 || dir > 3) return;
            // The ladder is drawn along the edge opposite its facing, in a strip depth pixels deep
            // (2 at scale 8).
            var rail = PlanGrid.opposite(dir);
            int colour = shade(grid.colour(gx, gz) < 0 ? 0x8f7748 : grid.colour(gx, gz), 180);
            int depth = Math.max(2, scale / 3);
            int x = ox(gx), y = oy(gz);
            for (int i = 1; i < scale - 1; i++)
            {
                // Along the strip, offsets 1 and scale - 2 are rails filled through the full
                // depth. Even offsets between them are rungs, one pixel at depth / 2.
                var isRail = i == 1 || i == scale - 2;
                var isRung = i % 2 == 0;
                for (int d = 0; d < depth; d++)
                    if (isRail || (isRung && d == depth / 2))
                        switch (rail)
                        {
                            case 0 -> put(x + i, y + d, colour);
                            case 2 -> put(x + i, y + scale - 1 - d, colour);
                            case 3 -> put(x + d, y + i, colour);
                            default -> put(x + scale - 1 - d, y + i, colour);
                        }
            }
        }

        /** Whether light passes through a cell. */
        boolean passes(int gx, int gz)
        {
            byte kind = grid.kind(gx, gz);
            // Kinds that PlanGrid reports as stopping light never pass it. Of the rest, a door
            // (kind 6) passes light only with flag 1.
            if (PlanGrid.stopsLight(kind)) return false;
            // A door lets light through only when open.
            return kind != 6 || grid.has(gx, gz, 1);
        }

        /** What a lamp can reach, with the step count to each cell. */
        Map<Long, Integer> reach(long[] source)
        {
            var distance = new HashMap<Long, Integer>();
            var frontier = new ArrayDeque<Long>();
            // Every source cell starts at step 0, even one that does not pass light itself.
            for (long cell : source)
            {
                distance.put(cell, 0);
                frontier.add(cell);
            }
            while (!frontier.isEmpty())
            {
                long at = frontier.poll();
                int depth = distance.get(at);
                // Cells at REACH steps are kept but not expanded, so light reaches at most two
                // steps in any of the eight directions.
                if (depth >= REACH) continue;
                int cx = unpackX(at), cz = unpackZ(at);
                // The eight neighbours.
                for (int dz = -1; dz <= 1; dz++)
                    for (int dx = -1; dx <= 1; dx++)
                    {
                        if (dx == 0 && dz == 0) continue;
                        // Blocking cells are never entered. A diagonal step is refused only when
                        // both cells beside it block, so light slips past a single corner but not
                        // between two blocking cells.
                        int nx = cx + dx, nz = cz + dz;
                        if (!passes(nx, nz)) continue;
                        // Diagonals leak round corners only through open
                        // space.
                        if (dx != 0 && dz != 0 && !passes(cx + dx, cz) && !passes(cx, cz + dz))
                            continue;
                        long key = pack(nx, nz);
                        // Breadth-first with equal step costs, so the first distance recorded for
                        // a cell is its smallest and is never replaced.
                        if (distance.containsKey(key)) continue;
                        distance.put(key, depth + 1);
                        frontier.add(key);
                    }
            }
            return distance;
        }

        void pools(List<Lamp> lamps)
        {
            if (lamps == null || lamps.isEmpty()) return;

            // Per pixel, the strongest alpha any lamp gives and that lamp's tint. Values never
            // exceed 64, so a byte holds them and is read back unsigned.
            var alpha = new byte[width * height];
            var tint = new int[width * height];
            for (var lamp : lamps)
            {
                if (lamp.cells().length == 0) continue;
                // Level is clamped to 0..1, and radius and strength both scale with it. At scale
                // 8, level 1 gives a 19.2-pixel radius at strength 1, and level 0 gives 8 pixels
                // at 0.55.
                float level = Math.max(0, Math.min(1, lamp.level()));
                float radius = poolRadius(level) * scale;
                float strength = POOL_FLOOR + (1 - POOL_FLOOR) * level;
                var hops = reach(lamp.cells());

                // The pixel box around the lamp cells is padded by the radius rounded up plus one
                // and bounds the pixels tested; the loops below clamp it to the canvas.
                int pad = (int) Math.ceil(radius) + 1;
                int lx0 = Integer.MAX_VALUE, lx1 = Integer.MIN_VALUE,
                        lz0 = Integer.MAX_VALUE, lz1 = Integer.MIN_VALUE;
                for (int i = 0; i < lamp.cells().length; i++)
                {
                    int x2 = ox(unpackX(lamp.cells()[i])), y2 = oy(unpackZ(lamp.cells()[i]));
                    lx0 = Math.min(lx0, x2 - pad);
                    lx1 = Math.max(lx1, x2 + scale + pad);
                    lz0 = Math.min(lz0, y2 - pad);
                    lz1 = Math.max(lz1, y2 + scale + pad);
                }
                var centers = new float[lamp.cells().length * 2];
                for (int i = 0; i < lamp.cells().length; i++)
                {
                    // Distances are measured from cell centres, 4.0 pixels into a cell at scale 8.
                    centers[2 * i] = ox(unpackX(lamp.cells()[i])) + scale / 2.0f;
                    centers[2 * i + 1] = oy(unpackZ(lamp.cells()[i])) + scale / 2.0f;
                }
                for (int y = Math.max(0, lz0); y < Math.min(height, lz1); y++)
                {
                    // Which world cell.
                    int gz = grid.z0 + Math.floorDiv(y, scale);
                    for (int x = Math.max(0, lx0); x < Math.min(width, lx1); x++)
                    {
                        int gx = grid.x0 + Math.floorDiv(x, scale);
                        // A pixel lights only if its cell was reached by the flood fill and itself
                        // passes light, so blocking cells stay unlit even inside the radius.
                        if (!hops.containsKey(pack(gx, gz)) || !passes(gx, gz)) continue;

                        float nearest = Float.MAX_VALUE;
                        for (int i = 0; i < centers.length; i += 2)
                        {
                            // The +0.5 measures from the pixel's centre; with several lamp cells
                            // the nearest one counts.
                            float ddx = x + 0.5f - centers[i], ddz = y + 0.5f - centers[i + 1];
                            nearest = Math.min(nearest, ddx * ddx + ddz * ddz);
                        }
                        // Distance over radius gives the band: at scale 8 and level 1, a pixel 12
                        // pixels away gives 0.625 and alpha 32.
                        int value = poolAlpha((float) Math.sqrt(nearest) / radius, strength);
                        int i = y * width + x;
                        // Brightest source leads.
                        if (value > (alpha[i] & 0xff))
                        {
                            // Strictly greater keeps the earlier lamp's tint on a tie.
                            alpha[i] = (byte) value;
                            tint[i] = lamp.tint();
                        }
                    }
                }
            }
            // Blending happens once per pixel after all lamps, so overlapping pools never stack
            // past the strongest one.
            for (int i = 0; i < alpha.length; i++)
            {
                int value = alpha[i] & 0xff;
                // blend leaves undrawn pixels transparent.
                if (value != 0) blend(i % width, i / width, tint[i], value);
            }
        }

        void darkenByLight()
        {
            for (int gz = grid.z0; gz < grid.z0 + grid.rows; gz++)
                for (int gx = grid.x0; gx < grid.x0 + grid.cols; gx++)
                {
                    // From 30% brightness at light 0 to full at light 15.
                    float factor = 0.3f + 0.7f * grid.light(gx, gz) / 15f;
                    // Light 15 gives a factor of 1.0 and is skipped. Light 7 gives 0.3 + 0.7 × 7 /
                    // 15, about 0.63, applied to every drawn pixel of the cell.
                    if (factor >= 0.999f) continue;
                    int x = ox(gx), y = oy(gz);
                    for (int j = 0; j < scale; j++)
                        for (int i = 0; i < scale; i++)
                        {
                            // Cells map to whole pixel squares inside the canvas, so this index
                            // needs no bounds check.
                            int idx = (y + j) * width + x + i;
                            if ((pixels[idx] >>> 24) == 0) continue; // undrawn pixels stay transparent
                            pixels[idx] = 0xff000000 | dark(pixels[idx] & 0xffffff, factor);
                        }
                }
        }
    }

    /**
     * Only static members; the class is never instantiated.
     */
    private PlanPainter() {}
}
