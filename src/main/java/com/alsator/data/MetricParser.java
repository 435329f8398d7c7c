/*
 * Turns overlay text into a number and a MetricType. Both parse and detectType first strip
 * two-character formatting codes, a section sign plus one code character, and then work on the
 * result independently, so parseWithType simply runs both on the same string. Neither method
 * throws on bad input: null, empty or unparseable text yields 0 or GENERIC.
 */
package com.alsator.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses numeric values and detects metric types from the Create overlay display.
 */
public class MetricParser {

    /**
     * Takes the first optionally signed run of digits and commas, with an optional fractional
     * part; parse removes the commas before converting.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile(
            "([+-]?[\\d,]+\\.?\\d*)"
    );

    private static final Pattern PERCENT_PATTERN = Pattern.compile(
            "([\\d.]+)\\s*%"
    );

    private static final Pattern RPM_PATTERN = Pattern.compile(
            "([\\d,.]+)\\s*(?:RPM|rpm)", Pattern.CASE_INSENSITIVE
    );

    private static final Pattern SU_PATTERN = Pattern.compile(
            "([\\d,.]+)\\s*(?:su|SU)"
    );

    /**
     * Parses a numeric value from display text.
     */
    public static float parse(String displayText) {
        if (displayText == null || displayText.isEmpty()) {
            return 0f;
        }

        String cleaned = displayText.replaceAll("\u00a7[0-9a-fk-or]", "").trim();
        // Example: "§aSpeed: 1,024 RPM" is stripped to "Speed: 1,024 RPM", the match is "1,024",
        // and the result is 1024.
        Matcher matcher = NUMBER_PATTERN.matcher(cleaned);
        if (matcher.find()) {
            try {
                // A match made of commas alone, as in "a, b", leaves an empty string here;
                // parseFloat then throws and the method returns 0.
                String numStr = matcher.group(1).replace(",", "");
                return Float.parseFloat(numStr);
            } catch (NumberFormatException e) {
                return 0f;
            }
        }
        return 0f;
    }

    /**
     * Detects the metric type from the full display text.
     */
    public static MetricType detectType(String displayText) {
        if (displayText == null || displayText.isEmpty()) {
            return MetricType.GENERIC;
        }

        String cleaned = displayText.replaceAll("\u00a7[0-9a-fk-or]", "").trim();
        String lower = cleaned.toLowerCase();

        // Computed once so later branches can tell "Energy 50%" apart from "Energy 500 FE": the
        // percent skips ENERGY_FE and reaches FILL_LEVEL, while the second text returns ENERGY_FE
        // through " fe".
        boolean hasPercent = PERCENT_PATTERN.matcher(lower).find();

        // Order matters; most specific patterns first
        if (RPM_PATTERN.matcher(lower).find()
                || lower.contains("rpm") || lower.contains("speed") || lower.contains("rotation")) {
            return MetricType.RPM;
        }

        // Checked before ENERGY_FE because text like "12 fe/t" also contains " fe".
        if (lower.contains("fe/t") || lower.contains("fe per tick")) {
            return MetricType.ENERGY_FE_PER_TICK;
        }

        if (!hasPercent && (lower.contains(" fe") || lower.contains("energy") || lower.contains("charge"))) {
            return MetricType.ENERGY_FE;
        }

        // Example: "Stress: 75%" contains "stress" and a percent and gives STRESS_PERCENT; "2048
        // su" gives STRESS_SU.
        if (SU_PATTERN.matcher(lower).find()
                || lower.contains("stress") || lower.contains("capacity") || lower.contains("network")) {
            if (PERCENT_PATTERN.matcher(lower).find()) {
                return MetricType.STRESS_PERCENT;
            }
            return MetricType.STRESS_SU;
        }

        if (lower.contains("/s") || lower.contains("per sec") || lower.contains("per second")) {
            return MetricType.ITEMS_PER_SEC;
        }

        if (lower.contains("/hr") || lower.contains("per hour") || lower.contains("per hr")) {
            return MetricType.ITEMS_PER_HR;
        }

        // Any remaining text containing "per" ends here, so the fluid, heat and redstone checks
        // below only see text without it.
        if (lower.contains("item") || lower.contains("/min") || lower.contains("per") || lower.contains("throughput")) {
            return MetricType.ITEMS_PER_MIN;
        }

        if (lower.contains("mb") || lower.contains("bucket") || lower.contains("fluid")) {
            return MetricType.FLUID_MB;
        }

        if (lower.contains("heat") || lower.contains("blaze") || lower.contains("boiler")) {
            return MetricType.HEAT_LEVEL;
        }

        if (lower.contains("redstone") || lower.contains("signal")) {
            return MetricType.REDSTONE_POWER;
        }

        if (hasPercent && (lower.contains("fill") || lower.contains("level")
                || lower.contains("tank") || lower.contains("stock")
                || lower.contains("charge") || lower.contains("energy"))) {
            return MetricType.FILL_LEVEL;
        }

        return MetricType.GENERIC;
    }

    /**
     * Parses both the type and value from display text.
     */
    public static ParseResult parseWithType(String displayText) {
        float value = parse(displayText);
        MetricType type = detectType(displayText);
        return new ParseResult(value, type);
    }

    public record ParseResult(float value, MetricType type) {}
}
