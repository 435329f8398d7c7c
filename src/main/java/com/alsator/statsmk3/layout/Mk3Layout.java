/*
 * Stores a StatsMK3 face as a grid size, an ordered tile list and the id of the preset it came
 * from. The editing calls (add, remove, place, reorder, duplicate) check bounds and collisions
 * against the list and clear presetId, so the id lasts only while the face is as a preset built
 * it. fitTo rescales to a new grid and normalise repairs loaded or generated data; both end in
 * dropOverlaps, which keeps earlier tiles over later ones. save and load carry everything in one
 * "Layout" compound, and load always ends in normalise.
 */
package com.alsator.statsmk3.layout;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * The StatsMK3 face: an ordered set of tiles on a fixed grid of cells. Every other piece of builder
 * code is a convenience over three operations on this class: ask whether a rectangle is free, place
 * it, take it.
 *
 * <p><b>Ordered by priority.</b> {@link #tiles()} order is priority order; when overlaps are
 * dropped, the earlier tile survives.
 *
 * <p>Stored on the block as one {@code Layout} CompoundTag holding the grid size, the preset (if the
 * current face came from one) and the tiles.
 */
public final class Mk3Layout {

    private static final int DEFAULT_COLS = 4;
    private static final int DEFAULT_ROWS = 4;

    private final List<Tile> tiles = new ArrayList<>();
    private int cols = DEFAULT_COLS;
    private int rows = DEFAULT_ROWS;
    /**
     * Empty means the face did not come from a preset or has been edited since. The field is
     * public, so it can also be set without setPreset.
     */
    public String presetId = "";

    public int cols() { return cols; }
    public int rows() { return rows; }

    /**
     * Returns the live list, not a copy; changes made through it bypass the bounds, collision and
     * presetId handling of the methods below.
     */
    public List<Tile> tiles() { return tiles; }
    public int size() { return tiles.size(); }
    public boolean isEmpty() { return tiles.isEmpty(); }

    public Tile get(int index) { return index >= 0 && index < tiles.size() ? tiles.get(index) : null; }
    public int indexOf(Tile tile) { return tiles.indexOf(tile); }

    /**
     * Forgets the preset as well as the tiles but keeps the grid size.
     */
    public void clear() { tiles.clear(); presetId = ""; }

    public Mk3Layout copy() {
        Mk3Layout c = new Mk3Layout();
        c.cols = cols;
        c.rows = rows;
        c.presetId = presetId;
        // Each tile is copied with Tile.copy, so moving the copy's tiles leaves this layout alone;
        // each tile copy holds the same YAxisRange object.
        for (Tile t : tiles) c.tiles.add(t.copy());
        return c;
    }

    // ---- Geometry ----

    /** Places a tile at its own recorded position, or returns null if it does not fit or is full. */
    public Tile add(Tile tile) {
        // Refuses a full layout, an off-grid rectangle or any overlap. An accepted tile is
        // appended, so it gets the lowest priority.
        if (tile == null || tiles.size() >= GridSpec.MAX_TILES || !fits(tile) || collides(tile, null)) return null;
        tiles.add(tile);
        presetId = "";
        return tile;
    }

    public boolean remove(Tile tile) {
        boolean removed = tiles.remove(tile);
        if (removed) presetId = "";
        return removed;
    }

    /** True if a {@code gw}×{@code gh} rectangle at ({@code gx},{@code gy}) is on the grid and free. */
    public boolean canPlace(int gx, int gy, int gw, int gh, Tile ignore) {
        // The probe goes through Tile's constructor, which raises widths and heights below one to
        // one, so asking about a 0-wide rectangle tests a 1-wide one.
        Tile probe = new Tile(gx, gy, gw, gh);
        return fits(probe) && !collides(probe, ignore);
    }

    /**
     * Moves (or resizes) a tile to the given position, keeping everything on it. Returns true if it
     * moved. A move that would collide or leave the grid is refused whole — there is no partial
     * placement and no auto-shove.
     */
    public boolean place(Tile tile, int gx, int gy, int gw, int gh) {
        if (tile == null || !canPlace(gx, gy, gw, gh, tile)) return false;
        // A no-op returns false and keeps presetId, comparing against the same max(1, …) sizes
        // that would be stored, so true always means something changed.
        if (tile.gx == gx && tile.gy == gy && tile.gw == Math.max(1, gw) && tile.gh == Math.max(1, gh)) return false;
        tile.gx = gx;
        tile.gy = gy;
        tile.gw = Math.max(1, gw);
        tile.gh = Math.max(1, gh);
        presetId = "";
        return true;
    }

    /** The tile covering a cell, or null. */
    public Tile tileAtCell(int gx, int gy) {
        // Scans in priority order and returns the first hit; while tiles do not overlap, at most
        // one can match.
        for (Tile t : tiles) if (t.containsCell(gx, gy)) return t;
        return null;
    }

    /**
     * A free rectangle with its top-left at ({@code gx},{@code gy}), grown first along the row and
     * then downward, up to {@code maxW}×{@code maxH}. Null if that cell is off the grid or taken.
     */
    public Tile freeTileAt(int gx, int gy, int maxW, int maxH) {
        if (gx < 0 || gy < 0 || gx >= cols || gy >= rows || tileAtCell(gx, gy) != null) return null;
        int w = 1;
        while (w < maxW && gx + w < cols && isColumnFree(gx + w, gy, 1)) w++;
        int h = 1;
        while (h < maxH && gy + h < rows && isRowFree(gx, gy + h, w)) h++;
        return new Tile(gx, gy, w, h);
    }

    private boolean isColumnFree(int gx, int gy, int h) {
        for (int y = gy; y < gy + h; y++) if (tileAtCell(gx, y) != null) return false;
        return true;
    }

    private boolean isRowFree(int gx, int gy, int w) {
        for (int x = gx; x < gx + w; x++) if (tileAtCell(x, gy) != null) return false;
        return true;
    }

    // ---- Priority ----

    /** Moves a tile to another position in the list, changing its priority. */
    public void reorder(int from, int to) {
        // Out-of-range or equal indices do nothing. After remove, index to refers to the shortened
        // list, so moving 0 to 2 in [A, B, C] gives [B, C, A].
        if (from < 0 || from >= tiles.size() || to < 0 || to >= tiles.size() || from == to) return;
        tiles.add(to, tiles.remove(from));
        presetId = "";
    }

    /**
     * Adds a copy of {@code of} with the same size, next to it if there is room, otherwise at the first
     * free position scanning the grid row by row. The copy goes to the end of the list.
     */
    public Tile duplicate(Tile of) {
        if (of == null || tiles.size() >= GridSpec.MAX_TILES) return null;
        int w = of.gw, h = of.gh;
        // Try to the right, below, to the left, above — then any free spot.
        int[][] anchors = {{of.right(), of.gy}, {of.gx, of.bottom()}, {of.gx - w, of.gy}, {of.gx, of.gy - h}};
        for (int[] a : anchors) if (canPlace(a[0], a[1], w, h, null)) return add(copyOf(of, a[0], a[1]));
        // A row-major scan from the top-left, so the topmost, then leftmost, free w×h spot wins;
        // null if none exists.
        for (int y = 0; y + h <= rows; y++)
            for (int x = 0; x + w <= cols; x++)
                if (canPlace(x, y, w, h, null)) return add(copyOf(of, x, y));
        return null;
    }

    private static Tile copyOf(Tile of, int gx, int gy) {
        // The copy keeps the channel, instrument, flags and Y axis of the original; only the
        // position changes.
        Tile t = of.copy();
        t.gx = gx;
        t.gy = gy;
        return t;
    }

    private boolean fits(Tile tile) {
        return tile.gx >= 0 && tile.gy >= 0 && tile.gw >= 1 && tile.gh >= 1
                && tile.right() <= cols && tile.bottom() <= rows;
    }

    private boolean collides(Tile tile, Tile ignore) {
        // Compares by identity, so place can test a tile's new rectangle without hitting its own
        // current position.
        for (Tile t : tiles) if (t != ignore && t.overlaps(tile)) return true;
        return false;
    }

    // ---- Resize ----

    /**
     * Rescales the layout to a new grid, preserving the face's shape: positions AND sizes scale by the
     * same proportion, so a tile that was the hero on 32×24 is still the hero on 12×8.
     *
     * <p>Edge-anchored rather than naive: a tile that touched the right edge still does, a tile that
     * touched the bottom still does. Tiles are then clamped and overlapping survivors are dropped
     * (keeping the earlier, i.e. higher-priority, one) — shrinking can make two tiles that were
     * distinct collide.
     *
     * @return false if the grid already had this size, true if the layout was rescaled.
     */
    public boolean fitTo(int newCols, int newRows) {
        newCols = Math.max(1, newCols);
        newRows = Math.max(1, newRows);
        if (newCols == cols && newRows == rows) return false;

        // Scaling 32×24 to 12×8 gives sx = 0.375 and sy ≈ 0.333. A 16×12 tile at (8, 6) maps to x
        // 3, y 2, right 9 and bottom 6, so it becomes 6×4.
        float sx = newCols / (float) cols;
        float sy = newRows / (float) rows;
        // The old size is kept because the edge anchoring below tests against the old grid after
        // cols and rows change.
        int oldCols = cols, oldRows = rows;
        cols = newCols;
        rows = newRows;

        for (Tile t : tiles) {
            int nx = Math.round(t.gx * sx);
            int ny = Math.round(t.gy * sy);
            // Anchor the trailing edge to the trailing edge.
            int right = t.right() >= oldCols ? newCols : Math.round(t.right() * sx);
            int bottom = t.bottom() >= oldRows ? newRows : Math.round(t.bottom() * sy);
            // Clamping keeps every tile at least 1×1 and inside the grid. Neighbours that round
            // onto the same cells then overlap, and dropOverlaps removes the later one.
            t.gx = clamp(nx, 0, newCols - 1);
            t.gy = clamp(ny, 0, newRows - 1);
            t.gw = clamp(right - t.gx, 1, newCols - t.gx);
            t.gh = clamp(bottom - t.gy, 1, newRows - t.gy);
        }
        dropOverlaps();
        return true;
    }

    /** How many tiles resizing to the given grid would remove. */
    public int tilesLostFitting(int newCols, int newRows) {
        // Works on a copy so this layout is untouched; the difference is what dropOverlaps removed
        // during the rescale.
        Mk3Layout probe = copy();
        probe.fitTo(newCols, newRows);
        return tiles.size() - probe.tiles.size();
    }

    /** Clamps and de-overlaps, for a layout just read from older or untrusted data. */
    public void normalise() {
        // The grid is clamped first because the tile clamps below read cols and rows.
        cols = clamp(cols, 1, GridSpec.MAX_COLS);
        rows = clamp(rows, 1, GridSpec.MAX_ROWS);
        for (Tile t : tiles) {
            t.gx = clamp(t.gx, 0, cols - 1);
            t.gy = clamp(t.gy, 0, rows - 1);
            t.gw = clamp(t.gw, 1, cols - t.gx);
            t.gh = clamp(t.gh, 1, rows - t.gy);
        }
        // Overlaps are dropped before trimming, so tiles removed for overlap do not count against
        // the cap.
        dropOverlaps();
        while (tiles.size() > GridSpec.MAX_TILES) tiles.remove(tiles.size() - 1);
    }

    private void dropOverlaps() {
        // Walks forwards and steps back after a removal, so every tile before index i has already
        // survived. Each tile is tested only against those survivors, so of any overlapping pair
        // checked, the earlier one stays.
        for (int i = 0; i < tiles.size(); i++)
            for (int j = 0; j < i; j++)
                if (tiles.get(i).overlaps(tiles.get(j))) { tiles.remove(i--); break; }
    }

    // ---- Persistence ----

    public void save(CompoundTag tag) {
        CompoundTag c = new CompoundTag();
        c.putByte("Cols", (byte) cols);
        c.putByte("Rows", (byte) rows);
        // The preset key is written only when set; load reads a missing key as empty.
        if (!presetId.isEmpty()) c.putString("Preset", presetId);
        ListTag list = new ListTag();
        for (Tile t : tiles) list.add(t.save());
        c.put("Tiles", list);
        tag.put("Layout", c);
    }

    public void load(CompoundTag tag) {
        // Without a Layout entry the current grid, tiles and preset are left as they are.
        if (!tag.contains("Layout")) return;
        CompoundTag c = tag.getCompound("Layout");
        // A missing Cols or Rows falls back to 4. Tiles past MAX_TILES in the list are never
        // parsed, and normalise then clamps anything out of range.
        cols = c.contains("Cols") ? c.getByte("Cols") : DEFAULT_COLS;
        rows = c.contains("Rows") ? c.getByte("Rows") : DEFAULT_ROWS;
        presetId = c.contains("Preset") ? c.getString("Preset") : "";
        tiles.clear();
        // Asking for compound elements yields an empty list when Tiles is absent or holds another
        // element type.
        ListTag list = c.getList("Tiles", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size() && i < GridSpec.MAX_TILES; i++) tiles.add(Tile.load(list.getCompound(i)));
        normalise();
    }

    private static int clamp(int v, int lo, int hi) { return v < lo ? lo : Math.min(v, hi); }

    // ---- For LayoutPresets only ----

    /** A layout on an empty grid of the given size. Presets fill it. */
    public static Mk3Layout onGrid(int cols, int rows) {
        // Sizes are clamped so generators never see an empty grid; presetId stays empty until
        // build calls setPreset.
        Mk3Layout l = new Mk3Layout();
        l.cols = clamp(cols, 1, GridSpec.MAX_COLS);
        l.rows = clamp(rows, 1, GridSpec.MAX_ROWS);
        return l;
    }

    void addRaw(Tile tile) {
        // Appends without bounds or overlap checks and without clearing presetId; once the layout
        // holds MAX_TILES, further tiles are dropped without notice.
        if (tile != null && tiles.size() < GridSpec.MAX_TILES) tiles.add(tile);
    }

    void setPreset(String id) { presetId = id == null ? "" : id; }
}
