/*
 * An immutable dial scale whose constructor rejects an empty or inverted range and non-positive
 * steps or divisor. fraction maps a raw value to a dial position, ticks lists graduation values
 * for a step, and label formats a value for printing.
 */
package com.alsator.tuner;

import java.util.Locale;

/**
 * The scale a station's readout is measured on.
 *
 * @param lo      what the left of the dial reads
 * @param hi      what the right of it reads
 * @param minor   a minor step, in raw units
 * @param major   a major step, in raw units
 * @param divisor raw value ÷ this = the number printed at the ring. {@code 1} prints the value; other
 *                divisors print one decimal when the value is not a whole multiple
 * @param unit    suffix on the big number; "" when the label already says it
 */
public record TunerBand(int lo, int hi, int minor, int major, int divisor, String unit) {

    public TunerBand {
        if (hi <= lo || minor <= 0 || major <= 0 || divisor <= 0) {
            throw new IllegalArgumentException("a band needs hi > lo and positive steps");
        }
    }

    /** Where on the dial a value sits, clamped so an overshoot rails rather than wraps. */
    public double fraction(int value) {
        // With lo 0 and hi 200, a value of 50 gives 0.25 and 250 gives 1.0.
        return Math.max(0.0, Math.min(1.0, (double) (value - lo) / (hi - lo)));
    }

    /** Graduations every {@code step} value between {@link #lo} and {@link #hi}. */
    public int[] ticks(int step) {
        // Rounds lo up to the next multiple of step, so lo 7 with step 5 gives 10. floorDiv keeps
        // this right for a negative lo: lo −7 gives −5, where plain division would give 0.
        int first = Math.floorDiv(lo + step - 1, step) * step;
        if (first > hi) return new int[0];
        // Counts the multiples from first to hi inclusive. lo 7, hi 22 and step 5 give 10, 15 and
        // 20.
        int[] out = new int[(hi - first) / step + 1];
        for (int i = 0; i < out.length; i++) out[i] = first + i * step;
        return out;
    }

    /**
     * The number printed at a major ring. Integral whenever the value is a multiple of the divisor;
     * otherwise one decimal.
     */
    public String label(int value) {
        // With divisor 10, 250 prints 25 and 255 prints 25.5. Locale.ROOT keeps the decimal point
        // the same whatever the system locale.
        if (value % divisor == 0) return Integer.toString(value / divisor);
        return String.format(Locale.ROOT, "%.1f", value / (double) divisor);
    }
}
