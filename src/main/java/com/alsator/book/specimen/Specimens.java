/*
 * Maps a specimen id to its anatomy by checking fixed ids first, then the plate families, then
 * block figures. The power meter's parts are built from hotspot rectangles of a given plate
 * geometry. ids lists the same sources in the same order as that lookup.
 */
package com.alsator.book.specimen;

import com.alsator.book.scene.BlockFigure;
import com.alsator.book.scene.BlockFigures;
import com.alsator.gui.meter.plate.PlateGeometry;
import com.alsator.gui.meter.plate.PlateHotspots;

import java.util.List;

/**
 * Resolves a section's {@code specimen} id to the {@link SpecimenAnatomy}
 * that describes its face, or nothing for an unknown id.
 *
 * <p>The power meter's regions come from {@link PlateHotspots}, so the
 * manual and the instrument agree about where each part is.</p>
 */
public final class Specimens {

    private Specimens() {}

    /**
     * The anatomy for a specimen id, or empty when no specimen has that id.
     */
    public static java.util.Optional<SpecimenAnatomy> anatomy(String id) {
        // Checks run in a fixed order and the first match wins, so an id claimed by more than one
        // source resolves to the earliest. An unmatched id falls through to the block figures and
        // may come back empty.
        if ("power_meter".equals(id)) return java.util.Optional.of(powerMeter());
        if (SheetDrawing.ID.equals(id)) return java.util.Optional.of(SheetDrawing.anatomy());

        if (BatteryPlates.isPlate(id)) return java.util.Optional.of(BatteryPlates.anatomy(id));
        if (RingPlates.isPlate(id)) return java.util.Optional.of(RingPlates.anatomy(id));
        if (PduPlates.isPlate(id)) return java.util.Optional.of(PduPlates.anatomy(id));

        // Otherwise a block figure with this id, if any.
        return BlockFigures.byId(id).map(BlockFigure::anatomy);
    }

    /** Every specimen id that has an anatomy. */
    public static List<String> ids() {
        // Returns a new, modifiable list on every call, in the same source order that anatomy
        // checks.
        List<String> ids = new java.util.ArrayList<>(List.of("power_meter", SheetDrawing.ID));
        ids.addAll(BatteryPlates.IDS);
        ids.addAll(RingPlates.IDS);
        ids.addAll(PduPlates.IDS);
        for (BlockFigure f : BlockFigures.all()) ids.add(f.id());
        return ids;
    }

    /** The power meter's anatomy at a 364 x 232 faceplate. */
    public static SpecimenAnatomy powerMeter() {
        // Uses a 364 by 232 geometry, so the anatomy's width and height are those values.
        return powerMeter(PlateGeometry.of(364, 232));
    }

    /**
     * The power meter's anatomy for any faceplate geometry, taken from the
     * {@link PlateHotspots} rectangles.
     */
    public static SpecimenAnatomy powerMeter(PlateGeometry geom) {
        // The part order below is the order of the anatomy's control list. The specimen's size
        // comes from geom, so any plate size works.
        var rects = new PlateHotspots(geom);
        List<SpecimenAnatomy.Hot> c = new java.util.ArrayList<>();
        c.add(hot("terminal", rects.terminal()));
        c.add(hot("keys", rects.keys()));
        c.add(hot("stud", rects.stud()));
        c.add(hot("peak", rects.peak()));
        c.add(hot("carried", rects.carried()));
        c.add(hot("rate", rects.rate()));
        c.add(hot("trace", rects.trace()));
        c.add(hot("gland", rects.gland()));
        c.add(hot("comparator", rects.comparator()));
        c.add(hot("load", rects.load()));
        return new SpecimenAnatomy("power_meter", geom.w, geom.h, c);
    }

    private static SpecimenAnatomy.Hot hot(String id, PlateGeometry.Rect r) {
        // The five-argument Hot anchors each part at the centre of its rectangle.
        return new SpecimenAnatomy.Hot(id, r.x(), r.y(), r.w(), r.h());
    }
}
