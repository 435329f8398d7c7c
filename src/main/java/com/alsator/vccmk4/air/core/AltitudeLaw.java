/*
 * Computes the altitude loop in a fixed chain: lookaheadError feeds referenceSpeed, whose rate
 * feeds accel, and plan turns the result into a wanted vertical force. plan splits that force over
 * the cells by shares and moves each cell's gas target part way towards supplying its share.
 * maxLift, lift and ceiling are companion measures over the same cells, and nothing is kept
 * between calls.
 */
package com.alsator.vccmk4.air.core;

import java.util.List;

/**
 * The altitude controller. It aims at the target altitude as seen a look-ahead time from now,
 * turns that error into a capped reference climb rate, turns the rate error into a capped
 * vertical acceleration, and prices the resulting force as per-cell gas targets.
 */
public final class AltitudeLaw {

    private AltitudeLaw() {}

    /** How far ahead the reference altitude sits, in seconds. */
    public static final double LOOKAHEAD_S = GasLaw.nearTicks() / 20.0;

    public static final double CLOSE_TICKS = 10.0;

    /** The rate loop's gain. */
    public static final double KV = 1.6;

    /** Braking may reach this many times gravity when the correction opposes the current vertical speed. */
    public static final double BRAKE_G = 2.0;

    /** Extra braking acceleration per unit of vertical speed beyond the climb limit. */
    public static final double OVERSPEED = 4.0;

    /** The share of the bank's full lift counted on when finding the ceiling. */
    public static final double CEILING_RESERVE = 0.9;

    /** How strongly the bias tilts the lift shares toward cells by their longitudinal offset. */
    public static final double TRIM_SHIFT = 0.5;

    /** The largest climb rate and vertical acceleration the law may command. */
    public record Limits(double climb, double accel) {}

    /**
     * One cell of the bank: the gas it holds, its capacity, the lift per gas per unit gravity and
     * pressure, the pressure where it rides, the most gas it may hold, and {@code lon}, its
     * longitudinal offset used by the trim. The 5-argument constructor leaves {@code lon} at 0;
     * a non-finite {@code lon} is taken as 0.
     */
    public record Cell(double gas, double capacity, double strength, double pressure, double maxGas, double lon) {
        public Cell(double gas, double capacity, double strength, double pressure, double maxGas) { this(gas, capacity, strength, pressure, maxGas, 0.0); }
        public Cell(double gas, double capacity, double strength, double pressure, double maxGas, double lon) {
            this.gas = gas; this.capacity = capacity; this.strength = strength;
            this.pressure = pressure; this.maxGas = maxGas;
            // Replacing a non-finite offset with 0 keeps shares from turning NaN.
            this.lon = Double.isFinite(lon) ? lon : 0.0;
        }

        /** The lift one unit of gas in this cell gives under gravity {@code g}. */
        public double forcePerGas(double g) { return g * strength * pressure; }
    }

    /**
     * One tick's answer: the reference climb rate, the commanded vertical acceleration, the vertical
     * force wanted, the per-cell gas targets in input order, whether the force exceeds what every cell
     * at its maximum could lift, and whether the wanted force is negative.
     */
    public record Plan(double vRef, double accel, double force, double[] targets, boolean short_, boolean excess) {}

    /** The target altitude less where the deck will be one look-ahead from now at its current rate. */
    public static double lookaheadError(double y, double vy, double target) {
        // For example, y 80, vy 2, target 100 and a 1 s look-ahead give 100 - 82 = 18.
        return target - (y + vy * LOOKAHEAD_S);
    }

    /**
     * The reference rate: the fastest the deck can approach the error while still able to stop
     * within it at the acceleration limit, capped at the climb limit.
     */
    public static double referenceSpeed(double error, Limits limits) {
        // sqrt(2 a |e|) is the speed from which a constant deceleration a stops in distance e.
        // With accel 0.4 and error 18 it gives about 3.79, which a climb limit of 3 cuts to 3;
        // zero error gives zero.
        return Math.signum(error) * Math.min(limits.climb(), Math.sqrt(2.0 * limits.accel() * Math.abs(error)));
    }

    /**
     * The vertical acceleration towards the reference rate. When it opposes the current vertical
     * speed the limit is widened by the air brake and any overspeed, but not beyond
     * {@code BRAKE_G} times gravity.
     */
    public static double accel(double vRef, double vy, double g, Limits limits, double airBrake) {
        double accel = KV * (vRef - vy);
        double climb = limits.accel();
        // The limit is widened only when the correction and the current vertical speed have
        // opposite signs; at vy 0 it never widens.
        if (accel * vy < 0) {
            double falling = Math.abs(vy);
            // A non-positive or non-finite air brake adds nothing.
            double brake = airBrake > 0.0 && Double.isFinite(airBrake) ? airBrake * falling : 0.0;
            // Example: limits (3, 0.4), vy -5 and air brake 0.1 give 0.4 + 0.5 + 4 * 2 = 8.9,
            // under the cap of max(0.4, 2 * 11) = 22. A non-positive g falls back to 11.
            climb = Math.min(climb + brake + OVERSPEED * Math.max(0.0, falling - limits.climb()),
                Math.max(climb, 2.0 * (g > 0.0 ? g : 11.0)));
        }
        return clamp(accel, -climb, climb);
    }

    public static Plan plan(double y, double vy, double target, double mass,
                            double g, double accelOverride, List<Cell> cells, Limits limits) {
        // Plans with no trim bias and no air brake.
        return plan(y, vy, target, mass, g, accelOverride, cells, limits, 0.0, 0.0);
    }

    /**
     * One tick of the altitude law. The force wanted is the mass times gravity plus the commanded
     * acceleration, less {@code accelOverride} when finite; it is split over the cells by
     * {@link #shares}, and each cell's target moves a tenth of the way towards the gas that would
     * supply its share, as {@link GasLaw#gapFor} allows, within its own maximum.
     */
    public static Plan plan(double y, double vy, double target, double mass,
                            double g, double accelOverride, List<Cell> cells, Limits limits,
                            double bias, double airBrake) {
        double vRef = referenceSpeed(lookaheadError(y, vy, target), limits);
        double accel = accel(vRef, vy, g, limits, airBrake);
        // accelOverride is subtracted as a force, not scaled by mass.
        double targetForce = mass * (g + accel) - (Double.isFinite(accelOverride) ? accelOverride : 0.0);
        double maximum = maxLift(cells, g);
        double[] share = shares(cells, g, bias);
        double[] targets = new double[cells.size()];
        for (int i = 0; i < cells.size(); i++) {
            Cell c = cells.get(i);
            double per = c.forcePerGas(g);
            // Cells that cannot lift or may hold no gas keep a target of 0.
            if (!(per > 0.0 && c.maxGas() > 0.0)) continue;
            // A negative wanted force asks for no lift at all, not for negative gas.
            double lift = Math.max(0.0, targetForce * share[i]);
            double gas = lift / per;
            // Example: holding 300 and needing 400, the raw step is 10, handed to GasLaw.gapFor
            // with the cell's capacity.
            double wanted = c.gas() + GasLaw.gapFor((gas - c.gas()) / 10.0,
                c.capacity());
            targets[i] = clamp(wanted, 0.0, c.maxGas());
        }
        // Flags the force against maxLift, so a bank lifting at its maximum in every cell could
        // still come up short.
        return new Plan(vRef, accel, targetForce, targets, targetForce > maximum, targetForce < 0.0);
    }

    /**
     * Each cell's share of the lift: weighted by the most lift it can give, and, when the bank
     * spreads more than half a unit along the deck, tilted by {@code bias} (clamped to [-1, 1])
     * towards cells by their longitudinal offset. The shares sum to one whenever any cell can lift.
     */
    static double[] shares(List<Cell> cells, double g, double bias) {
        double[] raw = new double[cells.size()];
        double lon = 0.0;
        // The largest absolute offset normalises the tilt, so the outermost cell moves by the full
        // TRIM_SHIFT.
        for (Cell c : cells) lon = Math.max(lon, Math.abs(c.lon()));
        double amount = Double.isFinite(bias) ? clamp(bias, -1.0, 1.0) : 0.0;
        double total = 0.0;
        for (int i = 0; i < cells.size(); i++) {
            Cell c = cells.get(i);
            // With bias 1 the foremost cell weighs 1.5 and the cell at the opposite extreme 0.5; a
            // bank within half a unit is never tilted.
            double slant = Math.max(0.0, lon > 0.5 ? 1.0 + amount * TRIM_SHIFT * c.lon() / lon : 1.0);
            raw[i] = Math.max(0.0, c.maxGas()) * Math.max(0.0, c.forcePerGas(g)) * slant;
            total += raw[i];
        }
        // With no lifting cell every share is 0 and plan gives every target 0.
        for (int i = 0; i < raw.length; i++) raw[i] = total > 0.0 ? raw[i] / total : 0.0;
        return raw;
    }

    public static double maxLift(List<Cell> cells, double g) {
        double lift = 0.0;
        // maxLift counts each cell's maximum gas, while lift counts the gas it holds now; both
        // floor negatives at zero.
        for (Cell c : cells) lift += Math.max(0.0, c.maxGas()) * Math.max(0.0, c.forcePerGas(g));
        return lift;
    }

    public static double lift(List<Cell> cells, double g) {
        double lift = 0.0;
        for (Cell c : cells) lift += Math.max(0.0, c.gas()) * Math.max(0.0, c.forcePerGas(g));
        return lift;
    }

    /**
     * The altitude where {@code CEILING_RESERVE} of the bank's full lift just carries the weight
     * left after {@code lift}. Positive infinity when nothing is left to carry, negative infinity
     * when the needed pressure ratio exceeds 1.5, and NaN when the bank or the mass is empty.
     */
    public static double ceiling(double g, double mass, double lift, List<Cell> cells, PressureModel atmosphere) {
        double usable = 0.0;
        // Usable lift here uses strength only, without gravity or pressure, because the pressure
        // ratio is what is being solved for.
        for (Cell c : cells) usable += Math.max(0.0, c.maxGas()) * Math.max(0.0, c.strength());
        double weight = g * mass - (Double.isFinite(lift) ? lift : 0.0);
        if (weight <= 0.0) return Double.POSITIVE_INFINITY;
        if (!(usable > 0.0 && mass > 0.0)) return Double.NaN;
        // The pressure ratio at which the reserved share of full lift carries the remaining
        // weight, passed to the atmosphere model to get an altitude.
        double sigma = weight / (CEILING_RESERVE * usable * mass);
        if (sigma > 1.5) return Double.NEGATIVE_INFINITY;
        return atmosphere.altitudeOf(sigma);
    }

    static double clamp(double value, double low, double high) {
        // A NaN value passes through unchanged, since Math.min returns NaN.
        return value < low ? low : Math.min(value, high);
    }
}
