/*
 * Drives one survey tick by tick. Each step takes the slice of SurveyShells' distance-sorted cells
 * that the wave front crossed, tests each cell through the Ground, and files the finds in the
 * VeinBook. Once the front passes a distance, the book closes the veins behind it, and those
 * closed veins update running totals of veins, blocks and nearest distance. Sections are fetched
 * lazily into a grid sized to the bowl, so each one is requested from the Ground at most once per
 * scan.
 */
package com.alsator.seismic;

import java.util.List;

/**
 * One survey, as a tick machine, with no Minecraft in it.
 *
 * <p>{@link #step} is one tick of the scan: every cell the wave reached this
 * tick is tested, and the veins it closed are reported together.</p>
 *
 * <p>The {@link Ground} says everything about a block — its kind, the section
 * holding it ({@code S}), and whether it is covered — so this file never
 * names a {@code BlockState}. Sections are cached so each is fetched once.</p>
 */
public final class ShellScan<S> {
    /** A section the ground did not supply, cached so it is asked once. */
    private static final Object SKIP = new Object();

    /** Answers the three questions a block test needs. */
    public interface Ground<S> {
        /** The section at section coords, or {@code null} when there is none. */
        S section(int x, int y, int z);

        /**
         * What the block at {@code (x, y, z)} is, or {@code -1} for nothing
         * here. {@code section} is what {@link #section} returned for these
         * coords.
         */
        int kindAt(S section, int x, int y, int z);

        /** Whether a find at this position is reported. */
        boolean covered(int x, int y, int z);
    }

    private final Ground<S> ground;
    private final int bx, by, bz;
    private final int radius;
    private final VeinBook book;
    private final Object[] sections;
    private final int sx0, sy0, sz0, nx, ny, nz;
    private int tick;
    private boolean done;
    private long checked;
    private int veins;
    private int blocks;
    private float nearest = Float.MAX_VALUE;

    public ShellScan(Ground<S> ground, int bx, int by, int bz, int maxRadius, VeinBook book) {
        this.ground = ground;
        this.bx = bx;
        this.by = by;
        this.bz = bz;
        // Clamps the radius to 1..MAX_RADIUS, because the cell table ends at the maximum reach.
        this.radius = Math.max(1, Math.min(SurveyShells.MAX_RADIUS, maxRadius));
        this.book = book;
        sx0 = (bx - radius) >> 4;
        sz0 = (bz - radius) >> 4;
        // The grid spans x and z from centre minus radius to centre plus radius, and y from below
        // the bowl's floor up to the layer just under the centre, since every cell has dy ≤ -1.
        // Shifting by 4 gives 16-block section coordinates and rounds down for negatives.
        sy0 = (by - radius - 1) >> 4;
        nx = ((bx + radius) >> 4) - sx0 + 1;
        nz = ((bz + radius) >> 4) - sz0 + 1;
        ny = ((by - 1) >> 4) - sy0 + 1;
        sections = new Object[nx * ny * nz];
    }

    /** The deepest the bowl reaches, whole blocks. */
    public int radius() {
        return radius;
    }

    /** How many ticks have been stepped. */
    public int tick() {
        return tick;
    }

    /** Whether a step has swept the whole bowl. */
    public boolean done() {
        return done;
    }

    /** Whether the vein book is full. */
    public boolean full() {
        return book.full();
    }

    public long checked() {
        return checked;
    }

    public int veins() {
        return veins;
    }

    public int blocks() {
        return blocks;
    }

    /** The nearest vein's distance, whole blocks, or {@code -1} before any. */
    public int nearest() {
        // Distances are tracked as floats and rounded only here, so 6.5 is reported as 7.
        return veins == 0 ? -1 : Math.round(nearest);
    }

    /** One tick of the wave: scan its shell, close what it carried. */
    public List<VeinBook.Vein> step() {
        if (done) {
            return List.of();
        }
        // Ticks are 1-based, so the first step covers cells out to 1.6 blocks.
        tick++;
        int from = SurveyShells.from(tick, radius);
        int to = SurveyShells.to(tick, radius);
        for (int i = from; i < to; i++) {
            int p = SurveyShells.packed(i);
            int x = bx + SurveyShells.dx(p);
            int y = by + SurveyShells.dy(p);
            int z = bz + SurveyShells.dz(p);
            S section = section(x, y, z);
            // Cells in a section the ground lacks are skipped and do not count toward checked.
            if (section == null) {
                continue;
            }
            checked++;
            int kind = ground.kindAt(section, x, y, z);
            if (kind < 0 || !ground.covered(x, y, z)) {
                continue;
            }
            // Only covered finds reach the book, each keyed by packed offset, table distance and
            // kind.
            book.add(p, SurveyShells.distance(i), kind);
        }
        double front = Math.min(radius, SeismicWave.frontAt(tick));
        // Closes veins up to the current front. Once the front reaches the radius, everything
        // still open is closed and the scan marks itself done; with radius 8 this happens at tick
        // 5, when the front hits 8.0.
        List<VeinBook.Vein> closed = front >= radius ? book.closeAll() : book.close(front);
        if (front >= radius) {
            done = true;
        }
        for (VeinBook.Vein v : closed) {
            veins++;
            blocks += v.count();
            nearest = Math.min(nearest, v.nearest());
        }
        return closed;
    }

    private S section(int x, int y, int z) {
        int ix = (x >> 4) - sx0, iy = (y >> 4) - sy0, iz = (z >> 4) - sz0;
        if (ix < 0 || iy < 0 || iz < 0 || ix >= nx || iy >= ny || iz >= nz) {
            return null;
        }
        // Flattens the grid index with x varying fastest, then z, then y.
        int slot = (iy * nz + iz) * nx + ix;
        Object s = sections[slot];
        if (s == null) {
            Object fetched = ground.section(x >> 4, y >> 4, z >> 4);
            // A missing section is stored as SKIP, so later lookups in it return null without
            // asking the ground again.
            s = fetched == null ? SKIP : fetched;
            sections[slot] = s;
        }
        return s == SKIP ? null : (S) s;
    }
}
