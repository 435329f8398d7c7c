/*
 * Formats numbers and strings for drawing: picks precision by magnitude, groups digits with
 * spaces, abbreviates to k/M, uppercases, and cuts or word-wraps text to a width. Width is
 * measured either through a PanelSurface or straight from a Font times a scale, and each of
 * truncate and wrap has one variant per source. fitValue ties the pieces together: it tries value,
 * then compact, each at the largest scale fitScale allows, and only then truncates compact's text
 * at the floor scale. Every numeric format uses Locale.ROOT, so the output does not depend on the
 * user's locale.
 */
package com.alsator.statsmk3.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Numeral and text formatting helpers.
 *
 * <p>Values are formatted with {@link Locale#ROOT} and space digit grouping,
 * never locale separators. Values below 10 get two decimals, below 100 one
 * decimal; from 1k up a space-grouped integer is used.
 *
 * <p>{@link #fitValue} degrades under squeeze: full {@link #value} →
 * {@link #compact} suffix-k/M → truncation at the floor scale.
 */
@OnlyIn(Dist.CLIENT)
public final class Text {

    /**
     * Used as scale arguments, these give lineHeight values of 6.75, 9, 9, 13.5, 18 and 36.
     */
    public static final float MICRO = 0.75f;
    public static final float META  = 1.0f;
    public static final float BODY  = 1.0f;
    public static final float SUB   = 1.5f;
    public static final float TITLE = 2.0f;
    public static final float HERO  = 4.0f;

    /** Unscaled cell height of one text line. */
    public static final int LINE_HEIGHT = 9;

    private Text() {}

    /** Scaled cell height of one line. */
    public static float lineHeight(float scale) {
        return LINE_HEIGHT * scale;
    }

    /** Uppercases {@code s}; null or empty gives an empty string. */
    public static String track(String s) {
        // Locale.ROOT keeps the casing rules fixed, so a locale such as Turkish cannot change how
        // 'i' is uppercased.
        return s == null || s.isEmpty() ? "" : s.toUpperCase(Locale.ROOT);
    }

    /** Ellipsis-truncates {@code s} so it fits {@code width} at {@code scale}. */
    public static String truncate(PanelSurface g, String s, float width, float scale) {
        if (s == null || s.isEmpty()) return "";
        // Text that already fits is returned as it is, with no ellipsis added.
        if (g.textWidth(s, scale) <= width) return s;
        // The ellipsis width is reserved at every step, so the kept prefix plus "..." stays within
        // width as summed per character.
        float ellipsis = g.textWidth("...", scale);
        StringBuilder out = new StringBuilder();
        float w = 0f;
        for (int i = 0; i < s.length(); i++) {
            float cw = g.textWidth(String.valueOf(s.charAt(i)), scale);
            if (w + cw + ellipsis > width) break;
            out.append(s.charAt(i));
            w += cw;
        }
        // The ellipsis is always appended once the text overflows; if not even the first character
        // fits next to it, the result is just "...".
        return out + "...";
    }

    /** Ellipsis-truncates against the raw font instead of a surface. */
    public static String truncate(Font font, String s, float width, float scale) {
        if (s == null || s.isEmpty()) return "";
        // Same algorithm as the surface variant, but each font width is multiplied by scale here.
        if (font.width(s) * scale <= width) return s;
        float ellipsis = font.width("...") * scale;
        StringBuilder out = new StringBuilder();
        float w = 0f;
        for (int i = 0; i < s.length(); i++) {
            float cw = font.width(String.valueOf(s.charAt(i))) * scale;
            if (w + cw + ellipsis > width) break;
            out.append(s.charAt(i));
            w += cw;
        }
        return out + "...";
    }

    /**
     * Word-wrap to {@code width}, no hyphens. Never hard-breaks a word; a
     * single word wider than the column is the only thing ever ellipsised.
     */
    public static List<String> wrap(PanelSurface g, String s, float width, float scale) {
        List<String> lines = new ArrayList<>();
        // A width of zero or less yields no lines at all rather than one line per word.
        if (s == null || s.isEmpty() || width <= 0f) return lines;
        StringBuilder cur = new StringBuilder();
        for (String word : s.split(" ")) {
            String tentative = cur.isEmpty() ? word : cur + " " + word;
            // The cur.length() check lets an over-wide word start an empty line alone instead of
            // pushing out an empty line first.
            if (g.textWidth(tentative, scale) > width && cur.length() > 0) {
                lines.add(cur.toString());
                cur = new StringBuilder(word);
            } else {
                cur = new StringBuilder(tentative);
            }
        }
        // The last line being built is flushed here, because the loop only emits a line when the
        // next word overflows.
        if (cur.length() > 0) lines.add(cur.toString());
        // A single word wider than the column still ellipsises — never splits.
        for (int i = 0; i < lines.size(); i++) {
            // Only a line made of one over-wide word can still exceed width at this point, since
            // every joined line passed the width test.
            if (g.textWidth(lines.get(i), scale) > width) {
                lines.set(i, truncate(g, lines.get(i), width, scale));
            }
        }
        return lines;
    }

    /** Raw-font variant of {@link #wrap}; over-wide words are left whole. */
    public static List<String> wrap(Font font, String s, float width, float scale) {
        List<String> lines = new ArrayList<>();
        // Width is not checked here; with a width of zero or less every word overflows as soon as
        // it joins text, so each word ends up on its own line.
        if (s == null || s.isEmpty()) return lines;
        StringBuilder cur = new StringBuilder();
        for (String word : s.split(" ")) {
            String tentative = cur.isEmpty() ? word : cur + " " + word;
            if (font.width(tentative) * scale > width && cur.length() > 0) {
                lines.add(cur.toString());
                cur = new StringBuilder(word);
            } else {
                cur = new StringBuilder(tentative);
            }
        }
        if (cur.length() > 0) lines.add(cur.toString());
        return lines;
    }

    /**
     * Full value with consistent precision and digit grouping.
     * Examples: 0.043 → "0.04", 12.23 → "12.2", 764 → "764",
     * 1845 → "1 845", 127 826 → "128k", 25 346 000 → "25M".
     */
    public static String value(float value) {
        // Thresholds go on the magnitude so negatives format like positives: -1845 gives "-1 845"
        // and -0.043 gives "-0.04".
        float a = Math.abs(value);
        if (a >= 10_000_000f) return String.format(Locale.ROOT, "%.0fM", value / 1_000_000f);
        if (a >= 1_000_000f)  return String.format(Locale.ROOT, "%.1fM", value / 1_000_000f);
        if (a >= 100_000f)    return String.format(Locale.ROOT, "%.0fk", value / 1_000f);
        // Rounds before grouping, so 1845.6 becomes 1846 and then "1 846".
        if (a >= 1_000f)      return group(Math.round(value));
        if (a >= 100f)        return String.valueOf(Math.round(value));
        if (a >= 10f)         return String.format(Locale.ROOT, "%.1f", value);
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** Abbreviated squeeze fallback: "1 845" → "1.8k", "127 826" → "128k". */
    public static String compact(float value) {
        float a = Math.abs(value);
        // Example: 1845 / 1000 = 1.845, below 10, so it gets one decimal, "1.8k"; 127826 gives
        // 127.8, which gets none, "128k".
        if (a >= 1_000_000f) return abbreviate(value / 1_000_000f, "M");
        if (a >= 1_000f)     return abbreviate(value / 1_000f, "k");
        if (a >= 100f)       return String.valueOf(Math.round(value));
        if (a >= 10f)        return String.format(Locale.ROOT, "%.1f", value);
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String abbreviate(float v, String suffix) {
        // Quotients of 10 or more drop the decimal, so k and M results keep to about three
        // significant digits.
        return String.format(Locale.ROOT, Math.abs(v) >= 10f ? "%.0f" + suffix : "%.1f" + suffix, v);
    }

    /** A numeral chosen so it fits the offered space. */
    public record Fitted(String text, float scale) {}

    /**
     * Fits a value legibly in (width, height): full value first, compact
     * second, truncation at the floor scale last.
     */
    public static Fitted fitValue(PanelSurface g, float value, float width, float height,
                                  float prefer, float floor) {
        String full = value(value);
        float s = fitScale(g, full, width, height, prefer, floor);
        // Only width is rechecked, because fitScale stops at floor even when the text is still too
        // wide or too tall.
        if (g.textWidth(full, s) <= width) return new Fitted(full, s);

        String small = compact(value);
        s = fitScale(g, small, width, height, prefer, floor);
        if (g.textWidth(small, s) <= width) return new Fitted(small, s);

        // Last resort: the compact text is ellipsised at floor, and floor is returned even if its
        // line height exceeds the box.
        return new Fitted(truncate(g, small, width, floor), floor);
    }

    /** Largest scale ≤ prefer, in 0.5 steps, at which {@code text} fits the box, not below floor. */
    public static float fitScale(PanelSurface g, String text, float width, float height,
                                 float prefer, float floor) {
        // If floor is above prefer, floor is returned at once, without measuring.
        float s = Math.max(floor, prefer);
        // Example: prefer 2, floor 1 tries 2, then 1.5, then stops at 1 whatever fits; steps count
        // down from prefer, so prefer 1.75 tries 1.75, 1.25 and then the floor.
        while (s > floor && (g.textWidth(text, s) > width || lineHeight(s) > height)) {
            s = Math.max(floor, s - 0.5f);
        }
        return s;
    }

    /** Digit-grouped integer — spaces, never commas. */
    public static String group(long value) {
        String digits = String.valueOf(Math.abs(value));
        StringBuilder out = new StringBuilder();
        // lead is how many digits go before the first space: "1845" has 1, which gives "1 845";
        // "127826" has 0, so the first space falls before index 3.
        int lead = digits.length() % 3;
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (i - lead) % 3 == 0) out.append(' ');
            out.append(digits.charAt(i));
        }
        // The sign is added back after grouping the absolute digits.
        return (value < 0 ? "-" : "") + out;
    }

    /** Signed delta: sign + magnitude with the given number of decimals. */
    public static String delta(float value, int decimals) {
        // The sign comes from the raw value and the digits from the rounded magnitude, so -0.001
        // with 2 decimals gives "-0.00" and -0.0 gives "+0.00".
        return (value < 0 ? "-" : "+")
            + String.format(Locale.ROOT, "%." + decimals + "f", Math.abs(value));
    }
}
