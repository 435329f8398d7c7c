/*
 * Maps the newest part of a chart history onto a fixed number of paper columns and works out the
 * marks drawn over them. of does everything in one pass and in this order. It picks each column's
 * sample with spanIndex, then finds hour rules and clock-jump breaks from the stamps between
 * neighbouring columns, and last places labels through put, which rejects any label that would
 * crowd an earlier one. The finished object only hands back the lists it was built with.
 */
package com.alsator.inventory.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

/**
 * Lays a {@link ChartHistory} out across a fixed number of paper columns: which sample
 * each column shows, where hour rules and clock-jump breaks stand, and where labels go.
 */
public final class ChartPaperLayout {
	/**
	 * One paper column. {@code sample} is the history index it shows, or -1 for a blank
	 * column the history doesn't reach back to.
	 */
	public record Column(int sample, boolean gap, boolean night, int stamp) {
		public boolean blank() {
			return sample < 0;
		}
	}

	/**
	 * An hour rule: its column, the hour it marks, whether that hour is a six-hour mark,
	 * and whether it marks the start of a game day on a multi-day chart.
	 */
	public record Rule(int x, int hour, boolean major, boolean dayRule) {}

	/** A label and the column its left edge stands at. */
	public record Label(int x, String text) {}

	private final int width;
	private final int span;
	private final int days;
	private final List<Column> columns;
	private final List<Rule> rules;
	private final List<Integer> skips;
	private final List<Label> labels;

	private ChartPaperLayout(int width, int span, int days, List<Column> columns, List<Rule> rules, List<Integer> skips,
							 List<Label> labels) {
		this.width = width;
		this.span = span;
		this.days = days;
		this.columns = columns;
		this.rules = rules;
		this.skips = skips;
		this.labels = labels;
	}

	public int width() {
		return width;
	}

	public int span() {
		return span;
	}

	public int days() {
		return days;
	}

	/** Left to right: {@code width()} columns, the newest last. */
	public List<Column> columns() {
		return columns;
	}

	public List<Rule> rules() {
		return rules;
	}

	/** Columns whose samples since the previous column's contain a clock jump. */
	public List<Integer> skips() {
		return skips;
	}

	public List<Label> labels() {
		return labels;
	}

	/**
	 * The index within the span a column shows: the column's right edge in span units,
	 * rounded up, so the last column shows {@code span - 1}.
	 */
	public static int spanIndex(int column, int width, int span) {
		// Computed in long so (column + 1) * span can't overflow. Example: width 100, span 120:
		// column 0 gives ceil(120 / 100) - 1 = 1, and column 99 gives 120 - 1 = 119.
		return (int) (((long) (column + 1) * span + (width - 1)) / width) - 1;
	}

	/** Lays the history out with day labels reading "DAY n". */
	public static ChartPaperLayout of(ChartHistory history, int width, int days) {
		return of(history, width, days, d -> "DAY " + d);
	}

	/**
	 * Lays the newest {@code days} game days of the history out across {@code width}
	 * columns, right-aligned so the newest sample is on the last column. A one-day chart
	 * labels its six-hour rules; a longer one labels each day once, with the text
	 * {@code stamp} gives for the day.
	 */
	public static ChartPaperLayout of(ChartHistory history, int width, int days, IntFunction<String> stamp) {
		// One day is 120 steps, so a three-day chart spans 360 samples; days below 1 count as 1.
		int span = ChartHistory.STEPS_A_DAY * Math.max(1, days);
		int recorded = history.size();
		List<Column> columns = new ArrayList<>(width);
		// The history index each column shows (-1 = no history yet), kept for the jump scan below.
		int[] attach = new int[width];
		for (int x = 0; x < width; x++) {
			// Right-aligns the span on the newest sample. Span index span - 1 maps to recorded -
			// 1, and each index lower reaches one sample further back. The result goes negative
			// where the history is shorter than the span.
			int sample = recorded - 1 - (span - 1 - spanIndex(x, width, span));
			attach[x] = sample;
			if (sample < 0)
				columns.add(new Column(-1, false, false, 0));
			else {
				int minute = history.stamp(sample);
				columns.add(new Column(sample, history.gap(sample), ChartHistory.night(minute), minute));
			}
		}
		List<Rule> rules = new ArrayList<>();
		List<Integer> skips = new ArrayList<>();
		for (int x = 1; x < width; x++) {
			int p = attach[x - 1], q = attach[x];
			// Skipped when either column is blank, or when both show the same sample, which
			// happens when there are more columns than span samples.
			if (p < 0 || q < 0 || p == q)
				continue;
			// A clock jump anywhere between the two columns' samples breaks the paper here.
			boolean jumped = false;
			// Checks every sample from p's up to q's, because a column may step over several
			// samples.
			for (int k = p + 1; k <= q && !jumped; k++)
				jumped = ChartHistory.jump(history.stamp(k - 1), history.stamp(k));
			if (jumped) {
				skips.add(x);
				// A break column gets no hour rule.
				continue;
			}
			// A rule where the two columns fall in different hours.
			int minuteP = history.stamp(p);
			int minuteQ = history.stamp(q);
			// With five steps per hour, the stamp divided by 5 numbers the hour. The rule stands
			// where that number changes, and it marks q's hour.
			if (Math.floorDiv(minuteP, 5) != Math.floorDiv(minuteQ, 5)) {
				int hour = ChartHistory.hour(minuteQ - Math.floorMod(minuteQ, 5));
				boolean major = hour % 6 == 0;
				// A multi-day chart keeps only six-hour marks
				if (days > 1 && !major)
					continue;
				// Step 0 reads 06:00, so on a multi-day chart the hour-6 rule is where a new day
				// begins.
				rules.add(new Rule(x, hour, major, days > 1 && hour == 6));
			}
		}

		List<Label> labels = new ArrayList<>();
		List<int[]> plates = new ArrayList<>();
		if (days > 1) {
			// Per day, in order of appearance: first column, last column, and the first column at or past noon.
			Map<Integer, int[]> runs = new LinkedHashMap<>();
			for (int x = 0; x < width; x++) {
				Column c = columns.get(x);
				if (c.blank())
					continue;
				final int column = x;
				// Keyed by day, so a day that appears again after a clock jump extends its
				// existing run instead of starting a new one.
				int[] run = runs.computeIfAbsent(ChartHistory.day(c.stamp()), d -> new int[]{column, column, -1});
				run[1] = x;
				// Step 30 is hour 6 + 6 = 12, so this records the first column at or past noon.
				if (run[2] < 0 && ChartHistory.step(c.stamp()) >= 30)
					run[2] = x;
			}

			// A day too narrow for its label plus a margin gets none.
			for (var e : runs.entrySet()) {
				int[] run = e.getValue();
				String text = stamp.apply(e.getKey());
				// Example: "DAY 3" is 29 wide, so the day's last column must be at least 33 past
				// its first.
				if (run[1] - run[0] < FaceFormat.glassWidth(text, 1) + 4)
					continue;
				// Centred on the noon column when there is one, else on the middle of the run, and
				// kept between the run's second column and its last.
				put(labels, plates, text, run[2] >= 0 ? run[2] : (run[0] + run[1]) / 2, run[0] + 1, run[1]);
			}
		} else {
			// One day: each six-hour rule is labelled with its hour.
			for (Rule r : rules)
				if (r.major())
					put(labels, plates, Integer.toString(r.hour()), r.x(), 1, width - 1);
		}
		return new ChartPaperLayout(width, span, days, columns, rules, skips, labels);
	}

	/**
	 * Places a label centred on column x and kept within [from, to], unless it doesn't fit
	 * or would crowd a label already placed.
	 */
	private static void put(List<Label> labels, List<int[]> plates, String text, int x, int from, int to) {
		int w = FaceFormat.glassWidth(text, 1);
		// When to - w is below from, at becomes from, and the check below rejects the label.
		int at = Math.max(from, Math.min(to - w, x - w / 2));
		if (at < from || at + w > to)
			return;
		for (int[] p : plates)
			if (at < p[1] + 3 && at + w + 3 > p[0])
				return;
		plates.add(new int[]{at, at + w});
		labels.add(new Label(at, text));
	}

}
