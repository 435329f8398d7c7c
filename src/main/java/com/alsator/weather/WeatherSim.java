/*
 * Models three weather timers (clear, thunder and rain), each counting down and flipping its flag
 * when it reaches zero. step advances one tick and draws a fresh timer wherever one sits at zero.
 * advanceTo jumps over stretches where only countdowns happen and falls back to step for ticks
 * that need a draw. isWet and isStorm read the flags that the forecast records at each probe.
 */
package com.alsator.weather;

import java.util.random.RandomGenerator;

public final class WeatherSim {

    // Weather timer ranges in ticks.
    public static final int RAIN_DELAY_MIN = 12000;
    public static final int RAIN_DELAY_MAX = 180000;
    public static final int RAIN_DURATION_MIN = 12000;
    public static final int RAIN_DURATION_MAX = 24000;
    public static final int THUNDER_DELAY_MIN = 12000;
    public static final int THUNDER_DELAY_MAX = 180000;
    public static final int THUNDER_DURATION_MIN = 3600;
    public static final int THUNDER_DURATION_MAX = 15600;

    private WeatherSim() {}

    private static int sample(RandomGenerator rng, int min, int max) {
        // Both bounds are inclusive: 12000..24000 yields one of 12001 values.
        return rng.nextInt(max - min + 1) + min;
    }

    /** Advance one tick, drawing a new timer only where one has run out. */
    public static SimState step(SimState s, RandomGenerator rng) {
        int clear = s.clearWeatherTime();
        int thunderTime = s.thunderTime();
        int rainTime = s.rainTime();
        boolean thundering = s.thundering();
        boolean raining = s.raining();

        if (clear > 0) {
            // Clear phase: drain the clear timer and stop rain and thunder.
            clear--;
            // After the first clear tick both flags are false, so each timer is held at 1; on the
            // tick after the clear timer runs out, each timer counts down to 0 and flips its flag.
            thunderTime = thundering ? 0 : 1;
            rainTime = raining ? 0 : 1;
            thundering = false;
            raining = false;
        } else {
            // Thunder flip.
            if (thunderTime > 0) {
                thunderTime--;
                // A timer reaching 0 flips the flag on this tick; the next tick sees 0 and draws a
                // duration if the flag is now on, or a delay if it is off.
                if (thunderTime == 0) thundering = !thundering;
            } else if (thundering) {
                thunderTime = sample(rng, THUNDER_DURATION_MIN, THUNDER_DURATION_MAX);
            } else {
                thunderTime = sample(rng, THUNDER_DELAY_MIN, THUNDER_DELAY_MAX);
            }
            // Rain flip (independent).
            if (rainTime > 0) {
                rainTime--;
                if (rainTime == 0) raining = !raining;
            } else if (raining) {
                rainTime = sample(rng, RAIN_DURATION_MIN, RAIN_DURATION_MAX);
            } else {
                rainTime = sample(rng, RAIN_DELAY_MIN, RAIN_DELAY_MAX);
            }
        }
        return new SimState(clear, thunderTime, rainTime, thundering, raining);
    }

    // Skips whole stretches while timers just count down; ticks needing a draw go through step.
    public static SimState advanceTo(SimState s, int ticks, RandomGenerator rng) {
        int remaining = ticks;
        while (remaining > 0) {
            int clear = s.clearWeatherTime();
            int thunderTime = s.thunderTime();
            int rainTime = s.rainTime();

            if (clear > 0) {
                // The whole clear stretch is taken in one jump, with both flags forced off.
                int dt = Math.min(remaining, clear);
                s = new SimState(
                        s.clearWeatherTime() - dt,
                        s.thundering() && dt == 1 ? 0 : 1,
                        s.raining() && dt == 1 ? 0 : 1,
                        false,
                        false);
                remaining -= dt;
                continue;
            }
            if (thunderTime > 0 && rainTime > 0) {
                // Jumps to whichever timer runs out first. Example: thunder 5000, rain 300 and
                // 1000 ticks remaining jump 300 ticks, flip rain and leave thunder at 4700; the
                // next pass finds rain at 0 and goes through step.
                int dt = Math.min(remaining, Math.min(thunderTime, rainTime));
                thunderTime -= dt;
                rainTime -= dt;
                boolean th = s.thundering(), rn = s.raining();
                if (thunderTime == 0) th = !th;
                if (rainTime == 0) rn = !rn;
                s = new SimState(0, thunderTime, rainTime, th, rn);
                remaining -= dt;
                continue;
            }
            // Either timer has hit 0: draw via step.
            s = step(s, rng);
            remaining--;
        }
        return s;
    }

    public static boolean isWet(SimState s) {
        return s.raining();
    }

    public static boolean isStorm(SimState s) {
        return s.raining() && s.thundering();
    }
}
