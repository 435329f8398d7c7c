/*
 * Models one oven's temperature as a single integer. Each step subtracts a loss proportional to
 * the excess over ambient and adds heat bought with FE. elementDraw tells a caller how much FE to
 * feed so the oven reaches and holds a setpoint, and atTemperature gates baking. The static
 * helpers map a knob setting to a setpoint and a scaled bake time.
 */
package com.alsator.baking;

/**
 * How hot the oven is, in thousandths of a degree Celsius.
 *
 * <p>A cold oven takes long to warm, a hot one cools towards ambient, and a
 * hotter setting cooks faster.
 */
public final class OvenThermal {
    /** 20 °C — a cold oven. */
    public static final int AMBIENT = 20_000;

    /** The temperature ladder the knob steps through.  160 / 180 / 200 °C. */
    public static final int[] SETPOINTS = {160_000, 180_000, 200_000};

    /** How long the same cake takes at each setting, as a percentage of base. */
    public static final int[] TIME_PERCENT = {125, 100, 90};

    /** Most power one oven may draw while heating, in FE per tick. */
    public static final int DRAW_ELEMENT = 128;

    /** Heat delivered per FE at the element. */
    public static final int GAIN_PER_FE = 4;

    /**
     * Heat lost per tick, as a fraction of the excess over ambient: one part in
     * this many, rounded up.
     */
    public static final int LOSS_DIVISOR = 1_000;

    /** The band below the setpoint within which baking counts. */
    public static final int BAKE_BAND = 5_000;

    /** Extra losses from opening the door to reach in, per open tick. */
    public static final int OPEN_DOOR_LOSS = 6;

    /**
     * Starts at ambient; setHeat and step both keep it at or above AMBIENT.
     */
    private int heat = AMBIENT;

    public int heat() { return heat; }

    public void setHeat(int value) {
        // Clamps to between AMBIENT and 50 °C above the top setpoint, so 300_000 becomes 250_000
        // and 0 becomes 20_000.
        heat = Math.max(AMBIENT, Math.min(SETPOINTS[SETPOINTS.length - 1] + 50_000, value));
    }

    /** Whole degrees Celsius (truncated), for display. */
    public int celsius() { return heat / 1_000; }

    /** Excess over ambient — the quantity that drives loss. */
    public int excess() { return Math.max(0, heat - AMBIENT); }

    /** Heat lost per tick for the given excess over ambient.  Rounded up, so never zero above ambient. */
    public static int lossPerTick(int heat) {
        // Example: an excess of 140_000 (160 °C) gives (140_000 + 999) / 1000 = 140.
        return heat <= 0 ? 0 : (heat + LOSS_DIVISOR - 1) / LOSS_DIVISOR;
    }

    /** FE that delivers at least this much heat. */
    public static int feForHeat(int heatAmount) {
        // Rounds up: 5 heat needs (5 + 3) / 4 = 2 FE, which delivers 8.
        return heatAmount <= 0 ? 0 : (heatAmount + GAIN_PER_FE - 1) / GAIN_PER_FE;
    }

    public static int heatFromFe(int fe) {
        return Math.max(0, fe) * GAIN_PER_FE;
    }

    /**
     * FE the element should be handed this tick to reach and hold the target.
     *
     * <p>Covers both the gap to the target and the heat lost this tick.
     * Capped at {@link #DRAW_ELEMENT}.
     */
    public int elementDraw(int targetHeat) {
        if (heat > targetHeat) return 0;
        // Holding exactly at 160_000 gives a deficit of 0 + 140, so 35 FE. From 159_000 the
        // deficit is 1_000 + 139, asking for 285 FE, which is capped to 128.
        int deficit = targetHeat - heat + lossPerTick(excess());
        return Math.min(DRAW_ELEMENT, feForHeat(deficit));
    }

    /** Whether the oven is close enough to the setpoint for baking to count. */
    public boolean atTemperature(int targetHeat) {
        // With a target of 180_000 this is true from 175_000 upward.
        return heat >= targetHeat - BAKE_BAND;
    }

    /** Advance one tick: pay loss, take the element's feed. */
    public int step(int elementFe) {
        return step(elementFe, 1);
    }

    /**
     * Advance several ticks at once.
     *
     * <p>The loss is computed once from the current excess and paid for every
     * tick; the element's feed is added once.  Heat never drops below ambient.
     */
    public int step(int elementFe, int ticks) {
        int n = Math.max(1, ticks);
        int loss = lossPerTick(excess());
        // Example: at 160_000 over 3 ticks with 35 FE, 420 is lost and 140 gained, ending at
        // 159_720.
        heat -= n * loss;
        heat += heatFromFe(elementFe);
        if (heat < AMBIENT) heat = AMBIENT;
        return heat;
    }

    /**
     * Ticks for the element alone, at full draw, to take the oven from one
     * temperature to within the bake band of another; -1 if not reached in time.
     */
    public static int preheatTicks(int from, int to) {
        OvenThermal sim = new OvenThermal();
        sim.setHeat(from);
        // Gives up after 12_000 simulated ticks and returns 0 if from is already in the band; from
        // is clamped by setHeat, to is not.
        for (int t = 0; t < 20 * 60 * 10; t++) {
            if (sim.atTemperature(to)) return t;
            sim.step(DRAW_ELEMENT);
        }
        return -1;
    }

    /** Cooking time at the current setting. */
    public static int bakeTicks(int baseTicks, int setting) {
        int percent = TIME_PERCENT[Math.floorMod(setting, TIME_PERCENT.length)];
        // floorMod accepts any setting: setting 0 on 200 base ticks gives 250, and setting -1 maps
        // to 90% and gives 180. The result is never below 1.
        return Math.max(1, Math.round(baseTicks * percent / 100f));
    }

    public static int setpoint(int setting) {
        // Wraps like bakeTicks, so setting 3 gives 160_000.
        return SETPOINTS[Math.floorMod(setting, SETPOINTS.length)];
    }

    public static int setpointCelsius(int setting) {
        return setpoint(setting) / 1_000;
    }

    public static int settings() { return SETPOINTS.length; }
}
