/*
 * Drives a burner bank from a total gas demand with state kept between calls: acc holds each
 * burner's fractional phase and lit the current count. Each call adjusts the count with
 * hysteresis, picks one common signal level for the lit burners, and dithers it through the phases
 * so the average signal tracks the demand. reset clears both, making the next call start from a
 * fully lit bank.
 */
package com.alsator.vccmk4.air.core;

/**
 * Turns a total gas target into redstone signals for a bank of burners. It lights just enough
 * burners for the target, with hysteresis for putting out and relighting the last one, and drives
 * the lit ones at a common level, carrying the fractional part of that level between ticks.
 */
public final class BurnerDither {

    /** The share of one burner's lowest output the demand must reach to relight or light one more. */
    static final double RELIGHT_SHARE = 0.9;
    /** The share of one burner's lowest output below which the last burner goes out. */
    static final double ALL_OUT_SHARE = 0.5;

    /**
     * Empty means uninitialised; otherwise one phase per burner.
     */
    private double[] acc = new double[0];
    /**
     * -1 means unset; lit() reports it as 0.
     */
    private int lit = -1;

    /** The number of burners currently meant to be lit. */
    public int lit() {
        return Math.max(0, lit);
    }

    /** Forget the phases and the lit count; the next command re-initialises the bank from its tubes. */
    public void reset() {
        acc = new double[0];
        lit = -1;
    }

    /**
     * The signals for one gas command.
     *
     * @param target the total gas demand.
     * @param tubes  each burner's full output.
     */
    public int[] signals(double target, double[] tubes) {
        int n = tubes.length;
        int[] out = new int[n];
        if (n == 0) return out;
        // A new or changed tube count starts fully lit and counts down to the demand.
        if (acc.length != n) {
            acc = new double[n];
            // Start the phases spread across [0, 1) so the burners do not all cross on the same tick.
            for (int i = 0; i < n; i++) acc[i] = (i + 0.5) / n;
            lit = n;
        }
        if (lit < 0 || lit > n) lit = n;
        double demand = Double.isFinite(target) ? Math.max(0.0, target) : 0.0;
        // Put burners out while even their lowest setting overshoots the demand.
        while (lit > 1 && minOutput(tubes, lit) > demand) lit--;
        // With one burner of 500, its lowest output is about 33.3, so it goes out below a demand
        // of about 16.7 and relights at 30 or more.
        if (lit == 1 && minOutput(tubes, 1) * ALL_OUT_SHARE > demand) lit = 0;
        if (lit == 0 && minOutput(tubes, 1) * RELIGHT_SHARE <= demand) lit = 1;
        // Light more while the lit ones fall short or the next one's lowest setting fits well.
        while (lit >= 1 && lit < n
                && (maxOutput(tubes, lit) < demand || minOutput(tubes, lit + 1) <= demand * RELIGHT_SHARE)) {
            lit++;
        }

        double capacity = maxOutput(tubes, lit);
        // Example: two burners of 500 and a demand of 600 give 0.6 of full, level 9. A demand of
        // 650 gives 9.75, which the phases turn into a mix of 9s and 10s.
        double frac = capacity > 1e-9 ? Math.min(1.0, demand / capacity) : 0.0;
        // The level never drops below 1, so a lit burner is never sent signal 0.
        double level = Math.max(1.0, Math.min(15.0, frac * 15.0));

        for (int i = 0; i < n; i++) {
            // Only the lit burners dither; the rest are off and their phase is reset.
            if (i < lit && tubes[i] > 0) {
                acc[i] += level;
                int burn = (int) Math.floor(acc[i]);
                acc[i] -= burn;
                out[i] = Math.max(1, Math.min(15, burn));
            } else {
                out[i] = 0;
                // Resetting an unlit burner's phase means it starts from its spread position when
                // relit.
                acc[i] = (i + 0.5) / n;
            }
        }
        return out;
    }

    /** The combined output of the first {@code count} burners at their lowest signal. */
    static double minOutput(double[] tubes, int count) {
        double total = 0.0;
        // Negative outputs count as zero.
        for (int i = 0; i < count && i < tubes.length; i++) total += Math.max(0.0, tubes[i]) / 15.0;
        return total;
    }

    /** The combined output of the first {@code count} burners at full signal. */
    static double maxOutput(double[] tubes, int count) {
        double total = 0.0;
        for (int i = 0; i < count && i < tubes.length; i++) total += Math.max(0.0, tubes[i]);
        return total;
    }

    /** The gas the given signals feed. */
    public static double output(int[] gear, double[] tubes) {
        double lift = 0.0;
        for (int i = 0; i < gear.length && i < tubes.length; i++)
            lift += tubes[i] * gear[i] / 15.0;
        return lift;
    }
}
