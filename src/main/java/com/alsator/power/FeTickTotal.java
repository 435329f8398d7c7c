package com.alsator.power;

/**
 * An FE total accumulated per game tick, readable for a short window after its tick.
 */
public final class FeTickTotal {
    /** How many ticks after its stamp a total is still reported. */
    private static final long WINDOW_TICKS = 1L;

    private int total;
    private long tick = Long.MIN_VALUE;

    public void add(int fe, long gameTime) {
        // Zero and negative amounts neither add nor start a new tick.
        if (fe <= 0) return;
        if (gameTime != tick) {
            tick = gameTime;
            total = 0;
        }
        total += fe;
    }

    /** The total if it was stamped within the window before {@code now}; otherwise {@code 0}. */
    public int at(long now) {
        if (tick == Long.MIN_VALUE) return 0;
        long age = now - tick;
        // Readable on its own tick and the next, so a reader running before the writer in a tick
        // still sees the last total. A stamp in the future reads as 0.
        return age >= 0 && age <= WINDOW_TICKS ? total : 0;
    }
}
