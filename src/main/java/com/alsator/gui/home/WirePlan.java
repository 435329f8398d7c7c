/*
 * Renders a wire graph as a flat plan through a WireStyle.Ink, mapping each graph x and z through
 * the two screen functions and using height only to pick node marks. Four passes run in a fixed
 * order, and that order sets the layering: a white casing along the path to the entry, every
 * segment in the height band, direction chevrons, then node marks on top. WireStyle chooses every
 * shape and colour, and the graph is only queried.
 */
package com.alsator.gui.home;

import java.util.List;
import java.util.function.IntUnaryOperator;

/**
 * Draws a wire graph: the path to the entry, every wire with its flow, chevrons along carried
 * runs, and a mark on each notable node.
 */
public final class WirePlan {

    /** Chevrons are placed on every third graph hop. */
    public static final int CHEVRON_EVERY = 3;

    private WirePlan() {}

    public static void draw(
            WireStyle.Ink ink,
            WireGraph graph,
            int bandLow,
            int bandHigh,
            int zoom,
            IntUnaryOperator toScreenX,
            IntUnaryOperator toScreenY,
            List<int[]> roofs) {
        // An empty graph draws nothing, not even the entry path.
        if (graph.isEmpty()) return;

        // The path to the entry goes behind everything else.
        if (roofs != null && !roofs.isEmpty()) {
            // Each point's index 0 maps to screen x and its index 2 maps to screen y.
            List<long[]> roof = graph.pathToEntry(roofs);
            for (int i = 0; i + 1 < roof.size(); i++) {
                long[] a = roof.get(i);
                long[] b = roof.get(i + 1);
                // A step that only changes height has no length on the plan.
                if (a[0] != b[0] || a[2] != b[2]) {
                    // The casing is the heaviest wire width plus two, so the path shows as a white
                    // border around any wire drawn over it.
                    WireStyle.segment(
                            ink,
                            toScreenX.applyAsInt((int) a[0]),
                            toScreenY.applyAsInt((int) a[2]),
                            toScreenX.applyAsInt((int) b[0]),
                            toScreenY.applyAsInt((int) b[2]),
                            WireStyle.casing(zoom),
                            WireStyle.CASING);
                }
            }
        }

        List<WireGraph.Segment> segments = graph.segments(bandLow, bandHigh);

        // Every wire; one that carries nothing is dotted.
        for (WireGraph.Segment s : segments) {
            int ax = toScreenX.applyAsInt(s.ax());
            int az = toScreenY.applyAsInt(s.az());
            int bx = toScreenX.applyAsInt(s.bx());
            int bz = toScreenY.applyAsInt(s.bz());
            if (s.flow() == 0) {
                WireStyle.dotted(ink, ax, az, bx, bz, WireStyle.COPPER);
                continue;
            }
            WireStyle.segment(ink, ax, az, bx, bz, WireStyle.width(s.flow(), zoom), WireStyle.colour(s.flow()));
        }

        // Chevrons after the wires, so they sit on top of them.
        for (WireGraph.Segment s : segments) {
            // Chevrons go only on segments with positive flow and a direction; zero, negative or
            // undirected segments stay plain.
            if (s.flow() <= 0 || s.towards() == 0) continue;
            // Hops are counted from the end the flow leaves.
            int hops = s.towards() > 0
                    ? graph.hops(s.ax(), s.y(), s.az())
                    : graph.hops(s.bx(), s.y(), s.bz());
            // With CHEVRON_EVERY at 3, a segment gets a chevron when the hop count at its leaving
            // end is 1, 4, 7 and so on, so hop 0 never does.
            if (hops % CHEVRON_EVERY != 1) continue;
            // Multiplying by towards reverses the a-to-b offset when the flow leaves from b, so
            // the arrow points the way the energy goes.
            int dx = (s.bx() - s.ax()) * s.towards();
            int dz = (s.bz() - s.az()) * s.towards();
            WireStyle.chevron(
                    ink,
                    (toScreenX.applyAsInt(s.ax()) + toScreenX.applyAsInt(s.bx())) / 2 + dx,
                    (toScreenY.applyAsInt(s.az()) + toScreenY.applyAsInt(s.bz())) / 2 + dz,
                    dx,
                    dz,
                    WireStyle.width(s.flow(), zoom),
                    WireStyle.COPPER_DARK);
        }

        // Nodes last: a junction sits over the wires that meet in it.
        for (WireGraph.Wire node : graph.band(bandLow, bandHigh)) {
            int sx = toScreenX.applyAsInt(node.x());
            int sz = toScreenY.applyAsInt(node.z());
            // Negative node flow counts as 0, which always gives the 2-pixel base width.
            int width = WireStyle.width(Math.max(0, node.flow()), zoom);
            // The checks run in priority order, so an entry where three wires meet is still drawn
            // as the entry, and a node that matches none of them gets no mark.
            if (graph.hops(node.x(), node.y(), node.z()) == 0) {
                WireStyle.entry(ink, sx, sz, width);
            } else if (graph.degree(node.x(), node.y(), node.z()) >= 3) {
                WireStyle.junction(ink, sx, sz, width);
            } else if (graph.climbs(node.x(), node.y(), node.z())) {
                WireStyle.riser(ink, sx, sz, width);
            } else if (graph.end(node.x(), node.y(), node.z())) {
                WireStyle.cap(ink, sx, sz, width);
            }
        }
    }
}
