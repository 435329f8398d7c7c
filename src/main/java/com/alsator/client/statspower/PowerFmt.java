/*
 * Turns raw numbers and fluid ids into short display strings for the power-page renderers. Every
 * method is static and has no side effects, and all number formatting uses Locale.ROOT so the
 * decimal point stays '.' in any locale. The unit helpers hand off to compact, which picks a scale
 * and a precision from the magnitude. volume, the percent and time helpers, and the fluid-id
 * helper each apply their own rules.
 */
package com.alsator.client.statspower;

import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Formatting shared by every pane renderer.
 *
 * <p>Everything here is pure — a number or a handle in, a string out — so the
 * renderers stay free of presentation detail and the formatting rules live in
 * exactly one place. Magnitudes are abbreviated in SI steps (k, M, G).</p>
 */
@OnlyIn(Dist.CLIENT)
public final class PowerFmt {

    private PowerFmt() {}

    // ---------------------------------------------------- energy figures

    /** A FE amount, abbreviated. No unit suffix. */
    public static String fe(double fe) { return compact(fe); }

    /** A rate in FE/t. */
    public static String rate(double fePerTick) { return compact(fePerTick) + " FE/t"; }

    /** A scalar that is not energy. No unit is appended. */
    public static String bare(double value) { return compact(value); }

    /** A fluid rate in mB/tick. */
    public static String mbt(double mbPerTick) { return compact(mbPerTick) + " mB/t"; }

    /** A fluid volume in mB, with bucket-scale shorthand. */
    public static String volume(double millibuckets) {
        // Both thresholds test the absolute value, so negative volumes scale the same way as
        // positive ones: 2500 gives "2.5 B" and -1500000 gives "-1.50M mB".
        if (Math.abs(millibuckets) >= 1_000_000.0) {
            return String.format(Locale.ROOT, "%.2fM mB", millibuckets / 1_000_000.0);
        }
        if (Math.abs(millibuckets) >= 1000.0) {
            return String.format(Locale.ROOT, "%.1f B", millibuckets / 1000.0);
        }
        return String.format(Locale.ROOT, "%.0f mB", millibuckets);
    }

    /** Magnitude abbreviated to G/M/k, adaptive precision. No unit suffix. */
    public static String compact(double v) {
        // Fewer decimals are shown as the magnitude grows, keeping about three significant
        // figures: 1234.5 gives "1.23k", 12345 gives "12.3k" and 250000 gives "250k". The sign
        // survives because v, not a, is what gets formatted.
        double a = Math.abs(v);
        if (a >= 1_000_000_000.0) return String.format(Locale.ROOT, "%.2fG", v / 1_000_000_000.0);
        if (a >= 1_000_000.0)     return String.format(Locale.ROOT, "%.2fM", v / 1_000_000.0);
        if (a >= 100_000.0)       return String.format(Locale.ROOT, "%.0fk", v / 1_000.0);
        if (a >= 10_000.0)        return String.format(Locale.ROOT, "%.1fk", v / 1_000.0);
        if (a >= 1_000.0)         return String.format(Locale.ROOT, "%.2fk", v / 1_000.0);
        // Whole numbers below 100 print with no decimals, so 3.0 gives "3". Fractions keep one or
        // two decimals: 42.7 gives "42.7" and 3.456 gives "3.46".
        if (a >= 100.0 || a == Math.floor(a)) return String.format(Locale.ROOT, "%.0f", v);
        if (a >= 10.0) return String.format(Locale.ROOT, "%.1f", v);
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /** A signed rate. Values within ±0.5 get no sign. */
    public static String signed(double v) {
        // Only the magnitude is formatted, so the sign comes from the prefix alone. 2.0 gives
        // "+2", -1500 gives "-1.50k", and 0.3 gives "0.30" with no sign.
        String s = compact(Math.abs(v));
        if (v > 0.5D) return "+" + s;
        if (v < -0.5D) return "-" + s;
        return s;
    }

    // ---------------------------------------------------- fractions & time

    /** One-decimal percent, whole from ±99.95 upward. */
    public static String pct(double pct) {
        // The cutoff sits where one decimal would round up to 100.0, so 99.95 prints "100%" rather
        // than "100.0%". 45.67 prints "45.7%".
        return Math.abs(pct) >= 99.95
                ? String.format(Locale.ROOT, "%.0f%%", pct)
                : String.format(Locale.ROOT, "%.1f%%", pct);
    }

    /** Whole percent. */
    public static String pct0(double pct) {
        return String.format(Locale.ROOT, "%.0f%%", pct);
    }

    /**
     * A tick count shown as a countdown in seconds, minutes or hours.
     * "stable" when not driving or when the figure is not positive.
     */
    public static String endurance(float maxStress, boolean driving) {
        if (!driving || maxStress <= 0.0F) return "stable";
        // Ticks convert at 20 per second and are rounded. 1800 gives 90 s, shown as "1:30", and
        // 80000 gives 4000 s, shown as "1h 06m"; the hour form drops the seconds.
        int sec = Math.round(maxStress / 20.0F);
        if (sec >= 3600) return String.format(Locale.ROOT, "%dh %02dm", sec / 3600, (sec % 3600) / 60);
        if (sec >= 60)   return String.format(Locale.ROOT, "%d:%02d", sec / 60, sec % 60);
        return sec + "s";
    }

    /** Integer seconds as a terse h/m/s figure. */
    public static String ago(int seconds) {
        // Only the largest unit is kept, and it is truncated: 125 gives "2m" and 7199 gives "1h".
        if (seconds >= 3600) return (seconds / 3600) + "h";
        if (seconds >= 60)   return (seconds / 60) + "m";
        return seconds + "s";
    }

    // ----------------------------------------------------------- fluid ids

    /**
     * {@code create:honey_fluid} → "Honey Fluid". The namespace is dropped,
     * separators become spaces and each word starts upper-case.
     */
    public static String prettyFluidId(String id) {
        if (id == null || id.isEmpty()) return "";
        int colon = id.indexOf(':');
        // Only the text after the first colon is kept, and an id with no colon is used whole.
        String body = colon >= 0 ? id.substring(colon + 1) : id;
        StringBuilder sb = new StringBuilder(body.length());
        boolean upper = true;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            // Each separator becomes one space, so repeated separators leave repeated spaces.
            // Letters after the first of a word keep their case, so "a/b_c" becomes "A B C".
            if (c == '_' || c == '.' || c == '/') {
                sb.append(' ');
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }
}
