/*
 * Chooses an encoded name for a group of damaged cells by checking, in turn, the broken-away kind,
 * markers covering the cells' mean position, guns then propellers holding any cell, a lift-block
 * majority, and finally the mean position's thirds and level in the ship frame. All inputs are
 * fixed at construction; name reads cells through PackedPos and the frame's fore and stbd offsets,
 * and returns a string built by PlaceName. Ground places use the same thirds but are encoded in
 * compass form.
 */
package com.alsator.battle.core;

import java.util.List;
import java.util.function.IntPredicate;

/**
 * Names what a place <em>is</em> -- the part of the ship it covers.
 *
 * <p>Precedence: a named marker covering the place's centre, then a gun or propeller holding any
 * of its cells, then (on a ship) a lift envelope, and otherwise where the place sits relative to the
 * ship's frame, in thirds and levels.
 */
public final class PlaceNamer implements Places.Namer {

    /** A numbered part made of cells: a gun or a propeller. */
    public record Part(int number, int[] cells) {
        /**
         * A linear scan, so name's gun and propeller checks cost parts times cells times part
         * size.
         */
        boolean holds(int packed) {
            for (int c : cells) if (c == packed) return true;
            return false;
        }
    }

    /** A named point, covering a cube around a block. */
    public record Marker(String name, int dx, int dy, int dz, int cover) {
        /**
         * Each axis is compared against the marker block with half a block of slack, so cover 0
         * accepts a mean position within 0.5 of the block, cover 1 within 1.5.
         */
        boolean covers(double x, double y, double z) {
            return Math.abs(x - dx)     <= cover + 0.5
                && Math.abs(y - dy)     <= cover + 0.5
                && Math.abs(z - dz)     <= cover + 0.5;
        }
    }

    private final boolean ground;
    private final ShipFrame frame;
    private final int foreFrom, foreTo, sideFrom, sideTo, deckDy;
    private final List<Marker> markers;
    private final List<Part> guns, propellers;
    private final IntPredicate lighterThanAir;

    /**
     * The lists and the predicate are kept as passed, not copied.
     */
    public PlaceNamer(boolean ground, ShipFrame frame,
                      int foreFrom, int foreTo, int sideFrom, int sideTo, int deckDy,
                      List<Marker> markers, List<Part> guns, List<Part> propellers,
                      IntPredicate lighterThanAir) {
        this.ground = ground;
        this.frame = frame;
        this.foreFrom = foreFrom;
        this.foreTo = foreTo;
        this.sideFrom = sideFrom;
        this.sideTo = sideTo;
        this.deckDy = deckDy;
        this.markers = markers;
        this.guns = guns;
        this.propellers = propellers;
        this.lighterThanAir = lighterThanAir;
    }

    @Override
    public String name(int[] cells, byte kind) {
        if (kind == Places.KIND_BROKE_AWAY) return PlaceName.brokeAway();
        // An empty cell list skips every check and names the ship's middle third, centre side and
        // main level.
        if (cells.length == 0) return PlaceName.ship(PlaceName.FORE_MID, PlaceName.SIDE_CENTRE, PlaceName.LEVEL_MAIN);

        double cx = 0, cy = 0, cz = 0;
        int aloft = 0;
        for (int c : cells) {
            cx += PackedPos.dx(c); cy += PackedPos.dy(c); cz += PackedPos.dz(c);
            if (lighterThanAir.test(c)) aloft++;
        }
        // Dividing by the length is safe here because the empty case returned above.
        cx /= cells.length; cy /= cells.length; cz /= cells.length;

        // A named marker is the clearest reference a crew has.
        for (Marker m : markers) {
            // Markers are tried in list order, and the first covering one with a non-blank name
            // wins.
            if (m.covers(cx, cy, cz) && m.name() != null && !m.name().isBlank()) {
                return PlaceName.marker(m.name());
            }
        }
        // Then the whole part a cell belongs to.
        for (Part g : guns) for (int c : cells) if (g.holds(c)) return PlaceName.gun(g.number());
        for (Part p : propellers) for (int c : cells) if (p.holds(c)) return PlaceName.propeller(p.number());

        // This fore third is used only for the envelope name below; geometry computes its own.
        int fore = third(frame.fore((int) Math.round(cx), (int) Math.round(cz)),
                foreFrom, foreTo);

        // On a ship, a place at least half made of lift blocks is named as an envelope.
        if (!ground && aloft * 2 >= cells.length) return PlaceName.envelope(fore);

        // The height stays unrounded, so level compares the exact mean against the deck bounds.
        return geometry((int) Math.round(cx), cy, (int) Math.round(cz));
    }

    /** The fallback: where a cell sits in the ship's frame, in thirds and levels. */
    public String geometry(int packed) {
        return geometry(PackedPos.dx(packed), PackedPos.dy(packed), PackedPos.dz(packed));
    }

    private String geometry(int dx, double dy, int dz) {
        int fore = third(frame.fore(dx, dz), foreFrom, foreTo);
        int side = third(frame.stbd(dx, dz), sideFrom, sideTo);
        int level = level(dy);

        // The stbd third is passed as the first compass number and the fore third as the second.
        if (ground) return PlaceName.compass(side, fore, level);
        return PlaceName.ship(fore, side, level);
    }

    /** Which third of a line the offset sits in: 0 = from, 1 = middle, 2 = to. */
    static int third(int offset, int from, int to) {
        // The +0.5 measures from the cell's middle: with from 0 and to 8 (length 9), offset 2
        // gives 0.28 and the first third, 3 gives 0.39 and the middle, 6 gives 0.72 and the last.
        // Offsets before from or past to fall into the first or last third.
        int length = to - from + 1;
        // An inverted range makes length zero or negative, so it is treated as the middle.
        if (length <= 0) return PlaceName.FORE_MID;
        double along = (offset - from + 0.5) / length;
        if (along < 1.0 / 3) return PlaceName.FORE_STERN;
        if (along < 2.0 / 3) return PlaceName.FORE_MID;
        return PlaceName.FORE_BOW;
    }

    private int level(double y) {
        // With deckDy 10, a mean height below 9 is below, 9 up to but not including 13 is main,
        // and 13 or more is upper.
        if (y < deckDy - 1) return PlaceName.LEVEL_BELOW;
        if (y >= deckDy + 3) return PlaceName.LEVEL_UPPER;
        return PlaceName.LEVEL_MAIN;
    }
}
