/*
 * Turns a coil's shown numbers into the wanted levels of its two loops: the caller passes them to
 * tick, then reads hum() and run() as fractions 0..1 of each loop's full volume. The hum wants
 * stored charge, and a coil held from arcing hums at HELD_HUM. The run follows the gap: it plays
 * whenever CoilMotion would spin the gap at full speed (catching, winding up or a zap within
 * FIGHT_HOLD ticks). ease moves a playing loop's volume toward its wanted level one step a tick.
 */
package com.alsator.stormcoil;

/**
 * The coil's sound levels, without a sound system behind them: how loud the
 * hum and the run loop want to be this tick, and the easing a loop uses to
 * get there.
 */
public final class CoilVoice {

    /** Hum level, as a fraction of full, while the coil is held from arcing. */
    public static final float HELD_HUM = 0.5f;

    private float hum;
    private float run;

    /**
     * Decides this tick's wanted levels from the coil's stored charge, IN draw, windup, last zap
     * and hold.
     */
    public void tick(long gameTime, int stored, boolean in, boolean windingUp, long lastZap, boolean held) {
        hum = stored <= 0 ? 0f : held ? HELD_HUM : 1f;
        // The same test the gap spins on, so the run loop is heard exactly while the gap runs.
        run = CoilMotion.gapFor(stored > 0, in, windingUp, gameTime, lastZap) == CoilMotion.Gap.RUN ? 1f : 0f;
    }

    /** Wanted hum level, 0..1 of the loop's full volume. */
    public float hum() { return hum; }

    /** Wanted run level, 0..1 of the loop's full volume. */
    public float run() { return run; }

    /**
     * One tick of easing: volume moves toward target × full by full / in per tick while rising and
     * full / out while falling, and lands on it exactly. For the hum (full 0.77, in 20) a step is
     * 0.0385. A zero or negative in or out counts as one tick.
     */
    public static float ease(float volume, float target, float full, int in, int out) {
        float goal = Math.max(0f, Math.min(1f, target)) * full;
        if (volume < goal) return Math.min(goal, volume + full / Math.max(1, in));
        return Math.max(goal, volume - full / Math.max(1, out));
    }
}
