/*
 * Lists the fixed set of efficiency dimensions along with each one's label, symbol, weight, bar
 * color and description. EfficiencyGrader uses ordinal() as the index into its kernel arrays and
 * as the bit position in the known mask. The declaration order therefore acts as a data layout:
 * reordering or inserting constants moves array slots and mask bits.
 */
package com.alsator.efficiency;

/**
 * The six dimensions that make up a stress-unit network's efficiency score. Each has a display name,
 * a symbol, a weight in the equilibrium aggregation, a bar color and a description.
 */
public enum EfficiencyDimension {
    /** Productive use of the network's stress-unit capacity (comfort curve). */
    UTILIZATION("Load", "\u03a6_U", 0.22f, 0xFF44AAFF,
        "How well the network is using its capacity"),

    /**
     * Headroom relative to the worst demand witnessed recently.
     */
    HEADROOM("Reserve", "\u03a6_H", 0.16f, 0xFF00FF88,
        "Margin left against the worst demand seen recently"),

    /**
     * RPM stability, {@code exp(-cv_rpm^2 / 0.02)}: 1 for a steady RPM, falling as the RPM varies.
     */
    STABILITY("Rhythm", "\u03a6_S", 0.18f, 0xFF44FFCC,
        "How steady the RPM stays while working"),

    /**
     * Exponential memory of whether the network is free of overstress, seeded from the overstress rate.
     */
    UPTIME("Reliability", "\u03a6_M", 0.22f, 0xFF88FF44,
        "How consistently the network avoids overstress"),

    /**
     * Stress-demand steadiness, {@code exp(-cv_stress^2 / 0.06)}: a flat load reads 1.
     */
    SMOOTHNESS("Smoothness", "\u03a6_V", 0.12f, 0xFFB07CFF,
        "How evenly the load is drawn rather than in surges"),

    /**
     * Recovery after an overstress event ends, {@code exp(-max(0, longest_overstress_run_s) / 30)}.
     */
    RESILIENCE("Resilience", "\u03a6_R", 0.10f, 0xFFFF7AA8,
        "How quickly overstress clears once it starts");

    private final String displayName;
    private final String symbol;
    /**
     * The weights 0.22, 0.16, 0.18, 0.22, 0.12 and 0.10 add up to 1.0 in exact arithmetic. The
     * grader renormalizes over the known subset and divides observability by weightSum, so the
     * weights need not add up to exactly 1.
     */
    private final float weight;
    private final int barColor;
    private final String description;

    EfficiencyDimension(String displayName, String symbol, float weight, int barColor, String description) {
        this.displayName = displayName;
        this.symbol = symbol;
        this.weight = weight;
        this.barColor = barColor;
        this.description = description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getSymbol() {
        return symbol;
    }

    public float getWeight() {
        return weight;
    }

    public int getBarColor() {
        return barColor;
    }

    public String getDescription() {
        return description;
    }

    /** Sum of all configured weights. */
    public static float weightSum() {
        // Recomputed on every call by walking values(), which allocates a fresh array. Float
        // accumulation may land slightly off 1.0.
        float sum = 0f;
        for (EfficiencyDimension dimension : values()) {
            sum += dimension.weight;
        }
        return sum;
    }
}
