/*
 * Defines three handling presets that pair altitude limits with jet timing. altitude packs climb
 * and lift into AltitudeLaw.Limits, and jetStep and jetSeconds derive a jet's walk speed from
 * ticks per redstone step at 20 ticks a second.
 */
package com.alsator.vccmk4.air.core;

/**
 * A handling preset: the climb rate, vertical acceleration, horizontal acceleration and turn rate
 * the deck is flown with, and how many ticks one redstone step of a jet takes.
 */
public enum Feel {
    /** Slow and precise. */
    GENTLE(1.5, 0.25, 0.3,  4.0, 20),
    /** The default. */
    STANDARD(3.0, 0.4, 0.6,  8.0, 10),
    /** Quick and responsive. */
    SPORTY(5.0, 0.6, 1.0, 14.0, 5);

    /** The number of redstone signal steps. */
    public static final int REDSTONE_STEPS = 15;

    public final double climb;
    public final double lift;
    public final double accel;
    public final double turn;

    /** Server ticks one redstone step takes. */
    public final int jetTicksPerStep;

    Feel(double climb, double lift, double accel, double turn, int jetTicksPerStep) {
        this.climb = climb;
        this.lift = lift;
        this.accel = accel;
        this.turn = turn;
        this.jetTicksPerStep = jetTicksPerStep;
    }

    public AltitudeLaw.Limits altitude() {
        return new AltitudeLaw.Limits(climb, lift);
    }

    /** The fraction of a jet's full range covered per tick. */
    public double jetStep() {
        // STANDARD: 1 / (15 * 10) = 1/150 of the range per tick.
        return 1.0 / (REDSTONE_STEPS * (double) jetTicksPerStep);
    }

    /** Seconds a jet takes to walk its full range. */
    public double jetSeconds() {
        // STANDARD: 15 * 10 / 20 = 7.5 s; GENTLE takes 15 s.
        return REDSTONE_STEPS * jetTicksPerStep / 20.0;
    }

    public Feel next() {
        Feel[] values = values();
        // Wraps from SPORTY back to GENTLE.
        return values[(ordinal() + 1) % values.length];
    }

    public static Feel byOrdinal(int ordinal) {
        Feel[] values = values();
        // Any out-of-range ordinal falls back to STANDARD.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : STANDARD;
    }
}
