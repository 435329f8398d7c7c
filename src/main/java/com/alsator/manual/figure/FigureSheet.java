package com.alsator.manual.figure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A declarative diagram: typed elements positioned in normalized page coordinates, nothing more.
 * Every size, gap and margin is measured in pixels by {@link ManualFigureRenderer} — the only thing
 * an author encodes here is {@code (color, style, text)} plus two axes of intent:
 * <ul>
 *   <li><b>Rows.</b> Nodes and chips are ordered by {@code ny}, then {@code nx}. An item joins the
 *       current row when it is of the same kind and its {@code ny} sits within 0.10 of the row's
 *       topmost {@code ny}; otherwise it opens the next row.</li>
 *   <li><b>Footprint.</b> A node's authored {@code nx} is a <em>floor</em> for its left edge, never
 *       a target: it sits at {@code max(nx, right edge of the left neighbour + a pixel gap)}, so the
 *       gap is solved in pixels and is always non-negative. Its authored {@code nw} is the
 *       <em>intent</em>, widened for its text up to a third of the content width and never below a
 *       readable minimum. A row that still overflows first slides left as a rigid block, and only
 *       the overflow beyond that shrinks the boxes toward their minimum. Leftover vertical room
 *       goes to node bands in proportion to each band's tallest authored {@code nh} (chip bands stay
 *       packed).</li>
 * </ul>
 * Coordinates are fractions of the content area.
 */
public record FigureSheet(String title, List<FigureElement> elements) {

    public FigureSheet {
        // Copies the caller's list, so later changes to a builder or source list never reach a
        // built sheet, and the view stays read-only.
        elements = Collections.unmodifiableList(new ArrayList<>(elements));
    }

    /**
     * Starts an empty figure; elements keep insertion order, which only matters for notes, since
     * bands re-sort by position.
     */
    public static Builder builder(String title) {
        return new Builder(title);
    }

    /** Fluent assembly of a figure's declarative elements. */
    public static final class Builder {
        private final String title;
        /**
         * Every element lands here in call order; arrows may name ids added later, because they
         * resolve at render time.
         */
        private final List<FigureElement> elements = new ArrayList<>();

        private Builder(String title) {
            this.title = title;
        }

        /** A block node: solid coloured stripe along the top edge. */
        public Builder block(String id, float nx, float ny, float nw, float nh,
                             String title, String subtitle, int color) {
            elements.add(new FigureElement.Node(
                    id, nx, ny, nw, nh, title, subtitle, color, FigureElement.Style.BLOCK));
            return this;
        }

        /** A panel node: faint coloured header band. */
        public Builder panel(String id, float nx, float ny, float nw, float nh,
                             String title, String subtitle, int color) {
            elements.add(new FigureElement.Node(
                    id, nx, ny, nw, nh, title, subtitle, color, FigureElement.Style.PANEL));
            return this;
        }

        /** A flow arrow between two nodes, by id. */
        public Builder arrow(String fromId, String toId, int color) {
            elements.add(new FigureElement.Arrow(fromId, toId, color));
            return this;
        }

        /** A keycap chip — a keybinding / setting name shown on keycap stock. */
        public Builder chip(float nx, float ny, String label, int color) {
            elements.add(new FigureElement.Chip(nx, ny, label, color));
            return this;
        }

        /** A free-floating caption line (wraps if long); drawn below the last band. */
        public Builder note(float nx, float ny, String text, int color) {
            elements.add(new FigureElement.Note(nx, ny, text, color, false));
            return this;
        }

        /** A centred, free-floating caption line. */
        public Builder noteCenter(float nx, float ny, String text, int color) {
            elements.add(new FigureElement.Note(nx, ny, text, color, true));
            return this;
        }

        /**
         * Each build takes a fresh copy, so one builder can keep adding elements and build again
         * without disturbing earlier sheets.
         */
        public FigureSheet build() {
            return new FigureSheet(title, elements);
        }
    }
}
