/*
 * Pairs a consumer's budget charge with its reported FE/t draw; the factories differ only in how
 * the two values are picked.
 */
package com.alsator.power;

/**
 * One consumer's tick cost and reported FE/t draw.
 */
public record FeLoadCost(int budgetCost, int reportedDraw) {
    public static final FeLoadCost NONE = new FeLoadCost(0, 0);

    /**
     * Both amounts are clamped to non-negative values.
     */
    public FeLoadCost {
        budgetCost = Math.max(0, budgetCost);
        reportedDraw = Math.max(0, reportedDraw);
    }

    public static FeLoadCost rated(int budgetCost, int reportedDraw) {
        return new FeLoadCost(budgetCost, reportedDraw);
    }

    /**
     * A draw of zero or less costs fallbackCost yet reports zero; e.g. consumer(0, 5) gives cost
     * 5, draw 0.
     */
    public static FeLoadCost consumer(int draw, int fallbackCost) {
        return new FeLoadCost(draw > 0 ? draw : fallbackCost, draw);
    }

    public static FeLoadCost opaque(int value) {
        return new FeLoadCost(value, value);
    }
}
