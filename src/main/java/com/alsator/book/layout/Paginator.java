/*
 * Cuts an ordered list of blocks into runs, each holding the blocks for one page body with their
 * top offsets and the band that introduces it. flow drives a private State that tracks the open
 * run and how much height it has used, and blocks are measured and split through Block with the
 * shared Ctx. Deferred blocks are placed in a second pass after all the others, with deferral
 * switched off so they cannot be put off again.
 */
package com.alsator.book.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** Flows blocks onto pages of a fixed body size. */
public final class Paginator {
    /**
     * One page's worth of placed blocks; bandKey and bandArgs are null on runs that continue after
     * a break.
     */
    public record Run(List<Page.Placed> blocks, String bandKey, Supplier<Object[]> bandArgs) {
        public Run(List<Page.Placed> blocks, String bandKey) {
            this(blocks, bandKey, null);
        }
    }

    private Paginator() {}

    /** Flows the blocks without spread handling. */
    public static List<Run> flow(Ctx ctx, List<Block> blocks, int bodyWidth, int bodyHeight) {
        return flow(ctx, blocks, bodyWidth, bodyHeight, false);
    }

    /**
     * Flows the blocks in order. A break block starts a new run while there are fewer runs than it
     * asks for; deferrable blocks that do not fit are placed after all others. With {@code spread},
     * a break that asks for it may be preceded by a notes page so that it lands on the other side of
     * a spread.
     */
    public static List<Run> flow(Ctx ctx, List<Block> blocks, int bodyWidth, int bodyHeight, boolean spread) {
        State s = new State(ctx, bodyWidth, bodyHeight);
        List<Block> tail = new ArrayList<>();
        for (Block b : blocks) {
            if (b.isBreak()) {
                // breakBefore is compared with the number of runs already closed, so a break
                // asking for 3 starts a new run only while fewer than 3 exist.
                if (s.runs.size() < b.breakBefore()) {
                    s.breakTo(b.bandKey(), b.bandArgs(), spread && b.breaksToLeft());
                }
            } else {
                s.place(b, tail);
            }
        }
        for (Block b : tail) {
            // A null tail turns deferral off in this pass.
            s.place(b, null);
        }
        return s.close();
    }

    private static final class State {
        private final Ctx ctx;
        private final int width;
        private final int pageHeight;
        private final List<Run> runs = new ArrayList<>();
        private List<Page.Placed> cur = new ArrayList<>();
        private String band;
        private Supplier<Object[]> bandArgs;
        /**
         * Height already taken on the open run, gaps included.
         */
        private int used;

        State(Ctx ctx, int width, int pageHeight) {
            this.ctx = ctx;
            this.width = width;
            this.pageHeight = pageHeight;
        }

        void breakTo(String band, Supplier<Object[]> bandArgs, boolean leftAsWell) {
            // An empty open run is kept, so two breaks in a row do not leave a blank page.
            if (!cur.isEmpty()) {
                newSheet();
            }
            // An odd number of runs is made even by the notes run: after 3 runs the padding
            // becomes the fourth run, and the break's run lands at index 4.
            if (leftAsWell && ctx.geo.spread() && runs.size() % 2 == 1) {
                // pad with a notes page so the break starts on the expected side of the spread
                runs.add(new Run(
                        List.of(new Page.Placed(new ContentsBlocks.Notes(), 0)),
                        "create_stats.book.part.notes"));
            }
            // The band waits until the open run is closed and then belongs to that run only.
            this.band = band;
            this.bandArgs = bandArgs;
        }

        void newSheet() {
            runs.add(new Run(cur, band, bandArgs));
            cur = new ArrayList<>();
            // Resetting the band here means pages that continue the same part carry no band.
            band = null;
            bandArgs = null;
            used = 0;
        }

        void place(Block b, List<Block> tail) {
            int h = b.height(ctx, width);
            // Blocks measuring zero or less take no space and are dropped without a gap.
            if (h <= 0) {
                return;
            }
            // A block's gap applies only below another block, never at the top of a page.
            int gap = cur.isEmpty() ? 0 : b.gap();
            if (used + gap + h <= pageHeight) {
                cur.add(new Page.Placed(b, used + gap));
                used += gap + h;
            } else {
                // split is given the space left after the gap; null means the block cannot be
                // split to fit it.
                Block[] parts = b.split(ctx, width, pageHeight - used - gap);
                if (parts != null) {
                    cur.add(new Page.Placed(parts[0], used + gap));
                    used += gap + parts[0].height(ctx, width);
                    newSheet();
                    // The remainder goes through place again, so it may split repeatedly across
                    // later pages.
                    place(parts[1], tail);
                } else if (tail != null && b.deferrable()) {
                    tail.add(b);
                } else if (cur.isEmpty()) {
                    cur.add(new Page.Placed(b, 0));
                    used = h;
                } else {
                    // After newSheet the run is empty, so the retry fits, splits, defers or
                    // reaches the empty-page case.
                    newSheet();
                    place(b, tail);
                }
            }
        }

        List<Run> close() {
            // At least one run is always returned, so empty input yields one empty page.
            if (!cur.isEmpty() || runs.isEmpty()) {
                runs.add(new Run(cur, band, bandArgs));
            }
            return runs;
        }
    }
}
