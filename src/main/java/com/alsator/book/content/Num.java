/*
 * Formats numbers for the book with comma grouping and a dot decimal point, whatever the locale.
 */
package com.alsator.book.content;

import java.util.Locale;

/**
 * Numbers with thousands separators, independent of locale.
 */
public final class Num {

    private Num() {}

    /** Rounded to one decimal, which is dropped when the value is whole. */
    public static String of(double value) {
        double rounded = Math.round(value * 10) / 10.0;
        // Rounds to tenths first, so 1234.96 becomes 1235.0 and is printed as "1,235".
        if (rounded == Math.rint(rounded)) {
            return String.format(Locale.ROOT, "%,d", (long) rounded);
        }
        return String.format(Locale.ROOT, "%,.1f", rounded);
    }

    public static String of(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }
}
