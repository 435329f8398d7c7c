/*
 * Formats counts and durations as short display strings, with comma grouping, k/M/G/T suffixes for
 * large magnitudes, and tick counts turned into minutes and seconds.
 */
package com.alsator.gui.meter.plate;

import java.util.Locale;

/**
 * Pure number text for the readouts.
 */
public final class MeterText {

    private MeterText() {}

    /** {@code 1923400} → {@code "1,923,400"} — fixed separator, locale-free. */
    public static String group(long value) {
        // Locale.ROOT keeps the ',' grouping separator on every system locale.
        return String.format(Locale.ROOT, "%,d", value);
    }

    /** {@code 1923400} → {@code "1.92M"}; small values fall back to {@link #group}. */
    public static String compact(long value) {
        long a = Math.abs(value);
        // Magnitudes below 10,000 stay exact, so 9999 reads "9,999" rather than "10.00k".
        if (a < 10_000L) return group(value);
        long[] div = {1_000_000_000_000L, 1_000_000_000L, 1_000_000L, 1_000L};
        String[] suf = {"T", "G", "M", "k"};
        for (int i = 0; i < div.length; i++) {
            if (a >= div[i]) {
                // Counts that would round up to 1000 of this unit read in the next larger one.
                if (i > 0 && a >= div[i] * 1000 - div[i] / 2) i--;
                double v = (double) value / div[i];
                // Keeps about three significant digits: 1923400 / 1e6 = 1.9234 gives "1.92M", and
                // 12345 gives "12.3k". Decimals are chosen from the rounded size.
                String fmt = a >= div[i] * 1999 / 20 ? "%.0f" : a >= div[i] * 1999 / 200 ? "%.1f" : "%.2f";
                return String.format(Locale.ROOT, fmt, v) + suf[i];
            }
        }
        return group(value);
    }

    /** Ticks → {@code "45s"}, {@code "7m"}, {@code "3m 10s"}. */
    public static String duration(int ticks) {
        // Rounds ticks to whole seconds at 20 per second; 3800 ticks gives 190 s, which prints "3m
        // 10s".
        int s = Math.round(ticks / 20f);
        if (s < 60) return s + "s";
        int m = s / 60, r = s % 60;
        return r == 0 ? m + "m" : m + "m " + r + "s";
    }
}
