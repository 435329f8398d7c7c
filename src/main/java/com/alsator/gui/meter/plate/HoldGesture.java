/*
 * Counts ticks while a press is held and reports completion exactly once, on the tick that reaches
 * TICKS. press and release both reset the count, and completion also clears holding, so a new
 * press is needed before it can fire again.
 */
package com.alsator.gui.meter.plate;

/**
 * A press-and-hold gesture: it fires once after {@link #TICKS} ticks of
 * uninterrupted holding.
 */
public final class HoldGesture {

    /** Ticks the hold must last before it fires. */
    public static final int TICKS = 20;

    private boolean holding;
    private int ticks;

    /** Start holding; the count restarts from zero. */
    public void press() {
        holding = true;
        ticks = 0;
    }

    /** Stop holding before the hold completed. */
    public void release() {
        holding = false;
        ticks = 0;
    }

    /** Advance one tick. @return true exactly once, when the hold completes. */
    public boolean tick() {
        if (!holding) return false;
        ticks++;
        // The 20th tick() after press() fires; the reset means later ticks return false until the
        // next press.
        if (ticks >= TICKS) {
            holding = false;
            ticks = 0;
            return true;
        }
        return false;
    }

    public boolean holding() {
        return holding;
    }

    /** 0..1 through the hold; 0 when not holding. */
    public float progress(float partialTick) {
        // Adds the partial tick for smooth display; for example 10 ticks plus 0.5 gives 0.525,
        // capped at 1.
        return holding ? Math.min(1f, (ticks + partialTick) / (float) TICKS) : 0f;
    }
}
