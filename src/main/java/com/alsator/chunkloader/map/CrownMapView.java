/*
 * A board's map view that converts between block coordinates and panel pixels at one of four zoom
 * steps. It keeps the view inside a 64-chunk window around the own region. resize, centre, pan and
 * zoomAbout each move the shared origin and then call clamp, which keeps it inside the window and
 * snaps it to a pixel boundary. The pixel and block mappings read that origin and scale, so
 * painting and hit-testing agree. The static line, rectangle and path helpers turn pointer
 * gestures into lists of packed chunk coordinates.
 */
package com.alsator.chunkloader.map;

import com.alsator.chunkloader.core.CrownRegion;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A board's window onto the chunk grid: which blocks it shows, at what scale, and the mapping
 * between blocks and screen pixels. Pure geometry over plain numbers.
 *
 * <p>Four zoom steps, and no others: {@link #ZOOMS}.
 *
 * <p>The offered window is the own region plus {@link #SURROUND} chunks of map on every side:
 * 64 chunks, 1024 blocks, per axis.
 */
public final class CrownMapView {

    /** Zoom steps; the scale is zoom / 16 pixels per block. */
    public static final int[] ZOOMS = {8, 16, 32, 64};

    /** The opening zoom. */
    public static final int OPEN_ZOOM = 16;

    /** Chunks of surround around the own region, on every side. */
    public static final int SURROUND = 16;

    /** The whole offered window in chunks: the own region plus the surround on either side, per axis. */
    public static final int WINDOW = 64;

    /**
     * Region coordinates of the board's own region. A region is 32 chunks per axis in regionRect
     * and in the window bounds.
     */
    private final int regionX;
    private final int regionZ;
    /**
     * Panel size in pixels. resize keeps both at 1 or more.
     */
    private int width, height;
    private int zoom = OPEN_ZOOM;
    /**
     * Block coordinates shown at pixel 0. They may be fractional, but clamp always leaves them on
     * a whole-pixel boundary.
     */
    private double originX, originZ;

    /** Centres the own region. */
    public CrownMapView(int regionX, int regionZ, int pixelWidth, int pixelHeight) {
        this.regionX = regionX;
        this.regionZ = regionZ;
        // resize runs first so that centre sees the real size. On this first call the width,
        // height and origin are still zero, so the centre that resize keeps means nothing, and
        // centre then overwrites it.
        resize(pixelWidth, pixelHeight);
        centre();
    }

    /** The panel changed size. The block under the centre stays under it. */
    public void resize(int pixelWidth, int pixelHeight) {
        // The centre is taken from the old size before the fields change; computing it afterwards
        // would drift the view on every resize.
        double centreX = originX + width / 2.0 / scale();
        double centreZ = originZ + height / 2.0 / scale();
        this.width = Math.max(1, pixelWidth);
        this.height = Math.max(1, pixelHeight);
        originX = centreX - width / 2.0 / scale();
        originZ = centreZ - height / 2.0 / scale();
        clamp();
    }

    /** Puts the own region's centre in the centre of the panel. */
    public void centre() {
        double scale = scale();
        // 256 is half the 512-block width of a 32-chunk region. Half the visible span in whole
        // blocks is subtracted, so at scale 1 and width 801 the origin is the region's first block
        // plus 256 minus 400.
        originX = CrownRegion.firstBlock(regionX)
                + 256 - Math.floor((int) (width / scale) / 2.0);
        originZ = CrownRegion.firstBlock(regionZ)
                + 256 - Math.floor((int) (height / scale) / 2.0);
        clamp();
    }

    public int width() { return width; }

    public int height() { return height; }

    public int zoom() { return zoom; }

    public double scale() { return zoom / 16.0; }

    /** The left and top edges, in blocks. */
    public double originX() { return originX; }

    public double originZ() { return originZ; }

    /** Block to pixel: where a block coordinate falls on the panel. Floored. */
    public int pixelX(double blockX) {
        // The tiny epsilon lifts products that floating error leaves a hair below a whole number,
        // so a block edge does not paint one pixel early.
        return (int) Math.floor((blockX - originX) * scale() + 1.0e-6);
    }

    public int pixelZ(double blockZ) {
        return (int) Math.floor((blockZ - originZ) * scale() + 1.0e-6);
    }

    /** Where a chunk sits. */
    public int chunkPixelX(int chunkX) {
        return pixelX(16.0 * chunkX);
    }

    public int chunkPixelZ(int chunkZ) {
        return pixelZ(16.0 * chunkZ);
    }

    /** Pixel to block: which block a pixel shows. The inverse of the mapping it paints with. */
    public int blockAtX(double pixelX) {
        // Same nudge as pixelX, which keeps blockAtX consistent with where pixelX painted the
        // block.
        return (int) Math.floor(originX + pixelX / scale() + 1.0e-9);
    }

    public int blockAtZ(double pixelZ) {
        return (int) Math.floor(originZ + pixelZ / scale() + 1.0e-9);
    }

    /** The chunk under a pixel, packed. */
    public long chunkAt(double pixelX, double pixelZ) {
        // floorDiv sends negative blocks to the lower chunk: block -1 lands in chunk -1, where
        // plain division would give 0.
        return CrownRegion.pack(Math.floorDiv(blockAtX(pixelX), 16), Math.floorDiv(blockAtZ(pixelZ), 16));
    }

    /** The own region's rectangle, left, top, right, bottom, in pixels. */
    public int[] regionRect() {
        // Right and bottom are the first pixel past the region, taken from the next region's first
        // chunk.
        int left = chunkPixelX(regionX * 32);
        int top = chunkPixelZ(regionZ * 32);
        int right = chunkPixelX((regionX + 1) * 32);
        int bottom = chunkPixelZ((regionZ + 1) * 32);
        return new int[]{left, top, right, bottom};
    }

    /** First chunk of the offered window. */
    public int windowChunkX() { return regionX * 32 - SURROUND; }

    public int windowChunkZ() { return regionZ * 32 - SURROUND; }

    /** True when a chunk lies inside what the window offers. */
    public boolean inWindow(int chunkX, int chunkZ) {
        int firstX = windowChunkX();
        int firstZ = windowChunkZ();
        // Half-open on each axis: 16 chunks of surround, 32 of region, 16 of surround.
        return chunkX >= firstX && chunkX < firstX + WINDOW && chunkZ >= firstZ && chunkZ < firstZ + WINDOW;
    }

    /** Pans by pixel deltas. Clamped against the window, so an edge stops the drag where the
     *  board's offering stops. */
    public void pan(double pixelDx, double pixelDz) {
        // Subtracting makes the map follow the pointer: a drag to the right moves the origin left.
        originX -= pixelDx / scale();
        originZ -= pixelDz / scale();
        clamp();
    }

    /** Zooms by the given number of steps, keeping the block under the cursor under the cursor,
     *  and reports whether the scale actually moved (it cannot past either end). */
    public boolean zoomAbout(double pixelX, double pixelZ, int steps) {
        // zoom is only ever set from ZOOMS, so a match always exists. For example, from 16 (index
        // 1), steps +3 clamps to index 3, which is 64.
        int index = 0;
        for (int i = 0; i < ZOOMS.length; i++) {
            if (ZOOMS[i] == zoom) index = i;
        }
        int next = ZOOMS[Math.max(0, Math.min(ZOOMS.length - 1, index + steps))];
        if (next == zoom) return false;
        // These are the block coordinates under the cursor at the old scale. They are restored
        // under the same pixel at the new scale.
        double anchorX = originX + pixelX / scale();
        double anchorZ = originZ + pixelZ / scale();
        zoom = next;
        originX = anchorX - pixelX / scale();
        originZ = anchorZ - pixelZ / scale();
        // Near an edge, the clamp can shift the view so the anchored block moves off the cursor.
        clamp();
        return true;
    }

    /**
     * No panning past the window's edge. When the panel is at least as large as the offering the
     * window is centred rather than pinned to a corner.
     *
     * <p>Every origin is rounded to the pixel boundary it lands on.
     */
    private void clamp() {
        double scale = scale();
        // The span is the visible width or height in blocks, so a higher zoom gives a smaller
        // span.
        originX = clampAxis(originX, windowChunkX() * 16.0, width / scale, scale);
        originZ = clampAxis(originZ, windowChunkZ() * 16.0, height / scale, scale);
    }

    private static double clampAxis(double origin, double minOrigin, double span, double scale) {
        double max = minOrigin + WINDOW * 16.0;
        // With scale 1 and width 1600, the 1600-block span exceeds 1024, so the origin is the
        // window start minus 288. At scale 2 and width 800, the span is 400 and the origin is held
        // between the window start and 624 blocks past it.
        double raw = span >= WINDOW * 16.0
                ? minOrigin - (span - WINDOW * 16.0) / 2.0
                : Math.max(minOrigin, Math.min(max - span, origin));
        return quantise(raw, scale);
    }

    /** Snaps an origin onto a pixel boundary. */
    static double quantise(double coordinate, double scale) {
        // Example at scale 0.5: 101 becomes round(50.5) = 51, then 102.
        return Math.round(coordinate * scale) / scale;
    }

    // ---- chunk runs --------------------------------------------------------------------------

    /**
     * A line of chunks from one to another, by the Bresenham walk.
     */
    public static List<Long> line(int x0, int z0, int x1, int z1) {
        List<Long> cells = new ArrayList<>();
        int dx = Math.abs(x1 - x0);
        // dz is kept negative so one error term covers every octant. Trace (0,0) to (3,1): it
        // yields (0,0), (1,0), (2,1), (3,1), with both endpoints included.
        int dz = -Math.abs(z1 - z0);
        int stepX = x0 < x1 ? 1 : -1;
        int stepZ = z0 < z1 ? 1 : -1;
        int error = dx + dz;
        int x = x0;
        int z = z0;
        for (;;) {
            cells.add(CrownRegion.pack(x, z));
            if (x == x1 && z == z1) break;
            int doubled = 2 * error;
            // Both tests can pass in one pass, giving a diagonal step.
            if (doubled >= dz) {
                error += dz;
                x += stepX;
            }
            if (doubled <= dx) {
                error += dx;
                z += stepZ;
            }
        }
        return cells;
    }

    /**
     * Chunks inside the rectangle between two opposite corners, corners included.
     */
    public static List<Long> rectangle(int x0, int z0, int x1, int z1) {
        List<Long> cells = new ArrayList<>();
        int stepX = x0 <= x1 ? 1 : -1;
        int stepZ = z0 <= z1 ? 1 : -1;
        // Row by row from the (x0, z0) corner, both ends inclusive. Equal corners give exactly one
        // chunk.
        for (int z = z0; ; z += stepZ) {
            for (int x = x0; ; x += stepX) {
                cells.add(CrownRegion.pack(x, z));
                if (x == x1) break;
            }
            if (z == z1) break;
        }
        return cells;
    }

    /**
     * Waypoints joined into one connected stroke, each leg by every chunk it crosses.
     */
    public static List<Long> path(List<Long> waypoints) {
        // A LinkedHashSet drops the endpoint each leg shares with the previous one, and any chunks
        // revisited, while keeping first-seen order. An empty waypoint list yields an empty list.
        Set<Long> seen = new LinkedHashSet<>();
        Long previous = null;
        for (Long waypoint : waypoints) {
            if (previous == null) {
                seen.add(waypoint);
            } else {
                seen.addAll(line(CrownRegion.x(previous), CrownRegion.z(previous), CrownRegion.x(waypoint), CrownRegion.z(waypoint)));
            }
            previous = waypoint;
        }
        return new ArrayList<>(seen);
    }
}
