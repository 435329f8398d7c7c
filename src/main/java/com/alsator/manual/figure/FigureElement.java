package com.alsator.manual.figure;

/** One element of a {@link FigureSheet} — pure data, no rendering machinery. */
public sealed interface FigureElement
        permits FigureElement.Node, FigureElement.Arrow, FigureElement.Chip, FigureElement.Note {

    /** How a {@link Node} draws its header: a solid top stripe or a faint tinted band. */
    enum Style { BLOCK, PANEL }

    /**
     * A labelled box. You author the footprint; the renderer lays it out.
     *
     * @param id       node id; an {@link Arrow} connects two nodes by it
     * @param nx       left edge as a fraction of the content width, 0..1 — a <b>floor</b>:
     *                 the renderer never starts the box left of this, but pushes it right
     *                 when the row is packed tight, which keeps every gap non-negative
     * @param ny       authored top edge, 0..1 — groups nodes into rows and orders the rows
     * @param nw       width as a fraction of the content width — the <b>intent</b>:
     *                 nodes get their share, clamped to fit the slot and to read as boxes
     * @param nh       authored height, 0..1 — weights the vertical slack
     * @param title    title (lang key)
     * @param subtitle subtitle (lang key), or {@code null}
     */
    record Node(String id, float nx, float ny, float nw, float nh,
                String title, String subtitle, int color, Style style)
            implements FigureElement {}

    /** A flow arrow between two nodes; animation phase is computed at render time. */
    record Arrow(String fromId, String toId, int color) implements FigureElement {}

    /** A keycap chip: a keybinding / setting name shown as a small keycap. */
    record Chip(float nx, float ny, String label, int color) implements FigureElement {}

    /** A free-floating caption line. */
    record Note(float nx, float ny, String text, int color, boolean centered)
            implements FigureElement {}
}
