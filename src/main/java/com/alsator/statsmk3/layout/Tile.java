/*
 * Holds one tile's rectangle in grid cells plus what it shows: channel, instrument, label and
 * value flags, and a per-tile Y axis range. Mk3Layout uses right, bottom, containsCell and
 * overlaps for every placement check. save and load turn a tile into a compact compound in which
 * values equal to the defaults are left out.
 */
package com.alsator.statsmk3.layout;

import com.alsator.statsmk3.YAxisRange;

import net.minecraft.nbt.CompoundTag;

/**
 * One placed region of a StatsMK3 face: a rectangle of grid cells, the channel it shows (or is ready
 * to show), the instrument that draws it and whether it shows its label and value.
 *
 * <p>Coordinates are cell indices on the layout's grid ({@code 0 .. cols-1}, {@code 0 .. rows-1}); the
 * grid itself belongs to the {@link Mk3Layout}.
 */
public final class Tile {

    /**
     * gx and gy are the top-left cell; right() and bottom() are exclusive, so a tile at x 2 with
     * width 3 covers columns 2, 3 and 4.
     */
    public int gx, gy;
    public int gw = 1, gh = 1;
    public String channelId = "";
    public String instrumentId = "";
    public boolean label = true;
    public boolean value;

    private YAxisRange yAxis = YAxisRange.auto();

    public Tile() {
    }

    public Tile(int gx, int gy, int gw, int gh) {
        this.gx = gx;
        this.gy = gy;
        // Sizes below one become one; positions are not checked here, as Mk3Layout does that.
        this.gw = Math.max(1, gw);
        this.gh = Math.max(1, gh);
    }

    public Tile copy() {
        Tile c = new Tile(gx, gy, gw, gh);
        c.channelId = channelId;
        c.instrumentId = instrumentId;
        c.label = label;
        c.value = value;
        c.yAxis = yAxis;
        return c;
    }

    // ---- Geometry ----

    public int right() { return gx + gw; }

    public int bottom() { return gy + gh; }

    public int cells() { return gw * gh; }

    public boolean containsCell(int cx, int cy) {
        return cx >= gx && cx < right() && cy >= gy && cy < bottom();
    }

    /** True if the two rectangles share at least one cell. Touching edges do not overlap. */
    public boolean overlaps(Tile other) {
        // The comparisons are half-open: tiles at x 0 width 2 and x 2 width 1 only touch, since
        // right() = 2 is not less than 2.
        return other != null && gx < other.right() && other.gx < right() && gy < other.bottom() && other.gy < bottom();
    }

    // ---- Binding ----

    public boolean isBound() { return channelId != null && !channelId.isEmpty(); }

    // ---- Per-tile Y axis ----

    public YAxisRange yAxis() { return yAxis; }

    public void setYAxis(YAxisRange range) { yAxis = range == null ? YAxisRange.auto() : range; }

    // ---- Persistence ----
    // Coordinates are bytes: the grid is never more than 32 cells a side.

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putByte("X", (byte) gx);
        t.putByte("Y", (byte) gy);
        t.putByte("W", (byte) gw);
        t.putByte("H", (byte) gh);
        // Optional keys are written only when they differ from what load assumes when a key is
        // missing. An unbound, labelled tile with no value and an auto axis stores just X, Y, W
        // and H.
        if (isBound()) t.putString("Ch", channelId);
        if (instrumentId != null && !instrumentId.isEmpty()) t.putString("In", instrumentId);
        if (!label) t.putBoolean("NoLbl", true);
        if (value) t.putBoolean("Val", true);
        if (yAxis.isFixed()) {
            t.putFloat("YMin", yAxis.min());
            t.putFloat("YMax", yAxis.max());
        }
        return t;
    }

    public static Tile load(CompoundTag t) {
        // Missing keys read as 0 or false, so absent W and H become 1 through the constructor.
        Tile tile = new Tile(t.getByte("X"), t.getByte("Y"), t.getByte("W"), t.getByte("H"));
        tile.channelId = t.contains("Ch") ? t.getString("Ch") : "";
        tile.instrumentId = t.contains("In") ? t.getString("In") : "";
        tile.label = !t.getBoolean("NoLbl");
        tile.value = t.getBoolean("Val");
        // Both bounds are needed; a lone YMin or YMax leaves the axis on auto.
        if (t.contains("YMin") && t.contains("YMax")) {
            tile.yAxis = YAxisRange.fixed(t.getFloat("YMin"), t.getFloat("YMax"));
        }
        return tile;
    }
}
