/*
 * Maps block cells to pixels inside a square box: a cell's near edge sits at cell*scale - origin,
 * and pixels map back by floored division through the same origin. fit picks a scale from SCALES
 * for a footprint, plus an origin that puts the centre plus pad at the box middle. panToKeep runs
 * fit twice to find pads that hold a screen point still across a zoom change. Instances are
 * immutable, so a new fit is needed whenever footprint, zoom or pads change.
 */
package com.alsator.home;

/**
 * The projection between map pixels and block cells for a square box of
 * the floor map.
 */
public final class MapFit {

    /** Pixels per block. */
    public static final int[] SCALES = {2, 3, 4, 5, 6, 7, 8, 10, 12, 16};

    /** Cells added on each side of the footprint when fitting. */
    public static final int MARGIN = 2;

    /** Scales up to this one stay candidates even when the span does
     *  not fit the box. */
    public static final int MIN_FIT_SCALE = 4;

    /** Smallest span, in cells, the fit targets. */
    public static final int MIN_SPAN = 12;

    /** Largest span, in cells, the fit targets. */
    public static final int MAX_SPAN = 96;

    private final int box;
    private final int scale;
    private final int originX;
    private final int originZ;

    private MapFit(int box, int scale, int originX, int originZ) {
        this.box = box;
        this.scale = scale;
        this.originX = originX;
        this.originZ = originZ;
    }

    /** The fit with the bounding box's centre as anchor. */
    public static MapFit fit(int box, int minX, int minZ, int maxX, int maxZ,
                             int zoomBias, int padX, int padZ) {
        // Integer division truncates toward zero, so the anchor for -3..0 is -1.
        return fit(box, minX, minZ, maxX, maxZ, (minX + maxX) / 2, (minZ + maxZ) / 2,
                zoomBias, padX, padZ);
    }

    /** Picks the largest scale whose span fits the box (at least up to
     *  {@link #MIN_FIT_SCALE}); when the chosen scale still overflows,
     *  the view centres on the anchor instead of the bounding box.
     *  {@code zoomBias} steps along {@link #SCALES}, the pads shift the
     *  view by cells. */
    public static MapFit fit(int box, int minX, int minZ, int maxX, int maxZ,
                             int anchorX, int anchorZ, int zoomBias, int padX, int padZ) {
        int cxx = minX + maxX, czz = minZ + maxZ;  // 2*centre, kept integral
        // Larger side plus one plus both margins, clamped to 12..96; max - min = 19 gives 24.
        int bx = Math.max(MIN_SPAN, Math.min(MAX_SPAN,
                Math.max(maxX - minX, maxZ - minZ) + 1 + 2 * MARGIN));
        int bi = 0;
        for (int i = 0; i < SCALES.length; i++) {
            // Keeps the last qualifying index, and SCALES ascends, so this is the largest scale
            // that fits; 2, 3 and 4 always qualify. Example: box 128 with span 24 picks 5, since
            // 120 fits and 144 does not.
            if (SCALES[i] * bx <= box || SCALES[i] <= MIN_FIT_SCALE) bi = i;
        }
        // If even the pick overflows, as span 96 does at scale 4 in box 128, the view centres on
        // the anchor.
        if (SCALES[bi] * bx > box) { cxx = 2 * anchorX; czz = 2 * anchorZ; }
        // The bias is applied after the choice and clamped to the ends of SCALES.
        int s = SCALES[Math.max(0, Math.min(SCALES.length - 1, bi + zoomBias))];
        // top-left so that centre + pad lands on box/2
        int originX = (cxx + 2 * padX) * s / 2 + s / 2 - box / 2;
        // Example: centre 10 (cxx 20), scale 5, box 128 gives origin 50 + 2 - 64 = -12, so cell 10
        // spans pixels 62..66 around 64; the s/2 term aims at the cell's middle.
        int originZ = (czz + 2 * padZ) * s / 2 + s / 2 - box / 2;
        return new MapFit(box, s, originX, originZ);
    }

    /** The pads that keep the content under (screenX, screenZ) in place
     *  when the zoom bias changes from {@code fromZoom} to
     *  {@code toZoom}. */
    public static int[] panToKeep(int box, int minX, int minZ, int maxX, int maxZ,
                                  int centreX, int centreZ,
                                  int fromZoom, int toZoom, int padX, int padZ,
                                  int screenX, int screenZ) {
        var old = fit(box, minX, minZ, maxX, maxZ, centreX, centreZ,
                fromZoom, padX, padZ);
        // Records the cell under the point and how far across it the point sits, as a 0..1
        // fraction.
        int cellX = old.blockX(screenX), cellZ = old.blockZ(screenZ);
        float fracX = (float) (screenX - old.px(cellX)) / old.scale();
        float fracZ = (float) (screenZ - old.pz(cellZ)) / old.scale();
        var now = fit(box, minX, minZ, maxX, maxZ, centreX, centreZ, toZoom, padX, padZ);
        // Converts the new pixel drift of that same spot into whole cells, rounded, and adds it to
        // the pads.
        int panX = Math.round((now.px(cellX) + fracX * now.scale() - screenX) / now.scale());
        int panZ = Math.round((now.pz(cellZ) + fracZ * now.scale() - screenZ) / now.scale());
        return new int[] {padX + panX, padZ + panZ};
    }

    public int scale() { return scale; }
    public int box() { return box; }

    /** Pixel of a cell's near edge / floored cell of a pixel. */
    public int px(int cellX) { return cellX * scale - originX; }
    public int pz(int cellZ) { return cellZ * scale - originZ; }
    /**
     * floorDiv keeps negative pixels in the cell to the left; pixel -1 at scale 4 with origin 0 is
     * cell -1.
     */
    public int blockX(int screenX) { return Math.floorDiv(screenX + originX, scale); }
    public int blockZ(int screenZ) { return Math.floorDiv(screenZ + originZ, scale); }

    /** Whether the cell's square overlaps the box at all. */
    public boolean visible(int cellX, int cellZ) {
        int sx = px(cellX), sz = pz(cellZ);
        // A cell partly past an edge still counts.
        return sx + scale > 0 && sx < box && sz + scale > 0 && sz < box;
    }

    /** The cell span the box covers. */
    public int firstX() { return blockX(0); }
    public int lastX() { return blockX(box - 1); }
    public int firstZ() { return blockZ(0); }
    public int lastZ() { return blockZ(box - 1); }

    /** Clamp a screen coordinate inside the box by a margin. */
    public int clampInside(int p, int margin) {
        return Math.max(margin, Math.min(box - 1 - margin, p));
    }
}
