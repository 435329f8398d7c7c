/*
 * Formats counts, rates, energy amounts, durations and percentages as short strings for the faces.
 * It also measures and trims text by a fixed 6-pixel character cell. The compact form is shared:
 * rateFigure, buckets, fe and stockCount hand their larger values to compact, which hands anything
 * from 10000 up to scaled.
 */
package com.alsator.inventory.core;

import java.util.Locale;

/**
 * Number formats shared by the faces, pinned to {@link Locale#ROOT} so the output does
 * not depend on the player's locale.
 */
public final class FaceFormat {
	/** The most characters {@link #compact} prints for a non-negative value. */
	public static final int COMPACT_MAX = 5;

	private FaceFormat() {}

	/** Decimal scale steps. */
	private static final long K = 1000L;
	private static final long M = 1000L * K;
	private static final long B = 1000L * M;
	private static final long T = 1000L * B;

	/** Exact below 10000, then scaled with a K, M, B, T or Q suffix. */
	public static String compact(long n) {
		if (n < 0)
			return "-" + compact(n == Long.MIN_VALUE ? Long.MAX_VALUE : -n);
		if (n < 10_000)
			return Long.toString(n);
		return scaled(n, K, "K", M, "M", B, "B", T, "T");
	}

	/**
	 * Scaled by the first unit (unit, suffix pairs) that leaves the value under 1000: two
	 * decimals under 10, one under 100, none above; past the last unit, whole Q.
	 */
	private static String scaled(long n, Object... units) {
		// Tries K, M, B and T in turn, moving to the next unit when the rounded figure would need
		// more digits. Example: 12345 gives 12.3K. 999600 is 999.6K, which would round to 1000, so
		// it prints as 1.00M.
		for (int i = 0; i < units.length; i += 2) {
			long unit = (Long) units[i];
			String suffix = (String) units[i + 1];
			double value = n / (double) unit;
			// The thresholds sit half a last digit below 10, 100 and 1000, so rounding never
			// prints 10.00, 100.0 or 1000.
			if (value < 9.995)
				return trimZeros(String.format(Locale.ROOT, "%.2f", value), unit == K) + suffix;
			if (value < 99.95)
				return String.format(Locale.ROOT, "%.1f", value) + suffix;
			if (value < 999.5)
				return Math.round(value) + suffix;
		}
		// Past T the value is cut, not rounded: 2.5e15 prints 2Q.
		return Math.max(1L, Math.round(Math.floor(n / 1.0e15))) + "Q";
	}

	/** Cuts the two-decimal form to one decimal for thousands. */
	private static String trimZeros(String s, boolean keepZero) {
		// keepZero is true only for K; it reformats the two-decimal string with one decimal.
		return keepZero ? String.format(Locale.ROOT, "%.1f", Double.parseDouble(s)) : s;
	}

	/** Thousands grouped with commas. */
	public static String grouped(long n) {
		return String.format(Locale.ROOT, "%,d", n);
	}

	/**
	 * A duration in whole seconds: m:ss under an hour; under a day the {@code hours}
	 * format gets the hours and the zero-padded minutes; above that the {@code days}
	 * format gets the days.
	 */
	public static String clock(double seconds, String hours, String days) {
		// Rounds to whole seconds and clamps negatives to 0. Example: 125 s gives 2:05, and 7380 s
		// hands the hours format "2" and "03". Both formats get their numbers as strings.
		long s = Math.max(0, Math.round(seconds));
		if (s < 3600)
			return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
		else if (s < 86400)
			return String.format(Locale.ROOT, hours, Long.toString(s / 3600), String.format(
					Locale.ROOT, "%02d", (s % 3600) / 60));
		return String.format(Locale.ROOT, days, Long.toString(s / 86400));
	}

	/** A rate: compacted from 1000, whole from 10, otherwise one decimal with a trailing .0 dropped. */
	public static String rateFigure(double perTick) {
		double v = Math.abs(perTick);
		String sign = perTick < 0 ? "-" : "";
		// Example: 4.0 prints 4, 2.5 stays 2.5, 12.6 prints 13, and 1500 prints 1500 through
		// compact.
		if (v >= 1000)
			return sign + compact(Math.round(v));
		if (v >= 10)
			return sign + Math.round(v);
		String one = String.format(Locale.ROOT, "%.1f", v);
		return sign + (one.endsWith(".0") ? one.substring(0, one.length() - 2) : one);
	}

	public static String rate(double perTick, String fe) {
		return String.format(Locale.ROOT, fe, rateFigure(perTick));
	}

	public static String wholeRate(double perMinute) {
		return grouped(Math.round(perMinute));
	}

	/** The amount in thousands: compacted from 1000, whole from 100, otherwise one decimal. */
	public static String buckets(long itemsPerMinute) {
		// Example: 2500 gives 2.5, 250000 gives 250, and 3000 gives 3.
		double v = itemsPerMinute / 1000.0;
		if (v >= 1000)
			return compact(Math.round(v));
		else if (v >= 100)
			return Long.toString(Math.round(v));
		return strip(String.format(Locale.ROOT, "%.1f", v));
	}

	/** An FE amount: compacted from a million, one decimal of thousands from 10000, grouped below. */
	public static String fe(long value) {
		// Example: 12345 prints 12.3K FE. Negative amounts fall through to the grouped form.
		if (value >= M)
			return compact(value) + " FE";
		else if (value >= 10_000)
			return String.format(Locale.ROOT, "%.1fK FE", value / 1000.0);
		return grouped(value) + " FE";
	}

	public static String percent(double fraction) {
		// The fraction is clamped first, so 1.2 prints 100% and 0.456 prints 46%.
		return Math.round(Math.max(0, Math.min(1, fraction)) * 100) + "%";
	}

	/**
	 * A stock count: exact below 1000, one decimal of thousands under 10K, whole
	 * thousands under a million, then one decimal of millions.
	 */
	public static String stockCount(long n) {
		if (n < 1000)
			return Long.toString(n);
		// Example: 1500 gives 1.5K, 250999 gives 250K because the division truncates, and 2400000
		// gives 2.4M.
		if (n < 10_000)
			return strip(String.format(Locale.ROOT, "%.1f", n / 1000.0)) + "K";
		if (n < 1_000_000)
			return (n / 1000) + "K";
		return strip(String.format(Locale.ROOT, "%.1f", n / 1_000_000.0)) + "M";
	}

	private static String strip(String one) {
		return one.endsWith(".0") ? one.substring(0, one.length() - 2) : one;
	}

	/** Whether every character is printable ASCII. */
	public static boolean faceSafe(String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < 0x20 || c > 0x7E)
				return false;
		}
		return true;
	}

	/** Drawn width at the given scale: 6 px per character less the trailing gap; empty text is 0 wide. */
	public static int glassWidth(String text, int scale) {
		// Example: "DAY 3" at scale 1 is 5 * 6 - 1 = 29.
		return text.isEmpty() ? 0 : (text.length() * 6 - 1) * scale;
	}

	/** The text cut to fit {@code maxWidth}, ending in a dot when cut, and never cut below 3 characters. */
	public static String trimToGlass(String line, int maxWidth) {
		if (glassWidth(line, 1) <= maxWidth)
			return line;
		String fit = line;
		// Drops one character at a time until the text plus its dot fits. Example: "STORAGE" in a
		// width of 30 becomes "STOR.", which is 29 wide. The loop stops at three characters even
		// if still too wide, and text of three or fewer characters comes back unchanged.
		while (fit.length() > 3 && glassWidth(fit + ".", 1) > maxWidth)
			fit = fit.substring(0, fit.length() - 1);
		return fit.length() < line.length() ? fit + "." : fit;
	}
}
