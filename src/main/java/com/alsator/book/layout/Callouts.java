/*
 * Places numbered label boxes in a column on each side of a scaled figure, runs a leader from each
 * box to its part, and scores a placement by counting its faults, such as crossing leaders.
 * Numbers are assigned once at the page's reference scale and reused at every other scale, so
 * labels keep their order as the figure shrinks. The search in cleanest rebuilds the page for each
 * candidate place of each control and keeps the arrangement with the fewest faults, then the
 * shortest leaders. Every layout here puts the figure at x 33, left labels at x 0 and right labels
 * 20 past the scaled figure.
 */
package com.alsator.book.layout;

import com.alsator.book.specimen.SpecimenAnatomy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Where the callout labels of a page are pinned, and how far their leaders run.
 * <p>
 * The same layout is used both to place the labels and to count the faults in a placement.
 */
public final class Callouts {

	/**
	 * A numbered label box at ({@code boxX}, {@code boxY}) and the point on the part its
	 * leader runs to. The leader leaves the box on its inner side, one row above its bottom.
	 */
	public record Pin(String control, int number, boolean left, int boxX, int boxY, int anchorX, int anchorY) {

		public int leaderX() {
			// The leader starts just outside the box on the side facing the figure: 13 right of a
			// left box's x, or one left of a right box's x. column computes the same x from the
			// label x, and the two must agree.
			return left ? boxX + 13 : boxX - 1;
		}

		public int leaderY() {
			// Equal to the row column passes to Anchor.end, so on a large part the leader's end is
			// level with its start.
			return boxY + 5 - 1;
		}
	}

	private Callouts() {}

	/**
	 * The numbers of a page's labels, assigned at its reference scale, so they stay the same
	 * at every other scale.
	 */
	public static Map<String, Integer> numbering(SpecimenAnatomy anatomy) {
		// referenceScale is read as {numerator, denominator}, and the scaled size rounds up: a
		// width of 41 at 1/2 takes 21 columns.
		int[] scale = anatomy.referenceScale();
		int sw = (int) Math.ceil((double) (anatomy.width() * scale[0]) / scale[1]);
		int sh = (int) Math.ceil((double) (anatomy.height() * scale[0]) / scale[1]);

		// With no numbers, layout assigns reading-order numbers 1..n; label rows run from 2 above
		// the figure to 2 below it.
		List<Pin> pins = layout(anatomy, 33, 0, scale[0], scale[1],
			0, 33 + sw + 20, -2, sh + 2, null);
		Map<String, Integer> numbers = new HashMap<>();
		// If a control id appears twice, the number of its later pin is kept.
		for (Pin pin : pins)
			numbers.put(pin.control(), pin.number());
		return numbers;
	}

	/**
	 * Pins the labels for a page already scaled to {@code scaleNum/scaleDem}.
	 *
	 * @param numbers the reading-order numbers from {@link #numbering}, or {@code null} when
	 *                the page is being numbered here
	 */
	public static List<Pin> layout(SpecimenAnatomy anatomy, int specimenX, int specimenY,
		int scaleNum, int scaleDem, int leftLabelX, int rightLabelX, int firstRow, int lastRow,
		Map<String, Integer> numbers) {

		List<Anchor> left = new ArrayList<>();
		List<Anchor> right = new ArrayList<>();

		// Each control joins the side its unscaled anchor is on; the half-width uses integer
		// division, so with width 41 an anchor at x 20 goes to the right column.
		for (SpecimenAnatomy.Hot hot : anatomy.controls()) {
			// Anchors round to the nearest pixel, while the part's box widens outward: the
			// top-left floors and the bottom-right ceils, so x 5, w 4 at 1/2 spans 2 to 5.
			Anchor a = new Anchor(hot.id(),
				specimenX + Math.round((float) (hot.anchorX() * scaleNum) / scaleDem),
				specimenY + Math.round((float) (hot.anchorY() * scaleNum) / scaleDem),
				specimenX + hot.x() * scaleNum / scaleDem,
				specimenY + hot.y() * scaleNum / scaleDem,
				specimenX + (int) Math.ceil((double) ((hot.x() + hot.w()) * scaleNum) / scaleDem),
				specimenY + (int) Math.ceil((double) ((hot.y() + hot.h()) * scaleNum) / scaleDem),
				hot.point());
			(hot.anchorX() < anatomy.width() / 2 ? left : right).add(a);
		}

		List<Pin> pins = new ArrayList<>();
		// Left pins are added before right pins; the sorts below set the final order either way.
		column(left, true, leftLabelX, firstRow, lastRow, numbers, pins);
		column(right, false, rightLabelX, firstRow, lastRow, numbers, pins);

		// Without numbers yet, number in reading order: the left column first, each column
		// top to bottom.
		if (numbers != null) {
			// With fixed numbers, pins come back in number order; a control missing from numbers
			// has 0 and sorts first.
			pins.sort(Comparator.comparingInt(Pin::number));
			return pins;
		}
		// The pins were built with number 0; after sorting left before right and then by box row,
		// each is rebuilt with its position plus one.
		pins.sort(Comparator.<Pin>comparingInt(p -> p.left() ? 0 : 1).thenComparingInt(Pin::boxY));
		List<Pin> numbered = new ArrayList<>();
		for (int i = 0; i < pins.size(); i++) {
			Pin p = pins.get(i);
			numbered.add(new Pin(p.control(), i + 1, p.left(), p.boxX(), p.boxY(), p.anchorX(), p.anchorY()));
		}
		return numbered;
	}

	/**
	 * The anchor point (x, y) and the part's scaled box, x0..x1 by y0..y1 with x1 and y1 one past
	 * the last pixel, in page pixels; point copies hot.point().
	 */
	private record Anchor(String id, int x, int y, int x0, int y0, int x1, int y1, boolean point) {

		private static final int SMALL = 18;
		private static final int INSET = 2;

		/**
		 * Where the leader lands on the part: its anchor for points and small parts; on a
		 * larger part, the edge facing the label, inset from the corners and as level with the
		 * label's row as the part allows.
		 */
		int[] end(boolean left, int row) {
			// A part counts as small only when both sides are at most 18 pixels; 19 by 10 is
			// large, so its leader goes to an edge.
			if (point || x1 - x0 <= SMALL && y1 - y0 <= SMALL)
				return new int[] { x, y };

			// The x is 2 inside the left edge for left labels, or 2 inside the last column, x1 -
			// 1, for right labels.
			int near0 = (left ? x0 : x1 - 1) + (left ? INSET : -INSET);
			// The row is clamped to y0 + 3 .. y1 - 4; on a part too short for that range the lower
			// bound wins: with y0 10 and y1 14, every row gives 13.
			int near1 = Math.max(y0 + INSET + 1, Math.min(y1 - INSET - 2, row));
			return new int[] { near0, near1 };
		}
	}

	/**
	 * One row per label where the anchors allow it, and as close to them as the rows around
	 * it permit: a label is pulled toward its anchor, but never onto or across a neighbour.
	 */
	private static void column(List<Anchor> anchors, boolean left, int labelX, int first, int last,
		Map<String, Integer> numbers, List<Pin> out) {

		if (anchors.isEmpty())
			return;

		// untangle tests crossings from this x.
		int leaderX = left ? labelX + 13 : labelX - 1;

		// When numbering, anchors are taken top to bottom, and on a tie the one farther from the
		// leader start takes the upper row.
		if (numbers != null)
			// Numbers are fixed: keep the labels in their order.
			anchors.sort(Comparator.comparingInt(a -> numbers.getOrDefault(a.id(), 0)));
		else
			anchors.sort(Comparator.comparingInt(Anchor::y)
				.thenComparingInt(a -> -Math.abs(a.x() - leaderX)));

		// rows[i] is the top of the box for anchors.get(i).
		int[] rows = spread(anchors, first, last);
		// Untangling happens only while numbering; with fixed numbers the order follows the
		// numbers even when leaders cross, and those crossings are counted as faults instead.
		if (numbers == null)
			untangle(anchors, rows, leaderX, left);

		for (int i = 0; i < anchors.size(); i++) {
			Anchor a = anchors.get(i);
			int number = numbers == null ? 0 : numbers.getOrDefault(a.id(), 0);
			// This equals the pin's leaderY, so a leader to a large part lands level with where it
			// starts.
			int row = rows[i] + 5 - 1;
			int[] end = a.end(left, row);
			// With numbers null every pin gets 0 here, and layout renumbers them.
			out.add(new Pin(a.id(), number, left, labelX, rows[i], end[0], end[1]));
		}
	}

	/** Lays labels onto rows 13 apart in order, pushing them apart only where they would touch. */
	static int[] spread(List<Anchor> anchors, int first, int last) {
		// The anchors must already be in the order their rows keep; the rows returned ascend and
		// are at least 13 apart.
		int n = anchors.size();

		// Labels that would overlap are gathered into blocks, and each block is centred on the
		// rows its labels want.
		List<int[]> blocks = new ArrayList<>(); // { first row, count, summed wanted row }
		for (int i = 0; i < n; i++) {
			// A box top of y - 5 puts its leader row, top + 4, one above the anchor.
			int want = anchors.get(i).y() - 5;
			blocks.add(new int[] { want, 1, want });
			// A merge can raise a block's top into the block before it, so merging repeats until
			// the last two blocks stop overlapping; an anchor wanting a row above the previous
			// block's end always merges.
			while (blocks.size() > 1) {
				int[] a = blocks.get(blocks.size() - 1);
				int[] b = blocks.get(blocks.size() - 2);
				if (b[0] + b[1] * 13 <= a[0])
					break;
				int count = b[1] + a[1];
				int sum = b[2] + a[2];
				// The rows are centred on the mean wanted row: wants 15 and 20 give a mean of
				// 17.5, top round(17.5 - 6.5) = 11, rows 11 and 24.
				int top = Math.round(sum / (float) count - (count - 1) * 13 / 2f);
				blocks.remove(blocks.size() - 1);
				blocks.set(blocks.size() - 1, new int[] { top, count, sum });
			}
		}

		int[] rows = new int[n];
		int i = 0;
		for (int[] block : blocks)
			for (int j = 0; j < block[1]; j++)
				rows[i++] = block[0] + j * 13;

		// And nothing may leave the span from first to last.
		for (i = 0; i < n; i++)
			rows[i] = Math.max(rows[i], i == 0 ? first : rows[i - 1] + 13);
		// The forward pass keeps each top at least first and 13 below its predecessor; this pass
		// caps the last top at last - 10 and pulls earlier ones up. It runs second, so when the
		// span is too short the spacing holds and the top rows go above first.
		for (i = n - 1; i >= 0; i--)
			rows[i] = Math.min(rows[i], i == n - 1 ? last - 10 : rows[i + 1] - 13);

		return rows;
	}

	/** Two labels trade rows while they would otherwise cross. */
	private static void untangle(List<Anchor> anchors, int[] rows, int labelX, boolean left) {
		// At most n squared sweeps. Each sweep compares neighbours only, so a label may need
		// several sweeps to travel far, and the cap ends sweeps that keep swapping.
		for (int pass = 0; pass < anchors.size() * anchors.size(); pass++) {
			boolean swapped = false;
			for (int i = 0; i + 1 < anchors.size(); i++) {
				Anchor a = anchors.get(i);
				Anchor b = anchors.get(i + 1);
				int ya = rows[i] + 5 - 1;
				int yb = rows[i + 1] + 5 - 1;
				// Ends are recomputed from the rows, because a large part's leader end follows its
				// label's row.
				int[] ea = a.end(left, ya), eb = b.end(left, yb);
				// labelX here is the leader column column passed in, so both leaders start in the
				// same column.
				if (crosses(labelX, ya, ea[0], ea[1], labelX, yb, eb[0], eb[1])) {
					// Swap the labels; the rows stay where they are.
					anchors.set(i, b);
					anchors.set(i + 1, a);
					swapped = true;
				}
			}
			if (!swapped)
				return;
		}
	}

	/** A control and the places it may be put; the first place is the one tried first. */
	public record Choice(String id, List<SpecimenAnatomy.Hot> places) {
		/**
		 * Copying first means later changes to the caller's list do not reach the choice;
		 * List.copyOf also rejects a null list or null places.
		 */
		public Choice(String id, List<SpecimenAnatomy.Hot> places) {
			List<SpecimenAnatomy.Hot> copy = List.copyOf(places);
			if (copy.isEmpty())
				throw new IllegalArgumentException(id + " has nowhere to be pinned");
			this.id = id;
			this.places = copy;
		}
	}

	/**
	 * Builds the page whose labels have the fewest faults at every scale in {@link #SCALES}.
	 */
	public static SpecimenAnatomy cleanest(String key, int width, int height, SpecimenAnatomy.Kind kind,
		List<Choice> choices, List<int[]> image) {
		return cleanest(key, width, height, kind, choices, image, SCALES);
	}

	/**
	 * Picks a place for every {@link Choice}: first the fewest faults at {@code scales}, then,
	 * without adding faults, the shortest leaders.
	 */
	public static SpecimenAnatomy cleanest(String key, int width, int height, SpecimenAnatomy.Kind kind,
		List<Choice> choices, List<int[]> image, int[][] scales) {

		// placement[c] is the index of the place used for choice c; all start at 0, the first place.
		int[] placement = new int[choices.size()];
		int best = faultsAt(build(key, width, height, kind, choices, placement), image, scales);

		// First the fewest faults, moving one control at a time.
		for (int pass = 0; pass < 64 && best > 0; pass++) {
			int candidate = best;
			int bestChoice = -1, place = -1;
			for (int c = 0; c < choices.size(); c++)
				for (int p = 0; p < choices.get(c).places().size(); p++) {
					if (p == placement[c])
						continue;
					int kept = placement[c];
					placement[c] = p;
					int faults = faultsAt(build(key, width, height, kind, choices, placement), image, scales);
					// Each trial is undone before comparing, so placement always holds the accepted
					// placement.
					placement[c] = kept;
					if (faults < candidate) {
						candidate = faults;
						bestChoice = c;
						place = p;
					}
				}
			if (bestChoice >= 0) {
				placement[bestChoice] = place;
				best = candidate;
				continue;
			}
			// When no single move helps, try moving two at once.
			int[] pair = bestPair(key, width, height, kind, choices, placement, image, best, scales);
			// Pairs are tried only when no single move helps, since that search scores the page
			// for every pair of places; null means no pair lowers the faults, and the search
			// stops.
			if (pair == null)
				break;
			placement[pair[0]] = pair[1];
			placement[pair[2]] = pair[3];
			best = pair[4];
		}

		// Then shorten the leaders without adding faults.
		double shortest = length(build(key, width, height, kind, choices, placement));
		// Unlike the first phase, a move is kept as soon as it is found. It must keep faults at or
		// under best and cut total leader length by more than half a pixel, so rounding noise
		// cannot keep the loop going.
		for (int pass = 0; pass < 64; pass++) {
			boolean moved = false;
			for (int c = 0; c < choices.size(); c++)
				for (int p = 0; p < choices.get(c).places().size(); p++) {
					if (p == placement[c])
						continue;
					int kept = placement[c];
					placement[c] = p;
					SpecimenAnatomy candidate = build(key, width, height, kind, choices, placement);
					double now = length(candidate);
					if (faultsAt(candidate, image, scales) <= best && now < shortest - 0.5) {
						shortest = now;
						moved = true;
					} else
						placement[c] = kept;
				}
			if (!moved)
				break;
		}

		// The trials kept only indices, so the page is rebuilt from the final placement.
		return build(key, width, height, kind, choices, placement);
	}

	/** The pair of moves that clears the most: {@code { a, place, b, place, faults }}. */
	private static int[] bestPair(String key, int width, int height, SpecimenAnatomy.Kind kind,
		List<Choice> choices, int[] placement, List<int[]> image, int best, int[][] scales) {

		// best starts at the caller's fault count and drops with each find, so the pair returned
		// beats all earlier ones; ties keep the first found.
		int[] found = null;
		for (int a = 0; a < choices.size(); a++)
			for (int pa = 0; pa < choices.get(a).places().size(); pa++) {
				if (pa == placement[a])
					continue;
				// Only b after a is tried, so each pair of controls is scored once, and both must
				// leave their current places.
				for (int b = a + 1; b < choices.size(); b++)
					for (int pb = 0; pb < choices.get(b).places().size(); pb++) {
						if (pb == placement[b])
							continue;
						int oa = placement[a], ob = placement[b];
						placement[a] = pa;
						placement[b] = pb;
						int faults = faultsAt(build(key, width, height, kind, choices, placement), image, scales);
						placement[a] = oa;
						placement[b] = ob;
						if (faults < best) {
							best = faults;
							found = new int[] { a, pa, b, pb, faults };
						}
					}
			}
		return found;
	}

	private static SpecimenAnatomy build(String key, int width, int height, SpecimenAnatomy.Kind kind,
		List<Choice> choices, int[] placement) {

		// Controls keep the order of choices, the same order the indices in placement follow.
		List<SpecimenAnatomy.Hot> controls = new ArrayList<>(choices.size());
		for (int c = 0; c < choices.size(); c++)
			controls.add(choices.get(c).places().get(placement[c]));
		return new SpecimenAnatomy(key, width, height, controls, kind);
	}

	/** Where a page's labels are put at its reference scale, numbered in reading order. */
	public static List<Pin> reference(SpecimenAnatomy anatomy) {
		int[] scale = anatomy.referenceScale();
		int sw = (int) Math.ceil((double) (anatomy.width() * scale[0]) / scale[1]);
		int sh = (int) Math.ceil((double) (anatomy.height() * scale[0]) / scale[1]);
		return layout(anatomy, 33, 0, scale[0], scale[1],
			0, 33 + sw + 20, -2, sh + 2, null);
	}

	/** The total length of the leaders at the reference placement (see {@link #reference}). */
	private static double length(SpecimenAnatomy anatomy) {
		double total = 0;
		for (Pin pin : reference(anatomy))
			total += Math.hypot(pin.anchorX() - pin.leaderX(), pin.anchorY() - pin.leaderY());
		return total;
	}

	/** The scales faults are counted at by default: {@code 1/2}, {@code 2/2}, {@code 1/3}, {@code 2/3}, {@code 3/3}. */
	public static final int[][] SCALES = { { 1, 2 }, { 2, 2 }, { 1, 3 }, { 2, 3 }, { 3, 3 } };

	/**
	 * Two anchors closer than this on both axes count as a fault.
	 */
	public static final int MARKS_APART = 8;

	/** {@link #faultsAt} over {@link #SCALES}. */
	public static int faultsAtEveryScale(SpecimenAnatomy anatomy, List<int[]> image) {
		return faultsAt(anatomy, image, SCALES);
	}

	/** The faults at the reference placement, plus those at each of {@code scales}, laid out
	 *  with the page's reference numbering. */
	public static int faultsAt(SpecimenAnatomy anatomy, List<int[]> image, int[][] scales) {
		// The reference placement is scored with its own reading order and the other scales with
		// that order fixed, so leaders there can cross when the order no longer fits.
		int faults = faults(anatomy, image);
		Map<String, Integer> numbers = numbering(anatomy);
		for (int[] scale : scales) {
			int sw = (int) Math.ceil((double) (anatomy.width() * scale[0]) / scale[1]);
			int sh = (int) Math.ceil((double) (anatomy.height() * scale[0]) / scale[1]);
			List<Pin> pins = layout(anatomy, 33, 0, scale[0], scale[1],
				0, 33 + sw + 20, -2, sh + 2, numbers);
			faults += faults(pins, 33, 0, scale[0], scale[1], image);
		}
		return faults;
	}

	/** {@link #faults(List, int, int, int, int, List)} at the reference placement. */
	public static int faults(SpecimenAnatomy anatomy, List<int[]> image) {
		int[] scale = anatomy.referenceScale();
		return faults(reference(anatomy),
			33, 0, scale[0], scale[1], image);
	}

	/** The faults of a placement: leaders that cross, anchors closer than {@link #MARKS_APART},
	 *  leaders over another pin's anchor, and leaders through a box of the figure they do not
	 *  end in. */
	public static int faults(List<Pin> pins, int specimenX, int specimenY, int scaleNum, int scaleDem,
		List<int[]> image) {
		int faults = 0;

		for (int i = 0; i < pins.size(); i++) {
			// The dot test below covers every other pin, so two pins can add a fault each there,
			// one per leader; a dot is the square from anchor - 2 to anchor + 3.
			Pin a = pins.get(i);

			for (int j = i + 1; j < pins.size(); j++) {
				Pin b = pins.get(j);
				// Each unordered pair is checked once, so two crossing leaders add one fault.
				if (crosses(a.leaderX(), a.leaderY(), a.anchorX(), a.anchorY(),
					b.leaderX(), b.leaderY(), b.anchorX(), b.anchorY()))
					faults++;
				// Anchors 7 apart on both axes add a fault; 8 apart on either axis does not.
				if (Math.abs(a.anchorX() - b.anchorX()) < MARKS_APART
					&& Math.abs(a.anchorY() - b.anchorY()) < MARKS_APART)
					faults++;
			}

			// No leader may run over a neighbour's dot.
			for (Pin b : pins)
				if (b != a && crossesRect(a.leaderX(), a.leaderY(), a.anchorX(), a.anchorY(),
					b.anchorX() - 2, b.anchorY() - 2, b.anchorX() + 3, b.anchorY() + 3))
					faults++;

			// Nor through a box of the figure, unless it ends in that box.
			for (int[] box : image) {
				// Image boxes are read as {x, y, w, h} in unscaled figure units and scaled without
				// rounding, unlike the anchors.
				double x0 = specimenX + (double) (box[0] * scaleNum) / scaleDem;
				double y0 = specimenY + (double) (box[1] * scaleNum) / scaleDem;
				double x1 = specimenX + (double) ((box[0] + box[2]) * scaleNum) / scaleDem;
				double y1 = specimenY + (double) ((box[1] + box[3]) * scaleNum) / scaleDem;
				// A leader whose end lies in the box or on its border may pass through it.
				boolean ends = a.anchorX() >= x0 && a.anchorX() <= x1 && a.anchorY() >= y0 && a.anchorY() <= y1;
				if (!ends && crossesRect(a.leaderX(), a.leaderY(), a.anchorX(), a.anchorY(), x0, y0, x1, y1))
					faults++;
			}
		}

		return faults;
	}

	/** Whether the segment runs over the box's interior, rather than grazing its corner. */
	public static boolean crossesRect(double ax, double ay, double bx, double by, double x0, double y0, double x1, double y1) {
		// Shrinking each side by half a pixel makes a segment that only runs along an edge or
		// touches a corner miss; a box 1 pixel or less across shrinks to nothing and never counts.
		x0 += .5;
		y0 += .5;
		x1 -= .5;
		y1 -= .5;
		if (x1 <= x0 || y1 <= y0)
			return false;

		// Liang-Barsky: clip the parameter range until it is empty.
		double t0 = 0, t1 = 1;
		double dx = bx - ax, dy = by - ay;
		// p and q pair up the left, right, top and bottom edges; a zero p means the segment runs
		// parallel to that edge, and it lies wholly outside it when q is negative.
		double[] p = { -dx, dx, -dy, dy };
		double[] q = { ax - x0, x1 - ax, ay - y0, y1 - ay };
		for (int i = 0; i < 4; i++) {
			if (p[i] == 0) {
				if (q[i] < 0)
					return false;
				continue;
			}
			double t = q[i] / p[i];
			if (p[i] < 0) t0 = Math.max(t0, t);
			else t1 = Math.min(t1, t);
		}
		// Strict, so meeting the shrunk box at a single point does not count. Box 0..10 becomes
		// 0.5..9.5, and (-5, 5) to (15, 5) keeps t from 0.275 to 0.725, so it crosses. A
		// zero-length segment counts when its point lies in the shrunk box.
		return t0 < t1;
	}

	/** Whether the segments meet in their interiors - touching at an endpoint does not count. */
	public static boolean crosses(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
		// d1 and d2 place the first segment's ends on either side of the second segment's line,
		// and d3 and d4 the reverse; both pairs need strictly opposite signs, so a zero from a
		// shared endpoint or a collinear overlap never counts.
		long d1 = cross(cx, cy, dx, dy, ax, ay);
		long d2 = cross(cx, cy, dx, dy, bx, by);
		long d3 = cross(ax, ay, bx, by, cx, cy);
		long d4 = cross(ax, ay, bx, by, dx, dy);

		return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0))
			&& ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
	}

	private static long cross(int ox, int oy, int ax, int ay, int px, int py) {
		// The z part of (a - o) x (p - o), widened to long before multiplying so the products do
		// not overflow int; its sign tells which side of o->a the point p lies on.
		return (long) (ax - ox) * (py - oy) - (long) (ay - oy) * (px - ox);
	}
}
