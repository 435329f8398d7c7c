/*
 * Smooths a per-tick energy reading, maps it to a radius through RepellerDraw.effectiveRadius, and
 * decides when that radius is worth publishing. The side and sideTicks fields count how long the
 * target has stayed on one side of the published value; reset and restore clear that count.
 */
package com.alsator.repeller;

public final class TransmitMeter {

    public static final double ALPHA = 0.05;

    public static final double HYSTERESIS = 2.0;

    public static final int SETTLE_TICKS = 100;

    public static final double SETTLE_MIN = 1.0;

    public static final double SNAP = 0.5;

    public static final double MIN_RADIUS = 1.0;

    private double smoothed;
    private double published;

    private int side;

    private int sideTicks;

    public void reset() {
        smoothed = 0;
        published = 0;
        side = 0;
        sideTicks = 0;
    }

    public boolean tick(int maxRadius, double fePerTick) {
        // Exponential moving average with weight 0.05, and negative input counts as 0. Starting
        // from 0 with a steady 100 FE/t, smoothed reads 5 after one tick and 9.75 after two.
        smoothed += (Math.max(0, fePerTick) - smoothed) * ALPHA;
        double effective = RepellerDraw.effectiveRadius(maxRadius, smoothed);

        double target;
        if (effective < MIN_RADIUS) {
            target = 0;
        } else if (effective >= maxRadius - SNAP) {
            target = maxRadius;
        } else {
            target = effective;
        }

        double step = target - published;
        int dir = step >= SETTLE_MIN ? 1 : (step <= -SETTLE_MIN ? -1 : 0);
        // A step smaller than 1.0 in either direction, or a change of direction, restarts the
        // streak. The count therefore only grows while the target stays at least 1.0 above, or at
        // least 1.0 below, the published value.
        if (dir == 0 || dir != side) {
            side = dir;
            sideTicks = dir != 0 ? 1 : 0;
        } else {
            sideTicks++;
        }

        if (target == published) {
            return false;
        }
        boolean boundary = target == 0 || target == maxRadius;
        // A target of 0 or the maximum publishes at once. Any other target needs a step of at
        // least 2.0, or one side held for 100 ticks. Example: a target 1.5 above the published
        // value publishes on the 100th tick in a row.
        if (!boundary && !(Math.abs(step) >= HYSTERESIS)
                && !(side != 0 && sideTicks >= SETTLE_TICKS)) {
            return false;
        }

        published = target;
        side = 0;
        sideTicks = 0;
        return true;
    }

    public double publishedRadius() {
        return published;
    }

    public double smoothedFePerTick() {
        return smoothed;
    }

    public double powerFraction(int maxRadius) {
        int draw = RepellerDraw.drawFor(maxRadius);
        if (draw <= 0) {
            return 0;
        }
        // Share of the draw that RepellerDraw.drawFor gives for this radius, clamped to 0..1. A
        // draw of 0 or less gives 0.
        return Math.max(0, Math.min(1, smoothed / draw));
    }

    public void restore(double smoothed, double published) {
        this.smoothed = Math.max(0, smoothed);
        this.published = Math.max(0, published);
        this.side = 0;
        this.sideTicks = 0;
    }
}
