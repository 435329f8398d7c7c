/*
 * Models a notched range dial. Every input is clamped to [min, max] and rounded down onto notches
 * counted from min. step, notchOf and costAt all go through clamp first, so the cost function only
 * ever sees values on the grid.
 */
package com.alsator.tuner;

import java.util.function.IntUnaryOperator;

/**
 * A range as a small dial of notches from {@link #min} to {@link #max} in steps of {@link #step}, with
 * the cost per range left to the host.
 */
public record TunerRange(int min, int max, int step, IntUnaryOperator cost) {
    public TunerRange { if (step <= 0 || max < min) throw new IllegalArgumentException("a range needs a positive step and max >= min"); }

    /** Clamp into the range and round down onto the notch grid. */
    public int clamp(int value) {
        int c = Math.max(min, Math.min(max, value));
        // The grid starts at the floor, not at zero.
        return min + ((c - min) / step) * step;
    }

    /** Moves by whole notches, clamped at the dial ends rather than cancelled. */
    public int step(int current, int direction) {
        return clamp(clamp(current) + direction * step);
    }

    /** Wraps past {@link #max} to {@link #min} so one button sweeps the whole dial. */
    public int cycle(int current) {
        int c = clamp(current);
        return max - c < step ? min : c + step;
    }

    /** The number of notches on the dial. */
    public int notches() {
        // min 0, max 10 and step 5 give the notches 0, 5 and 10, so 3.
        return (max - min) / step + 1;
    }

    public int notchOf(int value) {
        return (clamp(value) - min) / step;
    }

    public int costAt(int range) {
        return cost.applyAsInt(clamp(range));
    }
}
