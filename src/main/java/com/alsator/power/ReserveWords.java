/*
 * Turns projection results and raw FE or tick counts into short English strings for chat and
 * readouts. fe and span format numbers. boardOutlook and controllerOutlook each pick one sentence
 * from cases checked in priority order. nextSupplyChange and milestone read individual
 * ReserveProjection milestones, and outputName gives slots one-based labels.
 */
package com.alsator.power;

import java.util.Locale;

/**
 * Readable forms for reserve figures, spans and projection outlooks.
 */
public final class ReserveWords {

	private ReserveWords() {}

	/** A reserve figure in ASCII magnitudes - raw below 1000, `k` from there, `M` from one million. */
	public static String fe(long value) {
		// Thresholds compare the magnitude, so negatives format like positives; Locale.ROOT keeps
		// a dot as the decimal mark. Examples: 1234 gives 1.2k, 123456 gives 123k, -2500000 gives
		// -2.5M.
		long magnitude = Math.abs(value);
		if (magnitude >= 1_000_000)
			return String.format(Locale.ROOT, "%.1fM", value / 1_000_000.0);
		if (magnitude >= 100_000) // whole thousands from 100k
			return String.format(Locale.ROOT, "%.0fk", value / 1_000.0);
		if (magnitude >= 1_000)
			return String.format(Locale.ROOT, "%.1fk", value / 1_000.0);
		return String.valueOf(value);
	}

	/** A tick span, coarsely: whole seconds below a minute, then minutes, then hours and minutes. */
	public static String span(int ticks) {
		// Uses 20 ticks per second; negative spans read as 0 s. Examples: 3700 ticks is 185 s,
		// read as 3 min; 90000 ticks is 4500 s, which is 75 min and reads as 1 h 15 min.
		int seconds = Math.max(0, ticks) / 20;
		if (seconds < 60)
			return seconds + " s";
		// Rounded to the nearest minute: 89 s reads as 1 min and 90 s as 2 min.
		int minutes = Math.round(seconds / 60.0f);
		if (minutes < 60)
			return minutes + " min";
		return String.format(Locale.ROOT, "%d h %02d min", minutes / 60, minutes % 60);
	}

	/**
	 * The board's outlook for chat. {@code ticks} is how long until the controller meters the board
	 * (0 = already, negative = not within view), {@code settlePct} where the banks settle (negative =
	 * not known), and a negative {@code fallbackTicks} reads as whole for the horizon rather than
	 * covered by generation.
	 */
	public static String boardOutlook(int ticks, int settlePct, int fallbackTicks) {
		// The settle part is appended only to the two metered cases; both fallback sentences leave
		// it out.
		String settle = settlePct >= 0 ? "; banks settle near " + settlePct + "%" : "";
		if (ticks == 0)
			return "already metered by the controller" + settle;
		if (ticks > 0)
			return "whole for about " + span(ticks) + ", then metered" + settle;
		// Negative ticks: the sign of fallbackTicks alone picks the sentence.
		return fallbackTicks < 0 ? "whole for the next " + horizon() : "generation covers everything";
	}

	/** The forecast horizon, named once. */
	public static String horizon() {
		// With the default 36000 ticks this reads as 30 min.
		return span(ReserveProjection.HORIZON_TICKS);
	}

	/**
	 * The controller's outlook for chat, read from a projection. A negative {@code fallback} reads
	 * as served for the horizon rather than banks holding.
	 */
	public static String controllerOutlook(ReserveProjection.Result result, int fallback) {
		// Cases are checked in priority order: no trace, already short, first SHORT, first FULL,
		// then the fallback. The settle part is added only to the two short cases.
		if (result == null || result.trace().length == 0)
			return "no banks to forecast";
		var settle = result.first(ReserveProjection.Kind.SETTLES);
		String settlePart = settle == null ? "" : "; banks settle near " + settle.value() + "%";
		if (result.shortNow())
			return "an output is already short" + settlePart;
		var short_ = result.first(ReserveProjection.Kind.SHORT);
		if (short_ != null)
			return "everything served for about " + span(short_.tick()) + ", then "
					+ outputName(short_.output()) + " goes short" + settlePart;
		var full = result.first(ReserveProjection.Kind.FULL);
		if (full != null)
			return "everything served; banks full in about " + span(full.tick());
		// The sign of fallback alone picks between the two closing sentences.
		return fallback < 0 ? "everything served for the next " + horizon()
				: "everything served, banks holding";
	}

	/** The first solar or fuel change in the forecast, or null when none is coming. */
	public static String nextSupplyChange(ReserveProjection.Result result) {
		if (result == null) return null;
		// Scans in stored order and returns the first supply kind found, passing over all other
		// kinds.
		for (var milestone : result.milestones()) {
			switch (milestone.kind()) {
				case SUN_UP -> { return "Solar starts in about " + span(milestone.tick()); }
				case SUN_DOWN -> { return "Solar stops in about " + span(milestone.tick()); }
				case FUEL_OUT -> { return "Burners run dry in about " + span(milestone.tick()); }
				default -> {}
			}
		}
		return null;
	}

	/** One milestone as a readout line. */
	public static String milestone(ReserveProjection.Milestone milestone) {
		// The switch expression over Kind is exhaustive, so every new kind needs its own line
		// here.
		return switch (milestone.kind()) {
			case SUN_UP -> "Sunrise: solar starts, up to " + fe(milestone.value()) + " FE/t";
			case SUN_DOWN -> "Sunset: solar stops, down from " + fe(milestone.value()) + " FE/t";
			case FUEL_OUT -> "Burners run dry: " + fe(milestone.value()) + " FE/t goes";
			case SHORT -> outputName(milestone.output()) + " starts going short, bank at "
					+ milestone.socPct() + "%";
			case FLOOR -> outputName(milestone.output()) + " reaches its own floor ("
					+ milestone.socPct() + "%)";
			case STANCE -> "Band: " + stanceName(milestone.value()) + " at " + milestone.socPct() + "%";
			case FULL -> "Banks full";
			case STORES_FULL -> "Starter Capacitors full";
			case SETTLES -> "Bank comes to rest near " + milestone.value() + "%";
		};
	}

	public static String outputName(int index) {
		// Milestone indices are zero-based and labels are one-based; the -1 of bank-wide events
		// reads as "an output".
		return index < 0 ? "an output" : "Output " + (index + 1);
	}

	private static String stanceName(int ordinal) {
		FeReserveReport.Stance[] stances = FeReserveReport.Stance.values();
		// An out-of-range ordinal shows as "?" instead of throwing.
		return ordinal >= 0 && ordinal < stances.length ? stances[ordinal].label() : "?";
	}
}
