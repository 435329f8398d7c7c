/*
 * Turns the geometry into clickable rectangles, either by reusing PlateGeometry rects directly or
 * by widening them to take in labels, margins and indicators. All rects are relative to the
 * plate's top-left, so callers must subtract geo.x and geo.y from screen coordinates before
 * testing.
 */
package com.alsator.gui.meter.plate;

import com.alsator.gui.meter.plate.PlateGeometry.Rect;

/**
 * Interactive regions, geometry only. Every rect is derived from
 * {@link PlateGeometry}, the same source the renderer reads.
 */
public final class PlateHotspots {

    private final PlateGeometry geo;

    public PlateHotspots(PlateGeometry geo) {
        this.geo = geo;
    }

    /** Tile key {@code i}. */
    public Rect key(int i) { return geo.keys[i]; }

    /** The whole three-key column as one zone. */
    public Rect keys() {
        // Spans from the top of the first key to the bottom of the last, gaps included; 54 px tall
        // with keys at 81..135.
        Rect top = geo.keys[0];
        Rect bottom = geo.keys[geo.keys.length - 1];
        return new Rect(top.x(), top.y(), top.w(), bottom.bottom() - top.y());
    }

    /** The stud with a 2 px margin on every side. */
    public Rect stud() {
        Rect s = geo.stud;
        // Each side grows by 2 px, so a 16 px stud becomes a 20 px zone.
        return new Rect(s.x() - 2, s.y() - 2, s.w() + 4, s.h() + 4);
    }

    /** Legend + value slot of one readout. */
    public static Rect line(PlateGeometry.Line l) {
        Rect w = l.window();
        // Covers legend and slot together; for PEAK at w = 352 that is x 49..170, 121 px wide.
        return new Rect(l.legendX(), w.y(), w.right() - l.legendX(), w.h());
    }

    public Rect peak() { return line(geo.peak); }
    public Rect carried() { return line(geo.carried); }

    public Rect comparator() { return line(geo.comparator); }
    public Rect load() { return line(geo.load); }

    /** The rate card. */
    public Rect rate() { return geo.rate; }

    /** The trace strip's glass, inset 2 px. */
    public Rect trace() { return geo.trace.glass(); }

    /** The left fitting together with its indicator. */
    public Rect terminal() {
        // Starts one pixel above the indicator (lineY − 12) and one pixel left of the terminal,
        // taking in both.
        return new Rect(geo.terminal.x() - 1, geo.jewelIn.y() - 1, 24, 26);
    }

    /** The right fitting together with its indicator. */
    public Rect gland() {
        // Anchored on the indicator, which sits left of the gland, and 26 px wide so it reaches
        // past the gland's right edge.
        return new Rect(geo.jewelOut.x() - 1, geo.jewelOut.y() - 1, 26, 26);
    }

    /** Header areas: left and right halves below the title. */
    public Rect supply() { return new Rect(6, 18, geo.w / 2 - 6, 16); }
    /**
     * Starts at the integer midpoint, so with an odd w the two halves differ by one pixel.
     */
    public Rect loadName() { return new Rect(geo.w / 2, 18, geo.w / 2 - 6, 16); }
    /** Top-right corner of the plate. */
    public Rect stamp() { return new Rect(geo.w - 110, 6, 104, 11); }
}
