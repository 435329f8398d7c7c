/*
 * Maps a limiter notch, an integer from 0 to 40, to an FE/t ceiling through the fixed STEPS table,
 * and converts back and forth between notches, FE figures and 0..1 slider fractions. feAt and
 * fractionForNotch clamp the notch before using it. nearestNotch snaps an arbitrary FE figure onto
 * the ladder. format and compact turn numbers into display text. The only state is the static
 * table, which nothing here writes.
 */
package com.alsator.power;

import java.util.Locale;

/**
 * The power limiter's notch grid.
 *
 * <p>A limit is set as a <em>notch</em> (0..{@link #MAX_NOTCH}); a notch maps to an FE/t figure
 * through {@link #STEPS}. The steps are the powers of two with a 1.5x step between each pair, from
 * 0 up to 1,048,576 FE/t.
 */
public final class LimiterLadder {
    private LimiterLadder() {}

    /** Powers of two and the 1.5x steps between them, 0 to 1,048,576 FE/t. */
    private static final int[] STEPS = {
            0, 1, 2, 3, 4, 6, 8,
            12, 16, 24, 32, 48, 64, 96, 128,
            192, 256, 384, 512, 768, 1024, 1536, 2048, 3072,
            4096, 6144, 8192, 12288, 16384, 24576, 32768, 49152,
            65536, 98304, 131072, 196608, 262144, 393216, 524288, 786432,
            1048576
    };

    /** Highest notch. */
    public static final int MAX_NOTCH = STEPS.length - 1;

    /** The default notch: 8192 FE/t. */
    public static final int DEFAULT_NOTCH = 26;

    /** The preset points as notches. */
    public static final int[] PRESET_NOTCHES = { 0, 16, 24, DEFAULT_NOTCH, 30, MAX_NOTCH };

    /** FE/t for a notch; out-of-range notches are clamped. */
    public static int feAt(int notch) {
        // Clamping keeps bad notches from throwing: notch -5 reads 0 FE/t, and notch 99 reads
        // 1,048,576.
        return STEPS[clamp(notch)];
    }

    public static int clamp(int notch) {
        // Negative notches become 0 and anything above 40 becomes 40, so every result is a valid
        // STEPS index.
        return notch < 0 ? 0 : Math.min(notch, MAX_NOTCH);
    }

    /** The notch nearest an arbitrary FE/t figure, by log distance. */
    public static int nearestNotch(int fe) {
        // Non-positive figures return early because the log of a zero or negative ratio is
        // undefined, and notch 0 is the only zero step.
        if (fe <= 0) return 0;
        if (fe >= STEPS[MAX_NOTCH]) return MAX_NOTCH;

        // The scan starts at 1 because STEPS[0] is 0 and dividing by it gives infinity; strict <
        // keeps the lower notch on a tie. For fe=5 the distances are log(5/4)=0.223 and
        // log(6/5)=0.182, so notch 5 (6 FE/t) wins.
        int best = 1;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 1; i <= MAX_NOTCH; i++) {
            double distance = Math.abs(Math.log((double) fe / STEPS[i]));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    public static int notchForFraction(double fraction) {
        double clamped = fraction < 0 ? 0 : Math.min(1, fraction);
        // The fraction is clamped to 0..1 and rounded onto 0..40, so 0.5 gives notch 20, which is
        // 1024 FE/t.
        return (int) Math.round(clamped * MAX_NOTCH);
    }

    /** The notch as a fraction (0..1) of the full ladder. */
    public static float fractionForNotch(int notch) {
        // This is the inverse of notchForFraction for in-range notches: notch 26 gives 26/40 =
        // 0.65.
        return (float) clamp(notch) / MAX_NOTCH;
    }

    public static String format(int fe) {
        // Locale.ROOT fixes the grouping separator, so 8192 always prints as "8,192 FE/t".
        return String.format(Locale.ROOT, "%,d FE/t", fe);
    }

    /** Short form of a number: plain below 1000, then thousands ("k"), then millions ("M"). */
    public static String compact(long value) {
        long absolute = Math.abs(value);
        if (absolute < 1_000) return String.valueOf(value);

        if (absolute < 1_000_000) {
            double thousands = value / 1_000.0;
            // Whole thousands drop the decimal: 4000 gives "4k" and 8192 gives "8.2k". The sign is
            // kept, so -1500 gives "-1.5k".
            return thousands == Math.rint(thousands)
                    ? String.format(Locale.ROOT, "%.0fk", thousands)
                    : String.format(Locale.ROOT, "%.1fk", thousands);
        }
        // Millions always get two decimals: 1,048,576 gives "1.05M".
        return String.format(Locale.ROOT, "%.2fM", value / 1_000_000.0);
    }
}
