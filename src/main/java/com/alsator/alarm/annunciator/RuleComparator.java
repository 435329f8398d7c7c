/*
 * Holds the three ways a rule compares its value with its threshold. trips decides when a quiet
 * rule enters alarm. holds applies the looser test used while the rule is already tripped, so the
 * deadband gives hysteresis. byName and next handle persistence and cycling.
 */
package com.alsator.alarm.annunciator;

/**
 * How a rule's value is judged against its threshold.
 */
public enum RuleComparator {
    ABOVE("above", "\u2265"),
    BELOW("below", "\u2264"),
    EQUALS("equals", "\u2248");

    private static final float EQUALS_EPSILON = 0.001f;

    private final String serializedName;
    private final String symbol;

    RuleComparator(String serializedName, String symbol) {
        this.serializedName = serializedName;
        this.symbol = symbol;
    }

    public String getSerializedName() {
        return serializedName;
    }

    /** Shown between the source and the threshold. */
    public String symbol() {
        return symbol;
    }

    /**
     * Whether the value trips the rule. For {@code EQUALS} the deadband sets
     * the tolerance.
     */
    public boolean trips(float value, float threshold, float deadband) {
        return switch (this) {
            case ABOVE -> value >= threshold;
            case BELOW -> value <= threshold;
            // Tolerance is at least EQUALS_EPSILON, so a zero deadband still matches within 0.001.
            // With a threshold of 50 and a deadband of 2, the rule trips for values from 48 to 52.
            case EQUALS -> Math.abs(value - threshold) <= tolerance(deadband);
        };
    }

    /**
     * Whether a tripped condition still holds, widened by the deadband so a
     * value near the threshold does not flicker. For {@code EQUALS} this is
     * the same window at twice the width.
     */
    public boolean holds(float value, float threshold, float deadband) {
        // A negative deadband is treated as zero here, so holding is never stricter than tripping.
        float d = Math.max(0f, deadband);
        return switch (this) {
            // With a threshold of 100 and a deadband of 5, ABOVE trips at 100 and keeps holding
            // until the value drops below 95.
            case ABOVE -> value >= threshold - d;
            case BELOW -> value <= threshold + d;
            // With a threshold of 50 and a deadband of 2, EQUALS keeps holding from 46 to 54.
            case EQUALS -> Math.abs(value - threshold) <= tolerance(deadband) * 2f;
        };
    }

    private static float tolerance(float deadband) {
        return Math.max(EQUALS_EPSILON, Math.abs(deadband));
    }

    public RuleComparator next() {
        RuleComparator[] values = values();
        return values[(ordinal() + 1) % values.length];
    }

    /**
     * An unknown name falls back to ABOVE.
     */
    public static RuleComparator byName(String name) {
        for (RuleComparator comparator : values()) {
            if (comparator.serializedName.equalsIgnoreCase(name) || comparator.name().equalsIgnoreCase(name)) {
                return comparator;
            }
        }
        return ABOVE;
    }
}
