/*
 * Pure functions for a repeller's radius settings and energy use. The radius moves in RADIUS_STEP
 * notches between MIN_RADIUS and MAX_RADIUS, and the cost per tick is FE_PER_BLOCK_SQUARED times
 * the radius squared. radiusPaidBy inverts that cost, so a short supply shrinks the working
 * radius.
 */
package com.alsator.repeller;

/**
 * Energy cost and radius settings of a repeller's shield. The per-tick draw grows with the
 * square of the radius.
 */
public final class RepellerDraw
{
    /** FE per tick for each square block of radius. */
    public static final double FE_PER_BLOCK_SQUARED = 0.25;

    public static final int MIN_RADIUS = 8;
    public static final int MAX_RADIUS = 64;
    public static final int RADIUS_STEP = 4;
    public static final int DEFAULT_RADIUS = 16;

    /** Internal energy buffer. */
    public static final int BUFFER = 32_768;

    /** Energy accepted per tick at most. */
    public static final int TRANSFER_RATE = 2_048;

    private RepellerDraw()
    {
    }

    /** Per-tick draw for a shield of {@code radius}; 0 for non-positive radii. */
    public static int drawFor(int radius)
    {
        if (radius <= 0) return 0;
        // Round up; the small epsilon keeps exact results from rounding past themselves.
        return (int) Math.ceil(FE_PER_BLOCK_SQUARED * radius * radius - 1e-9);
    }

    /** The largest radius the available energy fully pays for. */
    public static double radiusPaidBy(double available)
    {
        // The inverse of drawFor without its rounding: 64 available pays for a radius of sqrt(64 /
        // 0.25) = 16.
        return available <= 0 ? 0 : Math.sqrt(available / FE_PER_BLOCK_SQUARED);
    }

    /** The set radius, shrunk to what the available energy pays for. */
    public static double effectiveRadius(int ownedRadius, double available)
    {
        // The result is a double and may fall between notches, or below MIN_RADIUS.
        return Math.min(ownedRadius, radiusPaidBy(available));
    }

    /** Clamp into the allowed range and snap down onto its steps. */
    public static int clampRadius(int radius)
    {
        int bounded = Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, radius));
        // 23 is within range and snaps to 8 + (15 / 4) * 4 = 20; anything above 64 becomes 64.
        return MIN_RADIUS + ((bounded - MIN_RADIUS) / RADIUS_STEP) * RADIUS_STEP;
    }

    /** Move the radius by {@code steps} steps (negative to shrink), saturating at the ends. */
    public static int stepRadius(int radius, int steps)
    {
        // The input is snapped first, so steps count from a valid notch; one step up from 64 gives
        // 68, which clamps back to 64.
        return clampRadius(clampRadius(radius) + steps * RADIUS_STEP);
    }

    /** Up one step; past the top it wraps back to the minimum. */
    public static int cycleRadius(int radius)
    {
        int current = clampRadius(radius);
        // At 64 it wraps to 8; 20 becomes 24.
        return current >= MAX_RADIUS ? MIN_RADIUS : current + RADIUS_STEP;
    }

    /** The number of radius settings across the range. */
    public static int notches()
    {
        // (64 - 8) / 4 + 1 = 15 settings.
        return 1 + (MAX_RADIUS - MIN_RADIUS) / RADIUS_STEP;
    }
}
