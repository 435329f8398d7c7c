/*
 * Each lamp pattern holds a half period in ticks, where zero means the lamp does not flash. isLit
 * gives the hard on/off state and intensity gives a smooth brightness, both derived from the game
 * time.
 */
package com.alsator.alarm.annunciator;

/** How an annunciator tile lights. */
public enum LampPattern {
    OFF(0),
    FAST_FLASH(6),
    STEADY(0),
    SLOW_FLASH(20);

    private final int halfPeriodTicks;

    LampPattern(int halfPeriodTicks) {
        this.halfPeriodTicks = halfPeriodTicks;
    }

    public boolean isFlashing() {
        return halfPeriodTicks > 0;
    }

    /** Is the lamp lit this tick; a flashing pattern follows the game time, so lamps with the same pattern blink together. */
    public boolean isLit(long gameTime) {
        if (this == OFF) return false;
        if (this == STEADY) return true;
        // FAST_FLASH has a 12-tick period, so it is lit for ticks 0 to 5 and dark for ticks 6 to
        // 11. floorMod keeps negative times inside the cycle.
        return Math.floorMod(gameTime, halfPeriodTicks * 2L) < halfPeriodTicks;
    }

    /**
     * Brightness from 0 to 1 for smooth rendering. Flashing lamps follow a
     * sine so they ease off rather than snap dark.
     */
    public float intensity(long gameTime, float partialTick) {
        if (this == OFF) return 0f;
        if (this == STEADY) return 1f;
        float period = halfPeriodTicks * 2f;
        // Phase runs from 0 to 1 over one full period. The sine then gives peak brightness 1 at
        // phase 0.25 and brightness 0 at phase 0.75, so the lamp is brightest while isLit is true.
        float phase = (Math.floorMod(gameTime, (long) period) + partialTick) / period;
        return (float) (0.5 + 0.5 * Math.sin(phase * 2 * Math.PI));
    }
}
