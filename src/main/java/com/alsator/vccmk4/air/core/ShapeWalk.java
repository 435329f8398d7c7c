/*
 * Walks the 16-block sections that cover a box and calls a reader for each one, with its bounds
 * clipped to the box. A call stops once its charge reaches the budget, so one pass can spread over
 * many ticks. The position is kept between calls: y varies fastest, then z, then x.
 */
package com.alsator.vccmk4.air.core;

/**
 * A resumable, budgeted pass over a box, walking it section by section
 * (16³ cells) and spending against a per-call budget.
 *
 * Each section read is charged at least {@link #SKIP_COST}, so the walk
 * always advances even when sections report little or no cost.
 */
public final class ShapeWalk {
	/** Default budget per tick. */
	public static final int CELLS_PER_TICK = 32768;

	/** Minimum cost charged for one section. */
	public static final int SKIP_COST = 64;

	/** Cells per section. */
	static final int SECTION_CELLS = 16 * 16 * 16;

	private final int[] box;

	private final int sx0, sy0, sz0, sx1, sy1, sz1;
	private int sx, sy, sz;
	private boolean done;
	private int steps;

	/** @param box inclusive bounds {@code {x0, y0, z0, x1, y1, z1}} */
	public ShapeWalk(int[] box) {
		this.box = box.clone();
		// The shift by 4 floors, so negative coordinates land in the right section: x = −1 is in
		// section −1.
		sx0 = box[0] >> 4;
		sy0 = box[1] >> 4;
		sz0 = box[2] >> 4;
		sx1 = box[3] >> 4;
		sy1 = box[4] >> 4;
		sz1 = box[5] >> 4;
		sx = sx0;
		sy = sy0;
		sz = sz0;
		// An inverted box starts done, and step then never calls the reader.
		done = box[3] < box[0] || box[4] < box[1] || box[5] < box[2];
	}

	/**
	 * Read sections until their charge reaches {@code budget}. The section
	 * whose charge crosses the budget still finishes.
	 * @param sections reads one section clipped to the box and returns its cost
	 * @return whether the walk is done
	 */
	public boolean step(int budget, Sections sections) {
		if (done) return true;
		steps++;
		long charge = 0;

		// A budget of zero or less reads nothing, though the call still counts in steps.
		while (!done && charge < budget) {
			// Example: with the default budget, full sections costing 4096 give 8 reads per call,
			// while empty ones charged 64 give 512.
			charge += Math.max(
					SKIP_COST,
					sections.read(
							sx,
							sy,
							sz,
							Math.max(box[0], sx << 4),
							Math.max(box[1], sy << 4),
							Math.max(box[2], sz << 4),
							Math.min(box[3], (sx << 4) + 15),
							Math.min(box[4], (sy << 4) + 15),
							Math.min(box[5], (sz << 4) + 15)));
			advance();
		}
		return done;
	}

	/** Reads one section, given its section coordinates and inclusive cell bounds. Returns the cost. */
	@FunctionalInterface
	public interface Sections {
		int read(int scx, int scy, int scz, int x0, int y0, int z0, int x1, int y1, int z1);
	}

	public boolean done() {
		return done;
	}

	public int steps() {
		return steps;
	}

	public long sections() {
		return (long) (sx1 - sx0 + 1) * (sy1 - sy0 + 1) * (sz1 - sz0 + 1);
	}

	private void advance() {
		if (++sy <= sy1) return;
		sy = sy0;
		if (++sz <= sz1) return;
		sz = sz0;
		if (++sx <= sx1) return;
		done = true;
	}
}
